/*
 * Stores the installation's identity as one blob: an identifier byte array, a self-signed
 * certificate and its RSA private key. The blob is encrypted with a keystore cipher and kept
 * Base64-encoded in default shared preferences under "data_enc", with its IV under "data_iv".
 * loadInstallation picks the path: it parses the blob if one exists, returns the decrypted legacy
 * "uuid_enc" value when migrating without a uuid, and otherwise builds and writes a new blob and
 * returns null. One cipher parameter serves all three branches, so the caller must set its mode to
 * match the branch that will run: decrypt for the first two, encrypt for the write.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import com.example.mircius.fingerprintauth.ComputerPrefs;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.bouncycastle.operator.OperatorCreationException;

public abstract class InstallationStore {

    /**
     * Synchronized on the class so reads and writes of the shared entries do not interleave.
     * Migration takes two calls: with uuid null it returns the legacy identifier, and a later call
     * that passes that identifier writes the new blob and drops the legacy entries. A null return
     * means a write just happened; failures throw instead.
     */
    public static synchronized KeyMaterial loadInstallation(Activity c, Cipher decryptionCipher, byte[] uuid) throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, OperatorCreationException {
        SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(c);
        if (global.contains("data_enc")) {
            return readInstallationFile(c, decryptionCipher);
        }

        if (global.contains("uuid_enc") && uuid == null) { // attempted migration
            byte[] derivedUuid = decryptUuid(c, decryptionCipher);
            return new KeyMaterial(derivedUuid);
        }

        writeInstallationFile(c, decryptionCipher, uuid);
        return null;
    }
    private static KeyMaterial readInstallationFile(Context c, Cipher decryptionCipher) throws IOException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        // Empty arrays rather than null, so the wipes in the catch block work wherever parsing
        // fails.
        byte[] decrypted = new byte[0];
        byte[] uuid = new byte[0];
        byte[] certBytes= new byte[0];
        byte[] keyBytes = new byte[0];
        try {
            // The "0" default is never reached from loadInstallation, which comes here only when
            // data_enc exists.
            decrypted = decryptionCipher.doFinal(Base64.decode(sharedPref.getString("data_enc", "0"), Base64.DEFAULT));

            byte[] length_array = new byte[4];
            byte[] length_array_cert = new byte[4];
            byte[] length_array_key = new byte[4];
            System.arraycopy(decrypted, 0, length_array, 0, 4);


            // Each length is a 4-byte big-endian int read from the data. For example, with a
            // 32-byte identifier and a certificate of C bytes, the certificate length is at 36,
            // the certificate at 40, the key length at 40+C and the key at 44+C. A negative
            // length, or one that runs past the array, throws, and the catch wipes the buffers and
            // rethrows.
            int uuidLen = ByteBuffer.wrap(length_array).getInt();
            uuid = new byte[uuidLen];
            System.arraycopy(decrypted, 4, uuid, 0, uuidLen);

            System.arraycopy(decrypted, 4 + uuidLen, length_array_cert, 0, 4);
            int certLen = ByteBuffer.wrap(length_array_cert).getInt();
            certBytes = new byte[certLen];
            System.arraycopy(decrypted, 8 + uuidLen, certBytes, 0, certLen);
            System.arraycopy(decrypted, 8 + uuidLen + certLen, length_array_key, 0, 4);

            int keyLen = ByteBuffer.wrap(length_array_key).getInt();
            keyBytes = new byte[keyLen];
            System.arraycopy(decrypted, 12 + uuidLen + certLen, keyBytes, 0, keyLen);
            FirebaseCrashlytics.getInstance().log("decryptUUID size:"+Integer.toString(decrypted.length));

            // The converter uses this provider instance directly, without registering it with the
            // platform.
            BouncyCastleProvider provider = new BouncyCastleProvider();
            X509CertificateHolder holder = new X509CertificateHolder(certBytes);

            JcaX509CertificateConverter converter = new JcaX509CertificateConverter().setProvider(provider);
            X509Certificate readCertificate = converter.getCertificate(holder);

            // The key bytes are PKCS#8, matching getEncoded of the private key in
            // writeInstallationFile.
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
            PrivateKey rsaPrivate = kf.generatePrivate(keySpec);

            // The identifier is not wiped here because it goes into the returned KeyMaterial.
            Arrays.fill(decrypted, (byte) 0);
            Arrays.fill(certBytes, (byte) 0);
            Arrays.fill(keyBytes, (byte) 0);
            return new KeyMaterial(uuid, readCertificate, rsaPrivate);
        } catch (Exception e) {
            Arrays.fill(decrypted, (byte) 0);
            // On failure the identifier is wiped too, since nothing is returned.
            Arrays.fill(uuid, (byte) 0);
            Arrays.fill(keyBytes, (byte) 0);
            Arrays.fill(certBytes, (byte) 0);

            Log.e("Installation", "readInstallationFile: Caught exception: ", e);
            FirebaseCrashlytics.getInstance().log("Installation readInstallationFile: Caught exception: " + UnsupportedTypeException.getFirstLine(e));
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }

    // implicit assumption: this function is only needed when migrating!
    private static byte[] decryptUuid(Context c, Cipher decryptionCipher) throws BadPaddingException, IllegalBlockSizeException {
        byte[] res;
        SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(c);
        // The cipher must already carry the legacy IV; KeyStoreHelper.initCipher reads "uuid_iv"
        // when decryptUuid is true. The result is returned as it is and is not wiped here.
        res = decryptionCipher.doFinal(Base64.decode(global.getString("uuid_enc", "0"), Base64.DEFAULT));
        FirebaseCrashlytics.getInstance().log("decryptUUID size:"+Integer.toString(res.length));
        return res;
    }

    private static void writeInstallationFile(Activity activity, Cipher encryptionCipher, byte[] uuid) throws NoSuchAlgorithmException, CertificateException, BadPaddingException, IllegalBlockSizeException, OperatorCreationException {
        // Empty arrays so the catch block can wipe whatever was filled before a failure.
        byte[] uuid_bytes = new byte[0];
        byte[] cert_bytes = new byte[0];
        byte[] key_bytes = new byte[0];
        byte[] to_enc = new byte[0];

        try {
            String uuid_str = UUID.randomUUID().toString();
            // A second random UUID, stored in plain text as config_install_uuid and replaced on
            // every write.
            String instUUID_str = UUID.randomUUID().toString();
            if (uuid == null) {
                Log.v("Installation", "writeInstallationFile: Is a fresh install");
                FirebaseCrashlytics.getInstance().log("Installation writeInstallationFile: Is a fresh install");

                MessageDigest hasher = MessageDigest.getInstance("SHA-256");
                hasher.update(uuid_str.getBytes(StandardCharsets.UTF_8));
                // A fresh identifier is the SHA-256 digest of a random UUID string, so it is
                // always 32 bytes.
                uuid_bytes = hasher.digest();
            } else {
                Log.v("Installation", "writeInstallationFile: Updating from older version");
                FirebaseCrashlytics.getInstance().log("Installation writeInstallationFile: Updating from older version");

                // The caller's array is used directly, so the wipe at the end also zeroes the
                // caller's copy.
                uuid_bytes = uuid;
            }

            // Certificate and key come from a new CertificateHelper on every write, migration
            // included.
            CertificateHelper certificateHelper = new CertificateHelper();
            cert_bytes = certificateHelper.createSelfSignedCertificate(activity).getEncoded();
            key_bytes = certificateHelper.getPrivateKey().getEncoded();
            CipherIvHolder ivHolder = new CipherIvHolder();

            // Layout: [len][uuid][len][certificate][len][private key], lengths as 4-byte big-endian ints
            to_enc = new byte[12+uuid_bytes.length+cert_bytes.length+key_bytes.length];
            ByteBuffer lenBuf = ByteBuffer.allocate(4);
            ByteBuffer certlenBuf = ByteBuffer.allocate(4);
            ByteBuffer keylenBuf = ByteBuffer.allocate(4);
            lenBuf.putInt(uuid_bytes.length);

            System.arraycopy(lenBuf.array(), 0, to_enc, 0, 4);
            System.arraycopy(uuid_bytes, 0, to_enc, 4, uuid_bytes.length);
            certlenBuf.putInt(cert_bytes.length);
            System.arraycopy(certlenBuf.array(), 0, to_enc, 4+ uuid_bytes.length, 4);
            System.arraycopy(cert_bytes, 0, to_enc, 8 + uuid_bytes.length, cert_bytes.length);
            keylenBuf.putInt(key_bytes.length);
            System.arraycopy(keylenBuf.array(), 0, to_enc, 8 + uuid_bytes.length + cert_bytes.length, 4);
            // This offset equals the 12+uuidLen+certLen that readInstallationFile reads. For
            // example, a 32-byte identifier and a 500-byte certificate put the key at 544.
            System.arraycopy(key_bytes, 0, to_enc, 8 + uuid_bytes.length + cert_bytes.length + 4, key_bytes.length);

            // The IV is taken from ivHolder after encrypting and stored as data_iv; decryption
            // cannot work without it.
            byte[] enc_uuid_bytes = ivHolder.encrypt(to_enc, encryptionCipher);

            SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(activity);
            SharedPreferences.Editor editor = global.edit();
            String enc_uuid_str = Base64.encodeToString(enc_uuid_bytes, Base64.DEFAULT);
            String iv_str = Base64.encodeToString(ivHolder.getIv(), Base64.DEFAULT);
            editor.putString("data_iv", iv_str);
            editor.putString("data_enc", enc_uuid_str);
            editor.putString("config_install_uuid", instUUID_str);

            // Removing the legacy entries in the same edit makes later loads take the data_enc
            // path instead of the migration branch. apply writes asynchronously, so a failure to
            // save is not reported here.
            editor.remove("uuid_enc");
            editor.remove("uuid_iv");
            editor.apply();

            Arrays.fill(uuid_bytes, (byte) 0x0);
            Arrays.fill(cert_bytes, (byte) 0x0);
            Arrays.fill(key_bytes, (byte) 0x0);
            Arrays.fill(to_enc, (byte) 0x0);

        } catch (Exception e) {
            Arrays.fill(uuid_bytes, (byte) 0x0);
            Arrays.fill(cert_bytes, (byte) 0x0);
            Arrays.fill(key_bytes, (byte) 0x0);
            Arrays.fill(to_enc, (byte) 0x0);
            // Logs whether the biometric workaround preference is on, together with the exception.
            Log.e("Installation", "writeInstallationFile: workaround: " + ComputerPrefs.isBiometricWorkaroundEnabled(activity) +
                    " caught exception: ", e);
            FirebaseCrashlytics.getInstance().log("Installation writeInstallationFile: caught exception: " + UnsupportedTypeException.getFirstLine(e));
            FirebaseCrashlytics.getInstance().recordException(e);
            throw e;
        }
    }
}
