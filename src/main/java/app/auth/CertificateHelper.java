/*
 * Creates the phone's RSA key pair with a self-signed X.509 certificate, and builds a TLS socket
 * that authenticates with a key and trusts a computer certificate received as PEM text.
 * createSelfSignedCertificate stores the new keys in instance fields, and the private key is read
 * back through getPrivateKey. The socket builder instead takes its key and certificate from a
 * KeyMaterial object. The socket and fingerprint methods report failures with a Toast and a
 * Crashlytics record, and return null instead of throwing.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.widget.Toast;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public final class CertificateHelper {
    /**
     * Both key fields are set only by createSelfSignedCertificate and stay null before it runs.
     * Each later call replaces them with a fresh pair.
     */
    private PrivateKey privateKey;
    private PublicKey publicKey;

    /**
     * Each call generates a new 2048-bit pair, so a certificate from an earlier call no longer
     * matches getPrivateKey.
     */
    public X509Certificate createSelfSignedCertificate(Activity activity) throws NoSuchAlgorithmException, CertificateException, org.bouncycastle.operator.OperatorCreationException {
        KeyPair keyPair = generateKeyPair();
        privateKey = keyPair.getPrivate();
        publicKey = keyPair.getPublic();

        org.bouncycastle.jce.provider.BouncyCastleProvider provider = new org.bouncycastle.jce.provider.BouncyCastleProvider();
        // The current default locale is saved first. It is then switched to English while the
        // certificate is built, and put back just before returning.
        Locale initialLocale = Locale.getDefault();
        setLocale(activity, Locale.ENGLISH);

        org.bouncycastle.asn1.x500.X500NameBuilder builder = new org.bouncycastle.asn1.x500.X500NameBuilder(org.bouncycastle.asn1.x500.style.BCStyle.INSTANCE);
        builder.addRDN(org.bouncycastle.asn1.x500.style.BCStyle.OU, "");
        builder.addRDN(org.bouncycastle.asn1.x500.style.BCStyle.CN, "Remote Fingerprint Unlock");
        builder.addRDN(org.bouncycastle.asn1.x500.style.BCStyle.O, "Sample Developer");

        // Validity window: the calendar first moves back one year for the start, then forward ten
        // years from that start. For example, if built during year Y, the certificate is valid
        // from Y-1 to Y+9, on the same day and time.
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -1); // from last year
        Date validityBeginDate = calendar.getTime();

        calendar.add(Calendar.YEAR, 10); // ten years after the start date
        Date validityEndDate = calendar.getTime();

        // Issuer and subject are the same name, which makes the certificate self-signed. The
        // serial number is fixed at 1.
        org.bouncycastle.cert.X509v3CertificateBuilder certBuilder = new org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder(builder.build(), BigInteger.ONE,
                validityBeginDate, validityEndDate,
                builder.build(), publicKey);

        // The certificate is signed with the new private key, using SHA-256 with RSA, through the
        // Bouncy Castle provider created above.
        org.bouncycastle.operator.ContentSigner signer = new org.bouncycastle.operator.jcajce.JcaContentSignerBuilder("SHA256WithRSAEncryption").setProvider(provider).build(privateKey);
        X509Certificate cert = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider(provider).getCertificate(certBuilder.build(signer));

        setLocale(activity, initialLocale);
        return cert;
    }

    /**
     * Generates an RSA key pair of 2048 bits, seeded from a fresh SecureRandom.
     */
    private static KeyPair generateKeyPair() throws NoSuchAlgorithmException {
        int keySize = 2048;
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
        keyGen.initialize(keySize, new SecureRandom());
        return keyGen.generateKeyPair();
    }

    /**
     * Wraps an already connected plain socket in TLS layered on top of it. The host and port are
     * read from that socket, and autoClose true closes the underlying socket together with the TLS
     * one. Returns null on any failure.
     */
    public static SSLSocket createSslSocket(Socket sslSocket, KeyMaterial keyMaterial, String rawPublicCertificate, Activity activity) {
        SSLSocket socket;
        try {
            // The keystore is built fresh in memory on each call. load(null, null) initializes it
            // empty; it then holds the phone's key with its one-certificate chain and the
            // computer's certificate.
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            ks.setKeyEntry("key", keyMaterial.getPrivateKey(),
                    "".toCharArray(), new Certificate[]{keyMaterial.getCertificate()});
            Certificate computerCertificate = parseCertificate(rawPublicCertificate);
            ks.setCertificateEntry("computer", computerCertificate);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, "".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance (TrustManagerFactory.getDefaultAlgorithm());
            // The trust manager is initialized from this keystore instead of the system CA store,
            // so the computer certificate entry serves as the anchor for validating the peer.
            tmf.init(ks);
            // The context is fixed to TLS 1.2. The null third argument leaves the random source to
            // the default.
            SSLContext sslContext = SSLContext.getInstance ("TLSv1.2");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

            socket = (SSLSocket) sslContext.getSocketFactory()
                    .createSocket(sslSocket, sslSocket.getInetAddress().getHostAddress(),
                            sslSocket.getPort(), true);

            // Replacing the enabled suites limits the handshake to these ECDHE-RSA suites. A peer
            // that supports none of them fails when the handshake runs, not in this method.
            socket.setEnabledCipherSuites((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? // TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256 is only available from api level 24
                    new String[]{"TLS_ECDHE_RSA_WITH_CHACHA20_POLY1305_SHA256"} :
                    new String[]{"TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256"});
        }
        catch (Exception e) {
            // Going through runOnUiThread lets this method be called from a background thread and
            // still show the Toast. A null activity only skips the Toast; the exception is still
            // recorded.
            if (activity != null)
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "Failed to create SSL socket: " + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }

        return socket;
    }

    /**
     * Changes both the process-wide default Locale and the configuration of the context's
     * Resources. Both therefore have to be restored afterwards, as createSelfSignedCertificate
     * does.
     */
    private void setLocale(android.content.Context context, Locale locale) {
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }

    /**
     * Returns the SHA-1 digest as lowercase hex bytes joined by colons. For example, a digest
     * starting 0x0A 0xFF gives "0a:ff:...". The 20-byte SHA-1 result yields 59 characters. Unlike
     * createSslSocket, this method shows its Toast directly rather than through runOnUiThread.
     */
    public static String computeSha1Fingerprint(android.content.Context context, String certString) {
        try {
            X509Certificate cert = CertificateHelper.parseCertificate(certString);
            if (cert == null) {
                com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log("CertificateHelper getX509CertFromString returned null");
                Toast.makeText(context, "Calculate certificate SHA error: " + "x509 cert is null", Toast.LENGTH_LONG).show();
                return null;
            } else {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(cert.getEncoded());
                byte[] digest = sha1.digest();
                Formatter formatter = new Formatter();
                for (int i = 0; i < digest.length; i++) {
                    // Every byte except the last is followed by a colon, so the string has no
                    // trailing separator.
                    if (i != digest.length - 1) {
                        formatter.format("%02x:", digest[i]);
                    } else {
                        formatter.format("%02x", digest[i]);
                    }
                }
                return formatter.toString();
            }
        } catch (CertificateException | NoSuchAlgorithmException | IOException e) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(context, "Calculate certificate SHA error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        return null;
    }

    /**
     * Only the first PEM object in the text is read. It must be a certificate, because the result
     * is cast to X509CertificateHolder before conversion.
     */
    private static X509Certificate parseCertificate(String rawPublicCertificate) throws IOException, CertificateException {
        BouncyCastleProvider bouncyCastleProvider = new BouncyCastleProvider();

        StringReader stringReader = new StringReader(rawPublicCertificate);
        org.bouncycastle.openssl.PEMParser pemParser = new org.bouncycastle.openssl.PEMParser(stringReader);
        org.bouncycastle.cert.X509CertificateHolder certificateHolder = (org.bouncycastle.cert.X509CertificateHolder) pemParser.readObject();

        org.bouncycastle.cert.jcajce.JcaX509CertificateConverter certificateConverter = new org.bouncycastle.cert.jcajce.JcaX509CertificateConverter().setProvider(bouncyCastleProvider);
        X509Certificate cert = certificateConverter.getCertificate(certificateHolder);

        return cert;
    }

    /**
     * Returns null until createSelfSignedCertificate has run on this instance.
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
