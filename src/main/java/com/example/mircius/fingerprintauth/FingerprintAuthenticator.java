package com.example.mircius.fingerprintauth;

import app.auth.BaseAuthActivity;
import app.auth.BiometricDescriptionSetter;
import app.auth.BiometricPromptBuild;
import app.auth.BiometricPromptBuilderFactory;
import app.auth.BiometricPromptHelper;
import app.auth.BiometricTitleSetter;
import app.auth.CryptoObjectFactory;
import app.auth.ExecutorProvider;
import app.auth.FingerprintCallback;
import app.auth.InstallationStore;
import app.auth.KeyMaterial;
import app.auth.KeyStoreHelper;
import app.auth.NegativeButtonSetter;
import app.auth.AuthCallbacks;

import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.concurrent.Executor;

import javax.crypto.Cipher;

/**
 * Runs one fingerprint scan over the keystore key "UUID_key". The first scan (Encrypt) writes the
 * installation (uuid, certificate, private key) encrypted under that key; every later scan
 * (Decrypt) reads it back as KeyMaterial. Each outcome goes to the activity's onAuthComplete.
 */
public class FingerprintAuthenticator {
    public enum AuthMode { Encrypt, Decrypt }

    private final BaseAuthActivity activity;
    private AuthMode mode;
    private Cipher cipher;
    private CancellationSignal cancellationSignal;
    private boolean listening = false;
    private KeyMaterial keyMaterial = null;

    public FingerprintAuthenticator(BaseAuthActivity activity) {
        this.activity = activity;
    }

    /**
     * Makes the key on the first run, then asks for a fingerprint through BiometricPrompt when the
     * biometric setting is on and through FingerprintManager otherwise.
     */
    public void start(String prompt) {
        mode = PreferenceManager.getDefaultSharedPreferences(activity).contains("data_enc") ? AuthMode.Decrypt : AuthMode.Encrypt;
        keyMaterial = null;
        try {
            if (mode == AuthMode.Encrypt)
                KeyStoreHelper.generateKey(ComputerPrefs.isResetOnBiometric(activity), ComputerPrefs.isBiometricWorkaroundEnabled(activity));
            cipher = KeyStoreHelper.initCipher(activity, mode == AuthMode.Encrypt, false);
        } catch (Exception e) {
            activity.onAuthComplete(e, mode);
            return;
        }

        cancellationSignal = new CancellationSignal();
        listening = true;
        if (ComputerPrefs.isUseBiometric(activity)) {
            Executor executor = ExecutorProvider.fetchMainExecutor(activity);
            BiometricPrompt.Builder builder = BiometricPromptBuilderFactory.createPromptBuilder(activity);
            BiometricTitleSetter.applyTitle(builder, "Fingerprint authentication");
            BiometricDescriptionSetter.applyDescription(builder, prompt != null ? prompt : activity.describeOperation('6', null, null));
            NegativeButtonSetter.applyNegativeButton(builder, "Cancel", executor,
                    (dialog, which) -> onPromptError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Authentication cancelled"));
            BiometricPromptHelper.authenticate(BiometricPromptBuild.buildPrompt(builder), CryptoObjectFactory.createCryptoObject(cipher),
                    cancellationSignal, executor, new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(int errorCode, CharSequence errString) {
                            onPromptError(errorCode, errString);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            onPromptFailed();
                        }

                        @Override
                        public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                            onPromptHelp(helpCode, helpString);
                        }

                        @Override
                        public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            finishCrypto();
                        }
                    });
        } else {
            new FingerprintCallback(this).startAuthentication(activity.getSystemService(FingerprintManager.class),
                    new FingerprintManager.CryptoObject(cipher), cancellationSignal);
        }
    }

    public void cancel() {
        listening = false;
        if (cancellationSignal != null)
            cancellationSignal.cancel();
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Null until a Decrypt scan succeeded.
     */
    public KeyMaterial getKeyMaterial() {
        return keyMaterial;
    }

    /**
     * The scan succeeded and the cipher is authorised: write or read the installation with it. A
     * failed write turns on the short-validity key workaround for the next attempt.
     */
    public void finishCrypto() {
        listening = false;
        try {
            keyMaterial = InstallationStore.loadInstallation(activity, cipher, null);
        } catch (Exception e) {
            if (mode == AuthMode.Encrypt)
                ComputerPrefs.setBiometricWorkaroundEnabled(activity);
            activity.onAuthComplete(e, mode);
            return;
        }
        activity.onAuthComplete(null, mode);
    }

    /**
     * Our own cancellation is silent; any other error is shown, and a BiometricPrompt host that
     * takes AuthCallbacks is told.
     */
    public void onPromptError(int errorCode, CharSequence errString) {
        listening = false;
        if (errorCode == FingerprintManager.FINGERPRINT_ERROR_CANCELED && (cancellationSignal == null || cancellationSignal.isCanceled()))
            return;
        Toast.makeText(activity, errString, Toast.LENGTH_LONG).show();
        if (ComputerPrefs.isUseBiometric(activity) && activity instanceof AuthCallbacks)
            ((AuthCallbacks) activity).onError();
    }

    public void onPromptFailed() {
        Toast.makeText(activity, "Fingerprint not recognized. Try again.", Toast.LENGTH_SHORT).show();
    }

    public void onPromptHelp(int helpCode, CharSequence helpString) {
        Toast.makeText(activity, helpString, Toast.LENGTH_SHORT).show();
    }
}
