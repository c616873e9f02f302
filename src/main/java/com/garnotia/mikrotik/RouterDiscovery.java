/*
 * Finds routers on the local network over UDP port 5678. scan sends a 4-byte ask to the target
 * about once a second and listens for three seconds. It reads replies on the asking socket and,
 * when port 5678 can be bound, on a second listening socket. parse turns each reply's
 * type-length-value fields into a name-to-text map, and uptime formats the uptime field for it. A
 * set of hosts makes each router reach the callback once per scan.
 */
package com.garnotia.mikrotik;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * Router neighbour discovery (MNDP, UDP 5678): asks for announcements at the discovery address
 * (the setting discovery_address, broadcast by default), listens for them, and hands each
 * router's address and details to the callback once per scan. Blocks for about three seconds.
 */
final class RouterDiscovery {
    static final int PORT = 5678;
    /**
     * The listening time in milliseconds; each receive can wait 100 ms past it, so a scan runs a
     * little longer than three seconds.
     */
    static final long LISTEN_MS = 3000;

    static void scan(MainActivity a, BiConsumer<String, Map<String, String>> found) throws Exception {
        InetAddress target = InetAddress.getByName(a.prefs().getString("discovery_address", "255.255.255.255"));
        Set<String> seen = new HashSet<>();
        DatagramSocket listen = null;
        try (DatagramSocket ask = new DatagramSocket()) {
            // Reuse-address lets this socket bind port 5678 alongside other listeners. If binding
            // fails, the socket is closed and the scan goes on with the asking socket only.
            try { listen = new DatagramSocket(null); listen.setReuseAddress(true); listen.setBroadcast(true); listen.bind(new InetSocketAddress(PORT)); listen.setSoTimeout(100); }
            catch (Exception busy) { if (listen != null) listen.close(); listen = null; }
            ask.setBroadcast(true); ask.setSoTimeout(100);
            long end = System.nanoTime() + LISTEN_MS * 1_000_000L, nextAsk = 0;
            while (System.nanoTime() < end) {
                // nextAsk starts at 0, so the first pass sends at once; after that one ask goes
                // out per second, about three in a scan.
                if (System.nanoTime() >= nextAsk) { ask.send(new DatagramPacket(new byte[4], 4, target, PORT)); nextAsk = System.nanoTime() + 1_000_000_000L; }
                // Each pass tries every socket once, so with two sockets one pass can block for up
                // to 200 ms before the deadline is checked again.
                for (DatagramSocket s : listen == null ? new DatagramSocket[] { ask } : new DatagramSocket[] { ask, listen }) {
                    DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
                    // A timeout only means nothing arrived on this socket; any other receive error
                    // leaves scan, and the finally block closes the listening socket.
                    try { s.receive(p); } catch (SocketTimeoutException none) { continue; }
                    Map<String, String> info = parse(p.getData(), p.getLength());
                    // An empty map means the packet had no readable fields, such as an echo of our
                    // own ask, so it is skipped.
                    if (info.isEmpty()) continue;
                    // The address field, when present, wins over the packet's sender and is
                    // removed from the map given to the callback; the set drops repeats from
                    // either socket.
                    String host = info.containsKey("address") ? info.remove("address") : p.getAddress().getHostAddress();
                    if (seen.add(host)) found.accept(host, info);
                }
            }
        } finally { if (listen != null) listen.close(); }
    }

    /** Reads the announcement's type-length-value fields; an ask (no fields) gives an empty map. */
    static Map<String, String> parse(byte[] data, int length) {
        Map<String, String> info = new LinkedHashMap<>();
        ByteBuffer b = ByteBuffer.wrap(data, 0, length);
        // Packets shorter than 4 bytes give an empty map; otherwise the first 4 bytes are skipped
        // and fields are read from there.
        if (length < 4) return info;
        b.position(4);
        while (b.remaining() >= 4) {
            // Type and length are unsigned 16-bit big-endian values, the ByteBuffer default. A
            // length larger than the bytes left stops parsing, and the fields read so far are
            // kept.
            int type = b.getShort() & 0xFFFF, size = b.getShort() & 0xFFFF;
            if (size > b.remaining()) break;
            byte[] value = new byte[size]; b.get(value);
            String text = new String(value, StandardCharsets.UTF_8);
            switch (type) {
                case 1: if (size == 6) info.put("mac", String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X", value[0], value[1], value[2], value[3], value[4], value[5])); break;
                case 5: info.put("name", text); break;
                case 7: info.put("version", text); break;
                // Unlike the headers, the uptime value is little-endian and is masked to unsigned,
                // so values above 2^31 stay positive.
                case 10: if (size == 4) info.put("uptime", uptime(ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL)); break;
                case 12: info.put("board", text); break;
                // Only a 4-byte value is taken, which getByAddress reads as an IPv4 address.
                case 17: if (size == 4) try { info.put("address", InetAddress.getByAddress(value).getHostAddress()); } catch (Exception ignored) {} break;
                default: break;
            }
        }
        return info;
    }

    /** 273125 seconds gives "3d3h52m". */
    static String uptime(long seconds) {
        // For 3700 seconds: d = 0, h = 1 and m = 1, giving "1h1m"; for 45 seconds only "0m" is
        // left, because minutes always appear.
        long d = seconds / 86400, h = seconds / 3600 % 24, m = seconds / 60 % 60;
        return (d > 0 ? d + "d" : "") + (d > 0 || h > 0 ? h + "h" : "") + m + "m";
    }
}
