/*
 * Shows the signed-in user's account screen: email, credit balance, and buttons to buy credits,
 * log out and change the password. The Play billing service is bound in onResume and unbound in
 * onPause, and the connection callbacks keep mService current for the buy-credits task and for
 * purchase results. Each onResume reloads the login token from shared preferences and posts a
 * RefreshCredits task, which queries the cloud API off the UI thread and then writes the balance
 * or shows an error snackbar. Purchase results return through onActivityResult, which saves and
 * forwards successful ones and logs or reports failures by response code.
 */
package com.obvotra.account;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import carbon.widget.Button;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.asynctasks.AsyncTasksHelper;
import com.obvotra.asynctasks.Exceptions;
import com.obvotra.asynctasks.OpenCreditsDialog;
import com.obvotra.helpers.AccountHelpers;
import com.obvotra.helpers.ActivityUtils;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.helpers.Network;
import com.obvotra.helpers.Resources;
import com.obvotra.helpers.SnackBarCreator;
import com.obvotra.helpers.Transaction;
import com.obvotra.settings.UserType;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.mobile.ObvotraCloudForMobile;

import java.util.Locale;

public class AccountActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs, and null again after a disconnect. It is read at click
     * time and at result time, so callers get whatever state the binding has at that moment.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Read from shared preferences in onCreate and again in every onResume, so a token saved while
     * this activity was paused, such as after a new login, is used by the next refresh.
     */
    LoginToken loginToken;

    SwipeRefreshLayout mSwipeRefreshLayout;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);

        ActivityUtils.setToolbar(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        ActivityUtils.checksVerifiedOrReload(this, R.id.llMain, mFirebaseAnalytics);

        // Show the user's email, if available
        TextView emailTxt = (TextView) findViewById(R.id.email);
        String email = AccountHelpers.getEmail(this);
        // Both checks matter: an account without a stored email leaves the view's layout text as
        // it is, and a layout without the view is skipped instead of crashing.
        if (email != null && emailTxt != null)
            emailTxt.setText(email);

        //load login token
        loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(this);

        //add on click listener to open buy credits page
        Button creditsBtn = (Button) findViewById(R.id.buy_credits_start_activity);
        if (creditsBtn != null) {
            creditsBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new task is built per tap because an AsyncTask instance can run only once.
                    // mService is passed as it stands at tap time.
                    OpenCreditsDialog openBuyCreditsDialog = new OpenCreditsDialog(AccountActivity.this, R.id.llMain, mService, mFirebaseAnalytics);
                    // From Honeycomb on, plain execute runs tasks one at a time on a shared serial
                    // executor, so the thread pool keeps this task from queuing behind other
                    // AsyncTasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        openBuyCreditsDialog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        openBuyCreditsDialog.execute();
                    }
                }
            });
        }

        // Logout Listener
        Button logoutBtn = (Button) findViewById(R.id.btnLogout);
        if (logoutBtn != null) {
            logoutBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish closes the account screen once logout has run, so Back does not
                    // return the user to it.
                    AccountHelpers.logout(AccountActivity.this, R.id.llMain);
                    finish();
                }
            });
        }

        // Change Password Listener
        Button passBtn = (Button) findViewById(R.id.btnChangePassword);
        if (passBtn != null) {
            passBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The change-password page is a web page, so an ACTION_VIEW intent hands the
                    // link to whatever browser handles it.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                    browserIntent.setData(Uri.parse("https://account-portal.example/Manage#change-password"));
                    startActivity(browserIntent);
                }
            });
        }

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swpRfrshLytResults);
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.red, R.color.green, R.color.orange, R.color.purple);
            mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The swipe gesture has already started the spinner; setting it again keeps it
                    // on until onPostExecute turns it off.
                    mSwipeRefreshLayout.setRefreshing(true);
                    RefreshCredits refreshCredits = new RefreshCredits(AccountActivity.this, loginToken, (TextView) findViewById(R.id.credits), mSwipeRefreshLayout);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        refreshCredits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        refreshCredits.execute();
                    }
                }
            });
        }
    }

    /**
     * Refresh user credits.
     */
    public class RefreshCredits extends AsyncTask<Void, Void, Void> {
        Activity activity;
        LoginToken loginToken;
        /**
         * Ends as null only when getCredits succeeded; onPostExecute uses it to choose between
         * showing currentCredits and showing an error snackbar.
         */
        String errorMessage = null;
        /**
         * Stays 0 unless a call succeeds, and is displayed only when errorMessage is null.
         */
        Integer currentCredits = 0;
        TextView creditsTextView;
        SwipeRefreshLayout mSwipeRefreshLayout;

        /**
         * Both shown callers build the task on the UI thread, so the constructor can start the
         * spinner before any background work begins.
         */
        public RefreshCredits(Activity activity, LoginToken loginToken, TextView creditsTextView, SwipeRefreshLayout mSwipeRefreshLayout) {
            this.activity = activity;
            this.loginToken = loginToken;
            this.creditsTextView = creditsTextView;
            this.mSwipeRefreshLayout = mSwipeRefreshLayout;
            this.mSwipeRefreshLayout.setRefreshing(true);
            this.mSwipeRefreshLayout.setEnabled(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // The SDK client is created per run, with its product chosen from the user type, and
            // gets the current login token before any call.
            final ObvotraCloudForMobile obvotraCloud = new ObvotraCloudForMobile(UserType.getProduct(activity));
            obvotraCloud.setToken(loginToken);
            // Cleared once the credits are read, so every failure shows the error, not a balance.
            errorMessage = activity.getString(R.string.credits_not_refreshed);

            try {
                // The Runnable reports success only by clearing errorMessage; command and token
                // failures go to Exceptions and leave the error in place. When retry returns
                // false, the network check is posted to the UI thread, because doInBackground
                // cannot touch views.
                if (!AsyncTasksHelper.retry(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            currentCredits = obvotraCloud.getCredits();
                            errorMessage = null;
                        } catch (CommandFailedException e) {
                            new Exceptions().catchCommandFailedException(AccountActivity.this, e, mFirebaseAnalytics, true, null);
                        } catch (SecurityTokenException e) {
                            new Exceptions().catchSecurityTokenException(AccountActivity.this, e);
                        }
                    }
                }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME)){
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Network.availableOrReload(AccountActivity.this);
                        }
                    });
                }
            } catch (Throwable e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Network.availableOrReload(AccountActivity.this);
                    }
                });
                new Exceptions().trackEvent(AccountActivity.this, e, "Throwable thrown while performing internet operation", mFirebaseAnalytics);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread. Example: if getCredits returned 42, errorMessage is null and
            // the view shows 42, formatted with the device locale's digits.
            if (errorMessage == null) {
                creditsTextView.setText(String.format(Locale.getDefault(), "%1$d", currentCredits));
            } else {
                SnackBarCreator.createError(R.id.llMain, activity, errorMessage);
            }

            // The spinner stops on both outcomes, so a failed refresh can be retried with another
            // swipe.
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up simply finishes, returning to whatever screen is below instead of starting a
            // parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // unbindService throws IllegalArgumentException when the connection is not bound, for
        // example if binding failed in onResume. That case is ignored so pausing cannot crash.
        try {
            unbindService(mServiceConn);
        } catch (IllegalArgumentException ignored) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(this);
        // Binding here pairs with the unbind in onPause, so the billing service is held only while
        // the screen is in front.
        new ActivityUtils().bindToGooglePlayServices(this, mServiceConn);
        // Posting to the layout's message queue defers the refresh until after the current resume
        // work. As a result, a refresh starts on every return to the screen, not only on a swipe.
        mSwipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                RefreshCredits refreshCredits = new RefreshCredits(AccountActivity.this, loginToken, (TextView) findViewById(R.id.credits), mSwipeRefreshLayout);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    refreshCredits.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    refreshCredits.execute();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        new ActivityUtils().destroyService(this, mServiceConn);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // BUY_REQUEST is the request code BuyCreditsDialog.executePurchase passes to
        // startIntentSenderForResult.
        if (requestCode == Resources.BUY_REQUEST) {
            // Only results of the buy flow are handled; a cancelled result or one without data is
            // ignored here.
            if (data != null && resultCode == Activity.RESULT_OK) {

                // A missing RESPONSE_CODE extra reads as 0 and takes the success path.
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (responseCode == 0) {
                    // Transaction.Save receives the purchase before consumption and
                    // ObvotraPurchase start in onActivityResults.
                    Transaction.Save(this, purchaseData, dataSignature, responseCode);
                    BuyCreditsDialog buyCreditsDialog = new BuyCreditsDialog();
                    buyCreditsDialog.onActivityResults(this, responseCode, purchaseData, dataSignature, mService);
                } else {
                    // Each failure code gets an error dialog and an analytics event, except 7
                    // (already owned) and 1 (user cancelled), which are only logged. Any other
                    // code does nothing.
                    switch (responseCode) {
                        case (2): {
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_service_unavailable, false);
                            track_in_app_purchase_event("Failed", "Service unavailable");
                            break;
                        }
                        case (3): {
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_billing_unavailable, false);
                            track_in_app_purchase_event("Failed", "Billing unavailable");
                            break;
                        }
                        case (4): {
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_item_unavailable, false);
                            track_in_app_purchase_event("Failed", "Item unavailable");
                            break;
                        }
                        case (5): {
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_developer_error, false);
                            track_in_app_purchase_event("Failed", "Developer error");
                            break;
                        }
                        case (6): {
                            Dialogs.createError(this, R.string.error_purchase_title, R.string.error_purchase_inapp_api_error, false);
                            track_in_app_purchase_event("Failed", "API error");
                            break;
                        }
                        case (7): {
                            track_in_app_purchase_event("Failed", "Item already owned");
                            break;
                        }
                        case (1): {
                            track_in_app_purchase_event("Failed", "User Canceled");
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Logs one google_response_in_app_purchase event per call. Every shown caller passes Failed as
     * the status and a cause naming the response code.
     */
    private void track_in_app_purchase_event(String status, String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("status", status);
        bundle.putString("cause", cause);
        mFirebaseAnalytics.logEvent("google_response_in_app_purchase", bundle);
    }
}
