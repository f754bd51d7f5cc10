package app.auth;

import android.hardware.biometrics.BiometricPrompt;

/**
 * Wrapper for BiometricPrompt.Builder.setSubtitle.
 */
public abstract class BiometricSubtitleSetter {

    /**
     * Wrapper for BiometricPrompt.Builder.setSubtitle CharSequence.
     *
     * @param b BiometricPrompt.Builder to set the subtitle for.
     * @param subtitle Subtitle to be used.
     *
     * @return The actual BiometricPrompt.Builder object with the subtitle.
     */
    public static BiometricPrompt.Builder applySubtitle(BiometricPrompt.Builder b, CharSequence subtitle) {
        // The subtitle is set on b itself; the return value is that same builder, for chaining.
        return b.setSubtitle(subtitle);
    }

}
