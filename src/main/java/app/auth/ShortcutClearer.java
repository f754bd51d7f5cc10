/*
 * Static pass-through that removes all dynamic shortcuts from the given manager.
 */
package app.auth;

import android.content.pm.ShortcutManager;

public abstract class ShortcutClearer {
    public static void removeAllDynamicShortcuts(ShortcutManager obj) {
        obj.removeAllDynamicShortcuts();
    }
}
