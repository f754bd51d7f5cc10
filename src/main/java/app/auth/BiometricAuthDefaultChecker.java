/*
 * Forwards the no-argument capability check to BiometricManager and returns its status.
 */
package app.auth;

import android.hardware.biometrics.BiometricManager;

public abstract class BiometricAuthDefaultChecker {
    public static int canAuthenticateBasic(BiometricManager biometricManager) {
        return biometricManager.canAuthenticate();
    }
}
