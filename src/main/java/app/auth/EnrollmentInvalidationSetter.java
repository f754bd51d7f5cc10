/*
 * Passes the flag to setInvalidatedByBiometricEnrollment and returns the same builder;
 * KeyStoreHelper calls it only on API 24 and above.
 */
package app.auth;

import android.security.keystore.KeyGenParameterSpec;

public abstract class EnrollmentInvalidationSetter {
    public static KeyGenParameterSpec.Builder applyEnrollmentInvalidation(KeyGenParameterSpec.Builder b, boolean invalidateOnEnrollment) {
        return b.setInvalidatedByBiometricEnrollment(invalidateOnEnrollment);
    }
}
