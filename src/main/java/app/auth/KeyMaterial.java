/*
 * Holds a secret byte array, optionally with a certificate and a private key, and lets the holder
 * erase them afterwards. The array is stored by reference, not copied. So wipe also zeroes the
 * caller's buffer and any array that getSecret has already returned.
 */
package app.auth;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Simple holder for the bytes produced by an authentication flow.
 */

public class KeyMaterial {
    /**
     * Becomes null after wipe, so getSecret then returns null.
     */
    private byte[] secret;
    private X509Certificate certificate;
    private PrivateKey privateKey;

    public KeyMaterial(byte[] secret) {
        this.secret = secret;
    }

    public KeyMaterial(byte[] rawSecret, X509Certificate certificate, PrivateKey privateKey){
        this.secret = rawSecret;
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    public byte[] getSecret() {
        return secret;
    }

    /**
     * Zeroes the secret buffer and drops the refs.
     */
    public void wipe() {
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
            secret = null;
        }
        privateKey = null;
        certificate = null;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
