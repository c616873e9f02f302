/*
 * Describes one customer port's setup as a Hotspot or a plain LAN and checks it before use.
 * validate checks one plan's port name, subnet, pool, rate limits and portal DNS. validateAll runs
 * validate on each plan and then checks the plans against the WAN port and against each other. ip
 * and range turn dotted addresses and gateway/prefix text into 32-bit values held in longs, which
 * network and the overlap test reuse.
 */
package com.garnotia.mikrotik;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class PortSetupPlan {
    final String port, gateway, pool, dns;
    final boolean hotspot, ttl, vpn;
    final int down, up;

    PortSetupPlan(String port, String gateway, String pool, String dns,
                  boolean hotspot, boolean ttl, boolean vpn, int down, int up) {
        this.port = port; this.gateway = gateway; this.pool = pool; this.dns = dns;
        // TTL is kept only for a Hotspot plan; a LAN plan always has ttl false.
        this.hotspot = hotspot; this.ttl = hotspot && ttl; this.vpn = vpn;
        this.down = down; this.up = up;
    }

    String base() { return "sc-" + port; }

    static long ip(String value) {
        String[] p = value.split("\\.", -1);
        if (p.length != 4) throw new IllegalArgumentException("Invalid IPv4 address");
        long out = 0;
        for (String s : p) {
            if (!s.matches("[0-9]{1,3}")) throw new IllegalArgumentException("Invalid IPv4 address");
            int n = Integer.parseInt(s);
            if (n > 255) throw new IllegalArgumentException("Invalid IPv4 address");
            out = (out << 8) | n;
        }
        return out;
    }

    long[] range() {
        String[] parts = gateway.split("/", -1);
        if (parts.length != 2 || !parts[1].matches("[0-9]{1,2}"))
            throw new IllegalArgumentException("Gateway needs a subnet, e.g. 10.77.77.1/24");
        int bits = Integer.parseInt(parts[1]);
        if (bits < 8 || bits > 30) throw new IllegalArgumentException("Subnet must be /8 to /30");
        long mask = (0xffffffffL << (32 - bits)) & 0xffffffffL;
        long first = ip(parts[0]) & mask;
        long last = first | (~mask & 0xffffffffL);
        return new long[]{first, last};
    }

    String network() {
        long n = range()[0];
        return ((n >>> 24) & 255) + "." + ((n >>> 16) & 255) + "." + ((n >>> 8) & 255)
                + "." + (n & 255) + "/" + gateway.split("/")[1];
    }

    void validate() {
        if (!port.matches("[A-Za-z0-9_-]{1,32}"))
            throw new IllegalArgumentException("Unsupported port name: " + port);
        long[] net = range();
        long gw = ip(gateway.split("/")[0]);
        String[] p = pool.split("-", -1);
        if (p.length != 2) throw new IllegalArgumentException("Pool needs start-end");
        long start = ip(p[0]), end = ip(p[1]);
        if (gw <= net[0] || gw >= net[1] || start <= net[0] || end >= net[1]
                || start > end || (gw >= start && gw <= end))
            throw new IllegalArgumentException("Gateway/pool conflict on " + port);
        if (down < 1 || up < 1 || down > 100000 || up > 100000)
            throw new IllegalArgumentException("Enter positive Mbps values on " + port);
        if (hotspot && !dns.matches("(?i)[a-z0-9][a-z0-9.-]{0,60}\\.[a-z]{2,16}"))
            throw new IllegalArgumentException("Invalid portal DNS name");
    }

    static boolean overlaps(long[] a, long[] b) { return a[0] <= b[1] && b[0] <= a[1]; }

    static void validateAll(String wan, List<PortSetupPlan> plans) {
        if (plans.isEmpty()) throw new IllegalArgumentException("Choose a Hotspot or LAN port");
        Set<String> seenPorts = new HashSet<>(), seenDns = new HashSet<>();
        for (PortSetupPlan p : plans) {
            p.validate();
            // A port equal to the WAN or repeated in the list fails with the same message. DNS
            // names are compared case-insensitively, and only for Hotspot plans.
            if (p.port.equals(wan) || !seenPorts.add(p.port))
                throw new IllegalArgumentException("WAN and customer ports must be different");
            if (p.hotspot && !seenDns.add(p.dns.toLowerCase(Locale.US)))
                throw new IllegalArgumentException("Use different portal DNS names for separate Hotspots");
        }
        // Each pair is tested once; overlaps treats the ranges as inclusive, so sharing even one
        // address counts as an overlap.
        for (int i = 0; i < plans.size(); i++) for (int j = 0; j < i; j++)
            if (overlaps(plans.get(i).range(), plans.get(j).range()))
                throw new IllegalArgumentException("Customer subnets overlap");
    }

    String summary() {
        return port + " → " + (hotspot ? "Hotspot" : "LAN") + "\n"
                + gateway + " · ↓" + down + " / ↑" + up + " Mbps\n"
                + "Pool: " + pool + (hotspot ? "\nPortal: " + dns + " · TTL: " + (ttl ? "ON" : "OFF") : "")
                + " · VPN ports: " + (vpn ? "BLOCK" : "ALLOW");
    }
}
