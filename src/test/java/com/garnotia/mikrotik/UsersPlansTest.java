package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.RouterStandIn;

public class UsersPlansTest extends AppTestBase {
    /**
     * Pre-order depth-first walk: the root comes first if it matches, then each child's subtree in
     * child order. Callers that pick results by index depend on this order.
     */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /**
     * Same hint lookup as in PortalTest, but over the dialog's window. When the hint is absent it
     * throws with the hint as the message.
     */
    static EditText field(AlertDialog d, String hint) {
        for (EditText e : all(d.getWindow().getDecorView(), EditText.class)) if (hint.equals(String.valueOf(e.getHint()))) return e;
        throw new AssertionError(hint);
    }

    /**
     * Returns the first row in the menu whose name matches, or null; the waits below treat null as
     * not written yet.
     */
    static Map<String, String> row(String menu, String name) {
        for (Map<String, String> r : RouterStandIn.rows(menu)) if (name.equals(r.get("name"))) return r;
        return null;
    }

    @Test
    public void addUserCreatesItWithItsTimeAndDataLimits() throws Exception {
        MainActivity a = signedIn();
        a.hotspotDialog();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking every switch turns on the dialog's optional sections, including the limits
        // filled below.
        for (Switch s : all(d.getWindow().getDecorView(), Switch.class)) s.performClick();
        field(d, "Username").setText("GUEST7"); field(d, "Password").setText("pw7");
        field(d, "Time limit").setText("2");
        List<Spinner> spinners = all(d.getWindow().getDecorView(), Spinner.class);
        spinners.get(2).setSelection(1);
        // The login-mode spinner is found by its first item, not its position, then moved to its
        // second option.
        for (Spinner s : spinners) if ("Username & Password".equals(s.getItemAtPosition(0))) s.setSelection(1);
        field(d, "Data limit").setText("500");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the new user", () -> row("/ip/hotspot/user", "GUEST7") != null && !d.isShowing());
        Map<String, String> u = row("/ip/hotspot/user", "GUEST7");
        // The time limit 2 is stored as 2h, and the data limit 500 becomes 500 × 1024 × 1024 =
        // 524288000 bytes.
        assertEquals("2h", u.get("limit-uptime")); assertEquals("524288000", u.get("limit-bytes-total")); assertEquals("pw7", u.get("password"));
        assertEquals("default", u.get("profile")); assertFalse(u.containsKey("server"));
    }

    @Test
    public void anEmptyNameIsRefusedByTheDialog() throws Exception {
        MainActivity a = signedIn();
        a.hotspotDialog();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // With no username, the dialog stays open and shows a toast instead of saving.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Enter a username.", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
    }

    @Test
    public void aSavedPlanReadsBackItsMetadataAndScripts() throws Exception {
        MainActivity a = signedIn();
        a.showPage("Profiles / Plans");
        find(a.body, Button.class, "CREATE PLAN").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        field(d, "Plan name").setText("3Hour");
        field(d, "Upload/Download e.g. 2/5").setText("1/3");
        all(d.getWindow().getDecorView(), Switch.class).get(0).performClick();
        field(d, "Duration e.g. 1d, 12h").setText("3h");
        field(d, "Price").setText("1000"); field(d, "Selling price").setText("1000");
        List<Spinner> spinners = all(d.getWindow().getDecorView(), Spinner.class);
        spinners.get(2).setSelection(1);
        for (Spinner s : spinners) if ("Username & Password".equals(s.getItemAtPosition(0))) s.setSelection(1);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the new plan", () -> row("/ip/hotspot/user/profile", "3Hour") != null && !d.isShowing());
        MainActivity.Record plan = new MainActivity.Record(); plan.putAll(row("/ip/hotspot/user/profile", "3Hour"));
        // The speed entered as 1/3 is stored as rate-limit 1M/3M.
        assertEquals("1M/3M", plan.get("rate-limit"));
        assertEquals("3h", a.profileMeta(plan, "validity", "")); assertEquals("1000", a.profileMeta(plan, "selling", ""));
        assertEquals("calendar", a.profileMeta(plan, "time-mode", "")); assertEquals("Remove", a.profileMeta(plan, "expired", ""));
        // This is the metadata the dialog is expected to build; the saved plan's scripts must
        // equal what ProfileMapping produces from it.
        String meta = "GARNOTIA PROFILE;expired=Remove;validity=3h;price=1000;selling=1000;lock=Disable;data-gb=0;time-mode=calendar;uptime=;user-mode=Username + Number Password";
        assertEquals(ProfileMapping.login(meta, ""), plan.get("on-login"));
        assertEquals(ProfileMapping.logout(meta, ""), plan.get("on-logout"));
        assertTrue(shows(a.body, "3Hour"));
    }

    @Test
    public void aNewSubscriptionIsStoredAndARenewalMovesItsEnd() throws Exception {
        MainActivity a = signedIn();
        a.showPage("PPPoE");
        find(a.body, Button.class, "NEW SUBSCRIPTION").performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        field(d, "Username").setText("pppoe-mya"); field(d, "Password").setText("secret");
        field(d, "Customer name").setText("Daw Mya"); field(d, "Phone").setText("09 420 111 222"); field(d, "Days").setText("30");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the subscription", () -> row("/ppp/secret", "pppoe-mya") != null && !d.isShowing());
        Map<String, String> secret = row("/ppp/secret", "pppoe-mya");
        assertEquals("pppoe", secret.get("service")); assertEquals("default", secret.get("profile"));
        PppSubscriptionInfo.Info info = PppSubscriptionInfo.read(secret.get("comment"));
        assertEquals("Daw Mya", info.customer); assertEquals("09 420 111 222", info.phone);
        // 30 days is 30 × 86,400,000 ms between start and end.
        assertEquals(30 * 86_400_000L, info.end - info.start);
        waitFor("the list", () -> shows(a.body, "Daw Mya · 09 420 111 222"));
        List<CheckBox> boxes = all(a.body, CheckBox.class);
        // The new subscription's checkbox is the last one in the body.
        boxes.get(boxes.size() - 1).setChecked(true);
        assertTrue(shows(a.body, "1 selected"));
        find(a.body, Button.class, "RENEW").performClick();
        AlertDialog renew = (AlertDialog) ShadowDialog.getLatestDialog();
        all(renew.getWindow().getDecorView(), EditText.class).get(0).setText("10");
        renew.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Renewing by 10 days moves the end by 10 × 86,400,000 ms and leaves the start unchanged,
        // as the next line checks.
        waitFor("the renewal", () -> PppSubscriptionInfo.read(row("/ppp/secret", "pppoe-mya").get("comment")).end == info.end + 10 * 86_400_000L);
        assertEquals(info.start, PppSubscriptionInfo.read(row("/ppp/secret", "pppoe-mya").get("comment")).start);
        // The renewed secret must not be left disabled.
        assertFalse("true".equals(row("/ppp/secret", "pppoe-mya").get("disabled")));
    }
}
