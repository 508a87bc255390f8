/*
 * Checks network connectivity for an activity, and offers a blocking dialog when the device is
 * offline. availableOrReload is the entry point. It shows a dialog that cannot be cancelled, and
 * that dialog stays open until a re-check finds a connection or the user relaunches the app.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import com.obvotra.R;

public class Network {

    /**
     * Same test as isOnline: an active network that reports itself connected.
     */
    private static boolean isNetworkAvailable(Activity act) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public static boolean isOnline(Activity act) {
        ConnectivityManager cm =
                (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * If app not connected to the network, show a dialog according to the internet connection status
     *
     * @param activity
     * @return true if connected, false if not
     */


    public static Boolean availableOrReload(final Activity activity) {
        // The dialog is only built for an activity that is not finishing, so it is not shown on
        // one being torn down.
        if (!Network.isOnline(activity)  && !activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.no_internet_connection_message).setTitle(R.string.no_internet_connection)
                    .setCancelable(false)
                    .setIcon(ContextCompat.getDrawable(activity, R.drawable.no_internet))
                    .setPositiveButton(R.string.check_again,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Replaced by the button's own click listener after show()
                                }
                            })
                    .setNegativeButton(R.string.reload_app,
                            new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, final int id) {
                                    // Relaunches the app's launch activity with CLEAR_TOP, which
                                    // clears activities above it in the task.
                                    Intent intent =
                                            activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    activity.startActivity(intent);
                                }
                            });
            final AlertDialog dialog = builder.create();
            dialog.show();
            // The button exists only after show(), so its listener is attached afterwards; it
            // dismisses the dialog only when the new check finds a connection.
            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (Network.isOnline(activity))
                        dialog.dismiss();
                }
            });
            // Returns at once while the dialog is still showing, so callers learn the device is
            // offline before the user responds.
            return false;
        }
        // A finishing activity gets no dialog, but is still reported offline.
        return Network.isOnline(activity);
    }
}
