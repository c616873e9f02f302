package com.garnotia.mikrotik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.RouterStandIn;
import stubs.StandIns;

/** Starts the stand-ins and gives each test a fresh router and app state. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public abstract class AppTestBase {
    static final String ROUTER_USER = "admin", ROUTER_PASSWORD = "standin-pass";

    @BeforeClass
    public static void standIns() throws Exception { StandIns.start(); }

    @Before
    public void freshRouter() throws Exception { RouterStandIn.reset(); }

    /** The launcher activity as Android starts it. */
    MainActivity launch() { return Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true).get(); }

    /** Behind the licence: prefs of a signed-in account, a RouterOS connected to the stand-in, the data loaded and the shell built. */
    MainActivity signedIn() throws Exception {
        MainActivity a = launch();
        a.prefs().edit().putString("license_email", "owner@example.com").putString("license_token", "t0123456789abcdef0123456789abcdef").putBoolean("license_active", true).apply();
        MainActivity.RouterOS client = new MainActivity.RouterOS("127.0.0.1", 8728, false);
        client.connect(ROUTER_USER, ROUTER_PASSWORD);
        a.router = client; a.connected = true;
        a.connectedHost = "127.0.0.1"; a.connectedUser = ROUTER_USER; a.connectedPassword = ROUTER_PASSWORD;
        a.licensedRouters.add("127.0.0.1");
        a.loadDataSync();
        a.buildMain();
        return a;
    }

    /** Runs what the main looper has due, moving its clock on by one frame. */
    static void idle() { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.nanoTime() < end);
            Thread.sleep(20);
        }
    }

    /** Every text shown under the view. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(texts(((ViewGroup) root).getChildAt(i)));
        return out;
    }

    static boolean shows(View root, String part) { for (String t : texts(root)) if (t.contains(part)) return true; return false; }

    /** True when a dialog is showing text that contains part (false before any dialog opens). */
    static boolean dialogShows(String part) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return d != null && shows(d.getWindow().getDecorView(), part);
    }

    static View screen(MainActivity a) { return a.getWindow().getDecorView(); }

    /** The first view under root whose text equals label. */
    static <T extends View> T find(View root, Class<T> type, String label) {
        if (type.isInstance(root) && root instanceof TextView && ((TextView) root).getText().toString().equals(label)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { T t = find(((ViewGroup) root).getChildAt(i), type, label); if (t != null) return t; }
        return null;
    }
}
