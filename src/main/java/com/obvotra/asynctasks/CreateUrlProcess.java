/*
 * Submits a web address to the cloud service as a new process on a background thread and opens a
 * results screen when that succeeds. doInBackground first parses the first argument given to
 * execute into a URI. If that fails, it stops with the invalid-address dialog before any
 * registration or network work. The rest follows the other create tasks: a loading dialog the user
 * cannot dismiss, options built from the push registration id, the create call run through
 * AsyncTasksHelper.retry, and onPostExecute acting on success, process and realTimeResultsProblem
 * set by the worker thread.
 */
package com.obvotra.asynctasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.gcm.GCMClientManager;
import com.obvotra.helpers.DialogDismissWrapper;
import com.obvotra.helpers.Dialogs;
import com.obvotra.results.EducationReport;
import com.obvotra.results.ResultsActivity;
import com.obvotra.settings.UserType;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.ObvotraProcess;
import obvotra.sdk.api.eProduct;
import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.mobile.ObvotraCloudForMobile;
import obvotra.sdk.mobile.models.AdvancedProcessOptions;

import java.net.URI;

public class CreateUrlProcess extends AsyncTask<String, Integer, Void> {
    private Activity activity;
    private LoginToken loginToken;
    private Integer viewId;
    /**
     * Stays true unless an invalid address, a caught exception, a false return from retry or an
     * escaping throwable clears it.
     */
    private Boolean success = true;
    private Dialog progDialog;
    private EditText editText;
    private ObvotraProcess process;
    private Boolean realTimeResultsProblem = false;
    private IInAppBillingService mService;
    FirebaseAnalytics mFirebase;

    public CreateUrlProcess(Activity activity, EditText editText,
                             LoginToken loginToken, Integer viewId, IInAppBillingService mService, FirebaseAnalytics mFirebase) {
        this.activity = activity;
        this.loginToken = loginToken;
        this.viewId = viewId;
        this.mService = mService;
        this.editText = editText;
        this.mFirebase = mFirebase;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progDialog = Dialogs.loading(this.activity, this.activity.getString(R.string.submitting));
        progDialog.setCancelable(false);
    }

    @Override
    protected Void doInBackground(String... params) {
        // An address that passed the field's check can still be one that the URI parser rejects,
        // such as one with two '#'. It gets the invalid address dialog.
        final URI uri;
        try {
            // URI.create throws the unchecked IllegalArgumentException instead of
            // URISyntaxException, so one catch covers parse failures, and the final uri can then
            // be captured by the runnable.
            uri = URI.create(params[0]);
        } catch (IllegalArgumentException e) {
            success = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialogs.createError(activity, R.string.submitted_url_is_invalid_title, R.string.submitted_url_is_invalid_message, false);
                }
            });
            // Returning here skips registration and the service call; onPostExecute still runs,
            // and with success false it only closes the dialog.
            return null;
        }
        final AdvancedProcessOptions processOptions = new AdvancedProcessOptions();
        GCMClientManager.GCMRegister(activity);
        GCMClientManager pushClientManager = new GCMClientManager(activity);
        String gcmId = pushClientManager.getRegistrationId();
        // A null or empty registration id leaves in-progress results unset and makes
        // realTimeResultsProblem true for ResultsActivity.
        if ( gcmId != null && !gcmId.equals(""))
            processOptions.setAndroidInProgressResults(gcmId);
        else
            realTimeResultsProblem = true;
        final ObvotraCloudForMobile obvotraCloud = new ObvotraCloudForMobile(UserType.getProduct(activity));
        obvotraCloud.setToken(this.loginToken);
        try {
            if(!AsyncTasksHelper.retry(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The parsed uri is sent, not the raw string; only the two service
                        // exceptions are caught here, each clearing success.
                        process = obvotraCloud.CreateByUrl(uri, processOptions);

                    } catch (final CommandFailedException cfex) {
                        success = false;
                        new Exceptions().catchCommandFailedException(activity, cfex, mFirebase, false, mService);
                    } catch (SecurityTokenException stex) {
                        success = false;
                        new Exceptions().catchSecurityTokenException(activity, stex);
                    }
                }
            }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.SCAN_MAX_RETRIES, AsyncTasksHelper.SCAN_SLEEP_TIME)) {
                // A false return from retry clears success and posts the no-connection dialog to
                // the UI thread.
                success = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.createError(activity, R.string.no_internet_connection, R.string.no_internet_connection_message, false);
                    }
                });
            }
        } catch(final Throwable t) {
            // Unlike the photo and text tasks, an escaping throwable here shows the no-connection
            // dialog rather than the problem-report one, and it is still logged to analytics.
            success = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialogs.createError(activity, R.string.no_internet_connection, R.string.no_internet_connection_message, false);
                }
            });
            new Exceptions().trackEvent(activity, t, "Throwable thrown while performing internet operation", mFirebase);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        DialogDismissWrapper.dismiss(progDialog);
        if(success)
        {
            // The address field is emptied only after a successful submission.
            editText.setText("");
            //Analytics
            Bundle bundle = new Bundle();
            bundle.putString("type", "Url");
            mFirebase.logEvent("scans", bundle);

            Intent intent;
            // Academic users go to EducationReport without the real-time flag; others go to
            // ResultsActivity with it.
            if(UserType.getProduct(this.activity) == eProduct.Academic)
                intent = new Intent(activity, EducationReport.class);
            else {
                intent = new Intent(activity, ResultsActivity.class);
                intent.putExtra("RealTimeResultsProblem", realTimeResultsProblem);
            }
            intent.putExtra("Process", process);
            activity.startActivity(intent);
        }
    }
}
