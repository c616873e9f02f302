package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RouterStandIn;

public class DashboardTest extends AppTestBase {
    @Test
    public void dashboardShowsTheRouterAndItsCounts() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Dashboard");
        assertTrue(shows(a.body, "hAP ac lite")); assertTrue(shows(a.body, "RouterOS 7.14.2 (stable)")); assertTrue(shows(a.body, "7%"));
        assertTrue(shows(a.body, "Active Users")); assertTrue(texts(a.body).contains("2")); assertTrue(texts(a.body).contains("9")); assertTrue(texts(a.body).contains("3"));
        assertEquals("WAN", a.lanRole(a.interfaces.get(0))); assertEquals("Hotspot", a.lanRole(a.interfaces.get(1)));
        assertEquals("Free", a.lanRole(a.interfaces.get(2))); assertEquals("Not used", a.lanRole(a.interfaces.get(4))); assertEquals("Not used", a.lanRole(new MainActivity.Record()));
        // The live monitor feeds the dashboard from /interface/monitor-traffic.
        waitFor("a live traffic sample", () -> a.trafficLiveSamples.containsKey("ether1"));
        waitFor("the live rate", () -> shows(a.body, "↓ Download  6.0 Mbps"));
        a.showPage("Port Status");
        // Leaving the dashboard must stop the live monitor and drop its reference.
        assertTrue(a.trafficMonitor == null);
    }

    @Test
    public void portStatusShowsEachPortsStateAndRate() throws Exception {
        MainActivity a = signedIn();
        a.loadDataSync();
        a.showPage("Port Status");
        assertTrue(shows(a.body, "●  Connected")); assertTrue(shows(a.body, "●  No link")); assertTrue(shows(a.body, "●  Disabled"));
        double[] rate = a.trafficSamples.get("ether1").get(0);
        // Both values of the first ether1 sample must be positive, with the first larger than the
        // second.
        assertTrue(rate[0] > 0 && rate[1] > 0 && rate[0] > rate[1]);
    }

    @Test
    public void portStatusReadsTheRouterEveryFifteenSecondsWhileShown() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Port Status");
        // Clearing the log here means only reads started by the page's timer are counted.
        RouterStandIn.commands.clear();
        // At fourteen seconds the timer has not fired yet; one more second brings it to fifteen,
        // where it must.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertFalse(RouterStandIn.commands.contains("/interface/print"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Waiting for syncing to end keeps the read from still running when the page changes.
        waitFor("the second read", () -> RouterStandIn.commands.contains("/interface/print") && !a.syncing);
        a.showPage("Expired");
        RouterStandIn.commands.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        assertFalse(RouterStandIn.commands.contains("/interface/print"));
    }

    @Test
    public void multiWanShowsEachWansOwnGateway() throws Exception {
        MainActivity a = signedIn();
        // A second WAN on ether10 whose default route is listed first must not lend ether1 its gateway.
        a.router.call("/interface/add", a.args("name", "ether10", "type", "ether", "running", "true", "disabled", "false", "rx-byte", "0", "tx-byte", "0"));
        a.router.call("/ip/address/add", a.args("address", "10.9.9.2/24", "interface", "ether10", "disabled", "false"));
        String first = RouterStandIn.rows("/ip/route").get(0).get(".id");
        // place-before with the first route's id puts the new default route at the head of
        // /ip/route.
        a.router.call("/ip/route/add", a.args("dst-address", "0.0.0.0/0", "gateway", "10.9.9.1", "immediate-gw", "10.9.9.1%ether10", "active", "true", "disabled", "false", "place-before", first));
        a.loadDataSync();
        a.showPage("Multi-WAN");
        assertTrue(shows(a.body, "2 WANs"));
        assertTrue(shows(a.body, "Gateway  ·  100.64.5.1%ether1"));
        assertTrue(shows(a.body, "Gateway  ·  10.9.9.1%ether10"));
    }

    @Test
    public void dataUsageCountsTheMovementBetweenLoads() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Data Usage");
        // The first visit stores a baseline entry keyed by host and interface, which the next load
        // measures against.
        waitFor("the first sync", () -> UsageHistory.store(a).contains("last|127.0.0.1|ether1"));
        a.loadDataSync();
        a.showPage("Data Usage");
        // One read later ether1 moved by 1,500,000 down and 300,000 up: 1.72 MB in all.
        waitFor("the day's total", () -> shows(a.body, "1.72 MB"));
        // Index 0 of the day's totals holds the downloaded bytes; 1,500,000 plus 300,000 is
        // 1,800,000 bytes, and divided by 1,048,576 that is 1.72.
        assertEquals(1_500_000, UsageHistory.totals(a, "ether1", UsageHistory.day(System.currentTimeMillis()))[0]);
        assertFalse(UsageHistory.sync(a, "ether1"));
    }

    @Test
    public void topologySessionsShowEachSessionUnderItsCode() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Topology Sessions");
        waitFor("the sessions", () -> shows(a.body, "Code / user · 4821"));
        assertTrue(shows(a.body, "Galaxy-A14"));
    }

    /**
     * Finds a dialog's text field by its hint, and fails with the hint as the message when none
     * matches.
     */
    EditText field(AlertDialog d, String hint) {
        for (EditText e : AccountPageTest.fields(d.getWindow().getDecorView())) if (hint.equals(String.valueOf(e.getHint()))) return e;
        throw new AssertionError(hint);
    }

    @Test
    public void aSavedDeviceStaysOnTheMapAndAnswersPing() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Topology");
        find(a.body, Button.class, "+ ADD DEVICE").performClick();
        idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        field(d, "AP / Switch name").setText("Shop AP");
        // This MAC is well-formed hex yet must be refused, and the dialog stays open so it can be
        // retyped.
        field(d, "AA:BB:CC:DD:EE:FF").setText("01:11:22:33:44:55");
        field(d, "192.168.1.2").setText("192.168.10.50");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a valid MAC", ShadowToast.getTextOfLatestToast());
        // Lower-case, dash-separated input is accepted and later shown in upper case with colons.
        field(d, "AA:BB:CC:DD:EE:FF").setText("a4-c3-f0-11-22-33");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(d.isShowing());
        // Dropping the in-memory topology makes the next page read the device back from what was
        // saved.
        a.topology = null;
        a.showPage("Network Devices");
        assertTrue(shows(a.body, "192.168.10.50  ·  A4:C3:F0:11:22:33"));
        find(a.body, Button.class, "CHECK").performClick();
        waitFor("the ping result", () -> shows(a.body, "ONLINE · 2ms"));
        assertTrue(shows(a.body, "1 online"));
    }
}
