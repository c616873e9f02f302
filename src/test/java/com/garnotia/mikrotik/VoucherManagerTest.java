package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.RouterStandIn;

/**
 * Print jobs go to the RecordingPrintManager shadow, so the export test can read which jobs were
 * started.
 */
@Config(shadows = RecordingPrintManager.class)
public class VoucherManagerTest extends AppTestBase {
    /**
     * Collects one column of the rows in order; a row without the key adds null.
     */
    static List<String> names(List<Map<String, String>> rows, String key) { List<String> out = new ArrayList<>(); for (Map<String, String> r : rows) out.add(r.get(key)); return out; }

    @Test
    public void overviewAndPlanListMatchTheRouter() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Vouchers");
        assertTrue(shows(a.body, "Voucher Manager"));
        assertTrue(texts(a.body).contains("9"));
        // texts lists the page's texts in order, so the first figure 2 must come right after the
        // label Online.
        assertEquals("Online", texts(a.body).get(texts(a.body).indexOf("2") - 1));
        // render() redraws the body for the plan named in openVoucherProfile; its heading pairs
        // the plan with its code count.
        a.openVoucherProfile = "1Day"; a.render();
        assertTrue(shows(a.body, "1Day · 6 codes"));
        // The page sizes its list after the first layout; Robolectric runs that second layout on request.
        waitFor("the plan's list", () -> { a.body.requestLayout(); return shows(a.body, "7395"); });
        a.onBackPressed();
        // Back from a plan's list clears the open plan instead of leaving the activity.
        assertEquals("", a.openVoucherProfile);
    }

    @Test
    public void vouchersPastTimeDataOrValidityAreExpiredWithTheirReason() throws Exception {
        MainActivity a = signedIn();
        Map<String, String> reasons = new java.util.HashMap<>();
        // expiredReason gives an empty string for a voucher still in use, so every code maps to
        // either a reason or empty.
        for (MainActivity.Record u : a.users) reasons.put(u.get("name"), a.expiredReason(u));
        assertEquals("Time limit reached", reasons.get("TL01"));
        assertEquals("Data limit reached", reasons.get("DT01"));
        // VL01's scheduler deadline is a router timestamp in weeks, days and a clock, now past.
        assertEquals("Validity ended", reasons.get("VL01"));
        assertEquals("", reasons.get("4821")); assertEquals("", reasons.get("7395"));
        a.showPage("Expired");
        // 3 vouchers agrees with the three expired codes checked above.
        assertTrue(shows(a.body, "3 vouchers")); assertTrue(shows(a.body, "Validity ended"));
    }

    @Test
    public void deletingTwoVouchersRemovesThemTheirSessionAndSchedulers() throws Exception {
        MainActivity a = signedIn();
        a.openVoucherProfile = "1Day"; a.showPage("Vouchers");
        List<MainActivity.Record> pick = new ArrayList<>();
        for (MainActivity.Record u : a.users) if (u.get("name").equals("4821") || u.get("name").equals("VL01")) pick.add(u);
        // The run is handed the records directly, without touching the list view; the checks below
        // show that it deletes.
        a.voucherList.run(pick, false);
        // The router is read only once the result text is set and the service no longer reports
        // busy.
        waitFor("the job's result", () -> "2 / 2 processed".equals(VoucherJobService.result) && !VoucherJobService.busy());
        List<String> left = names(RouterStandIn.rows("/ip/hotspot/user"), "name");
        assertFalse(left.contains("4821")); assertFalse(left.contains("VL01")); assertTrue(left.contains("7395"));
        // For this menu to end empty, every seeded scheduler must have belonged to the two deleted
        // codes.
        assertTrue(RouterStandIn.rows("/system/scheduler").isEmpty());
        assertFalse(names(RouterStandIn.rows("/ip/hotspot/active"), "user").contains("4821"));
        // The app's own user list drops the two codes as well.
        assertEquals(7, a.users.size());
    }

    @Test
    public void disconnectingSelectedVouchersEndsTheirSessionsAndKeepsTheCodes() throws Exception {
        MainActivity a = signedIn();
        a.openVoucherProfile = "1Day"; a.showPage("Vouchers");
        // The row exists only after the second layout, so the click loop below needs this wait.
        waitFor("the plan's list", () -> { a.body.requestLayout(); return shows(a.body, "4821"); });
        ListView list = find(a.body, ListView.class);
        // A long click selects a row; only rows laid out as children of the list can be found this
        // way.
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), "4821")) list.getChildAt(i).performLongClick();
        find(a.body, Button.class, "DISCONNECT").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the job's result", () -> "1 / 1 processed".equals(VoucherJobService.result) && !VoucherJobService.busy());
        assertFalse(names(RouterStandIn.rows("/ip/hotspot/active"), "user").contains("4821"));
        // Disconnecting ends the session but leaves the code on the router.
        assertTrue(names(RouterStandIn.rows("/ip/hotspot/user"), "name").contains("4821"));
    }

    @Test
    public void aSecondJobIsRefusedWhileOneRuns() throws Exception {
        MainActivity a = signedIn();
        CountDownLatch hold = new CountDownLatch(1);
        // The first job blocks on the latch, so the service stays busy for as long as the test
        // holds it.
        assertTrue(VoucherJobService.submit(a, "First", 1, () -> { try { hold.await(); } catch (InterruptedException e) { } }));
        assertTrue(VoucherJobService.busy());
        assertFalse(VoucherJobService.submit(a, "Second", 1, () -> { }));
        // Releasing the latch and waiting for the job to end leaves the service free for the next
        // test.
        hold.countDown();
        waitFor("the first job to end", () -> !VoucherJobService.busy());
    }

    @Test
    public void disconnectingASessionRemovesIt() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Active Sessions");
        assertTrue(shows(a.body, "Galaxy-A14 · 192.168.10.50"));
        find(a.body, Button.class, "DISCONNECT").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = d.getListView();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result comes in a new dialog, so waiting for a different latest dialog avoids
        // reading the confirmation again.
        waitFor("the result", () -> ShadowDialog.getLatestDialog() != d && dialogShows("1 disconnected"));
        assertEquals(List.of("WK88"), names(RouterStandIn.rows("/ip/hotspot/active"), "user"));
    }

    @Test
    public void searchFindsACodeAndExportsItToAndroidPrinting() throws Exception {
        MainActivity a = signedIn();
        a.menuAction("search");
        AlertDialog search = (AlertDialog) ShadowDialog.getLatestDialog();
        android.view.View root = search.getWindow().getDecorView();
        // The search filters as text is entered; 739 matches a single voucher.
        AccountPageTest.fields(root).get(0).setText("739");
        assertTrue(shows(root, "1 results · 0 selected"));
        ListView list = (ListView) find(root, ListView.class);
        ((CheckBox) list.getAdapter().getView(0, null, list)).setChecked(true);
        find(root, Button.class, "EXPORT SELECTED PDF").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the print page", () -> a.voucherPrintWeb != null);
        // Clearing first leaves only the job that the next step starts.
        RecordingPrintManager.jobs.clear();
        // Robolectric loads no page, so onPageFinished is called by hand; that call is what starts
        // the print job.
        shadowOf(a.voucherPrintWeb).getWebViewClient().onPageFinished(a.voucherPrintWeb, "about:blank");
        assertEquals(List.of("GARNOTIA vouchers 58mm thermal"), RecordingPrintManager.jobs);
        assertTrue(shadowOf(a.voucherPrintWeb).getLastLoadDataWithBaseURL().data.contains("data:image/png;base64,"));
    }

    /**
     * Depth-first search: returns the view itself when it has the type, else the first match among
     * its descendants in child order, or null.
     */
    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { T t = find(((android.view.ViewGroup) v).getChildAt(i), type); if (t != null) return t; }
        return null;
    }
}
