package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RouterStandIn;

@Config(shadows = { RecordingPrintManager.class, CapturingBluetoothDevice.class })
public class GeneratorPrintingTest extends AppTestBase {
    EditText field(MainActivity a, String hint) {
        for (EditText e : AccountPageTest.fields(a.body)) if (hint.equals(String.valueOf(e.getHint()))) return e;
        throw new AssertionError(hint);
    }

    static List<Map<String, String>> created(String profile) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> u : RouterStandIn.rows("/ip/hotspot/user")) if (u.getOrDefault("comment", "").startsWith("GARNOTIA VOUCHER") && profile.equals(u.get("profile"))) out.add(u);
        return out;
    }

    MainActivity generateThree() throws Exception {
        MainActivity a = signedIn();
        // Setting the preferred plan before the page is built makes the generator open on 7Day.
        a.preferredGeneratorProfile = "7Day";
        a.showPage("Generator");
        field(a, "How many").setText("3");
        // Every spinner is searched for the mode label, and only one that lists it changes its
        // selection.
        for (Spinner s : UsersPlansTest.all(a.body, Spinner.class)) for (int i = 0; i < s.getCount(); i++) if ("Username + Number Password".equals(s.getItemAtPosition(i))) s.setSelection(i);
        // The click leads to a confirmation; once accepted, the job runs in VoucherJobService, and
        // the wait ends when it is idle and the app has moved to the Printer page.
        find(a.body, Button.class, "GENERATE").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the generated vouchers", () -> a.currentPage.equals("Printer") && !VoucherJobService.busy());
        return a;
    }

    @Test
    public void generatingAddsVouchersWithThePlansLimitsAndQueuesThem() throws Exception {
        MainActivity a = generateThree();
        List<Map<String, String>> made = created("7Day");
        assertEquals(3, made.size());
        for (Map<String, String> u : made) {
            // The 7Day plan's limits: seven days of uptime and 10 × 1024³ = 10,737,418,240 bytes
            // in total.
            assertEquals("7d", u.get("limit-uptime")); assertEquals("10737418240", u.get("limit-bytes-total"));
            assertTrue(u.get("comment").contains(";sc-price=3000;sc-sale-id="));
            // Names are six characters and passwords six digits, and each password must differ
            // from its name.
            assertEquals(6, u.get("name").length());
            assertTrue(u.get("password").matches("[0-9]{6}")); assertFalse(u.get("password").equals(u.get("name")));
        }
        assertEquals(3, a.generated.size()); assertEquals(3, a.printSelected.size());
        // The queued rows carry ids starting with '*', so the queue holds rows from the router.
        assertTrue(a.generated.get(0).get(".id").startsWith("*"));
        assertTrue(shows(a.body, "3 queued · 3 selected"));
    }

    @Test
    public void aCountOfZeroIsRefused() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Generator");
        field(a, "How many").setText("0");
        find(a.body, Button.class, "GENERATE").performClick();
        // Zero is below the allowed range of 1 to 500, so a toast explains it and no job starts.
        assertEquals("Enter how many vouchers: 1 to 500.", ShadowToast.getTextOfLatestToast());
        assertFalse(VoucherJobService.busy());
    }

    /** The write logic over a plain router connection, whose link drops right after the add. */
    static GeneratedVoucherWrite.Transport transport(MainActivity.RouterOS[] link) {
        // reconnect replaces the connection held in the one-element array, so find and add calls
        // after it use the new link.
        return new GeneratedVoucherWrite.Transport() {
            public Map<String, String> find(String name) throws Exception { List<MainActivity.Record> r = link[0].call("/ip/hotspot/user/print", Map.of("?name", name)); return r.isEmpty() ? null : r.get(0); }
            public void add(Map<String, String> params) throws Exception { link[0].call("/ip/hotspot/user/add", params); }
            // Whether an error counts as a dropped link is judged only from its message.
            public boolean disconnected(Exception error) { return ConnectionErrors.disconnected(error.getMessage()); }
            public void reconnect() throws Exception { link[0] = new MainActivity.RouterOS("127.0.0.1", 8728, false); link[0].connect(ROUTER_USER, ROUTER_PASSWORD); }
        };
    }

    @Test
    public void aDroppedWriteIsAdoptedOrRefusedAsTheRulesSay() throws Exception {
        MainActivity.RouterOS[] link = { null };
        GeneratedVoucherWrite.Transport t = transport(link);
        // The array starts empty, so reconnect makes the first connection.
        t.reconnect();
        // A mutable copy, since the password is changed for the second case.
        Map<String, String> params = new java.util.LinkedHashMap<>(Map.of("name", "DROP1", "password", "1", "profile", "1Day", "comment", "GARNOTIA VOUCHER;sc-price=500;sc-sale-id=x1"));
        RouterStandIn.dropAfter = "/ip/hotspot/user/add";
        GeneratedVoucherWrite.write(t, params);
        // Exactly one DROP1 user: the write recognised its own row instead of adding it a second
        // time.
        assertEquals(1, RouterStandIn.rows("/ip/hotspot/user").stream().filter(u -> u.get("name").equals("DROP1")).count());
        // A voucher of that name but another password is not adopted.
        params.put("password", "2");
        RouterStandIn.dropAfter = "/ip/hotspot/user/add";
        // The refusal comes back as an IOException whose message starts with Code name conflict.
        try { GeneratedVoucherWrite.write(t, params); throw new AssertionError("adopted"); }
        catch (java.io.IOException e) { assertTrue(e.getMessage().startsWith("Code name conflict")); }
    }

    /** Bluetooth on, with one paired device. */
    static void pairedPrinter(Context c) {
        // Turns the shadow adapter on and gives it one bonded device, which the chooser lists
        // first.
        BluetoothAdapter adapter = ((BluetoothManager) c.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Set.of(adapter.getRemoteDevice("00:11:22:33:44:55")));
    }

    @Test
    public void bluetoothPrintingSendsTheSlipsAndClearsTheQueueOnceConfirmed() throws Exception {
        MainActivity a = generateThree();
        // Only the first voucher stays selected, so after printing it should leave the queue and
        // two should remain.
        a.printSelected.clear(); a.printSelected.add(a.generated.get(0).get("name"));
        pairedPrinter(a);
        // With the permission denied, the click cannot print yet; it stores pendingBluetoothPrint
        // and asks for the permission.
        shadowOf(a.getApplication()).denyPermissions("android.permission.BLUETOOTH_CONNECT");
        find(a.body, Button.class, "PRINT · BLUETOOTH").performClick();
        waitFor("the permission request", () -> a.pendingBluetoothPrint != null);
        shadowOf(a.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // The grant is passed to the activity by hand, with request code 807, to resume the stored
        // print.
        a.onRequestPermissionsResult(807, new String[] { "android.permission.BLUETOOTH_CONNECT" }, new int[] { PackageManager.PERMISSION_GRANTED });
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the only paired device in the chooser.
        chooser.getListView().performItemClick(null, 0, 0);
        waitFor("the socket", () -> CapturingBluetoothDevice.last != null);
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        InputStream sink = shadowOf(CapturingBluetoothDevice.last).getOutputStreamSink();
        // The shadow socket's output is a pipe; draining it on another thread keeps the app's
        // writes from stalling and collects the bytes.
        Thread drain = new Thread(() -> { byte[] b = new byte[4096]; int n; try { while ((n = sink.read(b)) > 0) sent.write(b, 0, n); } catch (Exception done) { } });
        drain.start();
        waitFor("the confirmation", () -> dialogShows("Did all vouchers print?"));
        // More than 1000 bytes must have gone out for the one slip.
        assertTrue(sent.size() > 1000);
        byte[] bytes = sent.toByteArray();
        // The stream opens with ESC (27) followed by '@'.
        assertEquals(27, bytes[0]); assertEquals('@', bytes[1]);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the print removes the printed voucher from the queue, empties the selection
        // and adds one history entry.
        assertEquals(2, a.generated.size()); assertTrue(a.printSelected.isEmpty());
        assertEquals(1, PrintHistory.read(a).length());
    }

    @Test
    public void printDialogsLeftOpenByADestroyedActivityBlockNoLaterPrint() throws Exception {
        org.robolectric.android.controller.ActivityController<MainActivity> first = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        pairedPrinter(first.get());
        shadowOf(first.get().getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        new BluetoothVoucherPrinter(first.get()).choose();
        // The chooser is up when its activity goes (a rotation); the next activity can still choose.
        first.pause().stop().destroy();
        org.robolectric.android.controller.ActivityController<MainActivity> second = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        // Kept to prove that the next chooser is a new dialog.
        android.app.Dialog old = ShadowDialog.getLatestDialog();
        new BluetoothVoucherPrinter(second.get()).choose();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(chooser != old && chooser.isShowing() && chooser.getListView() != null);
        // So does the one after an activity that went while the print confirmation was up.
        CapturingBluetoothDevice.last = null;
        // Choosing the device leads to a dialog whose positive button starts the print; last was
        // cleared so the wait sees this print's socket.
        chooser.getListView().performItemClick(null, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the socket", () -> CapturingBluetoothDevice.last != null);
        InputStream sink = shadowOf(CapturingBluetoothDevice.last).getOutputStreamSink();
        // The bytes are discarded; the reader only keeps the pipe from filling.
        new Thread(() -> { try { while (sink.read(new byte[4096]) > 0) { } } catch (Exception done) { } }).start();
        waitFor("the confirmation", () -> dialogShows("Did all vouchers print?"));
        second.pause().stop().destroy();
        MainActivity third = launch();
        new BluetoothVoucherPrinter(third).choose();
        // The third activity gets a working chooser and no Print job running notice, so the job
        // left behind does not count as busy.
        assertTrue(((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null && !dialogShows("Print job running."));
    }

    @Test
    public void androidPrintingHandsTheQueueToPrintManager() throws Exception {
        MainActivity a = generateThree();
        // The 80 mm setting must reach the print job's name.
        a.prefs().edit().putInt("thermal_width_mm", 80).apply();
        find(a.body, Button.class, "ANDROID PRINT / PDF").performClick();
        waitFor("the print page", () -> a.voucherPrintWeb != null);
        // Cleared just before the page finishes, so only the job this load starts is counted.
        RecordingPrintManager.jobs.clear();
        // Robolectric's WebView does not load the page, so the finished callback is run by hand to
        // start printing.
        shadowOf(a.voucherPrintWeb).getWebViewClient().onPageFinished(a.voucherPrintWeb, "about:blank");
        assertEquals(List.of("GARNOTIA vouchers 80mm thermal"), RecordingPrintManager.jobs);
        String html = shadowOf(a.voucherPrintWeb).getLastLoadDataWithBaseURL().data;
        // Splitting on the data-URL prefix gives one more part than there are images: four parts
        // means three slips.
        assertEquals(3, html.split("data:image/png;base64,").length - 1);
    }

    @Test
    public void paperWidthChangesTheSlip() throws Exception {
        MainActivity a = signedIn();
        // Opens the printer settings dialog, whose spinner picks the paper width.
        a.printerPositionSettings();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Spinner width = VoucherManagerTest.find(d.getWindow().getDecorView(), Spinner.class);
        assertNotNull(width);
        // Choosing the second entry saves 80 mm at once.
        width.setSelection(1); idle();
        assertEquals(80, a.prefs().getInt("thermal_width_mm", 0));
        MainActivity.Record r = new MainActivity.Record(); r.put("name", "ABC123"); r.put("profile", "1Day");
        // At 80 mm a rendered slip is 576 pixels wide.
        assertEquals(576, VoucherSlip.render(a, r).getWidth());
    }

    // Native graphics mode gives real bitmap pixels, which the pixel checks below need.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSavedPrintLogoIsDrawnAboveTheSlip() throws Exception {
        MainActivity a = signedIn();
        MainActivity.Record r = new MainActivity.Record(); r.put("name", "ABC123"); r.put("profile", "1Day");
        Bitmap plain = VoucherSlip.render(a, r);
        File picked = new File(a.getCacheDir(), "picked.png");
        Bitmap red = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888); red.eraseColor(Color.RED);
        // A 200 × 100 all-red PNG saved to the cache is what the picker returns.
        try (FileOutputStream out = new FileOutputStream(picked)) { red.compress(Bitmap.CompressFormat.PNG, 100, out); }
        a.showPage("Printer");
        find(a.body, Button.class, "PRINT LOGO").performClick();
        // The picker's result is delivered with the file's Uri, as if the user had chosen it.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals("Print logo saved.", ShadowToast.getTextOfLatestToast());
        Bitmap logo = VoucherSlip.render(a, r);
        // The logo adds an 84-pixel band above the slip; at row 46, the pixel at x 192 lies in the
        // red logo and the one at x 100 is white, so the logo does not reach that left part of the
        // band.
        assertEquals(plain.getHeight() + 84, logo.getHeight());
        assertEquals(Color.RED, logo.getPixel(192, 46));
        assertEquals(Color.WHITE, logo.getPixel(100, 46));
    }
}
