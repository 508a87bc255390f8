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

/**
 * An asynchronous task that handle all the process of creating new scan by uploading a file.
 * The task will send to the Obvotra server
 * a request in order to elaborate new scan.
 * Also the task has to elaborate the Obvotra SDK Exceptions.
 *
 * @see AsyncTask
 * @see AdvancedProcessOptions
 * @see Exceptions
 */
public class CreateFileProcess extends AsyncTask<Void, Integer, Void>
{
    //Initialize Variables
    private Activity activity;

    private int viewId;
    private String path;

    private Dialog progDialog;

    private LoginToken loginToken;
    /**
     * Set only when CreateByFile returns. It stays null on any failure and is handed to the
     * results screen only while success is still true.
     */
    private ObvotraProcess process;

    /**
     * True when no GCM registration id was available, in which case processOptions carries no id
     * for in-progress results.
     */
    private Boolean realTimeResultsProblem = false;
    private Boolean success = true;

    //Billing service and Firebase Variables
    private IInAppBillingService mService;
    FirebaseAnalytics mFirebase;

    /**
     * Return an inactive instance of this object.
     * The reason to return an object without activating it
     * is to let the client set any parameters he want before starting the operation,
     * afterwards he can activate it by execute function.<br />
     *
     * @param activity An activity which belong to the activity that started this operation.
     * @param loginToken The login token used to authenticate with the Obvotra server.
     * @param buttonViewId A resource id of a button whom we can go back to it.
     * @param path The path onto a file which the operation should be created fom.
     * @param mService An IInAppBillingService which implement the main object to handle the operation.
     * @param mFirebase An instance of FirebaseAnalytics, so we can use its methods in the class.
     */
    public CreateFileProcess(Activity activity, LoginToken loginToken, Integer buttonViewId, String path, IInAppBillingService mService, FirebaseAnalytics mFirebase)
    {
        //Initialize variables
        this.activity = activity;
        this.loginToken = loginToken;
        this.viewId = buttonViewId;
        this.path = path;
        this.mService = mService;
        this.mFirebase = mFirebase;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        //Create and show the progress dialog
        progDialog = Dialogs.loading(activity, activity.getString(R.string.submitting));
        // Not cancelable, so the upload cannot be abandoned from the dialog once it has started.
        progDialog.setCancelable(false);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        if( !isCancelled() )
        {
            //Initialize advanced processing options
            final AdvancedProcessOptions processOptions = new AdvancedProcessOptions();

            //Register GCM for real time results
            GCMClientManager.GCMRegister(activity);

            //Get regid Id from GCM to use in process options and set it
            String regId = new GCMClientManager(activity).getRegistrationId();
            // A null id and an empty id both count as unavailable. The scan still goes ahead
            // without one.
            if (regId == null || regId.equals(""))
                realTimeResultsProblem = true; //Registration id unavailable
            else
                processOptions.setAndroidInProgressResults(regId);

            //Initiate Obvotra SDK, set the Login Token and create the process
            final ObvotraCloudForMobile obvotraCloud = new ObvotraCloudForMobile(UserType.getProduct(activity));
            obvotraCloud.setToken(loginToken);

            try
            {
                // SCAN_MAX_RETRIES is 1, so the upload runs once with no pause. A RuntimeException
                // from it ends in the no-internet dialog rather than a second upload of the file.
                Boolean isInternet = AsyncTasksHelper.retry(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // A successful call overwrites process. The checked exceptions caught
                            // below leave it unchanged.
                            process = obvotraCloud.CreateByFile(new File(path), processOptions);
                        }
                        catch (CommandFailedException ex)
                        {
                            success = false;
                            new Exceptions().catchCommandFailedException(activity, ex, mFirebase, false, mService);
                        }
                        catch (SecurityTokenException e)
                        {
                            success = false;
                            new Exceptions().catchSecurityTokenException(activity, e);
                        }
                        catch (IOException e)
                        {
                            success = false;
                            new Exceptions().catchIOException(activity, e, mFirebase);
                        }
                    }
                }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.SCAN_MAX_RETRIES, AsyncTasksHelper.SCAN_SLEEP_TIME);

                if (!isInternet) //No internet access
                {
                    success = false;
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run()
                        {
                            Dialogs.createError(activity, R.string.no_internet_connection, R.string.no_internet_connection_message, false);
                        }
                    });
                }
            }
            catch( Throwable ex )
            {
                success = false;
                //Show the error dialog on the UI thread
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Dialogs.createError(activity, R.string.development_problem_report_sent_title, R.string.development_problem_report_sent_message, false);
                    }
                });

                new Exceptions().trackEvent(activity, ex, "Throwable thrown while performing internet operation", mFirebase);
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        //Close progress dialog
        DialogDismissWrapper.dismiss(progDialog);

        // success still true means CreateByFile returned without an exception, so process holds
        // its result.
        if( success )
        {
            //Report to firebase analytics
            Bundle scanBundle = new Bundle();
            scanBundle.putString("type", "File");
            mFirebase.logEvent("scans", scanBundle);

            //Creating new intent to the results activity or to the education report
            Intent resultIntent;

            //If user is academic, send to education report
            if(UserType.getProduct(activity) == eProduct.Academic)
                resultIntent =  new Intent(activity, EducationReport.class);
            else
            {
                resultIntent =  new Intent(activity, ResultsActivity.class);
                // Only the ResultsActivity path carries the GCM flag. The academic report receives
                // just the process.
                resultIntent.putExtra("RealTimeResultsProblem", realTimeResultsProblem); //can be true or false based on GCM status
            }

            resultIntent.putExtra("Process", process); //Obvotra Process instance
            activity.startActivity(resultIntent);   //Starting new activity
        }
    }
}
