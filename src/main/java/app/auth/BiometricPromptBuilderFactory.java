package app.auth;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;

/**
 * Wrapper for the BiometricPrompt.Builder constructor.
 */
public abstract class BiometricPromptBuilderFactory {

    /**
     * Creates BiometricPrompt.Builder using ctx.
     *
     * @param ctx The context used to create the builder.
     *
     * @return BiometricPrompt.Builder with the context.
     */
    public static BiometricPrompt.Builder createPromptBuilder(Context ctx) {
        // Passes ctx straight to the platform builder; no title, text or buttons are set here.
        return new BiometricPrompt.Builder(ctx);
    }
}
