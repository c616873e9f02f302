/*
 * Menus are rows in memory, loaded from a text file, and every command is answered at once. Words
 * such as .tag are ignored and never echoed, unlike the RouterOS API, which returns the tag on
 * each reply.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the router: a RouterOS API server on 127.0.0.1 (8728 plain, 8729 TLS with the
 * stand-in certificate), seeded from stubs/router.txt. Each menu keeps rows with ".id"; print
 * (with .proplist and ?key=value queries), add, set and remove work on them, and the other
 * commands that the app sends are answered as the router answers them.
 */
public final class RouterStandIn {
    static final String DATA = "stubs/router.txt";
    /** Menu path to rows; shared by every connection, guarded by itself. */
    static final Map<String, List<Map<String, String>>> menus = new LinkedHashMap<>();
    static int nextId = 0x100;
    /** Bytes that each running interface receives and sends between two reads. */
    static final long RX_STEP = 1_500_000, TX_STEP = 300_000;
    static final List<ServerSocket> servers = new ArrayList<>();
    /** A command that, once, is carried out and then answered by closing the connection (a dropped link). */
    public static volatile String dropAfter;
    /** Every command received after login, in order. */
    public static final List<String> commands = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Successful logins since start. */
    public static final AtomicInteger logins = new AtomicInteger();

    /** Loads the data file again, dropping every change made since. */
    public static void reset() throws IOException {
        dropAfter = null; commands.clear();
        synchronized (menus) {
            menus.clear(); nextId = 0x100;
            List<Map<String, String>> rows = null;
            for (String line : Files.readAllLines(Path.of(DATA), StandardCharsets.UTF_8)) {
                if (line.isBlank() || line.startsWith("#")) continue;
                if (line.startsWith("/")) { rows = new ArrayList<>(); menus.put(line.trim(), rows); continue; }
                Map<String, String> row = new LinkedHashMap<>();
                for (String pair : line.split("\t")) { int eq = pair.indexOf('='); row.put(pair.substring(0, eq), pair.substring(eq + 1).replace("\\n", "\n")); }
                if (!row.containsKey(".id")) row.put(".id", "*" + Integer.toHexString(nextId++).toUpperCase());
                rows.add(row);
            }
        }
    }

    public static void start() throws Exception {
        reset();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        ServerSocket plain = new ServerSocket(8728, 50, loopback);
        ServerSocket tls = StandIns.tls().getServerSocketFactory().createServerSocket(8729, 50, loopback);
        DatagramSocket discovery = new DatagramSocket(new InetSocketAddress(loopback, 5678));
        Thread d = new Thread(() -> discovery(discovery), "router-stand-in-discovery"); d.setDaemon(true); d.start();
        for (ServerSocket server : new ServerSocket[] { plain, tls }) {
            servers.add(server);
            Thread t = new Thread(() -> accept(server), "router-stand-in-" + server.getLocalPort()); t.setDaemon(true); t.start();
        }
    }

    /** Neighbour discovery: answers each ask with this router's announcement (MNDP fields). */
    static void discovery(DatagramSocket socket) {
        byte[] buf = new byte[1500];
        while (!socket.isClosed()) {
            try {
                DatagramPacket ask = new DatagramPacket(buf, buf.length);
                socket.receive(ask);
                // Any datagram gets a reply, whatever it holds, and nothing is sent unasked,
                // whereas a RouterOS router also announces itself on its own at intervals.
                byte[] reply = announcement();
                socket.send(new DatagramPacket(reply, reply.length, ask.getSocketAddress()));
            } catch (IOException e) { return; }
        }
    }

    static byte[] announcement() {
        Map<String, String> resource = rows("/system/resource").get(0);
        ByteBuffer b = ByteBuffer.allocate(1500); b.putInt(0);
        String mac = rows("/interface").get(0).get("mac-address");
        byte[] macBytes = new byte[6];
        for (int i = 0; i < 6; i++) macBytes[i] = (byte) Integer.parseInt(mac.split(":")[i], 16);
        field(b, 1, macBytes);
        field(b, 5, rows("/system/identity").get(0).get("name").getBytes(StandardCharsets.UTF_8));
        field(b, 7, resource.get("version").getBytes(StandardCharsets.UTF_8));
        field(b, 8, "MikroTik".getBytes(StandardCharsets.UTF_8));
        field(b, 10, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) seconds(resource.get("uptime"))).array());
        field(b, 12, resource.get("board-name").getBytes(StandardCharsets.UTF_8));
        field(b, 17, new byte[] { 127, 0, 0, 1 });
        return Arrays.copyOf(b.array(), b.position());
    }

    static void field(ByteBuffer b, int type, byte[] value) { b.putShort((short) type).putShort((short) value.length).put(value); }

    /** Router duration ("3d4h12m5s") in seconds. */
    static long seconds(String duration) {
        long total = 0, n = 0;
        for (char c : duration.toCharArray()) {
            if (Character.isDigit(c)) { n = n * 10 + (c - '0'); continue; }
            total += n * (c == 'w' ? 604800 : c == 'd' ? 86400 : c == 'h' ? 3600 : c == 'm' ? 60 : 1); n = 0;
        }
        return total + n;
    }

    static void accept(ServerSocket server) {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "router-stand-in-session"); t.setDaemon(true); t.start();
            } catch (IOException e) { return; }
        }
    }

    /** Rows of a menu (a copy), for tests and checks. */
    public static List<Map<String, String>> rows(String menu) {
        synchronized (menus) { List<Map<String, String>> out = new ArrayList<>(); for (Map<String, String> r : menus.getOrDefault(menu, List.of())) out.add(new LinkedHashMap<>(r)); return out; }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream()); OutputStream out = new BufferedOutputStream(s.getOutputStream());
            boolean loggedIn = false;
            while (true) {
                List<String> sentence = read(in);
                if (sentence.isEmpty()) continue;
                String command = sentence.get(0);
                Map<String, String> attrs = new LinkedHashMap<>(), query = new LinkedHashMap<>();
                for (String w : sentence.subList(1, sentence.size())) {
                    int eq = w.indexOf('=', 1);
                    if (w.startsWith("=")) attrs.put(w.substring(1, eq < 0 ? w.length() : eq), eq < 0 ? "" : w.substring(eq + 1));
                    else if (w.startsWith("?")) query.put(w.substring(1, eq < 0 ? w.length() : eq), eq < 0 ? "" : w.substring(eq + 1));
                }
                List<List<String>> reply = new ArrayList<>();
                boolean close = false;
                try {
                    if (command.equals("/login")) {
                        boolean known;
                        synchronized (menus) { known = menus.get("/user").stream().anyMatch(u -> u.get("name").equals(attrs.get("name")) && u.get("password").equals(attrs.get("password"))); }
                        if (!known) throw new Trap("invalid user name or password (6)");
                        loggedIn = true; logins.incrementAndGet();
                    } else if (!loggedIn) throw new Trap("not logged in");
                    else { commands.add(command); close = answer(command, attrs, query, reply); }
                    if (reply.isEmpty() || !reply.get(reply.size() - 1).get(0).equals("!done")) reply.add(List.of("!done"));
                } catch (Trap t) {
                    reply.add(List.of("!trap", "=message=" + t.getMessage()));
                    reply.add(List.of("!done"));
                }
                if (command.equals(dropAfter)) { dropAfter = null; return; }
                for (List<String> words : reply) { for (String w : words) write(out, w); write(out, ""); }
                out.flush();
                if (close) return;
            }
        } catch (IOException ignored) {
        }
    }

    static final class Trap extends Exception { Trap(String message) { super(message); } }

    /** Answers one command into reply; true when the router closes the connection after it. */
    static boolean answer(String command, Map<String, String> attrs, Map<String, String> query, List<List<String>> reply) throws Trap {
        int slash = command.lastIndexOf('/');
        String menu = command.substring(0, slash), verb = command.substring(slash + 1);
        synchronized (menus) {
            switch (command) {
                case "/interface/monitor-traffic": {
                    Map<String, String> iface = find(menus.get("/interface"), "name", attrs.getOrDefault("interface", ""));
                    if (iface == null) throw new Trap("no such item");
                    boolean up = "true".equals(iface.get("running"));
                    // One reading is sent and the command ends, whatever =once= says; RouterOS
                    // keeps streaming readings until cancelled unless once is given. The rates are
                    // fixed: 1,500,000 × 8 / 2 gives 6,000,000 bits per second received.
                    reply.add(List.of("!re", "=name=" + iface.get("name"), "=rx-bits-per-second=" + (up ? RX_STEP * 8 / 2 : 0), "=tx-bits-per-second=" + (up ? TX_STEP * 8 / 2 : 0)));
                    return false;
                }
                case "/ping": {
                    // Addresses that the router itself holds or has leased answer; others time out.
                    String address = attrs.getOrDefault("address", "");
                    boolean known = find(menus.get("/ip/dhcp-server/lease"), "address", address) != null || address.startsWith("127.");
                    for (Map<String, String> a : menus.get("/ip/address")) if (a.get("address").split("/")[0].equals(address)) known = true;
                    int count = Integer.parseInt(attrs.getOrDefault("count", "1"));
                    // No packets are sent: the answer depends only on the tables, and every reply
                    // comes at once with a fixed 2ms time, whereas RouterOS sends one echo per
                    // interval and reports real round trips.
                    for (int i = 0; i < count; i++) reply.add(known ? List.of("!re", "=seq=" + i, "=host=" + address, "=time=2ms", "=sent=" + (i + 1), "=received=" + (i + 1), "=packet-loss=0", "=avg-rtt=2ms")
                            : List.of("!re", "=seq=" + i, "=host=" + address, "=status=timeout", "=sent=" + (i + 1), "=received=0", "=packet-loss=100"));
                    return false;
                }
                case "/interface/print": {
                    // The counters of running interfaces move between reads, as on a router that passes traffic.
                    for (Map<String, String> iface : menus.get("/interface")) if ("true".equals(iface.get("running"))) {
                        // Counters grow by a fixed step on each print, not with elapsed time or
                        // real traffic.
                        iface.put("rx-byte", String.valueOf(Long.parseLong(iface.get("rx-byte")) + RX_STEP));
                        iface.put("tx-byte", String.valueOf(Long.parseLong(iface.get("tx-byte")) + TX_STEP));
                    }
                    break;
                }
                case "/system/clock/print": {
                    // The clock runs: the machine's time in the data file's time zone.
                    Map<String, String> clock = menus.get("/system/clock").get(0);
                    java.time.ZonedDateTime now = java.time.ZonedDateTime.now(java.time.ZoneOffset.of(clock.get("gmt-offset")));
                    clock.put("date", now.toLocalDate().toString());
                    clock.put("time", now.format(java.time.format.DateTimeFormatter.ofPattern("HH:mm:ss")));
                    break;
                }
                case "/system/backup/save": {
                    Map<String, String> file = new LinkedHashMap<>();
                    // The backup's size is always 24576, and the file holds no contents.
                    file.put(".id", "*" + Integer.toHexString(nextId++).toUpperCase()); file.put("name", attrs.getOrDefault("name", "backup") + ".backup"); file.put("type", "backup"); file.put("size", "24576");
                    menus.get("/file").add(file);
                    return false;
                }
                case "/system/reboot": case "/system/shutdown":
                    // The router answers, then goes down and drops the connection.
                    return true;
                case "/file/read": {
                    // Reads a chunk of a file's contents, as bytes from an offset.
                    Map<String, String> file = find(menus.get("/file"), "name", attrs.getOrDefault("file", ""));
                    if (file == null) throw new Trap("no such item");
                    byte[] data = file.getOrDefault("contents", "").getBytes(StandardCharsets.UTF_8);
                    int offset = Math.min(data.length, Integer.parseInt(attrs.getOrDefault("offset", "0"))), size = Math.min(Integer.parseInt(attrs.getOrDefault("chunk-size", "32768")), data.length - offset);
                    reply.add(List.of("!re", "=data=" + new String(data, offset, size, StandardCharsets.UTF_8)));
                    return false;
                }
                case "/file/set":
                    // Writing contents changes the file's size.
                    if (attrs.containsKey("contents")) attrs.put("size", String.valueOf(attrs.get("contents").getBytes(StandardCharsets.UTF_8).length));
                    break;
                case "/system/script/run": {
                    Map<String, String> script = byId(menus.get("/system/script"), attrs.getOrDefault("number", ""));
                    // The script's source is never run; only run-count goes up, whereas RouterOS
                    // executes the script.
                    script.put("run-count", String.valueOf(Integer.parseInt(script.getOrDefault("run-count", "0")) + 1));
                    return false;
                }
                default: break;
            }
            normalize(attrs);
            List<Map<String, String>> rows = menus.get(menu);
            if (rows == null) throw new Trap("no such command prefix");
            switch (verb) {
                case "print": {
                    List<String> props = attrs.containsKey(".proplist") ? Arrays.asList(attrs.get(".proplist").split(",")) : null;
                    for (Map<String, String> row : rows) {
                        if (!matches(row, query)) continue;
                        List<String> words = new ArrayList<>(); words.add("!re");
                        for (Map.Entry<String, String> e : row.entrySet()) {
                            // As on the router, contents of files over 4 KB are not printed.
                            if (menu.equals("/file") && e.getKey().equals("contents") && Long.parseLong(row.getOrDefault("size", "0")) > 4095) continue;
                            if (props == null || props.contains(e.getKey())) words.add("=" + e.getKey() + "=" + e.getValue());
                        }
                        reply.add(words);
                    }
                    return false;
                }
                case "add": {
                    Map<String, String> row = new LinkedHashMap<>();
                    String id = "*" + Integer.toHexString(nextId++).toUpperCase();
                    row.put(".id", id); row.putAll(attrs);
                    String before = row.remove("place-before");
                    if (row.containsKey("name")) for (Map<String, String> other : rows) if (row.get("name").equals(other.get("name"))) throw new Trap("failure: already have such name");
                    if (before != null) rows.add(rows.indexOf(byId(rows, before)), row); else rows.add(row);
                    reply.add(List.of("!done", "=ret=" + id));
                    return false;
                }
                case "set": {
                    Map<String, String> row = byId(rows, attrs.get(".id"));
                    for (Map.Entry<String, String> e : attrs.entrySet()) if (!e.getKey().equals(".id")) row.put(e.getKey(), e.getValue());
                    return false;
                }
                case "remove": {
                    for (String id : attrs.getOrDefault(".id", "").split(",")) rows.remove(byId(rows, id));
                    return false;
                }
                default:
                    throw new Trap("no such command");
            }
        }
    }

    static final List<String> YES_NO = List.of("disabled", "add-mac-cookie", "add-default-route", "use-peer-dns", "use-peer-ntp");

    /** Stores values as the router prints them: yes/no as true/false, rates in bits per second. */
    static void normalize(Map<String, String> attrs) {
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (YES_NO.contains(e.getKey()) && e.getValue().matches("yes|no")) e.setValue(e.getValue().equals("yes") ? "true" : "false");
            if (e.getKey().matches("max-limit|limit-at|burst-limit")) {
                StringBuilder bits = new StringBuilder();
                for (String side : e.getValue().split("/", -1)) {
                    if (bits.length() > 0 || e.getValue().startsWith("/")) bits.append('/');
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("([0-9.]+)([kKmMgG]?)").matcher(side);
                    if (!m.matches()) { bits.append(side); continue; }
                    double factor = m.group(2).isEmpty() ? 1 : "kK".contains(m.group(2)) ? 1e3 : "mM".contains(m.group(2)) ? 1e6 : 1e9;
                    bits.append(Math.round(Double.parseDouble(m.group(1)) * factor));
                }
                e.setValue(bits.toString());
            }
        }
    }

    static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        for (Map<String, String> row : rows) if (value.equals(row.get(key))) return row;
        return null;
    }

    static Map<String, String> byId(List<Map<String, String>> rows, String id) throws Trap {
        for (Map<String, String> row : rows) if (row.get(".id").equals(id)) return row;
        throw new Trap("no such item");
    }

    /**
     * Only ?key=value equality is handled, and every query word must match. A bare ?key matches an
     * empty or missing value, whereas RouterOS treats it as a presence test. The ?#, ?< and ?>
     * forms have no effect here.
     */
    static boolean matches(Map<String, String> row, Map<String, String> query) {
        for (Map.Entry<String, String> q : query.entrySet()) if (!q.getValue().equals(row.getOrDefault(q.getKey(), ""))) return false;
        return true;
    }

    static void write(OutputStream out, String word) throws IOException {
        byte[] b = word.getBytes(StandardCharsets.UTF_8); int n = b.length;
        if (n < 0x80) out.write(n);
        else if (n < 0x4000) { out.write((n >> 8) | 0x80); out.write(n); }
        else if (n < 0x200000) { out.write((n >> 16) | 0xC0); out.write(n >> 8); out.write(n); }
        else { out.write((n >>> 24) | 0xE0); out.write(n >> 16); out.write(n >> 8); out.write(n); }
        out.write(b);
    }

    static List<String> read(InputStream in) throws IOException {
        List<String> words = new ArrayList<>();
        while (true) {
            int n = next(in);
            if ((n & 0x80) == 0) { }
            else if ((n & 0xC0) == 0x80) n = ((n & 0x3F) << 8) | next(in);
            else if ((n & 0xE0) == 0xC0) n = ((n & 0x1F) << 16) | (next(in) << 8) | next(in);
            else if ((n & 0xF0) == 0xE0) n = ((n & 0x0F) << 24) | (next(in) << 16) | (next(in) << 8) | next(in);
            else n = (next(in) << 24) | (next(in) << 16) | (next(in) << 8) | next(in);
            if (n == 0) return words;
            words.add(new String(in.readNBytes(n), StandardCharsets.UTF_8));
        }
    }

    static int next(InputStream in) throws IOException { int c = in.read(); if (c < 0) throw new EOFException(); return c; }
}
