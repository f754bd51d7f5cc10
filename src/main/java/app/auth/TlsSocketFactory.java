package app.auth;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS client socket for computers with the older module: it presents the app's client certificate
 * from a PKCS#12 stream. The older module has no certificate of its own stored in the app; the
 * user compares the session ID instead.
 */
public abstract class TlsSocketFactory {
    public enum Protocol {
        TLSv1_2("TLSv1.2");

        final String name;

        Protocol(String name) {
            this.name = name;
        }
    }

    public static SSLSocket create(String host, int port, InputStream pfxStream, String password, Protocol protocol) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(pfxStream, password.toCharArray());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());

        TrustManager acceptModule = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance(protocol.name);
        context.init(kmf.getKeyManagers(), new TrustManager[]{acceptModule}, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
        socket.setEnabledProtocols(new String[]{protocol.name});
        return socket;
    }
}
