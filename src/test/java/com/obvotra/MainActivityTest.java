/*
 * Drives the main screen and its dialogs under Robolectric, on a fresh device from Phone.setUp for
 * each test. It covers the first-run user-type question, the navigation drawer before and after a
 * real login against the service, the rate prompt's launch and day rules, the no-internet and
 * low-storage dialogs, and an account token the server refuses. Preferences are written straight
 * into SharedPreferences before an activity is built, because each check reads them at setup. Most
 * checks read the latest dialog's texts through Phone.dialogTexts.
 */
package com.obvotra;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;

import com.google.gson.GsonBuilder;
import com.obvotra.account.AccountActivity;
import com.obvotra.account.LoginActivity;
import com.obvotra.account.RegisterActivity;
import com.obvotra.helpers.Settings;
import com.obvotra.main.MainActivity;
import com.obvotra.recenttasks.TasksActivity;
import com.obvotra.settings.AboutActivity;
import com.obvotra.settings.ContactUsActivity;
import com.obvotra.settings.SettingsCompatActivity;

import obvotra.sdk.api.models.LoginToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = Phone.setUp();
    }

    /**
     * Marks the first run as done so MainActivity skips the user-type dialog; commit, not apply,
     * so the value is written before the next activity is built.
     */
    private void notFirstRun() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRun", false).commit();
    }

    @Test
    public void firstLaunchAsksTheUserTypeOnceAndKeepsTheChoice() {
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Phone.dialogTexts().contains("Who are you scanning for?"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Choosing the academic button must close the dialog and store "1" as pref_user_type.
        dialog.findViewById(R.id.btn_academic).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(app).getString("pref_user_type", null));

        // A second launch must show no new dialog, so the number of shown dialogs stays the same
        // once the choice is stored.
        int shown = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Taps a drawer item and names what it opened: the started activity's class name, or the
     * action of an intent with no component, such as the site link. Each call consumes one started
     * intent, so calls must follow the taps one to one.
     */
    private static String opens(MainActivity main, Menu menu, int item) {
        menu.performIdentifierAction(item, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        return started.getComponent() != null ? started.getComponent().getClassName() : started.getAction();
    }

    @Test
    public void drawerFollowsTheLoginStateAndOpensEachScreen() throws Exception {
        notFirstRun();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        NavigationView drawer = (NavigationView) main.findViewById(R.id.nvView);
        Menu menu = drawer.getMenu();
        // While logged out, the drawer has no account item and no header.
        assertNull(menu.findItem(R.id.account));
        assertEquals(0, drawer.getHeaderCount());
        assertEquals(LoginActivity.class.getName(), opens(main, menu, R.id.nav_sign_in));
        assertEquals(RegisterActivity.class.getName(), opens(main, menu, R.id.nav_sign_up));
        assertEquals(Intent.ACTION_VIEW, opens(main, menu, R.id.nav_visit_our_site));

        // Signup and login go through the real service and the login screen. Pause and resume let
        // MainActivity rebuild the drawer for the new login state, and idling the main looper runs
        // what it posted, such as the login message.
        String email = Phone.newAccount();
        Phone.logIn(email, Phone.PASSWORD);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Phone.texts(main).toString(), Phone.texts(main).contains("Logged in as " + email + "!"));
        menu = drawer.getMenu();
        assertNull(menu.findItem(R.id.nav_sign_in));
        assertEquals(AccountActivity.class.getName(), opens(main, menu, R.id.account));
        assertEquals(TasksActivity.class.getName(), opens(main, menu, R.id.nav_recent_tasks));
        assertEquals(ContactUsActivity.class.getName(), opens(main, menu, R.id.nav_contact_us));
        assertEquals(AboutActivity.class.getName(), opens(main, menu, R.id.nav_about));

        // Once logged in, one header appears with the email and the product name, and tapping it
        // opens the account screen; the footer opens settings.
        assertEquals(1, drawer.getHeaderCount());
        assertTrue(Phone.texts(drawer.getHeaderView(0)).contains(email));
        assertTrue(Phone.texts(drawer.getHeaderView(0)).contains("Businesses"));
        drawer.getHeaderView(0).performClick();
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        drawer.findViewById(R.id.nav_drawer_footer).performClick();
        assertEquals(SettingsCompatActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratePromptAfterEnoughLaunchesAndDaysUntilNoThanks() {
        notFirstRun();
        SharedPreferences rater = app.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        // With 10 launches but a first launch of now, there is no prompt, so elapsed days count
        // and not only launches.
        rater.edit().putLong("launch_count", 10).putLong("date_firstlaunch", System.currentTimeMillis()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Phone.dialogTexts().contains("Rate Obvotra"));

        // With the first launch four days back and the count at 5, one launch still passes without
        // the prompt and the next shows it, which pins where the launch rule tips over.
        rater.edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Phone.dialogTexts().contains("Rate Obvotra"));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Phone.dialogTexts().contains("Rate Obvotra"));

        // The negative button turns the prompt off; a further launch shows nothing.
        Phone.tapDialogButton(DialogInterface.BUTTON_NEGATIVE);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(Phone.dialogTexts().contains("Rate Obvotra"));
    }

    @Test
    public void noInternetDialogStaysOpenUntilOnline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The real network is kept so it can be restored later; a null active network means
        // offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ContactUsActivity.class).setup();
        assertTrue(Phone.dialogTexts().contains("No internet connection"));

        // While still offline, the positive button leaves the dialog open. Once the network is
        // back, the same button closes it and no dialog stays showing.
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.dialogTexts().contains("No internet connection"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Phone.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(Phone.dialogTexts().isEmpty());
    }

    @Test
    public void lowStorageGetsItsDialog() {
        // Fewer blocks than the 100000 that Phone.setUp registers, so the storage check on opening
        // an activity shows its dialog.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 500, 500);
        Robolectric.buildActivity(ContactUsActivity.class).setup();
        assertTrue(Phone.dialogTexts().contains("Not enough storage"));
    }

    @Test
    public void aTokenTheServerRejectsSendsTheUserToLogin() throws Exception {
        // The token expires an hour ahead, so only the server can reject it, not a local expiry
        // check. It is stored as JSON with the app's login date format, the form the app reads
        // back.
        LoginToken unknown = new LoginToken("not-a-session", new Date(System.currentTimeMillis() + 60 * 60 * 1000));
        app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit()
                .putString("LoginToken", new GsonBuilder().setDateFormat(Settings.LOGIN_DATE_FORMAT).create().toJson(unknown)).commit();
        final AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // A one-element array lets the lambda hand out the intent it found; waitFor keeps idling
        // the main looper until the server's answer has led to a started activity.
        final Intent[] started = new Intent[1];
        Phone.waitFor(() -> (started[0] = shadowOf(account).getNextStartedActivity()) != null);
        assertEquals(LoginActivity.class.getName(), started[0].getComponent().getClassName());
    }
}
