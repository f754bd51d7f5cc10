/*
 * Starts a legacy FingerprintManager authentication with this object as its callback, then relays
 * each outcome to the FingerprintAuthenticator owner. Errors, failed attempts and help hints go on
 * with their codes and text, and a success triggers the owner's finishCrypto.
 */
package app.auth;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.example.mircius.fingerprintauth.FingerprintAuthenticator;

/**
 * Forwards the framework's fingerprint callbacks to {@link FingerprintAuthenticator}.
 */

public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    private final FingerprintAuthenticator owner;
    private KeyMaterial credentials = null;
    private int remainingAttempts = 3;
    private String lastHelpMessage = "";
    private FingerprintManager.CryptoObject cryptoObject;
    private CancellationSignal cancellationSignal;

    public FingerprintCallback(FingerprintAuthenticator owner) {
        this.owner = owner;
    }

    /**
     * Stores the crypto object and the cancellation signal for this attempt before starting. No
     * flags and no handler are passed to authenticate.
     */
    public void startAuthentication(FingerprintManager manager,
                             FingerprintManager.CryptoObject cryptoObject,
                             CancellationSignal cancellationSignal) {
        this.cryptoObject = cryptoObject;
        this.cancellationSignal = cancellationSignal;
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        owner.onPromptError(errorCode, errString);
    }

    @Override
    public void onAuthenticationFailed() {
        owner.onPromptFailed();
    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
        owner.onPromptHelp(helpCode, helpString);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // The result object is not read; the owner finishes the cryptographic step itself.
        owner.finishCrypto();
    }
}
