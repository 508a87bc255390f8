/*
 * Covers what SplashScreen does on start. It refreshes the "Init" lists of OCR languages, file
 * formats and OCR formats, stamps them with an ExpiredDate about 30 days ahead, then opens
 * MainActivity and finishes. A stored date still in the future skips the refresh, and an
 * unparsable one forces it. When storage permission is refused, it offers only a dialog whose
 * reload starts SplashScreen again.
 */
package com.obvotra;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.obvotra.main.MainActivity;
import com.obvotra.main.SplashScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    /**
     * Must match the format the splash screen writes ExpiredDate in; otherwise parse throws, and
     * the future date stored in the second test would not be read as one.
     */
    private static final String EXPIRY_FORMAT = "MM/dd/yyyy HH:mm:ss";

    @Test
    public void startRefreshesTheServerListsThenOpensTheMainScreen() throws Exception {
        Application app = Phone.setUp();
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        final SharedPreferences init = app.getSharedPreferences("Init", Context.MODE_PRIVATE);
        // ExpiredDate is the key waited on before the lists are read.
        Phone.waitFor(() -> init.contains("ExpiredDate"));

        assertTrue(init.getString("OcrLanguages", "").contains("\"en\""));
        assertEquals("[\"txt\",\"htm\",\"html\"]", init.getString("SupportedFileFormats", null));
        assertTrue(init.getString("SupportedOcrFormats", "").contains("\"png\""));
        Date expiry = new SimpleDateFormat(EXPIRY_FORMAT, Locale.getDefault()).parse(init.getString("ExpiredDate", ""));
        // Integer division truncates: 30 days less a few seconds of run time is 29.99 days and
        // reads as 29, so both 29 and 30 are accepted.
        long days = (expiry.getTime() - System.currentTimeMillis()) / (24L * 60 * 60 * 1000);
        assertTrue(days == 29 || days == 30);

        // One second of looper time is expected to be enough for the delayed switch to
        // MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void initRunsOnlyWhenTheStoredListsAreMissingOrExpired() throws Exception {
        Application app = Phone.setUp();
        final SharedPreferences init = app.getSharedPreferences("Init", Context.MODE_PRIVATE);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.DATE, 5);
        String stored = new SimpleDateFormat(EXPIRY_FORMAT, Locale.getDefault()).format(future.getTime());
        init.edit().putString("ExpiredDate", stored).commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        // An absent refresh cannot be waited for, so the test gives background work half a second
        // of real time and then runs the looper before checking that nothing was stored.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(init.contains("OcrLanguages"));

        // "not a date" cannot be parsed, which counts as expired; the refresh runs and replaces it
        // with a real date.
        init.edit().putString("ExpiredDate", "not a date").commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        Phone.waitFor(() -> init.contains("OcrLanguages"));
        assertFalse(init.getString("ExpiredDate", "").equals("not a date"));
    }

    @Test
    public void refusedStoragePermissionOffersOnlyAReload() throws Exception {
        Application app = Phone.setUp();
        // Both storage permissions are denied, and read access is the first one the splash asks
        // for.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Drains whatever start was recorded so far, so the later null check sees only what the
        // permission result causes.
        shadowOf(splash).getNextStartedActivity();

        // One denied result of the two is enough for the "Permission not granted" dialog, and even
        // two seconds later no screen has started.
        splash.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Phone.texts(dialog.getWindow().getDecorView()).contains("Permission not granted"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash).getNextStartedActivity());

        // The dialog's positive button starts SplashScreen again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SplashScreen.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
