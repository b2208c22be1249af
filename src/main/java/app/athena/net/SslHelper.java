/*
 * Builds a TLS context that trusts the default trust store, and exposes the platform's default
 * hostname verifier for callers that set up HTTPS connections.
 */
package app.athena.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import java.security.KeyStore;

/**
 * TLS for the report connections, with the platform's trust.
 */
public class SslHelper {
    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Null when no context can be made.
     */
    public static SSLContext createSslContext() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trusted certificates.
            factory.init((KeyStore) null);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            // Any failure, such as an unsupported algorithm, yields null, so callers must check
            // the result before use.
            return null;
        }
    }
}
