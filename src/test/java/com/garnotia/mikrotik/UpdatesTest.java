package com.garnotia.mikrotik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.HttpsStandIn;

public class UpdatesTest extends AppTestBase {
    /** Points the update stand-in at a copy of its files with this version text. */
    static void serve(String version) throws Exception {
        Path dir = Files.createDirectories(Path.of("target/update-stand-in"));
        // REPLACE_EXISTING lets repeated runs overwrite a copy left by an earlier test.
        Files.copy(Path.of("stubs/update/android-latest.apk"), dir.resolve("android-latest.apk"), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The version text is written with a trailing newline, which the check has to accept.
        Files.writeString(dir.resolve("latest-android.txt"), version + "\n");
        System.setProperty("standin.updates", dir.toString());
    }

    @After
    public void servedFiles() { System.clearProperty("standin.updates"); }

    /** CHECK FOR UPDATES from the About part of the More menu. */
    static void checkForUpdates(MainActivity a) {
        a.menuAction("about");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "CHECK FOR UPDATES").performClick();
    }

    @Test
    public void theSameVersionIsUpToDate() throws Exception {
        MainActivity a = signedIn();
        checkForUpdates(a);
        waitFor("the answer", () -> "ROUTERDESK 0.9.388 is up to date".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(HttpsStandIn.requests.contains("updates.example /latest-android.txt"));
        // The cases are a higher last part, a higher first part, equal versions, and 0.10.1
        // against 0.11.0, which is not newer.
        assertTrue(a.isNewerVersion("0.9.400", "0.9.388")); assertTrue(a.isNewerVersion("1.0.0", "0.9.388"));
        assertFalse(a.isNewerVersion("0.9.388", "0.9.388")); assertFalse(a.isNewerVersion("0.10.1", "0.11.0"));
    }

    @Test
    @Config(qualifiers = "+my")
    public void aMyanmarDeviceGetsTheUpdateTextsInMyanmar() throws Exception {
        MainActivity a = signedIn();
        assertTrue(a.isMyanmarUi());
        checkForUpdates(a);
        // This toast appears at once, before the check's answer replaces it.
        assertEquals("အပ်ဒိတ် စစ်ဆေးနေသည်…", ShadowToast.getTextOfLatestToast());
        waitFor("the answer", () -> ShadowToast.getTextOfLatestToast().startsWith("လက်ရှိဗားရှင်း 0.9.388"));
    }

    @Test
    public void aNewerVersionIsDownloadedAndRefusedWhenItIsNotThisAppsPackage() throws Exception {
        serve("0.9.400");
        MainActivity a = signedIn();
        checkForUpdates(a);
        waitFor("the update dialog", () -> dialogShows("Version 0.9.400 is ready."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the download's result", () -> dialogShows("Update not installed"));
        assertTrue(dialogShows("The downloaded file is not a readable Android installer."));
        assertTrue(HttpsStandIn.requests.contains("updates.example /downloads/android-latest.apk"));
        // After the refusal, the busy flag is reset and the cached installer is deleted, so
        // another check can start.
        assertFalse(AppUpdater.busy);
        assertFalse(new java.io.File(a.getCacheDir(), "update.apk").exists());
    }

    @Test
    public void aFailedCheckShowsTheFailure() throws Exception {
        serve("not-a-version");
        MainActivity a = signedIn();
        checkForUpdates(a);
        waitFor("the failure", () -> dialogShows("Update check failed"));
    }

    @Test
    public void theUpdatesProviderServesTheDownloadedFile() throws Exception {
        MainActivity a = signedIn();
        // Writes nine bytes of text as the downloaded file.
        Files.writeString(new java.io.File(a.getCacheDir(), "update.apk").toPath(), "apk bytes");
        android.content.ContentResolver resolver = a.getContentResolver();
        org.robolectric.Robolectric.setupContentProvider(UpdateFileProvider.class, "com.garnotia.mikrotik.updates");
        android.net.Uri uri = android.net.Uri.parse("content://com.garnotia.mikrotik.updates/update.apk");
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
        try (java.io.InputStream in = resolver.openInputStream(uri)) { assertEquals("apk bytes", new String(in.readAllBytes())); }
        // Column 1 of the provider's query holds the file size: 9 for the text written above.
        try (android.database.Cursor c = resolver.query(uri, null, null, null, null)) { c.moveToFirst(); assertEquals(9, c.getLong(1)); }
    }
}
