package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.HttpsStandIn;

public class SalesTest extends AppTestBase {
    static final String SALE = "sale:5b0c3f2e-8a41-4c6e-9d2b-7f1e0a9c4d10";

    /** Behind the licence with an account token of its own, and SL01's first use today on the router's clock. */
    MainActivity account(String token) throws Exception {
        MainActivity a = signedIn();
        // The email is built from the token's first six characters, so each call gets a distinct
        // account.
        a.prefs().edit().putString("license_email", "sales" + token.substring(0, 6) + "@example.com").putString("license_token", token).apply();
        // start-date comes from a.clock, so the use falls on the router's date rather than the
        // test machine's.
        a.router.call("/system/scheduler/add", a.args("name", "garnotia-v2-*A2", "start-date", a.clock.get("date"), "start-time", "08:00:00", "comment", "0s\nSL01", "on-event", "# GARNOTIA EXPIRY V2"));
        return a;
    }

    static List<String[]> sales(MainActivity a) {
        List<String[]> out = new ArrayList<>();
        CloudSalesLedger ledger = new CloudSalesLedger(a);
        // Rows come back ordered by identity and every column is read as a string, so a synced row
        // reads as "1".
        try (Cursor c = ledger.getReadableDatabase().rawQuery("SELECT identity,price,synced FROM sales ORDER BY identity", null)) {
            while (c.moveToNext()) out.add(new String[] { c.getString(0), c.getString(1), c.getString(2) });
        } finally { ledger.close(); }
        return out;
    }

    /**
     * A random 32-character hex token keeps each test's account and server-side rows apart.
     */
    static String token() { return UUID.randomUUID().toString().replace("-", ""); }

    @Test
    public void aUsedStampedVoucherIsOneSaleOnceAndCountsToday() throws Exception {
        MainActivity a = account(token());
        a.loadDataSync();
        // Loading a second time must still leave one row, so the same use is not recorded twice.
        a.loadDataSync();
        List<String[]> rows = sales(a);
        assertEquals(1, rows.size());
        assertEquals(SALE, rows.get(0)[0]); assertEquals("500", rows.get(0)[1]);
        a.showPage("Dashboard");
        // Once today's sale is counted, the dashboard shows 500 MMK twice.
        waitFor("the sales card", () -> texts(a.body).stream().filter("500 MMK"::equals).count() == 2);
        a.showPage("Sales Summary");
        waitFor("the summary totals", () -> dialogShows("500"));
    }

    @Test
    public void aStampedVoucherMarkedSoldByHandIsOneLocalSaleOnceUsed() throws Exception {
        MainActivity a = signedIn();
        MainActivity.Record used = null;
        for (MainActivity.Record u : a.users) if (u.get("name", "").equals("SL01")) used = u;
        // mark asks for confirmation, which the positive button below accepts.
        new SalesLedger(a).mark(List.of(used));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // observe then finds SL01 used, and with the mark already made the table holds exactly one
        // sale.
        new SalesLedger(a).observe();
        try (Cursor c = new SalesLedger(a).getReadableDatabase().rawQuery("SELECT count(*) FROM sales", null)) { c.moveToFirst(); assertEquals(1, c.getInt(0)); }
    }

    @Test
    public void syncSendsPendingSalesAndBringsBackOtherDevicesRows() throws Exception {
        String token = token();
        MainActivity a = account(token);
        JSONObject other = new JSONObject().put("id", "sale:0d6f9a1c-1111-4222-8333-944455566677").put("code", "X9").put("profile", "7Day").put("price", "3000").put("soldAt", System.currentTimeMillis()).put("router", "10.0.0.1");
        // A sale that its device recorded with no router reaches this one without that field.
        JSONObject noRouter = new JSONObject(other.toString()).put("id", "sale:0d6f9a1c-2222-4222-8333-944455566677"); noRouter.remove("router");
        // Seeds the service at cursor 0 with two rows from another device: one with a router and
        // one without.
        assertTrue(a.postJson("https://license-api.example/api/licenses/sales", new JSONObject().put("token", token).put("deviceId", "SC-OTHERDEVICE").put("cursor", 0).put("rows", new JSONArray().put(other).put(noRouter))).getBoolean("ok"));
        a.loadDataSync();
        a.showPage("Sales Summary");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "SYNC").performClick();
        // The wait ends when this device's sale and both seeded rows are stored locally and all
        // are flagged synced.
        waitFor("the synced rows", () -> sales(a).size() == 3 && sales(a).stream().allMatch(r -> r[2].equals("1")));
        assertTrue(HttpsStandIn.saleIds(token).contains(SALE));
        // The foreground sync is expected on the sales host here, while the background job test
        // below checks the licence host.
        assertTrue(HttpsStandIn.requests.contains("sales-api.example /api/licenses/sales"));
    }

    @Test
    public void withoutAnAccountTheSummaryStaysLocal() throws Exception {
        MainActivity a = account(token());
        // Removing the email leaves no account, so sync must send no request.
        a.prefs().edit().remove("license_email").apply();
        CloudSalesLedger ledger = new CloudSalesLedger(a);
        int before = HttpsStandIn.requests.size();
        ledger.sync(true);
        assertEquals("Demo is local only; sign in to back up sales.", ledger.state);
        assertEquals(before, HttpsStandIn.requests.size());
        ledger.show();
        waitFor("the summary", () -> dialogShows("Local saved records"));
        ledger.close();
    }

    @Test
    public void theBackgroundJobSyncsTheSameWay() throws Exception {
        String token = token();
        MainActivity a = account(token);
        a.loadDataSync();
        // Waits until the sale is stored and no sync is running, so the job below does not overlap
        // the foreground capture.
        waitFor("the foreground capture", () -> !sales(a).isEmpty() && !CloudSalesLedger.busy);
        // A start with access schedules the jobs.
        a.prefs().edit().putString("host", "127.0.0.1").apply();
        MainActivity started = launch();
        assertEquals(2, ((JobScheduler) started.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs().size());
        String last = "sales_last_sync_" + CloudSalesLedger.account(a);
        // Clearing the last-sync key lets the test see the job finish when the key is written
        // again.
        a.prefs().edit().remove(last).apply();
        String noRouter = "sale:0d6f9a1c-3333-4222-8333-944455566677";
        a.postJson("https://license-api.example/api/licenses/sales", new JSONObject().put("token", token).put("deviceId", "SC-OTHERDEVICE").put("cursor", 0).put("rows", new JSONArray().put(new JSONObject().put("id", noRouter).put("code", "X8").put("profile", "1Day").put("price", "500").put("soldAt", System.currentTimeMillis()))));
        // onStartJob returning true means the job's work goes on after the call returns, hence the
        // wait below.
        assertTrue(Robolectric.buildService(SalesSyncJobService.class).create().get().onStartJob(null));
        waitFor("the background sync", () -> a.prefs().contains(last));
        assertTrue(HttpsStandIn.saleIds(token).contains(SALE));
        assertTrue(HttpsStandIn.requests.contains("license-api.example /api/licenses/sales"));
        // The first row in identity order must read as synced after the job.
        assertEquals("1", sales(a).get(0)[2]);
        assertTrue(sales(a).stream().anyMatch(r -> r[0].equals(noRouter)));
    }
}
