package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.Button;

import java.util.List;

import org.junit.Test;

import stubs.HttpsStandIn;
import stubs.RouterStandIn;

public class RouterConnectionTest extends AppTestBase {
    /**
     * Runs the action and returns the message of the first exception it throws; if nothing is
     * thrown, the test fails. The final return is never reached, but the compiler needs it because
     * fail is declared void.
     */
    static String error(ThrowingRunnable r) { try { r.run(); } catch (Exception e) { return e.getMessage(); } fail("no error"); return null; }
    interface ThrowingRunnable { void run() throws Exception; }

    @Test
    public void routerOsReadsWritesAndReportsErrors() throws Exception {
        MainActivity.RouterOS client = new MainActivity.RouterOS("127.0.0.1", 8729, true);
        client.connect(ROUTER_USER, ROUTER_PASSWORD);
        assertEquals("hAP ac lite", client.call("/system/resource/print", null).get(0).get("board-name"));
        // A ?name filter plus .proplist limits the reply to one row holding only the listed
        // properties, which is why password is absent.
        List<MainActivity.Record> one = client.call("/ip/hotspot/user/print", java.util.Map.of("?name", "4821", ".proplist", "name,profile"));
        assertEquals(1, one.size()); assertEquals("1Day", one.get(0).get("profile")); assertFalse(one.get(0).containsKey("password"));
        // A 70,000-character value checks that long text survives the set and the following print
        // unchanged.
        String longText = "x".repeat(70000);
        client.call("/ip/hotspot/user/set", java.util.Map.of(".id", RouterStandIn.rows("/ip/hotspot/user").get(1).get(".id"), "comment", longText));
        assertEquals(longText, client.call("/ip/hotspot/user/print", java.util.Map.of("?name", "4821")).get(0).get("comment"));
        assertEquals("no such command prefix", error(() -> client.call("/no/such/print", null)));
        client.close();
        assertTrue(ConnectionErrors.disconnected(error(() -> client.call("/system/resource/print", null))));
        // A fresh client on 8728 with the third argument false still surfaces the router's login
        // refusal text.
        assertTrue(error(() -> new MainActivity.RouterOS("127.0.0.1", 8728, false).connect(ROUTER_USER, "wrong")).contains("invalid user name or password"));
    }

    @Test
    public void loginPageStopsAtTheRouterOrTheLicence() throws Exception {
        MainActivity a = launch();
        a.prefs().edit().putString("license_email", "owner@example.com").putString("license_token", "token").putBoolean("license_active", true).putString("host", "127.0.0.1").apply();
        a.openStartup();
        a.host.setText("127.0.0.1"); a.user.setText(ROUTER_USER); a.pass.setText("wrong");
        a.connectButton.performClick();
        waitFor("router refusal", () -> a.status.getText().toString().contains("invalid user name or password"));
        // After a router refusal, the connect button is enabled again so the user can retry.
        assertTrue(a.connectButton.isEnabled());
        a.pass.setText(ROUTER_PASSWORD);
        a.connectButton.performClick();
        waitFor("licence refusal", () -> a.status.getText().toString().contains(HttpsStandIn.REFUSAL));
        assertFalse(a.connected);
    }

    @Test
    public void shellShowsTheRouterAndSwitchesPages() throws Exception {
        MainActivity a = signedIn();
        assertEquals(9, a.users.size()); assertEquals(6, a.interfaces.size()); assertEquals(2, a.active.size());
        assertEquals(3, a.profiles.size()); assertEquals("7.14.2 (stable)", a.resource.get("version"));
        assertTrue(shows(screen(a), "Garnotia-HQ"));
        clickNav(a, "More");
        assertTrue(dialogShows("Log out"));
        a.showPage("Dashboard");
        assertEquals("Dashboard", a.currentPage);
    }

    @Test
    public void lightModeKeepsTheSessionAndThePageAndTheMenuHasNoLanguageSwitch() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Dashboard");
        // WHITE is read now, in dark mode; after the switch it holds a different colour, as the
        // check below confirms.
        int darkText = a.WHITE;
        clickNav(a, "More");
        assertFalse(dialogShows("Language"));
        ((android.view.View) find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), android.widget.TextView.class, "Light mode").getParent()).performClick();
        // The switch happens in place: the activity is not destroyed and keeps its connection and
        // its page.
        assertFalse(a.isDestroyed()); assertTrue(a.connected); assertEquals("Dashboard", a.currentPage); assertTrue(a.lightMode());
        assertTrue(shows(screen(a), "Connected · 127.0.0.1"));
        // The dashboard's cards stay dark, so their text stays light while the page's own text turns dark.
        assertEquals(darkText, find(a.body, android.widget.TextView.class, "hAP ac lite").getCurrentTextColor());
        assertTrue(a.WHITE != darkText);
        assertEquals(a.WHITE, find(a.body, android.widget.TextView.class, "Quick Actions").getCurrentTextColor());
    }

    static void clickNav(MainActivity a, String label) {
        android.view.View item = findByDescription(screen(a), label);
        item.performClick();
    }

    static android.view.View findByDescription(android.view.View v, String d) {
        // Depth-first search that returns the first view, the root included, whose content
        // description equals d, or null when none does.
        if (d.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.view.View f = findByDescription(((android.view.ViewGroup) v).getChildAt(i), d); if (f != null) return f; }
        return null;
    }

    @Test
    public void droppedConnectionIsReconnectedOnce() throws Exception {
        MainActivity a = signedIn();
        int before = RouterStandIn.logins.get();
        a.router.close();
        // With the socket closed, loading makes one new login and then reloads all nine users.
        a.loadDataWithReconnect();
        assertEquals(before + 1, RouterStandIn.logins.get());
        assertEquals(9, a.users.size());
        // A router that this session's licence never admitted meets the licence gate, which refuses.
        a.licensedRouters.clear();
        a.router.close();
        assertEquals(HttpsStandIn.REFUSAL, error(a::loadDataWithReconnect));
        assertEquals(before + 2, RouterStandIn.logins.get());
    }
}
