/*
 * Casts an object, such as a system service result, to BiometricManager.
 */
package app.auth;

import android.hardware.biometrics.BiometricManager;

public abstract class BiometricManagerCast {
    public static BiometricManager asBiometricManager(Object obj) {
        return (BiometricManager) obj;
    }
}
