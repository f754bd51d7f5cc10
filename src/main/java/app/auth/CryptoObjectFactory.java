package app.auth;

import android.hardware.biometrics.BiometricPrompt;

import javax.crypto.Cipher;

/**
 * Wrapper for the BiometricPrompt.CryptoObject constructor.
 */
public abstract class CryptoObjectFactory {

    /**
     * Creates BiometricPrompt.CryptoObject using cipher.
     *
     * @param cipher The cipher to be used in authentication.
     *
     * @return BiometricPrompt.CryptoObject with cipher.
     */
    public static BiometricPrompt.CryptoObject createCryptoObject(Cipher cipher) {
        // The cipher is wrapped as given; initCipher below is what sets its mode, key and IV.
        return new BiometricPrompt.CryptoObject(cipher);
    }
}
