package com.obvotra.asynctasks;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v7.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.helpers.DialogDismissWrapper;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.helpers.Transaction;
import com.obvotra.settings.UserType;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;
import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.mobile.ObvotraCloudForMobile;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class which extending AsyncTask which responsible to connect our servers for purchase.
 * In case that the purchase success, going to consume the purchase.
 * In case the purchase failed, create a dialog asking the user if he want to retry.
 *
 * @see AsyncTask
 */
public class ObvotraPurchase extends AsyncTask<Void, Void, Void> {
    //Initialize variables
    private Dialog progDialog; //Show the dialog without any cancel ability
    /**
     * Holds the most recent failure so onPostExecute can report it. It stays null when the only
     * failure was retry running out of attempts.
     */
    private Throwable lastException;

    private String purchaseData;
    private String purchaseSignature;
    private Integer responseCode;
    private int viewId;

    IInAppBillingService mService;

    FirebaseAnalytics mFirebaseAnalytics;

    private Activity activity;

    private Boolean success = true; //If success to purchase

    /**
     * Execute the use of this class by creating an instance of ObvotraPurchase
     * while initialize the crucial variables in order to run all process.
     *
     * @param activity An activity which belong to the activity that started this operation.
     * @param purchaseData String containing the data of the purchase which made.
     * @param purchaseSignature String containing the signature of the purchase which made.
     * @param responseCode An integer which represents the result of the purchase.
     * @param viewId A resource id of the button which start the operation.
     * @param mService An IInAppBillingService which implement the main object to handle the operation.
     * @param mFirebaseAnalytics An instance of FirebaseAnalytics, so we can use its methods in the class.
     */
    public ObvotraPurchase(Activity activity, String purchaseData, String purchaseSignature, Integer responseCode, int viewId, IInAppBillingService mService, FirebaseAnalytics mFirebaseAnalytics)
    {
        //Initialize
        this.activity = activity;
        this.purchaseData = purchaseData;
        this.purchaseSignature = purchaseSignature;
        this.responseCode = responseCode;
        this.viewId = viewId;
        this.mService = mService;
        this.mFirebaseAnalytics = mFirebaseAnalytics;

    }

    @Override
    protected void onPreExecute()
    {
        super.onPreExecute();

        progDialog = Dialogs.loading(activity, activity.getString(R.string.submitting_purchase));
        // Not cancelable, so the user cannot leave while the order is being sent to the server.
        progDialog.setCancelable(false);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
    	// The token is read on the worker thread at every run, so a retried purchase uses the
    	// token stored at that moment.
    	final LoginToken loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity);
        final ObvotraCloudForMobile obvotra = new ObvotraCloudForMobile(UserType.getProduct(activity)); //Initiate Obvotra SDK
        obvotra.setToken(loginToken);

        try // Try to execute purchase.
        {
        	// Checked SDK exceptions are handled inside the Runnable and end the attempt. Only an
        	// exact RuntimeException is retried, up to 3 attempts 1000 ms apart.
        	Boolean isInternet = AsyncTasksHelper.retry(new Runnable()
        	{
				@Override
				public void run()
				{
					try
					{
						obvotra.Order(purchaseData, purchaseSignature);
					}
					catch (CommandFailedException ex)
					{
						success = false;
                		lastException = ex;

                		new Exceptions().catchCommandFailedException(activity, ex, mFirebaseAnalytics, false, mService);

					} catch (SecurityTokenException ex)
					{
						success = false;
                		lastException = ex;

                		new Exceptions().catchSecurityTokenException(activity, ex);
					}
					catch (IOException ex)
					{
						success = false;
                		lastException = ex;

                		new Exceptions().catchIOException(activity, ex, mFirebaseAnalytics);
					}
					
				}
			}, AsyncTasksHelper.ConnectionProblems, AsyncTasksHelper.DEFAULT_MAX_RETRIES, AsyncTasksHelper.DEFAULT_SLEEP_TIME);

            // false means every attempt threw exactly RuntimeException, which is shown as a
            // missing connection.
            if( !isInternet )
            {
            	success = false;
            	activity.runOnUiThread(new Runnable()
                {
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
        	lastException = ex;
        	
        	//Show the error dialog on the UI thread
            activity.runOnUiThread(new Runnable()
            { 
            @Override
				public void run()
				{				
					Dialogs.createError(activity, R.string.development_problem_report_sent_title, R.string.development_problem_report_sent_message, false);
				}
			});
            
            new Exceptions().trackEvent(activity, ex, "Throwable thrown while purchasing - Important", mFirebaseAnalytics);
        }
                
        return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
        //Close progDialog
        DialogDismissWrapper.dismiss(progDialog);
        
        // The productId value is discarded. This lookup only reports malformed purchase data to
        // analytics and does not change which dialog follows.
        try 
        {
	        //Check that the purchase data holds a product id
	        new JSONObject(purchaseData).getString("productId");
        }
        catch (JSONException ex)
        {
        	new Exceptions().trackEvent(activity, ex, "JsonException while buying", mFirebaseAnalytics);
        }

        if( success ) //If success
        {
            // responseCode is unboxed here, so it must not be null. When success is true but the
            // code is nonzero, no dialog is shown and nothing is consumed.
            if (responseCode == 0) //If result ok
            {
                //Create success dialog
                AlertDialog.Builder finishedProcess = new AlertDialog.Builder(activity);
                finishedProcess.setMessage(R.string.bought_product);
                finishedProcess.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // The success dialog can be closed only with OK.
                finishedProcess.setCancelable(false);

                //Show dialog
                finishedProcess.create().show();

                //Consume the purchase into Google Play service
                Transaction.Consume(activity);
            }
        }
        else  //If failed
        {
        	if( lastException != null )
        		new Exceptions().trackEvent(activity, lastException, "Bad Result From Server On Purchasing", mFirebaseAnalytics);
        	else
        		new Exceptions().trackEvent(activity, lastException, "Bad Result From Server On Purchasing", mFirebaseAnalytics);
        	
        	//Create failure dialog
        	AlertDialog.Builder retryDialog = new AlertDialog.Builder(activity);
            retryDialog.setMessage(R.string.dialog_purchase_problem_retry);
            // A finished AsyncTask cannot be executed again, so a retry builds a fresh instance
            // from the same purchase data, signature and response code.
            retryDialog.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //Create a new instance of ObvotraPurchase and start the operation again.
                    ObvotraPurchase refreshPurchase = new ObvotraPurchase(activity, purchaseData, purchaseSignature, responseCode, viewId, mService, mFirebaseAnalytics);
                    // From Honeycomb on, execute() runs tasks one at a time on a shared serial
                    // thread. The thread pool lets the purchase run beside other tasks.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        refreshPurchase.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        refreshPurchase.execute();

                    dialog.dismiss();
                }
            });
            retryDialog.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Back or an outside tap closes this dialog just like Ignore, and the purchase is not
            // sent again.
            retryDialog.setCancelable(true);

            //Show dialog
            retryDialog.create().show();
        }
    }
}
