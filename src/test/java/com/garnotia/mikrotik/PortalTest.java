package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubs.RouterStandIn;

public class PortalTest extends AppTestBase {
    /**
     * Returns the first EditText in the page body whose hint equals the given text. If none
     * matches, the test fails with the hint as the message.
     */
    static EditText field(MainActivity a, String hint) {
        for (EditText e : UsersPlansTest.all(a.body, EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) return e;
        throw new AssertionError(hint);
    }

    /** The "Coffee" theme card's button. */
    static Button themeButton(MainActivity a, String label) {
        // Every theme card carries buttons with the same labels, so a button counts only when its
        // direct parent also shows the text Coffee.
        for (Button b : UsersPlansTest.all(a.body, Button.class))
            if (label.equals(b.getText().toString()) && shows((android.view.View) b.getParent(), "Coffee")) return b;
        throw new AssertionError(label);
    }

    @Test
    public void theLoginPageHoldsTheFormHooksAndTexts() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Portal");
        field(a, "Title").setText("Cafe <Wi-Fi>");
        themeButton(a, "PREVIEW").performClick();
        // Previewing stores the chosen theme under portal_theme.
        assertEquals("Coffee", a.prefs().getString("portal_theme", ""));
        // Takes the data passed to loadDataWithBaseURL on the first WebView in the newest dialog,
        // which is the preview's page.
        String login = shadowOf(UsersPlansTest.all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class).get(0)).getLastLoadDataWithBaseURL().data;
        // The preview opens on the login view, with the form and without the logged-out view.
        assertTrue(login.contains("<form name='login'")); assertFalse(login.contains("Logged out"));
        assertTrue(login.contains("Cafe &lt;Wi-Fi&gt;"));
        // The spinners and the checkbox are picked by position in the body's depth-first order, so
        // adding or reordering controls above them changes which settings feed portalPages.
        Map<String, String> pages = a.portalPages("Coffee", field(a, "Title"), field(a, "Message"), field(a, "Contact"),
                UsersPlansTest.all(a.body, android.widget.Spinner.class).get(2), UsersPlansTest.all(a.body, android.widget.CheckBox.class).get(0),
                UsersPlansTest.all(a.body, android.widget.Spinner.class).get(3), UsersPlansTest.all(a.body, android.widget.Spinner.class).get(4), UsersPlansTest.all(a.body, android.widget.Spinner.class).get(5));
        String page = pages.get("login.html");
        // Each fragment is also the assertion message, so a failure names the missing piece.
        for (String part : new String[] { "<head>", "</body>", "<form name='login'", "$(if chap-id)<form name='sendin'", "window.portalSubmit", "sessionStorage", "id='authError'", "'sc-portal-'", "Cafe &lt;Wi-Fi&gt;" })
            assertTrue(part, page.contains(part));
        assertTrue(page.contains(VoucherPortalAuth.submitMode(true, false)));
        // Every generated page must fit within 58,000 UTF-8 bytes; the limit test below goes past
        // that bound.
        for (String html : pages.values()) assertTrue(html.getBytes(StandardCharsets.UTF_8).length <= 58000);
        // The check compares against the map's key order, so portalPages must return an ordered
        // map with these five pages in this order.
        assertEquals(java.util.List.of("login.html", "alogin.html", "status.html", "logout.html", "rlogin.html"), new java.util.ArrayList<>(pages.keySet()));
    }

    @Test
    public void applyWritesThePagesAndConfirmsThem() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Portal");
        field(a, "Title").setText("Garnotia Cafe");
        themeButton(a, "APPLY").performClick();
        waitFor("the result", () -> dialogShows("Portal theme applied successfully."));
        Map<String, String> login = UsersPlansTest.row("/file", "hotspot/login.html");
        assertTrue(login.get("contents").contains("Garnotia Cafe"));
        assertTrue(login.get("contents").contains("<head><meta http-equiv='Cache-Control'"));
        assertTrue(Long.parseLong(login.get("size")) > 4095);
        assertTrue(UsersPlansTest.row("/file", "hotspot/status.html").get("contents").contains("$(link-logout)"));
    }

    @Test
    public void aPageOverTheLimitIsRefusedBeforeAnyWrite() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Portal");
        // A field holds at most 5,000 characters; escaped, these make the login page about 75 KB.
        field(a, "Title").setText("&".repeat(5000)); field(a, "Message").setText("&".repeat(5000));
        // Clearing the recorded commands means the later check sees only what this APPLY sent.
        RouterStandIn.commands.clear();
        find(a.body, Button.class, "APPLY SELECTED THEME").performClick();
        waitFor("the refusal", () -> dialogShows("exceeds safe API upload size"));
        assertFalse(RouterStandIn.commands.contains("/file/set"));
        assertEquals("<html>login</html>", UsersPlansTest.row("/file", "hotspot/login.html").get("contents"));
    }
}
