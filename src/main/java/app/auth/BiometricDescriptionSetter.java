package app.auth;

import android.hardware.biometrics.BiometricPrompt;

/**
 * Wrapper for BiometricPrompt.Builder.setDescription.
 */
public abstract class BiometricDescriptionSetter {

    /**
     * Wrapper for BiometricPrompt.Builder.setDescription CharSequence.
     *
     * @param b BiometricPrompt.Builder to set the description for.
     * @param description Description to be used.
     *
     * @return The actual BiometricPrompt.Builder object with the description.
     */
    public static BiometricPrompt.Builder applyDescription(BiometricPrompt.Builder b, CharSequence description) {
        // Returns the same builder that was passed in, so this call can be chained with the title
        // and button setters.
        return b.setDescription(description);
    }
}
