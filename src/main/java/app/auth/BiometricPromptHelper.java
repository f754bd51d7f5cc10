package app.auth;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

public abstract class BiometricPromptHelper {

    /**
     * Static forwarder that passes every argument unchanged to authenticate on $this.
     */
    public static void authenticate(BiometricPrompt $this, BiometricPrompt.CryptoObject crypto, CancellationSignal signal, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        $this.authenticate(crypto, signal, executor, callback);
    }
}
