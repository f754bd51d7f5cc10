package app.auth;

import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;

import java.util.concurrent.Executor;

/**
 * Wrapper for BiometricPrompt.Builder.setNegativeButton.
 */
public abstract class NegativeButtonSetter {

    /**
     * Wrapper for BiometricPrompt.Builder.setNegativeButton CharSequence.
     *
     * @param b BiometricPrompt.Builder object for which we set the negative button.
     * @param text Text for the button.
     * @param e Executor for executing the onClickListener.
     * @param listener What to do on click.
     *
     * @return The actual BiometricPrompt.Builder object, so we can add more stuff.
     */
    public static BiometricPrompt.Builder applyNegativeButton(BiometricPrompt.Builder b, CharSequence text, Executor e, DialogInterface.OnClickListener listener) {
        // The listener runs on executor e, not on the calling thread; pass the main executor from
        // ExecutorProvider if the listener touches views.
        return b.setNegativeButton(text, e, listener);
    }
}
