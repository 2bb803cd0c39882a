package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the TLS side of the servers that the code names with https
 * (download.spotvendor.example, download.vendor.example): it serves them with the certificate in
 * stubs/tls.p12 and hands every request to the stand-in back office.
 */
public class TlsFront {

    /** The password of stubs/tls.p12, which also holds the certificate as a trusted entry. */
    public static final String PASSWORD = "stand-in";

    private final HttpsServer server;

    public TlsFront(BackOfficeServer backOffice, String host, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get("stubs", "tls.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        // The default provider: under Robolectric the JDK's own TLS classes fail to start.
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        backOffice.serve(server);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
