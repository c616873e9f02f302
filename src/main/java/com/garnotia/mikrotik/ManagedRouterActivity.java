/*
 * Connects to a router whose address and login arrive as intent extras, instead of using a saved
 * login. The connection attempt runs on the worker, and the UI is rebuilt on the main thread once
 * it finishes. The login is never stored. Logging out ends this screen instead of returning to a
 * login form.
 */
package com.garnotia.mikrotik;

import android.os.Bundle;

public class ManagedRouterActivity extends MainActivity {

    @Override
    void buildMain() {
        super.buildMain();
        status.setText("Connected · " + connectedHost);
    }

    @Override
    void saveLogin(String host, String user, String password) {
        // Login details of a managed router are not saved.
    }

    @Override
    void logout() {
        // Logging out is refused while the voucher job belongs to this activity.
        if (VoucherJobService.owner == this) { toast("Voucher job running.."); return; }
        if (router != null) router.close();
        connected = false;
        finish();
    }

    @Override
    void openStartup() {
        // This matches the check in onCreate, so the placeholder appears only when a connection
        // attempt will actually follow.
        if (hasAccess() && !licenseExpired()) {
            setContentView(text("Connecting to selected router…", 18, true));
        } else {
            super.openStartup();
        }
    }

    @Override
    public void onCreate(Bundle b) {
        // This is set before super.onCreate so that the parent sees a login attempt as already
        // made.
        loginAutoTried = true;
        super.onCreate(b);
        if (!hasAccess() || licenseExpired()) return;
        String host = getIntent().getStringExtra("managed_host");
        String user = getIntent().getStringExtra("managed_user");
        String password = getIntent().getStringExtra("managed_password");
        // TLS is used by default and selects port 8729; plain connections use port 8728.
        boolean tls = getIntent().getBooleanExtra("managed_tls", true);
        // The password is read first and then removed, so the intent no longer carries it.
        getIntent().removeExtra("managed_password");
        // If any extra is missing, the user gets the manual login form.
        if (host == null || user == null || password == null) {
            toast("Router login details are missing. Select the router again.");
            buildLogin();
            return;
        }
        worker.execute(() -> {
            MainActivity.RouterOS child = new MainActivity.RouterOS(host, tls ? 8729 : 8728, tls);
            try {
                child.connect(user, password);
                RouterLicenseGate.attach(this, child);
                // Shared fields change only after connect and license attach both succeed. On
                // failure the new connection is closed, and the router field no longer points at
                // it.
                router = child;
                connected = true;
                connectedHost = host;
                connectedUser = user;
                connectedPassword = password;
                loadDataSync();
                // The worker may finish after the activity has closed, so the UI is touched only
                // while it is still alive.
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { buildMain(); status.setText("Connected · " + host); } });
            } catch (Exception e) {
                child.close();
                connected = false;
                // The router field is cleared only if it still holds this failed connection.
                if (router == child) router = null;
                runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) { toast("Router connection failed. Check the router address and login, then try again."); buildLogin(); } });
            }
        });
    }
}
