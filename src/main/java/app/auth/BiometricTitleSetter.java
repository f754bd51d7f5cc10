package app.auth;

import android.hardware.biometrics.BiometricPrompt;

/**
 * Wrapper for BiometricPrompt.Builder.setTitle.
 */
public abstract class BiometricTitleSetter {

    /**
     * Wrapper for BiometricPrompt.Builder.setTitle CharSequence.
     *
     * @param b BiometricPrompt.Builder to set the title for.
     * @param title Title to be used.
     *
     * @return The actual BiometricPrompt.Builder object with the title.
     */
    public static BiometricPrompt.Builder applyTitle(BiometricPrompt.Builder b, CharSequence title) {
        // Returns the same builder that was passed in, allowing further setters to be chained.
        return b.setTitle(title);
    }

}
