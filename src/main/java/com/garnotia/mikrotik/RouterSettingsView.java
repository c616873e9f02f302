/*
 * Shows the router settings page and runs a confirmed reboot or shutdown. show adds info rows and
 * three buttons through add. The power buttons lead to confirm, which asks in a dialog and sends
 * the command on the activity's worker thread. Afterwards it drops the router session and rebuilds
 * the login screen.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;
import java.util.Locale;

final class RouterSettingsView {
    final MainActivity a;
    RouterSettingsView(MainActivity activity) { a = activity; }

    void show() {
        a.title("Router Settings", "Reboot, shutdown or change your MikroTik login password");
        LinearLayout panel = a.panel(); a.body.addView(panel);
        a.info(panel, "Router", a.connectedHost);
        a.info(panel, "Connected user", a.connectedUser);
        add(panel, "REBOOT", "Restart the router. All connected users will temporarily lose internet.", () -> confirm(false));
        add(panel, "SHUTDOWN", "Stop the router. Physical power cycling may be needed to start it again.", () -> confirm(true));
        add(panel, "CHANGE PASSWORD", "Change the connected RouterOS user's password, not your GARNOTIA account.", () -> a.showPage("Router Account"));
    }

    void add(LinearLayout panel, String label, String help, Runnable action) {
        Button button = a.darkButton(label);
        UiIcon icon = new UiIcon(label, a.GREEN);
        icon.setBounds(0, 0, a.dp(23), a.dp(23));
        button.setCompoundDrawables(icon, null, null, null);
        button.setCompoundDrawablePadding(a.dp(10));
        // The enabled state is fixed when the page is built, so confirm checks the same conditions
        // again.
        button.setEnabled(a.connected && a.router != null && !a.routerPowerPending);
        button.setOnClickListener(v -> action.run());
        panel.addView(button, a.margin(-1, a.dp(54), 0, 14, 0, 4));
        panel.addView(a.text(help, 14, false));
    }

    void confirm(boolean shutdown) {
        if (a.routerPowerPending || !a.connected || a.router == null) { a.toast("Connect router first"); return; }
        // The router is captured so that a dialog left open across a reconnect cannot act on a
        // different connection.
        MainActivity.RouterOS target = a.router;
        String action = shutdown ? "Shutdown" : "Reboot";
        String message = "Router: " + a.connectedHost + "\n\nAll connected users will lose internet. "
                + (shutdown ? "You may need physical access to disconnect and reconnect power. GARNOTIA cannot turn a shut-down router back on."
                : "Wait for the router to restart, then reconnect manually.") + "\n\nSaved configuration is not reset.";
        new AlertDialog.Builder(a).setTitle(action + " MikroTik?").setMessage(message)
                .setNegativeButton("CANCEL", null)
                .setPositiveButton(action.toUpperCase(Locale.US), (dialog, which) -> {
                    // Checked again on click: if a power command is pending, the connection
                    // dropped or the router object changed, the click does nothing.
                    if (a.routerPowerPending || a.router != target || !a.connected) return;
                    // Setting pending and disconnected before the command is sent makes the guards
                    // above reject another power command while this one runs.
                    a.routerPowerPending = true; a.connected = false; a.render();
                    a.worker.execute(() -> {
                        String result;
                        try {
                            // The command is sent once with no arguments; a failure is reported
                            // and not retried.
                            target.call(shutdown ? "/system/shutdown" : "/system/reboot", new LinkedHashMap<>());
                            result = action + " request accepted. " + (shutdown ? "Physical power cycling may be needed to start it again." : "Wait, then reconnect manually.");
                        } catch (Exception e) {
                            result = action + " was not confirmed: " + e.getMessage() + "\n\nCheck the router before retrying. The command was not automatically repeated.";
                        } finally { target.close(); }
                        String finalResult = result;
                        a.runOnUiThread(() -> {
                            // Either outcome ends the session: the router and cached lists are
                            // cleared and the login screen is rebuilt before the status dialog
                            // shows.
                            a.routerPowerPending = false; a.router = null; a.loginAutoTried = true;
                            a.users.clear(); a.profiles.clear(); a.active.clear(); a.ppp.clear();
                            a.resource = new MainActivity.Record(); a.buildLogin();
                            new AlertDialog.Builder(a).setTitle(action + " status").setMessage(finalResult).setPositiveButton("OK", null).show();
                        });
                    });
                }).show();
    }
}
