/*
 * Adds a voucher through a Transport and, when the add fails because the connection dropped,
 * reconnects and looks the voucher up by name to learn whether the add went through. An existing
 * entry counts as this voucher only when same matches it. At most one retry of the add is made.
 */
package com.garnotia.mikrotik;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

/** Voucher-write logic over an abstract RouterOS transport, confirming creation after a dropped connection. */
final class GeneratedVoucherWrite {
    /**
     * Which errors count as a lost connection is decided by disconnected, so the recovery path
     * depends on it.
     */
    interface Transport {
        Map<String, String> find(String name) throws Exception;

        void add(Map<String, String> params) throws Exception;

        boolean disconnected(Exception error);

        void reconnect() throws Exception;
    }

    /**
     * Requires the requested comment to carry the "sc-sale-id=" marker, then compares name,
     * password, profile and comment, treating two missing values as equal.
     */
    static boolean same(Map<String, String> left, Map<String, String> right) {
        if (right == null) return false;
        String sale = left.get("comment");
        if (sale == null || !sale.contains("sc-sale-id=")) return false;
        for (String key : new String[]{"name", "password", "profile", "comment"}) {
            if (!Objects.equals(left.get(key), right.get(key))) return false;
        }
        return true;
    }

    /**
     * Errors other than a lost connection are rethrown unchanged. A found voucher that differs is
     * left untouched and raises a conflict. A retry that fails again gets one more reconnect and
     * lookup before the call reports that creation was not confirmed.
     */
    static void write(Transport transport, Map<String, String> params) throws Exception {
        try {
            transport.add(params);
            return;
        } catch (Exception error) {
            if (!transport.disconnected(error)) throw error;
        }
        transport.reconnect();
        Map<String, String> existing = transport.find(params.get("name"));
        if (existing != null) {
            if (same(params, existing)) return;
            throw new IOException("Code name conflict. Existing voucher was not changed; generation stopped.");
        }
        try {
            transport.add(params);
        } catch (Exception firstRecovery) {
            if (transport.disconnected(firstRecovery)) {
                transport.reconnect();
                if (same(params, transport.find(params.get("name")))) return;
            }
            throw new IOException("Voucher creation not confirmed. Refresh this profile before generating again.", firstRecovery);
        }
    }
}
