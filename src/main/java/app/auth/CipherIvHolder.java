/*
 * Encrypts with an already initialized Cipher and keeps that cipher's IV for getIv, which returns
 * null before any encrypt call.
 */
package app.auth;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

class CipherIvHolder {
    private byte[] iv;

    byte[] encrypt(byte[] data, Cipher cipher) throws BadPaddingException,
            IllegalBlockSizeException {
        iv = cipher.getIV();
        return cipher.doFinal(data);
    }

    byte[] getIv() {
        return iv;
    }
}
