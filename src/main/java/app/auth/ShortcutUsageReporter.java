/*
 * Reports one shortcut as used, so the launcher can rank its predictions.
 */
package app.auth;

import android.content.pm.ShortcutManager;

public abstract class ShortcutUsageReporter {
    public static void reportUsed(ShortcutManager shortcutManager, String shortcutId) {
        shortcutManager.reportShortcutUsed(shortcutId);
    }
}
