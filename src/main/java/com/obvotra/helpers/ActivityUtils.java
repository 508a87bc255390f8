/*
 * Static helpers each screen calls from its own lifecycle: setToolbar after setContentView,
 * checksVerifiedOrReload on resume, CreateOptionsMenu from onCreateOptionsMenu, and hideKeyboard
 * as needed. The two billing methods are instance methods. A caller creates an ActivityUtils,
 * binds with one connection and later passes that same connection to destroyService.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obvotra.R;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Steps every screen shares: its toolbar, the checks run on resume, the action-bar menu, the
 * keyboard and the billing service binding.
 */
public class ActivityUtils {

    /**
     * Sets the screen's R.id.toolbar as its action bar, with the Up button shown.
     */
    public static void setToolbar(AppCompatActivity activity) {
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        // The action bar is read again because the screen can still end up without one, and this
        // guard keeps that case from failing.
        if (activity.getSupportActionBar() != null)
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The checks each screen runs: network, free storage and, when online, a purchase whose order
     * was not completed. Each shows its own dialog when it fails.
     */
    public static void checksVerifiedOrReload(Activity activity, int viewId, FirebaseAnalytics mFirebaseAnalytics) {
        // Network is checked first because its result decides whether the purchase check, which
        // needs the server, runs at all. The storage check runs either way.
        boolean online = Network.availableOrReload(activity);
        Storage.enoughSpaceOrReload(activity);
        if (online)
            Transaction.unsuccessfulPurchaseDialog(activity, viewId, mFirebaseAnalytics);
    }

    /**
     * The action-bar menu. Buying credits is offered only to a logged-in user.
     */
    public static void CreateOptionsMenu(Activity activity, Menu menu) {
        activity.getMenuInflater().inflate(R.menu.menu_main, menu);
        // Visibility follows whether a stored token is found at the moment the menu is built. A
        // login or logout only shows here once the menu is built again.
        menu.findItem(R.id.action_buy_credits).setVisible(LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity) != null);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Binds the Play Store's billing service to the given connection.
     */
    public void bindToGooglePlayServices(Activity activity, ServiceConnection serviceConnection) {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the intent explicit, which bindService requires from Android
        // 5.0 on. It also keeps any other app from answering the bind.
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbinds the connection. A connection that is not bound is ignored.
     */
    public void destroyService(Activity activity, ServiceConnection serviceConnection) {
        try {
            // unbindService throws IllegalArgumentException for a connection that was never bound
            // or is already unbound. Catching it lets this run more than once without failing.
            activity.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            //
        }
    }
}
