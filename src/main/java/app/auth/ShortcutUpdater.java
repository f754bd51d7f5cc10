/*
 * Static pass-through to ShortcutManager.updateShortcuts that returns its result unchanged.
 */
package app.auth;

import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ShortcutUpdater {
    public static boolean updateShortcuts(ShortcutManager obj,List list) {
        return obj.updateShortcuts(list);
    }
}
