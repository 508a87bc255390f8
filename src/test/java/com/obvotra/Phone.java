/*
 * Test helpers that stand in for the device and the user around the app. setUp prepares each
 * test's application, and the rest drive screens by clicks and typed text, then poll with waitFor
 * for work the app finishes off the main thread. A typical test calls setUp, then newAccount and
 * logIn, then buyOnAccountScreen or loggedInWithCredits to get credits, and reads results back
 * through texts and dialogTexts. buyOnAccountScreen hands off to store, which plays the purchase
 * screen and feeds its result back into the activity.
 */
package com.obvotra;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.vending.billing.BillingService;
import com.android.vending.billing.PurchaseActivity;
import com.obvotra.account.AccountActivity;
import com.obvotra.account.LoginActivity;

import obvotra.sdk.api.eProduct;
import obvotra.sdk.mobile.ObvotraCloudForMobile;

import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;
import android.support.v4.content.FileProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, which Android and the user play on a device: permissions granted, free
 * storage, the Play Store's billing service answering its bind, and waiting for work the app runs
 * on background threads.
 */
public class Phone {

    /**
     * Must run before any activity is built in a test, because permissions, storage stats and the
     * billing bind are all set on the application those activities use.
     */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // Each test is a new phone with new folders, but FileProvider keeps the first one's roots.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<String, Object>());
        // Large, equal block counts make storage checks pass; a test can lower them after setUp to
        // bring up the low-storage dialog.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        // Any bindService with this action and package reaches a real BillingService instance,
        // whose binder is created here, so billing calls run inside the test process.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", BillingService.class.getName()),
                Robolectric.buildService(BillingService.class).create().get().onBind(bind));
        return app;
    }

    /**
     * Runs the main looper until the condition holds, while background threads go on.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is 20 seconds. Each pass idles the main looper first, so callbacks posted
        // by background threads run before the condition is checked, then sleeps 20 ms so those
        // threads can progress. A condition that throws ends the wait with its exception.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting");
            Thread.sleep(20);
        }
    }

    /**
     * The texts of the visible text views under the view, in layout order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Views that are not VISIBLE, whether INVISIBLE or GONE, are skipped along with all their
        // children, and empty texts are left out. The walk is depth-first, parent before children:
        // a layout holding "A" and then a group with "B" gives [A, B].
        if (view.getVisibility() != View.VISIBLE)
            return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /**
     * Reads the whole window, so the action bar's texts are included along with every other
     * visible view.
     */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static final String PASSWORD = "Secret1!";

    /**
     * A new account on the service, with a fresh email.
     */
    public static String newAccount() throws Exception {
        // Eight characters of a random UUID make each email unique, so repeated runs against the
        // same service don't clash.
        String email = "user" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
        new ObvotraCloudForMobile(eProduct.Businesses).Signup("Ann", "Lee", email, PASSWORD);
        return email;
    }

    /**
     * Logs in through the login screen, as a user types and taps.
     */
    public static void logIn(String email, String password) throws Exception {
        // The wait ends only when the login screen is finishing; if it never finishes, waitFor
        // fails at its deadline.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.sign_in_button).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
    }

    /**
     * Signs up, logs in and pays for the first product row, leaving the test with a logged-in
     * account that has bought credits.
     */
    public static String loggedInWithCredits() throws Exception {
        String email = newAccount();
        logIn(email, PASSWORD);
        buyOnAccountScreen(0, true);
        return email;
    }

    /**
     * Opens the account screen, taps buy, the product row and lets the store answer, paid or not.
     * Returns the account screen once the purchase has been handled.
     */
    public static AccountActivity buyOnAccountScreen(int row, boolean pay) throws Exception {
        // Polls because the product dialog shows up only after the app has loaded products. Only a
        // showing dialog that holds the product container counts.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        account.findViewById(R.id.buy_credits_start_activity).performClick();
        final Dialog[] dialog = new Dialog[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                dialog[0] = ShadowDialog.getLatestDialog();
                return dialog[0] != null && dialog[0].isShowing() && dialog[0].findViewById(R.id.ll_product_container) != null;
            }
        });
        ((LinearLayout) dialog[0].findViewById(R.id.ll_product_container)).getChildAt(row).performClick();
        // store answers the buy intent that the row click sent.
        store(account, pay);
        final Context app = account.getApplicationContext();
        // After a paid purchase, waits until the Transaction preference's Data entry is gone, the
        // sign used here that the app has finished handling it; an unpaid purchase returns at
        // once.
        if (pay)
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return app.getSharedPreferences("Transaction", Context.MODE_PRIVATE).getString("Data", null) == null;
                }
            });
        return account;
    }

    /**
     * The Play Store's purchase screen, which the app's buy intent opens, answers the activity.
     */
    public static void store(Activity activity, boolean pay) {
        // Reads the intent held in the last IntentSender the activity started for a result; fails
        // if the activity started none.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent buy = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // payNextPurchase is called before the purchase screen is created, so it applies to that
        // screen.
        if (pay)
            PurchaseActivity.payNextPurchase();
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, buy).create().get();
        // Hands the screen's result code and data back under the original request code, as the
        // system does when the purchase screen closes.
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /**
     * The texts of the dialog shown last, or an empty list when none is showing.
     */
    public static List<String> dialogTexts() {
        // Empty when no dialog has been shown. A dismissed latest dialog also gives an empty list,
        // even if an older one is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<String>();
    }

    /**
     * Taps a button (DialogInterface.BUTTON_*) of the support AlertDialog shown last.
     */
    public static void tapDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles the main looper so work the click posted, such as dismissing or reshowing the
        // dialog, has run when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the activity starts one of the given class, and returns that intent.
     */
    public static Intent waitForStart(final Activity activity, final Class<?> started) throws Exception {
        // Drains started intents in order. Intents of other classes, or with no component, are
        // consumed and dropped, so a later getNextStartedActivity won't see them.
        final Intent[] intent = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
                    if (next.getComponent() != null && next.getComponent().getClassName().equals(started.getName())) {
                        intent[0] = next;
                        return true;
                    }
                return false;
            }
        });
        return intent[0];
    }
}
