package stubs;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts every stand-in on 127.0.0.1: the router (RouterStandIn) and the HTTPS hosts that the app
 * names (HttpsStandIn). Run from the project root: the data files are read from stubs/.
 */
public final class StandIns {
    static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-ins running on 127.0.0.1: router API 8728/8729, HTTPS 443. Ctrl-C stops them.");
        Thread.currentThread().join();
    }

    /** Starts the stand-ins once per JVM, unless another process already serves the router port. */
    public static synchronized void start() throws Exception {
        if (started) return;
        started = true;
        try (Socket probe = new Socket()) { probe.connect(new InetSocketAddress("127.0.0.1", 8728), 300); return; } catch (Exception notRunning) { }
        RouterStandIn.start();
        HttpsStandIn.start();
    }

    /** TLS with the stand-in certificate, which the run's trust store (stubs/truststore.p12) trusts. */
    static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/standin.p12")) { keys.load(in, "standin".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }
}
