/*
 * Deletes a process on the service from a background thread, running the call through
 * AsyncTasksHelper.retry with the default attempt settings. Errors are handled inside
 * doInBackground by posting dialogs to the UI thread and passing exceptions to Exceptions. Neither
 * onPreExecute nor onPostExecute adds any work, so no loading dialog is shown and nothing follows
 * a deletion.
 */
package com.obvotra.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.obvotra.R;
import com.obvotra.helpers.Dialogs;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.ObvotraProcess;
import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;

public class DeleteTask extends AsyncTask<ObvotraProcess, Integer, Void> {

    private Activity activity;
    private int viewId;
    private Boolean success = true;
    FirebaseAnalytics mFirebase;

    public DeleteTask(Activity activity, int viewId, FirebaseAnalytics mFirebase) {
        this.activity = activity;
        this.viewId = viewId;
        this.mFirebase = mFirebase;
    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(final ObvotraProcess... processes) {
        try {
            // retry is given the default attempts and wait here, where the create tasks pass the
            // scan ones.
            if(!AsyncTasksHelper.retry(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The cancellation check sits inside run, so each call of the runnable
                        // skips the delete once the task is cancelled.
                        if (isCancelled())
                            return;
                        // Only the first process passed to execute is deleted, so execute needs at
                        // least one.
                        processes[0].Delete();

                    } catch (final CommandFailedException cfex) {
                        success = false;
                        // This task holds no billing service, so null is passed where the create
                        // tasks pass theirs.
                        new Exceptions().catchCommandFailedException(activity, cfex, mFirebase, false, null);
                    } catch (SecurityTokenException stex) {
                        success = false;
                        new Exceptions().catchSecurityTokenException(activity, stex);
                    }
                }
            }, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME)) {
                success = false;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.createError(activity, R.string.no_internet_connection, R.string.no_internet_connection_message, false);
                    }
                });
            }
        } catch(final Throwable t) {
            // Any throwable escaping retry shows the problem-report dialog and is logged as an
            // analytics event.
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

    }
}
