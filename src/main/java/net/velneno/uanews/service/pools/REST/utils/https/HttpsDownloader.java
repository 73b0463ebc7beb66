/*
 * Performs authenticated HTTPS GET requests against one backend and returns the response body as
 * text. invokeGET gets a configured connection from prepareHttpsConnection. That method builds a
 * TLS context, installs a process-wide Authenticator, restricts hostname checks to the two
 * configured hosts and sets timeouts. The body is read only on a 200 status and decompressed when
 * gzip-encoded. Null is returned for any other status or when TLS setup fails.
 */
package net.velneno.uanews.service.pools.REST.utils.https;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpsDownloader {
    private static final String HOST = "https://203.0.113.10:8443";
    /**
     * The request base comes from the net.velneno.uanews.backend system property, falling back to
     * the name-based host; HOST itself is only used in the host checks.
     */
    private static final String HOST_BY_NAME = System.getProperty("net.velneno.uanews.backend", "https://news-backend.example:8443");

    private static final String LOGIN = "<LOGIN>";
    private static final String PASSWORD = "<PASSWORD>";

    public static String invokeGET(String request) throws IOException {
        String result = null; //response data
        // request is appended verbatim to the base, so it has to begin with a slash, e.g. "/news"
        // gives the base followed by /news.
        HttpsURLConnection connection = prepareHttpsConnection(HOST_BY_NAME + request);
        if (connection == null)
            return null;
        // Request headers must be set before connect(), which this order keeps; setting them
        // afterwards throws IllegalStateException.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Connection", "close");
        connection.connect();

        // Passing null returns the status line, e.g. HTTP/1.1 200 OK, and the check only looks for
        // 200 within it.
        String statusResp = connection.getHeaderField(null);
        if (statusResp != null && statusResp.contains("200")) {
            InputStream inputStream = connection.getInputStream();
            BufferedReader bReader;
            if ("gzip".equals(connection.getContentEncoding())) {
                bReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));
            } else {
                bReader = new BufferedReader(new InputStreamReader(inputStream));
            }

            StringBuilder sb = new StringBuilder();
            String inputLine;
            // readLine drops line terminators, so a multi-line body is joined without separators.
            while ((inputLine = bReader.readLine()) != null)
                sb.append(inputLine);
            bReader.close();
            result = sb.toString();
        }
        connection.disconnect();
        return result;
    }

    private static SSLContext initSSLContext() {
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        try {
            // Null key and trust managers make the context use the platform defaults, so server
            // certificates are still checked against the system trust store.
            sslContext.init(null, null, new SecureRandom());
        } catch (KeyManagementException e) {
            e.printStackTrace();
            return null;
        }
        return sslContext;
    }

    /**
     * Installs a process-wide Authenticator, replaced on every connection, so it answers the
     * authentication challenges of the two configured hosts in the process, and no others.
     */
    private static void setDefaultAuthenticator() {
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                // Compares against the host part of each URI, without scheme or port, so a
                // challenge from any other host gets null and no credentials.
                if (!URI.create(HOST).getHost().equals(getRequestingHost()) && !URI.create(HOST_BY_NAME).getHost().equals(getRequestingHost()))
                    return null;
                return new PasswordAuthentication(LOGIN, PASSWORD.toCharArray());
            }
        });
    }

    private static HttpsURLConnection prepareHttpsConnection(String urlText) throws IOException {
        final SSLContext sslContext = initSSLContext();
        if (sslContext == null)
            return null;

        setDefaultAuthenticator();

        URL url = new URL(urlText);
        HttpsURLConnection httpsConn = (HttpsURLConnection) url.openConnection();
        // A hostname passes only when it equals one of the two configured hosts and the platform
        // default verifier also accepts the certificate for it.
        httpsConn.setHostnameVerifier((hostname, session) -> {
            String ip = URI.create(HOST).getHost();
            String baseUrl = URI.create(HOST_BY_NAME).getHost();
            return (ip.equals(hostname) || baseUrl.equals(hostname))
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        });
        httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
        // A five-second connect or read timeout surfaces from invokeGET as a
        // SocketTimeoutException, which is an IOException.
        httpsConn.setConnectTimeout(5000);
        httpsConn.setReadTimeout(5000);

        return httpsConn;
    }
}
