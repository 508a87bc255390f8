/*
 * Loads the user's plan and the purchasable products in the background, then opens either the
 * buy-credits dialog or a notice for subscribers. onPreExecute shows a cancelable loading dialog
 * whose cancel also cancels the task. doInBackground runs the server calls through
 * AsyncTasksHelper.retry and writes the outcome into the verified, subscriptionUser and products
 * fields, which onPostExecute reads on the UI thread. Any failure sets verified to false and
 * reports through Exceptions, so the purchase dialog does not follow.
 */
package com.obvotra.asynctasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.account.BuyCreditsDialog;
import com.obvotra.helpers.DialogDismissWrapper;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.settings.UserType;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.mobile.ObvotraCloudForMobile;
import obvotra.sdk.mobile.models.Response.CheckPlanResponse;
import obvotra.sdk.mobile.models.Response.GooglePlayProduct;

import java.io.IOException;

public class OpenCreditsDialog extends AsyncTask<Void, Void, Boolean> {

    private Dialog progDialog;
    private Activity activity;
    private int viewId;
    private GooglePlayProduct[] products;
    /**
     * Starts true and is set to false only by a failure path, or by VerifyToken's own result.
     */
    private Boolean verified = true;
    private IInAppBillingService mService;
    private Boolean subscriptionUser = false;
    FirebaseAnalytics mFirebase;

    public OpenCreditsDialog(Activity activity, int viewId, IInAppBillingService mService, FirebaseAnalytics firebase) {
        this.activity = activity;
        this.viewId = viewId;
        this.mService = mService;
        mFirebase = firebase;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progDialog = Dialogs.loading(activity, activity.getString(R.string.buy_credits_loading));
        progDialog.setCancelable(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) makes AsyncTask call onCancelled instead of onPostExecute, so no
                // purchase dialog opens after the user backs out.
                cancel(true);
            }
        });
    }

    @Override
    protected Boolean doInBackground(Void... arg0) {
        final ObvotraCloudForMobile obvotra = new ObvotraCloudForMobile(UserType.getProduct(activity));
        // The client is given the login token stored in shared preferences before any server call.
        obvotra.setToken(LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity));
        try {
            if (!AsyncTasksHelper.retry(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Every retry attempt rechecks cancellation, so a cancelled task makes no
                        // further server calls.
                        if (!isCancelled()) {
                            CheckPlanResponse resp = obvotra.CheckPlan();
                            // A subscription on any plan other than "Free" skips the token check
                            // and product list, because only the subscriber notice follows. A
                            // subscription whose plan is "Free", or no subscription at all, still
                            // verifies and loads products.
                            if (resp.IsSubscription && !resp.Plan.equals("Free"))
                                subscriptionUser = true;
                            else {
                                verified = obvotra.VerifyToken();
                                products = obvotra.ListProducts();
                            }
                        }
                    } catch (CommandFailedException e) {
                        verified = false;
                        Exceptions ex = new Exceptions();
                        ex.catchCommandFailedException(activity, e, mFirebase, false, null);
                    } catch (SecurityTokenException e) {
                        verified = false;
                        new Exceptions().catchSecurityTokenException(activity, e);
                    } catch (IOException e) {
                        verified = false;
                        Exceptions ex = new Exceptions();
                        ex.catchIOException(activity, e, mFirebase);

                    }
                }
            }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME)) {
                // A false result from retry leads to the no-connection dialog and blocks the
                // purchase dialog.
                verified = false;
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Dialogs.createError(activity,
                                R.string.no_internet_connection,
                                R.string.no_internet_connection_message,
                                false);
                    }
                });
            }
        } catch (Throwable e) {
            verified = false;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {

                    Dialogs.createError(activity,
                            R.string.development_problem_report_sent_title,
                            R.string.development_problem_report_sent_message,
                            false);
                }
            });
            Exceptions ex = new Exceptions();
            ex.trackEvent(activity, e, "Throwable thrown while performing internet operation", mFirebase);
        }
        // onPostExecute reads the verified field directly rather than this returned value.
        return verified;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        try {
            DialogDismissWrapper.dismiss(progDialog);
            // Both branches depend on subscriptionUser, so at most one of the purchase dialog and
            // the subscriber notice opens.
            if (!isCancelled() && verified && !subscriptionUser) {
                new BuyCreditsDialog().create(activity, viewId, mService, products, mFirebase);
            }
            if (subscriptionUser) {
                Dialogs.subscriptionUser(activity);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    @Override
    protected void onCancelled() {
        // Runs in place of onPostExecute after a cancel, so the loading dialog is still dismissed.
        DialogDismissWrapper.dismiss(progDialog);
    }

}
