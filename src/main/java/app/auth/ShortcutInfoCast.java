/*
 * Casts to ShortcutInfo and throws ClassCastException on any other type.
 */
package app.auth;

import android.content.pm.ShortcutInfo;

public abstract class ShortcutInfoCast {
    public static ShortcutInfo asShortcutInfo(Object obj) {
        return (ShortcutInfo) obj;
    }
}
