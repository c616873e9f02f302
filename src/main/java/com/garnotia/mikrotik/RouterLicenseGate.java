package com.garnotia.mikrotik;

import org.json.JSONObject;

/**
 * Asks the licence host whether this account may manage the connected router. Runs on a
 * background thread; throws to refuse and never closes the client.
 */
final class RouterLicenseGate {
    static void attach(MainActivity a, MainActivity.RouterOS client) throws Exception {
        String serial = a.identity(client);
        JSONObject reply = a.postJson(MainActivity.LICENSE_HOST + "/api/licenses/router", new JSONObject()
                .put("email", a.prefs().getString("license_email", "")).put("token", a.prefs().getString("license_token", ""))
                .put("deviceId", a.installId()).put("router", client.host).put("serial", serial));
        if (!reply.optBoolean("ok")) throw new Exception(reply.optString("message", "This router is not licensed."));
        a.licensedRouters.add(client.host);
    }
}
