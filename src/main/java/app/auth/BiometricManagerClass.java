/*
 * Returns the BiometricManager class object for callers that need it.
 */
package app.auth;

import android.hardware.biometrics.BiometricManager;

public abstract class BiometricManagerClass {
    public static Class getBiometricManagerClass() {
        return BiometricManager.class;
    }
}
