/*
 * Persists an in-app billing purchase in the private "Transaction" preferences and clears it again
 * on Consume. Save marks a purchase as pending and Consume clears it, so only a Save with no later
 * Consume makes unsuccessfulPurchaseDialog appear. That dialog binds to the Play billing service,
 * and the binder is kept in static state that mServiceConn shares. On OK, the stored data,
 * signature and response code go to an ObvotraPurchase task along with the current binder.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.support.v7.app.AlertDialog;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.asynctasks.ObvotraPurchase;
import com.google.firebase.analytics.FirebaseAnalytics;

public class Transaction
{
    /**
     * Set and cleared only by mServiceConn's callbacks. It stays null until the asynchronous bind
     * completes.
     */
    static IInAppBillingService mService;

    static ServiceConnection mServiceConn = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    public static void Save(Activity activity, String purchaseData, String dataSignature, Integer responseCode)
    {
        SharedPreferences sharedPref = activity.getSharedPreferences("Transaction", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("Data", purchaseData);
        editor.putString("Signature", dataSignature);
        editor.putInt("Response", responseCode);
        // apply writes to disk asynchronously, but the in-memory values are visible to later reads
        // at once.
        editor.apply();
    }

    public static void Consume(Activity activity)
    {
        SharedPreferences sharedPref = activity.getSharedPreferences("Transaction", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Putting null for a key is equivalent to removing it, so checkForUnsuccessfulPurchase
        // then finds nothing pending.
        editor.putString("Data", null);
        editor.putString("Signature", null);
        editor.putInt("Response", 0);
        editor.apply();
    }

    private static boolean checkForUnsuccessfulPurchase(Activity activity)
    {
        boolean result = false;
        SharedPreferences sharedPref = activity.getSharedPreferences("Transaction", Context.MODE_PRIVATE);
        // Only the Data key decides; a stored signature or response code on its own does not
        // count.
        if (sharedPref.getString("Data", null) != null)
        {
            result = true;
        }
        return result;
    }

    public static void unsuccessfulPurchaseDialog(final Activity activity, final int viewId, final FirebaseAnalytics mFirebase)
    {
        if (checkForUnsuccessfulPurchase(activity))
        {
            SharedPreferences sharedPref = activity.getSharedPreferences("Transaction", Context.MODE_PRIVATE);
            final String purchaseData = sharedPref.getString("Data", null);
            final String dataSignature = sharedPref.getString("Signature", null);
            // Response defaults to 0, the same value Consume writes.
            final Integer responseCode = sharedPref.getInt("Response", 0);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.dialog_purchase_problem_retry);

            Intent serviceIntent =
                    new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            // mService is read when OK is tapped rather than now, because the bind completes later
            // through mServiceConn.
            activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    ObvotraPurchase cp = new ObvotraPurchase(activity, purchaseData, dataSignature, responseCode, viewId, mService, mFirebase);
                    // From Honeycomb on, the task runs on the thread pool, so it runs in parallel
                    // with other AsyncTasks instead of on the serial default.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                        cp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    else
                        cp.execute();
                }
            });

            builder.setNegativeButton(R.string.ignore, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });

            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
}
