/*
 * Manages one AES key under the alias "UUID_key" in the Android keystore, used for CBC with PKCS7
 * padding, which needs user authentication before use. generateKey creates the key, trying
 * StrongBox first on Android 9 and above and falling back to a normal keystore key. initCipher
 * loads the key into a Cipher for encryption, or for decryption with an IV read from shared
 * preferences. When the keystore reports the key permanently invalidated, the entry is deleted and
 * the exception passed on. The synchronized blocks and the synchronized static method all lock the
 * KeyStoreHelper class, so key generation, deletion and cipher setup never run at the same time.
 */
package app.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public abstract class KeyStoreHelper {
    /**
     * Failures are logged and reported but never thrown, so initCipher still rethrows its own
     * exception after calling this.
     */
    private static void deleteKeyEntry() {
        synchronized (KeyStoreHelper.class) {
            try {
                KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
                ks.load(null);
                ks.deleteEntry("UUID_key");
            } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException e) {
                Log.w("KeyStoreHelper", "deleteUUIDKeyEntry: Caught exception: ", e);
                FirebaseCrashlytics.getInstance().log("KeyStoreHelper initCipher: Caught exception: " + UnsupportedTypeException.getFirstLine(e));
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    private static void generateKeyInternal(boolean addStrongBox, boolean isToBeInvalidatedByBiometricEnrollment, boolean timed) throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_PROVIDER_ANDROID_KEYSTORE);

        keyStore.load(null);
        KeyGenParameterSpec.Builder keyGenParameterSpecBuilder = new KeyGenParameterSpec.Builder("UUID_key",
                KeyProperties.PURPOSE_ENCRYPT |
                        KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setUserAuthenticationRequired(true)
                .setEncryptionPaddings(
                        KeyProperties.ENCRYPTION_PADDING_PKCS7);
        if (timed) {
            // With the workaround, one authentication unlocks the key for 5 seconds instead of
            // needing authorization for each cipher operation.
            keyGenParameterSpecBuilder.setUserAuthenticationValidityDurationSeconds(5);
        }
        // Requested only on API 28 and above; on a device without StrongBox, generation throws
        // StrongBoxUnavailableException, which generateKey catches.
        if (addStrongBox) {
            StrongBoxKeySetter.setStrongBoxBacked(keyGenParameterSpecBuilder, true);
        }

        // Keep the key valid after a new biometric enrollment; only available on API 24+.
        if (!isToBeInvalidatedByBiometricEnrollment && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            keyGenParameterSpecBuilder = EnrollmentInvalidationSetter.applyEnrollmentInvalidation(keyGenParameterSpecBuilder, isToBeInvalidatedByBiometricEnrollment);
        }
        keyGenerator.init(keyGenParameterSpecBuilder.build());
        keyGenerator.generateKey();
    }

    /**
     * Errors are logged and reported but not returned, so the caller cannot tell from this method
     * whether a key was generated.
     */
    public static void generateKey(boolean isToBeInvalidatedByBiometricEnrollment, boolean shortAuthWorkaround) {
        synchronized (KeyStoreHelper.class) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    generateKeyInternal(true, isToBeInvalidatedByBiometricEnrollment, shortAuthWorkaround);

                } else {
                    generateKeyInternal(false, isToBeInvalidatedByBiometricEnrollment, shortAuthWorkaround);
                }
            } catch (StrongBoxUnavailableException e) {
                Log.e("KeyStoreHelper", "generateKey: Caught StrongBoxUnavailableException: " + StrongBoxErrorMessages.getStrongBoxMessage(e));
                FirebaseCrashlytics.getInstance().log("KeyStoreHelper generateKey: Caught StrongBoxUnavailableException");
                try {
                    generateKeyInternal(false, isToBeInvalidatedByBiometricEnrollment, shortAuthWorkaround);
                } catch (Exception e2 ) {
                    Log.e("KeyStoreHelper", "generateKey: Returned exception in StrongBox unavailable branch", e2);
                    FirebaseCrashlytics.getInstance().log("KeyStoreHelper generateKey: Returned exception in StrongBox unavailable branch " + UnsupportedTypeException.getFirstLine(e2));
                    e2.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(e2);
                }
            } catch (Exception e) {
                Log.e("KeyStoreHelper", "generateKey: caught exception: ", e);
                FirebaseCrashlytics.getInstance().log("KeyStoreHelper generateKey: caught exception " +  UnsupportedTypeException.getFirstLine(e));
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * The mode decides the IV. For encryption the cipher chooses one, which the caller must read
     * and store. For decryption the IV comes from "uuid_iv" when decryptUuid is true (the legacy
     * value) and from "data_iv" otherwise. decryptUuid is ignored when encrypting.
     */
    public static synchronized Cipher initCipher(Context context, boolean encrypt, boolean decryptUuid) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchPaddingException {
        try {
            Cipher defaultCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" +
                    KeyProperties.BLOCK_MODE_CBC + "/" +
                    KeyProperties.ENCRYPTION_PADDING_PKCS7);

            Provider p = defaultCipher.getProvider();
            Log.v("Provider:", p.getName());
            FirebaseCrashlytics.getInstance().log("KeyStoreHelper initCipher: Provider is: " + p.getName());

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // getKey returns null when the alias is missing; that case is only logged, and the
            // null key goes on to init.
            SecretKey key = (SecretKey) keyStore.getKey("UUID_key", null);
            if (key == null) {
                Log.e("KeyStoreHelper", "initCipher: SecretKey is null!");
                FirebaseCrashlytics.getInstance().log("KeyStoreHelper initCipher: SecretKey is null!");
            }

            if (encrypt) {
                defaultCipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                byte[] iv;
                if (true == decryptUuid) {
                    iv = Base64.decode(sharedPref.getString("uuid_iv", "0"), Base64.DEFAULT);
                } else {
                    iv = Base64.decode(sharedPref.getString("data_iv", "0"), Base64.DEFAULT);
                }
                defaultCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            }

            return defaultCipher;
        } catch (KeyPermanentlyInvalidatedException e) {
            Log.w("KeyStoreHelper", "initCipher: Caught KeyPermanentlyInvalidatedException", e);
            FirebaseCrashlytics.getInstance().log("KeyStoreHelper initCipher: Caught KeyPermanentlyInvalidatedException " + UnsupportedTypeException.getFirstLine(e));
            deleteKeyEntry();
            throw e;
        } catch (UnrecoverableKeyException e) {
            Log.w("KeyStoreHelper", "initCipher: Caught UnrecoverableKeyException", e);
            FirebaseCrashlytics.getInstance().log("KeyStoreHelper initCipher: Caught UnrecoverableKeyException " + UnsupportedTypeException.getFirstLine(e));
            FirebaseCrashlytics.getInstance().recordException(e);
            throw new KeyPermanentlyInvalidatedException();
        } catch (IOException | NoSuchAlgorithmException | KeyStoreException | CertificateException | InvalidAlgorithmParameterException | InvalidKeyException | NoSuchPaddingException e) {
            Log.w("KeyStoreHelper", "initCipher: Caught exception: ", e);
            FirebaseCrashlytics.getInstance().log("KeyStoreHelper initCipher: Caught exception: " + UnsupportedTypeException.getFirstLine(e));
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }
}
