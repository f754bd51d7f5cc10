/*
 * Casts any object to ShortcutManager, throwing ClassCastException on anything else.
 */
package app.auth;

import android.content.pm.ShortcutManager;

public abstract class ShortcutManagerCast {
    public static ShortcutManager asShortcutManager(Object obj) {
        return (ShortcutManager) obj;
    }
}
