/*
 * Checks an in-app purchase's signed JSON against its Base64 signature, using an RSA public key
 * embedded in verifyPurchase. verifyPurchase rejects empty data or signature, decodes the key
 * through decodePublicKey, and then verifySignature decodes the signature and runs SHA1withRSA
 * over the data bytes. Failures it catches are logged under one tag and give false, while a
 * missing algorithm is rethrown unchecked.
 */
package com.example.mircius.fingerprintauth;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * This class provides signature verification for in-app purchases.
 */
abstract class PurchaseVerifier {
    /**
     * Decodes the Base64 text into X.509 key bytes and builds an RSA public key from them; an
     * invalid key spec becomes an IOException, which verifyPurchase turns into false.
     */
    private static PublicKey decodePublicKey(String publicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(publicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            Log.w("IABUtil/Security", msg);
            throw new IOException(msg);
        }
    }

    private static Boolean verifySignature(PublicKey publicKey,
                                    String signedData,
                                    String signature) {
        // Starts as FALSE so any caught exception below leaves the method returning false.
        Boolean verified = Boolean.FALSE;

        byte[] signatureBytes;
        try {
            // A signature that is not valid Base64 returns false before any cryptography runs.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w("IABUtil/Security", "Base64 decoding failed.");
            return false;
        }

        try {
            Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
            signatureAlgorithm.initVerify(publicKey);
            // The data is hashed as the bytes from String.getBytes(), the platform default
            // charset, so the signature must have been made over the same bytes.
            signatureAlgorithm.update(signedData.getBytes());

            // verify returns true only when the signature matches both the data and the key.
            verified = signatureAlgorithm.verify(signatureBytes);
            if (!verified) {
                Log.w("IABUtil/Security", "Signature verification failed...");
                return false;
            }
        } catch (NoSuchAlgorithmException e) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            // On an InvalidKeyException or SignatureException, verified has not been set true, so
            // the method falls through and returns FALSE.
            Log.e("IABUtil/Security", "Invalid key specification.");
        } catch (SignatureException e) {
            Log.e("IABUtil/Security", "Signature exception.");
        }

        return verified;
    }

    /**
     * Returns true only when both strings are non-empty, the key decodes, and the signature
     * verifies over signedData.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) ||
                TextUtils.isEmpty("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq1nguc6FmMQ8kYrQ12Mrx2Qy1C+rOqV2R/PzYRYlFu0hKJ++fAfe/51A0nPq0MJBQN6QfTzlzu22yPplQt+4cL17Zx6Qd5mxeuXIP7TUSFQPHCMKeJo/x/JYqf6qpMfbiTlDiLJv0jMD+gCLv7iZeoPG4T2Lz+C17ZnAd15ziFC9xxy75Mq2KUnlp1j5BbHltKb7hexUlaLYCpDqiZpfdWjupAe3IxOPVJ9qI/3wgkpqU5BwTbslPxzbaEXAOVopKYfMC3kWKyN1ImaWSejUwYRyjnrn6IBTBRj0EMnXbbbp87qJCwepJPwJartW1th62DMmgbsFfIpurjhY0w/XCQIDAQAB") ||
                TextUtils.isEmpty(signature)) {
            // Missing data is rejected before any key decoding.
            Log.w("IABUtil/Security", "Purchase verification failed: missing data.");
            return false;
        }

        try {
            // The public key is decoded again on every call; decoding errors reported as
            // IOException become false below.
            return verifySignature(decodePublicKey("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAq1nguc6FmMQ8kYrQ12Mrx2Qy1C+rOqV2R/PzYRYlFu0hKJ++fAfe/51A0nPq0MJBQN6QfTzlzu22yPplQt+4cL17Zx6Qd5mxeuXIP7TUSFQPHCMKeJo/x/JYqf6qpMfbiTlDiLJv0jMD+gCLv7iZeoPG4T2Lz+C17ZnAd15ziFC9xxy75Mq2KUnlp1j5BbHltKb7hexUlaLYCpDqiZpfdWjupAe3IxOPVJ9qI/3wgkpqU5BwTbslPxzbaEXAOVopKYfMC3kWKyN1ImaWSejUwYRyjnrn6IBTBRj0EMnXbbbp87qJCwepJPwJartW1th62DMmgbsFfIpurjhY0w/XCQIDAQAB"), signedData, signature);
        } catch (IOException e) {
            Log.e("IABUtil/Security", "Error generating PublicKey from encoded key: " + e.getMessage());
            return false;
        }
    }
}
