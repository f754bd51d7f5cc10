/*
 * Disables the listed shortcuts; the message is shown if the user taps a pinned copy.
 */
package app.auth;

import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ShortcutDisabler {
    public static void disable(ShortcutManager shortcutManager, List<String> shortcutIds, CharSequence message) {
        shortcutManager.disableShortcuts(shortcutIds, message);
    }
}
