package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stubs.HttpsStandIn;
import stubs.RouterStandIn;

public class SavedRoutersTest extends AppTestBase {
    /** Started, then signed in to an account; openStartup() goes on from there. */
    MainActivity account() {
        MainActivity a = launch();
        a.prefs().edit().putString("license_email", "owner@example.com").putString("license_token", "token").putBoolean("license_active", true).putString("discovery_address", "127.0.0.1").apply();
        return a;
    }

    @Test
    public void discoveryFindsTheStandInWithItsDetails() throws Exception {
        Map<String, Map<String, String>> found = new LinkedHashMap<>();
        // scan reports each router through the callback keyed by address, and the LinkedHashMap
        // keeps them in arrival order.
        RouterDiscovery.scan(account(), found::put);
        Map<String, String> info = found.get("127.0.0.1");
        assertEquals("Garnotia-HQ", info.get("name")); assertEquals("hAP ac lite", info.get("board"));
        assertEquals("7.14.2 (stable)", info.get("version")); assertEquals("48:8F:5A:10:20:01", info.get("mac")); assertEquals("3d4h12m", info.get("uptime"));
    }

    @Test
    @SuppressWarnings("deprecation")
    public void pickerListsTheRouterAndOpensItsLogin() throws Exception {
        MainActivity a = account();
        // The Wi-Fi gateway is set so that gatewayAddress, checked below, returns 127.0.0.1.
        DhcpInfo dhcp = new DhcpInfo(); dhcp.gateway = 0x0100007F;
        shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        a.openStartup();
        waitFor("the discovered router", () -> shows(screen(a), "Garnotia-HQ") && shows(screen(a), "hAP ac lite"));
        assertEquals("127.0.0.1", a.gatewayAddress());
        waitFor("the API scan", () -> a.discoveredRouters.contains("127.0.0.1 · API 8728"));
        // Connect fills the host field and leaves the login form on screen.
        find(screen(a), Button.class, "Connect").performClick();
        assertEquals("127.0.0.1", a.host.getText().toString());
        assertTrue(a.connectButton.isAttachedToWindow());
    }

    void saveOne(MainActivity a, String serial) throws Exception {
        a.saveLogin("127.0.0.1", ROUTER_USER, ROUTER_PASSWORD);
        JSONObject item = new JSONObject();
        // Copies the host, user, pw and iv values that saveLogin just wrote, so the list entry
        // matches them.
        for (String k : new String[] { "host", "user", "pw", "iv" }) item.put(k, a.prefs().getString(k, ""));
        a.prefs().edit().putString(AccountRouterTrial.key(a) + "_list", new JSONArray().put(item.put("serial", serial)).toString()).apply();
    }

    @Test
    public void oneSavedRouterConnectsOnceByItself() throws Exception {
        MainActivity a = account();
        // This serial passes the identity check, so the flow gets as far as the licence refusal.
        saveOne(a, "HD2089K7PQX");
        int before = RouterStandIn.logins.get();
        a.openStartup();
        waitFor("the licence refusal", () -> a.status.getText().toString().contains(HttpsStandIn.REFUSAL));
        assertEquals(before + 1, RouterStandIn.logins.get());
        // Two back presses return to the saved-routers list. The unchanged login count afterwards
        // shows that leaving did not trigger another automatic connect.
        a.onBackPressed();
        a.onBackPressed();
        assertTrue(shows(screen(a), "Your routers"));
        assertTrue(shows(screen(a), "127.0.0.1 · Connect"));
        assertEquals(before + 1, RouterStandIn.logins.get());
    }

    @Test
    public void aRouterWhoseIdentityChangedIsRefused() throws Exception {
        MainActivity a = account();
        // A serial that differs from the router's makes the saved entry fail its identity check.
        saveOne(a, "OTHER-SERIAL");
        a.openStartup();
        waitFor("the identity refusal", () -> a.status.getText().toString().contains("Router identity changed"));
    }
}
