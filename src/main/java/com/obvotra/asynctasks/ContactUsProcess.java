package com.obvotra.asynctasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obvotra.R;
import com.obvotra.helpers.DialogDismissWrapper;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.SnackBarCreator;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.mobile.ContactUs;

import java.io.IOException;

/**
 * An async task that sends the user's email address and message to the support team.<br />
 * On success, a snack bar message is shown.<br />
 * On failure, an error dialog is shown.<br />
 *  
 * @see AsyncTask
 */
public class ContactUsProcess extends AsyncTask<Void, Void, Void>
{
    //Creating variables
    private String email;
    private String message;

    private Dialog progDialog;
    private Activity activity;
    
    //General purpose
    private Integer viewId;
    /**
     * Starts true and is only ever cleared. A handled SDK failure, running out of attempts or an
     * unexpected throwable sets it false, which suppresses the analytics event and the snack bar.
     */
    private Boolean success = true;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Return an inactive instance of this object.
     * The reason to return an object without activating it
     * is to let the client set any parameters he want before starting the operation,
     * afterwards he can activate it by execute function.
     *
     *
     * @param email The email that been inserted in order to hear from us soon as possible.
     * @param message The question or the message that the user wants our support to return for.
     * @param activity An activity which belong to the activity that started this operation.
     * @param buttonViewId A resource id of a view used to show the success message.
     * @param mFirebaseAnalytics An instance of FirebaseAnalytics, so we can use its methods in the class.
     */
    public ContactUsProcess(String email, String message, Activity activity, Integer buttonViewId, FirebaseAnalytics mFirebaseAnalytics)
    {
        //Initialize
        this.email = email;
        this.message = message;
        this.activity = activity;
        this.viewId = buttonViewId;
        this.mFirebaseAnalytics = mFirebaseAnalytics;
    }
    
    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();
        
        //Create a progDialog and show it up.
        progDialog = Dialogs.loading(activity, activity.getString(R.string.sending));
        progDialog.setCancelable(true);
        progDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so a
				// cancelled send never logs the support event or shows the success snack bar.
				ContactUsProcess.this.cancel(true);
				
			}
		});
        
        // Hides the soft keyboard while the loading dialog is up. Without a focused view there is
        // no window token to pass, so this step is skipped.
        View viewInput = activity.getCurrentFocus();
        
        if(viewInput != null)
        {
        	InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        	imm.hideSoftInputFromWindow(viewInput.getWindowToken(), 0);
        }
    }
    
    @Override
    protected Void doInBackground(Void... params)
    {
        //If task wasn't cancelled before, then send message.
        if( !isCancelled() )
        {
            try
            {
            	// The SDK's checked exceptions are handled inside the Runnable, so they end the
            	// attempt as finished and are never retried. Only a thrown RuntimeException of
            	// that exact class makes retry try again, up to 3 attempts 1000 ms apart.
            	Boolean isInternet = AsyncTasksHelper.retry(new Runnable()
            	{
					@Override
					public void run()
					{
						try
						{
							ContactUs.Send(email, "Contacted via android app - " + message);
						}
						catch (CommandFailedException ex)
						{
							success = false;
                        	new Exceptions().catchCommandFailedException(activity, ex, mFirebaseAnalytics, false, null);
						}
						catch (SecurityTokenException e)
						{
							success = false;
							new Exceptions().catchSecurityTokenException(activity, e);
						}
						catch (IOException e)
						{
							success = false;
							new Exceptions().catchIOException(activity, e, mFirebaseAnalytics);
						}
						
					}
				}, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME);
            
	            // false here means all 3 attempts threw exactly RuntimeException, and this screen
	            // reports that as a missing connection.
	            if( !isInternet ) //No internet access
	            {
		            success = false;
		            // doInBackground runs on a worker thread, so the dialog has to be posted to
		            // the UI thread.
		            activity.runOnUiThread( new Runnable()
		            {
		
		                @Override
		                public void run()
		                {
		                	Dialogs.createError(activity, R.string.no_internet_connection, R.string.no_internet_connection_message, false);
		                }
		            });
	            }	            
            }
            catch (Throwable ex)
            {
            	// Reached for any throwable that retry did not match, including subclasses of
            	// RuntimeException.
            	success = false;
                activity.runOnUiThread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                    	Dialogs.createError(activity, R.string.development_problem_report_sent_title, R.string.development_problem_report_sent_message, false);
                    }
                });

            	new Exceptions().trackEvent(activity, ex, "Throwable thrown while performing internet operation", mFirebaseAnalytics);
            }
        }
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
    	//Dismiss the prog dialog
        DialogDismissWrapper.dismiss(progDialog);

        if( !isCancelled() && success )
        {
            //Log tracking event for firebase analytics
            Bundle contactUsBundle = new Bundle();
            contactUsBundle.putString("method", "Contact us");
            mFirebaseAnalytics.logEvent("support", contactUsBundle);

            //Show a snack bar message that the message was successfully sent
            SnackBarCreator.createContactSuccess(viewId, activity);
        }
    }
    
    @Override
    protected void onCancelled()
    {
        // Runs instead of onPostExecute after a cancel, so the loading dialog has to be dismissed
        // here as well.
        DialogDismissWrapper.dismiss(progDialog);
    }
}
