/*
 * Builds the app's alert and progress dialogs. Every alert goes through show, which adds the OK
 * button and, when asked, finishes the calling activity on OK. Callers pick a variant by its
 * content: resource ids, a plain message, the buy-credits offer, or the subscription notice.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.obvotra.R;
import com.obvotra.account.AccountActivity;

/**
 * The app's shared dialogs. Each is shown at once; the caller must be on the UI thread.
 */
public class Dialogs {

    /**
     * A shown progress dialog with the message. The caller dismisses it.
     */
    public static Dialog loading(Activity activity, String message) {
        // The four-argument ProgressDialog.show makes the dialog not cancelable, so the back key
        // leaves it open and only the caller's dismiss closes it, for example through
        // DialogDismissWrapper.
        return ProgressDialog.show(activity, null, message, true);
    }

    public static void createError(Activity activity, int title, int message, Boolean finishActivityOnOk) {
        show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message), activity, finishActivityOnOk);
    }

    public static void createError(Activity activity, String message, Boolean finishActivityOnOk) {
        show(new AlertDialog.Builder(activity).setMessage(message), activity, finishActivityOnOk);
    }

    /**
     * The server's message, with a button leading to the account screen where credits are bought.
     */
    public static void createErrorNotEnoughCredits(final Activity activity, int title, String message, Boolean finishActivityOnOk) {
        // Buy credits is the negative button, so it sits beside OK. It opens AccountActivity
        // without finishing this activity, whatever finishActivityOnOk says.
        show(new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setNegativeButton(R.string.buy_credits, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivity(new Intent(activity, AccountActivity.class));
                    }
                }), activity, finishActivityOnOk);
    }

    /**
     * Shown instead of the buy-credits dialog to users whose plan is a subscription.
     */
    public static void subscriptionUser(Activity activity) {
        show(new AlertDialog.Builder(activity).setTitle(R.string.subscription_user_title)
                .setMessage(R.string.subscription_user_message), activity, false);
    }

    /**
     * finishActivityOnOk is unboxed inside the listener, so it must not be null. Only the OK
     * button finishes the activity; closing the dialog any other way leaves the activity open.
     */
    private static void show(AlertDialog.Builder builder, final Activity activity, final Boolean finishActivityOnOk) {
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (finishActivityOnOk)
                    activity.finish();
            }
        }).show();
    }
}
