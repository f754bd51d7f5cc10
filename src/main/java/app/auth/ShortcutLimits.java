/*
 * Returns the maximum number of shortcuts ShortcutManager allows per activity.
 */
package app.auth;

import android.content.pm.ShortcutManager;

public abstract class ShortcutLimits {
    public static int getMaxShortcutCount(ShortcutManager shortcutManager) {
        return shortcutManager.getMaxShortcutCountPerActivity();
    }
}
