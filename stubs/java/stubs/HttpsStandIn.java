package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the HTTPS hosts that the app names (license-api.example, sales-api.example,
 * updates.example), on 127.0.0.1:443. The hosts file and trust store in stubs/ point a run at it.
 * The licence part always refuses.
 */
public final class HttpsStandIn {
    public static final String REFUSAL = "This licence service is a stand-in and grants no licence.";
    /** "host path" of every request received, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();

    static void start() throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(StandIns.tls()));
        server.createContext("/", HttpsStandIn::handle);
        server.start();
    }

    static void handle(HttpExchange x) throws IOException {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            x.getRequestBody().readAllBytes();
            requests.add(host + " " + path);
            if (host.equals("license-api.example") && path.startsWith("/api/licenses/") && !path.equals("/api/licenses/sales"))
                send(x, 403, "application/json", "{\"ok\":false,\"status\":\"refused\",\"message\":\"" + REFUSAL + "\"}");
            else send(x, 404, "application/json", "{\"ok\":false,\"message\":\"Not found\"}");
        } finally { x.close(); }
    }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }
}
