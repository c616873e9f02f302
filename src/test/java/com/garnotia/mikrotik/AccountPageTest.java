package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;

import stubs.HttpsStandIn;

public class AccountPageTest extends AppTestBase {
    /**
     * Matches by hint text. String.valueOf turns a null hint into "null", so a field without a
     * hint never matches, and a missing field fails the test by name.
     */
    EditText field(MainActivity a, String hint) {
        for (EditText e : fields(screen(a))) if (hint.equals(String.valueOf(e.getHint()))) return e;
        throw new AssertionError("no field " + hint);
    }

    /**
     * Collects edit fields depth-first in child order, including the root itself when it is one.
     */
    static java.util.List<EditText> fields(android.view.View v) {
        java.util.List<EditText> out = new java.util.ArrayList<>();
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(fields(((android.view.ViewGroup) v).getChildAt(i)));
        return out;
    }

    @Test
    public void startsOnAccountPageAndTheStandInRefusesSignIn() throws Exception {
        MainActivity a = launch();
        assertTrue(shows(screen(a), "Sign in to your app account"));
        field(a, "Email").setText("owner@example.com");
        field(a, "Password").setText("secret");
        find(screen(a), Button.class, "SIGN IN").performClick();
        // The click posts work that finishes later, so the test polls the main looper until the
        // refusal text appears.
        waitFor("the refusal", () -> shows(screen(a), HttpsStandIn.REFUSAL));
        assertTrue(a.licenseExpired());
        assertEquals("", a.prefs().getString("license_token", ""));
    }

    @Test
    public void emptyEmailIsRefusedWithoutARequest() throws Exception {
        MainActivity a = launch();
        int before = HttpsStandIn.requests.size();
        field(a, "Password").setText("secret");
        find(screen(a), Button.class, "SIGN IN").performClick();
        waitFor("the page's own message", () -> shows(screen(a), "Enter the email of your app account."));
        // A short wait gives any stray background request time to be recorded, so the count
        // comparison below would catch it.
        Thread.sleep(200);
        assertEquals(before, HttpsStandIn.requests.size());
    }
}
