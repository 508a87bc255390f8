/*
 * Submits a photo file to the cloud service as a new process on a background thread and opens a
 * results screen when that succeeds. onPreExecute shows a loading dialog the user cannot dismiss.
 * doInBackground builds the options and runs the create call through AsyncTasksHelper.retry.
 * onPostExecute dismisses the dialog and acts on success, process and realTimeResultsProblem,
 * which the worker thread set and which AsyncTask reads on the UI thread only after doInBackground
 * returns. Each failure path shown clears success, so no results screen opens after an error
 * dialog.
 */
package com.obvotra.asynctasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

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

import java.io.File;
import java.io.IOException;

public class CreatePhotoProcess extends AsyncTask<Void, Integer, Void> {
    private Activity activity;
    private String language;
    private LoginToken loginToken;
    private Integer viewId;
    /**
     * Starts true and is only ever set to false here: a caught exception, a false return from
     * retry or an escaping throwable clears it.
     */
    private Boolean success = true;
    private Dialog progDialog;
    private ObvotraProcess process;
    /**
     * Set when no push registration id is available, and forwarded only to ResultsActivity.
     */
    private Boolean realTimeResultsProblem = false;
    private String photoPath;
    private IInAppBillingService mService;
    FirebaseAnalytics mFirebase;

    public CreatePhotoProcess(Activity activity, String language,
                           LoginToken loginToken, Integer viewId, String photoPath, IInAppBillingService mService, FirebaseAnalytics mFirebase) {
        this.activity = activity;
        this.language = language;
        this.loginToken = loginToken;
        this.viewId = viewId;
        this.photoPath = photoPath;
        this.mService = mService;
        this.mFirebase = mFirebase;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        progDialog = Dialogs.loading(this.activity, this.activity.getString(R.string.submitting));
        // The user cannot dismiss the dialog, so it stays up until onPostExecute dismisses it.
        progDialog.setCancelable(false);
    }

    @Override
    protected Void doInBackground(Void... params) {
        final AdvancedProcessOptions processOptions = new AdvancedProcessOptions();
        GCMClientManager.GCMRegister(activity);
        GCMClientManager pushClientManager = new GCMClientManager(activity);
        String gcmId = pushClientManager.getRegistrationId();
        // A null or empty id skips the in-progress results option and sets realTimeResultsProblem
        // instead. For example, an empty string from getRegistrationId sets the flag to true.
        if ( gcmId != null && !gcmId.equals(""))
            processOptions.setAndroidInProgressResults(gcmId);
        else
            realTimeResultsProblem = true;
        final ObvotraCloudForMobile obvotraCloud = new ObvotraCloudForMobile(UserType.getProduct(activity));
        obvotraCloud.setToken(this.loginToken);
        try {
            if(!AsyncTasksHelper.retry(new Runnable(){
                @Override
                public void run() {
                    try {
                        // The three checked exceptions of this call are handled inside run, and
                        // each clears success and passes the error to Exceptions; any other
                        // throwable leaves run.
                        process = obvotraCloud.CreateByOCR(new File(photoPath), language, processOptions);
                    } catch (final CommandFailedException cfex) {
                        success = false;
                        new Exceptions().catchCommandFailedException(activity, cfex, mFirebase, false, mService);
                    } catch (SecurityTokenException stex) {
                        success = false;
                        new Exceptions().catchSecurityTokenException(activity, stex);
                    } catch (IOException ioex) {
                        success = false;
                        new Exceptions().catchIOException(activity, ioex, mFirebase);
                    }
                }
            }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.SCAN_MAX_RETRIES, AsyncTasksHelper.SCAN_SLEEP_TIME))
            {
                // A false return from retry is treated as a lost connection: success is cleared
                // and the dialog is posted to the UI thread, since this code runs on the worker
                // thread.
                success = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.createError(activity, R.string.no_internet_connection, R.string.no_internet_connection_message, false);
                    }
                });
            }
        } catch(final Throwable t) {
            // Anything thrown out of retry lands here: the user sees the problem-report dialog and
            // the throwable is logged as an analytics event.
            success = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Dialogs.createError(activity, R.string.development_problem_report_sent_title, R.string.development_problem_report_sent_message, false);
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
        // On failure nothing happens beyond closing the dialog, because the error dialog was
        // already posted from doInBackground.
        if(success)
        {
            //Analytics
            Bundle bundle = new Bundle();
            bundle.putString("type", "Photo");
            mFirebase.logEvent("scans", bundle);

            Intent intent;
            // Academic users get EducationReport without the real-time flag; every other product
            // gets ResultsActivity with it.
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
