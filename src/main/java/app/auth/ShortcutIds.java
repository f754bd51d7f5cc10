/*
 * Static pass-through that returns the id of the given shortcut.
 */
package app.auth;

import android.content.pm.ShortcutInfo;

public abstract class ShortcutIds {
    public static String getShortcutId(ShortcutInfo obj) {
        return obj.getId();
    }
}
