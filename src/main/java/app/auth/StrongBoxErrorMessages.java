/*
 * Returns the message of a StrongBox-unavailable exception, which KeyStoreHelper.generateKey logs.
 */
package app.auth;

import android.security.keystore.StrongBoxUnavailableException;

public abstract class StrongBoxErrorMessages {
    public static String getStrongBoxMessage(StrongBoxUnavailableException e) {
        return e.getMessage();
    }
}
