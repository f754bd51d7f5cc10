/*
 * Static pass-through to ShortcutManager.addDynamicShortcuts that returns its result unchanged.
 */
package app.auth;

import android.content.pm.ShortcutManager;

import java.util.List;

public abstract class ShortcutAdder {
    public static boolean addDynamicShortcuts(ShortcutManager obj,List list) {
        return obj.addDynamicShortcuts(list);
    }
}
