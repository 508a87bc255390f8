package com.obvotra.asynctasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import com.obvotra.R;
import com.obvotra.helpers.DialogDismissWrapper;
import com.obvotra.helpers.Dialogs;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;

import obvotra.sdk.api.ObvotraCloud;
import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.models.SupportedFiles;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Request Init data from the server.
 *
 *
 */

public class Init extends AsyncTask<Void, Void, Void> {
    /**
     * success is a boxed Boolean that stays null until doInBackground sets it. onPostExecute
     * unboxes it, so every path through doInBackground that reaches onPostExecute has to assign
     * it.
     */
    Boolean success;
    Activity activity;
    SupportedFiles supportedFiles;
    String[] supportedOcrLanguages;
    private Dialog progDialog;
    Boolean withDialog;
    FirebaseAnalytics mFirebaseAnalytics;


    /**
     * @param activity     - The current activity calling the future result
     * @param firebaseAnalytics
     * @param showDialog   - if true, show a loading dialog and a toast on failure
     */

    public Init(Activity activity, FirebaseAnalytics firebaseAnalytics, boolean showDialog) {
        this.activity = activity;
        mFirebaseAnalytics=firebaseAnalytics;
        this.withDialog = showDialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (withDialog) {
            // The dialog can be cancelled but has no cancel listener, so dismissing it by hand
            // leaves the task running.
            progDialog = Dialogs.loading(activity, activity.getString(R.string.buy_credits_loading));
            progDialog.setCancelable(true);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cancellation is checked only once, before the retry loop starts. A task cancelled later
        // still finishes its network calls.
        if (!isCancelled())
            try {
                // When retry returns false, success is forced to false and the no-internet dialog
                // is shown. A CommandFailedException is handled inside the Runnable and never
                // reaches retry.
                if (!AsyncTasksHelper.retry(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            // call SupportedFiles in order to get from the server a list of supported file
                            // formats for online and ocr scans.
                            supportedFiles = ObvotraCloud
                                    .SupportedFiles();
                            // Both calls must succeed before success becomes true. If the second
                            // call throws, supportedFiles may already be set, but nothing is
                            // saved.
                            supportedOcrLanguages = ObvotraCloud.SupportedOcrLanguages();
                            success = true;
                        } catch (CommandFailedException e) {
                            success = false;
                            Exceptions ex = new Exceptions();
                            // false keeps the activity open when the error dialog is confirmed.
                            // The billing service argument is null here.
                            ex.catchCommandFailedException(activity, e, mFirebaseAnalytics,false,null);

                        }
                    }
                }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME)) {
                    success = false;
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
            } catch (final Throwable e) {
                success = false;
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
               ex.trackEvent(activity,e,"Throwable thrown while performing internet operation",mFirebaseAnalytics);
            }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The three lists and the expiry date are written in one editor, so either all four keys
        // update together or none do.
        if (success) {
            // submit the values to shared preferences in Init.xml
            SharedPreferences.Editor init = activity.getSharedPreferences(
                    "Init", Context.MODE_PRIVATE).edit();
            Gson gson = new Gson();
            // save the ocr languages which supported
            // by the server
            init.putString("OcrLanguages", gson.toJson(supportedOcrLanguages));
            // save the file formats which supported
            // by the server for online scan
            init.putString("SupportedFileFormats",
                    gson.toJson(supportedFiles.getTextual()));
            // save the file formats which supported by the server for ocr scan
            init.putString("SupportedOcrFormats",
                    gson.toJson(supportedFiles.getOcr()));

            // The expiry is stored as text in the device's default locale. Any reader must parse
            // it with this same pattern and locale, or the comparison will fail.
            DateFormat dateFormat = new SimpleDateFormat(
                    "MM/dd/yyyy HH:mm:ss", Locale.getDefault());

            Calendar calendar = Calendar.getInstance();
            // Expiry is now plus 30 calendar days. Calendar.add rolls the month and year over as
            // needed.
            calendar.add(Calendar.DATE, 30);
            String futureDate = dateFormat.format(calendar.getTime());
            init.putString("ExpiredDate", futureDate);
            // apply() writes to disk in the background. The in-memory values are visible to
            // readers straight away.
            init.apply();

            if (withDialog)
                DialogDismissWrapper.dismiss(progDialog);

        } else {
            // on failure, dismiss the progress dialog and open a toast, which
            // notifies the user
            if (withDialog) {
                // The failure toast appears only together with the dialog. A run with showDialog
                // false fails silently apart from any error dialog already queued.
                DialogDismissWrapper.dismiss(progDialog);
                Toast.makeText(activity,
                        activity.getString(R.string.server_unavailable_message),
                        Toast.LENGTH_LONG).show();
            }
        }
    }

}
