package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RouterStandIn;

public class NetworkToolsTest extends AppTestBase {
    /**
     * Runs the main looper first, so a dialog posted by the last click exists before it is
     * fetched.
     */
    static AlertDialog latest() { idle(); return (AlertDialog) ShadowDialog.getLatestDialog(); }

    static void positive(AlertDialog d) { d.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle(); }

    /**
     * Finds a dialog field by hint, and fails naming the hint when none matches.
     */
    static EditText field(Dialog d, String hint) {
        for (EditText e : UsersPlansTest.all(d.getWindow().getDecorView(), EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) return e;
        throw new AssertionError(hint);
    }

    /**
     * Returns the activity's interface record with that name, or null.
     */
    static MainActivity.Record iface(MainActivity a, String name) { for (MainActivity.Record r : a.interfaces) if (name.equals(r.get("name"))) return r; return null; }

    /**
     * First index of the command in the log, or -1 when it was never sent, which also sorts before
     * every real position.
     */
    static int position(String command) { return RouterStandIn.commands.indexOf(command); }

    @Test
    public void aPortSpeedLimitAddsChangesAndRemovesItsQueue() throws Exception {
        MainActivity a = signedIn();
        LanSpeedDialog.show(a, iface(a, "ether2"));
        AlertDialog d = latest();
        // The subnet is prefilled from ether2; the field is found by its example hint, not by its
        // value.
        assertEquals("192.168.10.0/24", field(d, "192.168.50.0/24").getText().toString());
        field(d, "Download").setText("8"); field(d, "Upload").setText("4");
        // The first positive saves the form, and the second accepts the confirmation that follows.
        positive(d); positive(latest());
        waitFor("the queue", () -> UsersPlansTest.row("/queue/simple", "GARNOTIA-PORT-ether2") != null && a.portQueue("ether2") != null);
        // max-limit is upload/download in bits per second: 4 Mbps up is 4000000 and 8 Mbps down is
        // 8000000.
        assertEquals("4000000/8000000", UsersPlansTest.row("/queue/simple", "GARNOTIA-PORT-ether2").get("max-limit"));
        LanSpeedDialog.show(a, iface(a, "ether2"));
        d = latest();
        // Reopened, the dialog reads the saved limit back as 8 Mbps.
        assertEquals("8", field(d, "Download").getText().toString());
        field(d, "Download").setText("6");
        positive(d); positive(latest());
        waitFor("the change", () -> "4000000/6000000".equals(UsersPlansTest.row("/queue/simple", "GARNOTIA-PORT-ether2").get("max-limit")));
        // The activity's own copy must also pick up the change after its reload.
        waitFor("the reload", () -> a.portQueue("ether2").get("max-limit").equals("4000000/6000000"));
        LanSpeedDialog.show(a, iface(a, "ether2"));
        d = latest();
        // The neutral button removes the limit, after a confirmation.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        positive(latest());
        waitFor("the removal", () -> RouterStandIn.rows("/queue/simple").isEmpty() && a.portQueue("ether2") == null && !a.syncing);
    }

    @Test
    public void aPortQuotaAddsItsScriptsAndSchedulersAfterABackup() throws Exception {
        MainActivity a = signedIn();
        PortQuotaDialog.show(a, iface(a, "ether3"));
        AlertDialog d = latest();
        field(d, "For example 100").setText("50");
        UsersPlansTest.all(d.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1);
        positive(d); positive(latest());
        waitFor("the quota", () -> RouterStandIn.rows("/system/scheduler").size() > 2 && !RouterStandIn.rows("/system/script").isEmpty() && RouterStandIn.commands.contains("/system/scheduler/add"));
        int backup = position("/system/backup/save");
        // The backup must exist and come before both the script write and the scheduler write.
        assertTrue(backup >= 0 && backup < position("/system/script/add") && backup < position("/system/scheduler/add"));
        assertTrue(RouterStandIn.rows("/system/script").get(0).get("comment").startsWith("GARNOTIA PORT QUOTA"));
        // The saved backup shows up as a .backup file on the router.
        assertTrue(RouterStandIn.rows("/file").stream().anyMatch(f -> f.get("name").endsWith(".backup")));
    }

    @Test
    public void aLanEditorChangeReachesTheRouter() throws Exception {
        MainActivity a = signedIn();
        LanTools tools = new LanTools(a);
        // The fourth spec edits /ip/pool, which is where the saved row is looked for below.
        tools.showEdit(tools.specs[3], null, Map.of());
        AlertDialog d = latest();
        field(d, "name").setText("guest-pool"); field(d, "ranges").setText("10.9.9.10-10.9.9.20");
        positive(d); positive(latest());
        waitFor("the pool", () -> UsersPlansTest.row("/ip/pool", "guest-pool") != null);
        assertEquals("10.9.9.10-10.9.9.20", UsersPlansTest.row("/ip/pool", "guest-pool").get("ranges"));
    }

    @Test
    public void fairShareIsWrittenAfterABackupAndRefusedWithFastTrackOn() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Fair Share");
        // The page starts with no fair-share queue, so its status reads off.
        waitFor("the queue status", () -> shows(a.body, "OFF · No GARNOTIA fair-share queue"));
        find(a.body, Button.class, "BACKUP & APPLY PCQ").performClick();
        positive(latest());
        waitFor("the fair-share queue", () -> RouterStandIn.rows("/queue/simple").size() == 1);
        // The backup must be saved before the queue is added.
        assertTrue(position("/system/backup/save") < position("/queue/simple/add"));
        // 5 Mbps up and 10 Mbps down are stored as 5000000/10000000 bits per second.
        assertEquals("5000000/10000000", RouterStandIn.rows("/queue/simple").get(0).get("max-limit"));
        // Shown again, the saved queue reads back in Mbps from the router's bits.
        waitFor("the saved status", () -> shows(a.body, "ON · "));
        // Reading back divides the router's 10000000 by 1,000,000 to show 10.
        assertEquals("10", field(a, "Download Mbps"));
        // Turning on the first filter rule, held here as fasttrack, is what makes the update below
        // refuse.
        String fasttrack = RouterStandIn.rows("/ip/firewall/filter").get(0).get(".id");
        a.router.call("/ip/firewall/filter/set", a.args(".id", fasttrack, "disabled", "no"));
        RouterStandIn.commands.clear();
        find(a.body, Button.class, "UPDATE PCQ SETTINGS").performClick();
        positive(latest());
        waitFor("the refusal", () -> dialogShows("FastTrack"));
        // The refusal happens before any write, so no queue change reaches the router.
        assertFalse(RouterStandIn.commands.contains("/queue/simple/set"));
    }

    @Test
    public void macCookieAutoLoginIsSavedAndReadBackAsOn() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Fair Share");
        android.widget.Switch enable = UsersPlansTest.all(a.body, android.widget.Switch.class).get(0);
        // The MAC cookie switch starts off.
        assertFalse(enable.isChecked());
        enable.setChecked(true);
        find(a.body, Button.class, "SAVE MAC COOKIE SETTINGS").performClick();
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // A confirmation is accepted only if one is showing with a positive button.
        if (confirm != null && confirm.isShowing() && confirm.getButton(AlertDialog.BUTTON_POSITIVE) != null) positive(confirm);
        // Both the default user profile and the hotspot profile must change, and the log must not
        // be empty.
        waitFor("the saved setting", () -> "true".equals(UsersPlansTest.row("/ip/hotspot/user/profile", "default").get("add-mac-cookie"))
                && UsersPlansTest.row("/ip/hotspot/profile", "hsprof1").get("login-by").contains("mac-cookie") && !RouterStandIn.commands.isEmpty());
        // The router prints yes as "true"; the settings must stay on, not roll back.
        waitFor("the panel showing ON", () -> { a.render(); return UsersPlansTest.all(a.body, android.widget.Switch.class).get(0).isChecked(); });
        assertTrue(UsersPlansTest.row("/ip/hotspot/profile", "hsprof1").get("login-by").contains("mac-cookie"));
    }

    @Test
    public void theManageWindowConnectsItsRouterAndStopsAtTheLicence() throws Exception {
        MainActivity a = signedIn();
        // The host, user, password and TLS flag reach the window as intent extras.
        android.content.Intent manage = new android.content.Intent(a, ManagedRouterActivity.class).putExtra("managed_host", "127.0.0.1")
                .putExtra("managed_user", ROUTER_USER).putExtra("managed_password", ROUTER_PASSWORD).putExtra("managed_tls", true);
        int logins = RouterStandIn.logins.get();
        ManagedRouterActivity m = org.robolectric.Robolectric.buildActivity(ManagedRouterActivity.class, manage).setup().get();
        // The password extra is gone from the intent once the window is set up.
        assertNull(m.getIntent().getStringExtra("managed_password"));
        waitFor("the refusal", () -> "Router connection failed. Check the router address and login, then try again.".equals(ShadowToast.getTextOfLatestToast()));
        // Exactly one login attempt is made, and after it fails the window stays unconnected on
        // its login view.
        assertEquals(logins + 1, RouterStandIn.logins.get());
        assertFalse(m.connected);
        assertTrue(m.host.isAttachedToWindow());
    }

    /**
     * Unlike the dialog version, this returns the field's text, or null when no field has that
     * hint.
     */
    static String field(MainActivity a, String hint) {
        for (EditText e : UsersPlansTest.all(a.body, EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) return e.getText().toString();
        return null;
    }

    @Test
    public void rebootSendsTheCommandAndReturnsToTheLogin() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Router Settings");
        find(a.body, Button.class, "REBOOT").performClick();
        positive(latest());
        // After the reboot command, the app drops its connection and shows the login view again.
        waitFor("the login page", () -> a.host != null && a.host.isAttachedToWindow());
        assertTrue(RouterStandIn.commands.contains("/system/reboot"));
        assertNull(a.router); assertFalse(a.connected);
    }

    @Test
    public void aChangedRouterPasswordIsTheOneThatLogsIn() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Router Account");
        // Every text field on the page gets the new password.
        for (EditText e : UsersPlansTest.all(a.body, EditText.class)) e.setText("QA-Router-9921");
        find(a.body, Button.class, "CHANGE PASSWORD").performClick();
        waitFor("the settings page", () -> "Router Settings".equals(a.currentPage));
        // The activity keeps the new password as the one it is connected with.
        assertEquals("QA-Router-9921", a.connectedPassword);
        // A fresh login with the new password must succeed, and one with the old password must
        // fail as invalid.
        new MainActivity.RouterOS("127.0.0.1", 8728, false).connect(ROUTER_USER, "QA-Router-9921");
        assertTrue(RouterConnectionTest.error(() -> new MainActivity.RouterOS("127.0.0.1", 8728, false).connect(ROUTER_USER, ROUTER_PASSWORD)).contains("invalid user name or password"));
    }

    @Test
    public void oneClickSetupIsAppliedAfterItsBackupAndABadSubnetIsRefused() throws Exception {
        MainActivity a = signedIn();
        a.showPage("ONE CLICK SETUP");
        List<Spinner> spinners = UsersPlansTest.all(a.body, Spinner.class);
        spinners.get(3).setSelection(1);
        List<EditText> gateways = new java.util.ArrayList<>();
        for (EditText e : UsersPlansTest.all(a.body, EditText.class)) if ("Gateway / prefix".equals(String.valueOf(e.getHint()))) gateways.add(e);
        // 300 is not a valid IPv4 octet, so review must refuse the setup with a toast before
        // anything is sent.
        gateways.get(2).setText("10.77.300.1/24");
        RouterStandIn.commands.clear();
        find(a.body, Button.class, "REVIEW SETUP").performClick();
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // Nothing at all was sent, since the log was cleared just before the review.
        assertEquals(0, RouterStandIn.commands.size());
        gateways.get(2).setText("10.77.79.1/24");
        find(a.body, Button.class, "REVIEW SETUP").performClick();
        positive(latest());
        // The setup runs as a background job; its result text and idle state mark the end.
        waitFor("the setup result", () -> VoucherJobService.result != null && VoucherJobService.result.startsWith("Setup saved") && !VoucherJobService.busy());
        assertTrue(position("/system/backup/save") < position("/interface/bridge/add"));
        // Exactly one hotspot runs on the second bridge, and ether3 has joined a bridge.
        assertEquals(1, RouterStandIn.rows("/ip/hotspot").stream().filter(h -> h.get("interface").equals(RouterStandIn.rows("/interface/bridge").get(1).get("name"))).count());
        assertTrue(RouterStandIn.rows("/interface/bridge/port").stream().anyMatch(p -> p.get("interface").equals("ether3")));
    }

    @Test
    public void theOverviewPollsARouterAndStopsAtTheLicence() throws Exception {
        MainActivity a = signedIn();
        // Opens the overview dialog from the menu.
        a.menuAction("overview");
        AlertDialog overview = latest();
        find(overview.getWindow().getDecorView(), Button.class, "ADD ROUTER").performClick();
        AlertDialog add = latest();
        field(add, "Router IP / hostname").setText("127.0.0.1"); field(add, "Password").setText(ROUTER_PASSWORD);
        int logins = RouterStandIn.logins.get();
        positive(add);
        // The poll's one login fails, so the row reads unavailable and its manage button stays
        // disabled.
        waitFor("the poll", () -> shows(overview.getWindow().getDecorView(), "Unavailable — check network, credentials, API permissions or license."));
        assertEquals(logins + 1, RouterStandIn.logins.get());
        assertFalse(find(overview.getWindow().getDecorView(), Button.class, "MANAGE 127.0.0.1").isEnabled());
        overview.dismiss(); idle();
        // Dismissing the dialog marks the overview closed.
        assertTrue(a.overview.closed);
    }
}
