package com.garnotia.mikrotik;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

/**
 * Deletes vouchers on the router with their sessions and expiry schedulers, or only disconnects
 * their phones. Runs on a background thread; the sales of used vouchers are captured first.
 */
final class VoucherDelete {
    static Map<String, String> query(MainActivity a, String proplist, String key, String value) {
        return a.args(".proplist", proplist, "?" + key, value);
    }

    static void remove(MainActivity a, MainActivity.Record user) throws Exception {
        new CloudSalesLedger(a).captureBeforeDelete(Collections.singletonList(user));
        delete(a, user);
        a.loadDataWithReconnect();
    }

    /** Deletes (or, with disconnect, only logs out) each row; reports 1-based progress; returns the count. */
    static int removeBatch(MainActivity a, List<MainActivity.Record> rows, boolean disconnect, IntConsumer processed) throws Exception {
        if (!disconnect) new CloudSalesLedger(a).captureBeforeDelete(rows);
        int done = 0;
        for (MainActivity.Record user : rows) {
            if (disconnect) disconnect(a, user); else delete(a, user);
            processed.accept(++done);
        }
        a.loadDataWithReconnect();
        return done;
    }

    static void disconnect(MainActivity a, MainActivity.Record user) throws Exception {
        for (MainActivity.Record session : a.recs(a.router.call("/ip/hotspot/active/print", query(a, ".id,user", "user", user.get("name", "")))))
            a.router.call("/ip/hotspot/active/remove", a.args(".id", session.get(".id", "")));
    }

    static void delete(MainActivity a, MainActivity.Record user) throws Exception {
        disconnect(a, user);
        String id = user.get(".id", "");
        for (MainActivity.Record job : a.recs(a.router.call("/system/scheduler/print", query(a, ".id,name", "name", "garnotia-v2-" + id))))
            a.router.call("/system/scheduler/remove", a.args(".id", job.get(".id", "")));
        a.router.call("/ip/hotspot/user/remove", a.args(".id", id));
    }
}
