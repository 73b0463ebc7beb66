/*
 * Builds the OkHttp client that Glide uses for image downloads. It installs a process-wide
 * Authenticator that gives fixed credentials to two configured hosts, and it takes the platform's
 * default X509 trust manager. It then builds a TLS socket factory on that manager, falling back to
 * SSL. Timeouts, redirects, a disk cache, hostname verification and the socket factory are set
 * only when a factory was built. Otherwise a builder with OkHttp defaults is returned.
 */
package net.velneno.uanews.glide;

import android.content.Context;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.internal.tls.OkHostnameVerifier;

class NNMTrustOkHttpClient {

    static final String HOST = "https://203.0.113.10:8443";
    /**
     * Read from the net.velneno.uanews.backend system property, with the literal URL as the
     * default.
     */
    static final String HOST_BY_NAME = System.getProperty("net.velneno.uanews.backend", "https://newsreader.example:8443");
    private static final String LOGIN = "username_placeholder";
    private static final String PASSWORD = "password_placeholder";


    /**
     * Sets the process-wide default Authenticator, which affects every java.net connection in the
     * app, not just this client; it answers the two configured hosts only.
     */
    static OkHttpClient getOkHttpClient(Context context) {
        SSLSocketFactory ssfFactory = null;

        // credentials for the configured hosts when they ask for authentication, none for others
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Only the host parts of the two URLs are compared with the requesting host.
                // Returning null gives no credentials to any other host.
                if (!URI.create(HOST).getHost().equals(getRequestingHost()) && !URI.create(HOST_BY_NAME).getHost().equals(getRequestingHost()))
                    return null;
                return new PasswordAuthentication(LOGIN, PASSWORD.toCharArray());
            }
        });

        // platform default trust manager, certificate chains are still checked
        X509TrustManager trustManager = null;
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trust store.
            trustManagerFactory.init((KeyStore) null);
            // The first X509TrustManager found is used. If none is found, or the factory fails,
            // trustManager stays null and no socket factory is built.
            for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
        } catch (NoSuchAlgorithmException | KeyStoreException ignore) {
        }

        if (trustManager != null) {
            final TrustManager[] trustManagers = new TrustManager[]{trustManager};

            try {
                // If the TLS context cannot be created or initialised, the same trust managers are
                // tried with an SSL context.
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, new SecureRandom());
                ssfFactory = sc.getSocketFactory();
            } catch (KeyManagementException | NoSuchAlgorithmException e) {
                try {
                    SSLContext sc = SSLContext.getInstance("SSL");
                    sc.init(null, trustManagers, new SecureRandom());
                    ssfFactory = sc.getSocketFactory();
                } catch (KeyManagementException | NoSuchAlgorithmException ignore) {
                }
            }
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // All settings below depend on the socket factory. Without it, the client keeps OkHttp's
        // default timeouts and has no cache.
        if (ssfFactory != null) {
            // Connect timeout is 500 ms and read timeout is 5000 ms.
            builder.connectTimeout(500, TimeUnit.MILLISECONDS)
                    .readTimeout(5000, TimeUnit.MILLISECONDS)
                    .followRedirects(true)
                    .followSslRedirects(true)
                    .cache(new Cache(context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir(), 32 * 1024 * 1024))
                    .hostnameVerifier(OkHostnameVerifier.INSTANCE)
                    .sslSocketFactory(ssfFactory, trustManager);
        }

        return builder.build();
    }
}
