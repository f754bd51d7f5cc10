/*
 * Returns the Context constant used to look up the ShortcutManager system service.
 */
package app.auth;

import android.content.Context;

public abstract class ShortcutServiceName {
    public static String getServiceName() {
        return Context.SHORTCUT_SERVICE;
    }
}
