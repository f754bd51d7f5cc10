/*
 * Static pass-through that returns the dynamic shortcuts from the given ShortcutManager.
 */
package app.auth;

import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ShortcutHelper {
    public static List getDynamicShortcuts(ShortcutManager shortcutManager) {
        return shortcutManager.getDynamicShortcuts();
    }
}
