package app.auth;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public abstract class BiometricPromptHelper {

    /**
     * Static forwarder that passes every argument unchanged to authenticate on prompt.
     */
    public static void authenticate(BiometricPrompt prompt, BiometricPrompt.CryptoObject crypto, CancellationSignal signal, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        prompt.authenticate(crypto, signal, executor, callback);
    }
}
