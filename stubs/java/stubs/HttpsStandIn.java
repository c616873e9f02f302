package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the HTTPS hosts that the app names (license-api.example, sales-api.example,
 * updates.example), on 127.0.0.1:443. The hosts file and trust store in stubs/ point a run at it.
 * The licence part always refuses; the sales part keeps each token's sales; the update part
 * serves the version text and the download from files.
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
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            requests.add(host + " " + path);
            if ((host.equals("license-api.example") || host.equals("sales-api.example")) && path.equals("/api/licenses/sales"))
                sales(x, body);
            else if (host.equals("updates.example") && path.equals("/latest-android.txt"))
                send(x, 200, "text/plain", new String(java.nio.file.Files.readAllBytes(updates().resolve("latest-android.txt")), StandardCharsets.UTF_8));
            else if (host.equals("updates.example") && path.equals("/downloads/android-latest.apk"))
                sendBytes(x, 200, "application/vnd.android.package-archive", java.nio.file.Files.readAllBytes(updates().resolve("android-latest.apk")));
            else if (host.equals("license-api.example") && path.startsWith("/api/licenses/") && !path.equals("/api/licenses/sales"))
                send(x, 403, "application/json", "{\"ok\":false,\"status\":\"refused\",\"message\":\"" + REFUSAL + "\"}");
            else send(x, 404, "application/json", "{\"ok\":false,\"message\":\"Not found\"}");
        } finally { x.close(); }
    }

    /** Sales per licence token: each row once by id, in the order received (its sequence number), with the device that sent it. */
    static final Map<String, List<JSONObject>> sales = new HashMap<>();
    static long sequence;

    /** Stores the client's rows, acknowledges them and returns other devices' rows after its cursor. */
    static void sales(HttpExchange x, String body) throws IOException {
        try {
            JSONObject request = new JSONObject(body);
            String token = request.optString("token"), device = request.optString("deviceId");
            if (token.length() < 32) { send(x, 401, "application/json", "{\"ok\":false,\"status\":\"unauthorized\",\"message\":\"Sign in again to sync sales.\"}"); return; }
            JSONArray ack = new JSONArray(), out = new JSONArray();
            long cursor = request.optLong("cursor"), next = cursor;
            boolean more = false;
            synchronized (sales) {
                List<JSONObject> stored = sales.computeIfAbsent(token, k -> new ArrayList<>());
                JSONArray rows = request.optJSONArray("rows");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    stored.removeIf(old -> old.optString("id").equals(row.optString("id")));
                    stored.add(new JSONObject(row.toString()).put("_seq", ++sequence).put("_device", device));
                    ack.put(row.getString("id"));
                }
                for (JSONObject row : stored) {
                    if (row.getLong("_seq") <= cursor) continue;
                    if (out.length() == 100) { more = true; break; }
                    next = row.getLong("_seq");
                    if (row.getString("_device").equals(device)) continue;
                    JSONObject copy = new JSONObject(row.toString()); copy.remove("_seq"); copy.remove("_device");
                    out.put(copy);
                }
            }
            send(x, 200, "application/json", new JSONObject().put("ok", true).put("ack", ack).put("rows", out).put("cursor", next).put("more", more).toString());
        } catch (org.json.JSONException e) { send(x, 400, "application/json", "{\"ok\":false,\"message\":\"Bad request\"}"); }
    }

    /** The sale ids that the stand-in holds for a token. */
    public static List<String> saleIds(String token) {
        List<String> ids = new ArrayList<>();
        synchronized (sales) { for (JSONObject row : sales.getOrDefault(token, List.of())) ids.add(row.optString("id")); }
        return ids;
    }

    /** The update part's files: the version text and the download, in stubs/update or the folder that -Dstandin.updates names. */
    static java.nio.file.Path updates() { return java.nio.file.Path.of(System.getProperty("standin.updates", "stubs/update")); }

    static void send(HttpExchange x, int code, String type, String body) throws IOException {
        sendBytes(x, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    static void sendBytes(HttpExchange x, int code, String type, byte[] b) throws IOException {
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        try (OutputStream out = x.getResponseBody()) { out.write(b); }
    }
}
