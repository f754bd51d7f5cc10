package app.auth;

import android.hardware.biometrics.BiometricPrompt;

/**
 * Wrapper for BiometricPrompt.Builder.build.
 */
public abstract class BiometricPromptBuild {

    /**
     * Wrapper for BiometricPrompt.build.
     *
     * @param b BiometricPrompt.Builder to be built to a BiometricPrompt.
     *
     * @return The built BiometricPrompt.
     */
    public static BiometricPrompt buildPrompt(BiometricPrompt.Builder b) {
        // Set the title and negative button first; the platform builder rejects a prompt missing
        // either.
        return b.build();
    }
}
