/*
 * Turns failures from the server SDK and from I/O into analytics events and error dialogs for the
 * user. catchCommandFailedException switches on the SDK error code, logs a labelled event through
 * trackEvent and posts a dialog to the UI thread built from a title and message resource pair,
 * passing finishActivityOnOk through. A few codes show the server's own message text or start the
 * login flow instead. catchIOException first checks the network, and catchSecurityTokenException
 * opens the login screen. The class keeps no fields, so the background tasks simply create a fresh
 * instance wherever they catch a failure.
 */
package com.obvotra.asynctasks;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.account.LoginActivity;
import com.obvotra.helpers.AccountHelpers;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.Network;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.exceptions.CommandFailedException;
import obvotra.sdk.api.exceptions.SecurityTokenException;

import java.io.IOException;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Stateless handler; every method works only from its arguments, so instances can be created and
 * dropped freely.
 */
public class Exceptions {

    /**
     * Catch a obvotra.sdk.api.exceptions.CommandFailedException
     *
     * @param activity                 - The activity the exception was thrown in
     * @param e                        - The exception that was thrown
     * @param mFirebaseAnalytics       - mFirebaseAnalytics
     * @param finishActivityOnOk       - finishActivityOnOk
     * @param mService                 - mService
     */
    public void catchCommandFailedException(final Activity activity, final CommandFailedException e,
                                            FirebaseAnalytics mFirebaseAnalytics, final Boolean finishActivityOnOk,
                                            IInAppBillingService mService) {

        // Catch the exception according to its obvotra error code

        switch (e.getObvotraErrorCode()) {
            // Code 9999 is split by HTTP status: 503 gets the maintenance dialog, and any other
            // status gets the generic unavailable dialog. For example, 9999 with HTTP 502 lands in
            // the else branch and is tracked as "Server Unavailable".
            case 9999:
                // Check http code of error
                if (e.getHttpErrorCode() == 503)
                {
                    // The event is logged on the calling thread before the dialog is queued, so it
                    // is recorded even while the UI work is still pending.
                    trackEvent(activity, e, "Server is under maintenance", mFirebaseAnalytics);

                    // runOnUiThread runs the Runnable at once when already on the main thread and
                    // otherwise queues it, which lets this handler be called from doInBackground
                    // without touching views off the UI thread.
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // finishActivityOnOk is handed unchanged to Dialogs.createError, which
                            // decides what pressing OK does; the two tasks that call this handler
                            // pass false.
                            Dialogs.createError(activity,
                                    R.string.server_under_maintenance_title,
                                    R.string.server_under_maintenance_message,
                                    finishActivityOnOk);
                        }
                    });
                }
                else
                {
                    trackEvent(activity, e, "Server Unavailable", mFirebaseAnalytics);

                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Dialogs.createError(activity,
                                    R.string.server_unavailable_title,
                                    R.string.server_unavailable_message,
                                    finishActivityOnOk);
                        }
                    });
                }
                break;
            // Each of the plain cases from here on takes the same two steps: a fixed trackEvent
            // label, then one dialog built from a matching title and message string resource.
            case 1: //Bad Request
                trackEvent(activity, e, "Bad Request", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.bad_request_title,
                                R.string.bad_request_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 2: //Invalid Login Credentials

                trackEvent(activity, e, "Invalid Login Credentials", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {

                        Dialogs.createError(activity,
                                R.string.invalid_login_credentials_title,
                                R.string.invalid_login_credentials_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 3: //Email has not been validated yet
                trackEvent(activity, e, "Email has not been validated yet", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.validate_email_address_title,
                                R.string.validate_email_address_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 4: // User Disabled
                trackEvent(activity, e, "User Disabled", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.user_disabled_title,
                                R.string.user_disabled_message,
                                finishActivityOnOk);
                    }
                });
                break;

            case 5: // Failed opening the submitted URL
                trackEvent(activity, e, "Failed opening the submitted url", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.failed_downloading_requested_url_title,
                                R.string.failed_downloading_requested_url_message,
                                finishActivityOnOk);
                    }
                });
                break;

            case 6: // File Too Large
                trackEvent(activity, e, "File Too Large", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.file_too_large_title,
                                R.string.file_too_large_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 7: // Failed Reading Text
                trackEvent(activity, e, "Failed Reading Text", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.failed_reading_text_title,
                                R.string.failed_reading_text_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 8: // Image quality too low
                trackEvent(activity, e, "Image quality too low", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.image_quality_low_title,
                                R.string.image_quality_low_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 9: // Server is temporarily unavailable
                trackEvent(activity, e, "Server is temporarily unavailable", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.temp_unavailable_title,
                                R.string.temp_unavailable_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 10: //File Type Is Not Supported
                trackEvent(activity, e, "File Type Is Not Supported", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.file_type_not_supported_title,
                                R.string.file_type_not_supported_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 11: //Not Enough Text To Scan
                trackEvent(activity, e, "Not Enough Text To Scan", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.not_enough_text_title,
                                R.string.not_enough_text_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 12: //Document Too Long
                trackEvent(activity, e, "Document Too Long", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.document_too_long_title,
                                R.string.document_too_long_message,
                                finishActivityOnOk);
                    }
                });
                break;
            // Codes 19 to 22 share one label and one dialog, and codes 27, 30 and 33 further down
            // use the same pair, so the analytics title alone does not record which of these codes
            // arrived.
            case 19:
            case 20:
            case 21:
            case 22:
                trackEvent(activity, e, "Developer Problem - Important", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.development_problem_report_sent_title,
                                R.string.development_problem_report_sent_message,
                                finishActivityOnOk);
                    }
                });
                break;
            // Codes 13 and 17 use the credits-specific dialog and show e.getMessage() as its body
            // rather than a fixed message resource, so the wording comes from the server.
            case 13:
            case 17: //Not Enough Credits
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createErrorNotEnoughCredits(activity,
                                R.string.not_enough_credits_title,
                                e.getMessage(),
                                finishActivityOnOk);
                    }
                });
                // Unlike the other cases, the event is tracked after the dialog is posted.
                trackEvent(activity, e, "Not enough credits to start the process", mFirebaseAnalytics);
                break;
            case 14: // Submitted File Is Invalid
                trackEvent(activity, e, "Submitted File Is Invalid", mFirebaseAnalytics);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Dialogs.createError(activity,
                                R.string.submitted_file_is_invalid_title,
                                R.string.submitted_file_is_invalid_message,
                                finishActivityOnOk);
                    }
                });
                break;

            case 15: // Submitted Url Is Invalid
                trackEvent(activity, e, "Submitted Url Is Invalid", mFirebaseAnalytics);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Dialogs.createError(activity,
                                R.string.submitted_url_is_invalid_title,
                                R.string.submitted_url_is_invalid_message,
                                finishActivityOnOk);
                    }
                });

                break;

            case 27:
                trackEvent(activity, e, "Developer Problem - Important", mFirebaseAnalytics);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.development_problem_report_sent_title,
                                R.string.development_problem_report_sent_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 30:
            case 33:
                trackEvent(activity, e, "Developer Problem - Important", mFirebaseAnalytics);
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.development_problem_report_sent_title,
                                R.string.development_problem_report_sent_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 31:
            // Codes 31 and 36 use the single-text createError overload with only the exception
            // message, so no title resource is involved and the whole text comes from the server.
            case 36:   //Bad Registration Parameters
                trackEvent(activity, e, "Bad registration parameters", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.createError(activity, e.getMessage(), finishActivityOnOk);
                    }
                });
                break;
            case 32:  //Too Many Failed Login Attempts
                trackEvent(activity, e, "Too many failed login attempts", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.too_many_failed_login_attempts_title,
                                R.string.too_many_failed_login_attempts_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 34: //Email in use
                trackEvent(activity, e, "Email in use", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Dialogs.createError(activity,
                                R.string.email_in_use_title,
                                R.string.email_in_use_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 35: // Username in use
                trackEvent(activity, e, "Username in use", mFirebaseAnalytics);

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Dialogs.createError(activity,
                                R.string.username_in_use_title,
                                R.string.username_in_use_message,
                                finishActivityOnOk);
                    }
                });
                break;

            // Code 37 shows no dialog; the login flow is started instead.
            case 37: // Unauthorized
                trackEvent(activity, e, "Authorization has been denied for this request.", mFirebaseAnalytics);
                // AccountHelpers.login is called directly on the calling thread, not wrapped in
                // runOnUiThread like the dialogs.
                AccountHelpers.login(activity);
                break;

            // Codes 24 to 26 are listed after 37, but a switch matches by value, so the order of
            // cases does not change which branch runs.
            case 24: // Bad File Name
                trackEvent(activity, e, "Bad File Name", mFirebaseAnalytics);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Dialogs.createError(activity,
                                R.string.bad_file_name_title,
                                R.string.bad_file_name_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 25: // Undefined Language
                trackEvent(activity, e, "Undefined Language", mFirebaseAnalytics);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Dialogs.createError(activity,
                                R.string.undefined_language_title,
                                R.string.undefined_language_message,
                                finishActivityOnOk);
                    }
                });
                break;
            case 26: // Can't complete because process is still running
                trackEvent(activity, e, "Can't complete because process is still running", mFirebaseAnalytics);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Dialogs.createError(activity,
                                R.string.process_is_still_running_title,
                                R.string.process_is_still_running_message,
                                finishActivityOnOk);
                    }
                });
                // Any code without a case here, such as 16, 18 or 23, leaves the switch with no
                // event logged and no dialog shown.
                break;
        }
    }

    /**
     * Catch a obvotra.sdk.api.exceptions.SecurityTokenException
     *
     * @param activity - The activity the exception was thrown in
     * @param e        - The exception that was thrown
     */

    public void catchSecurityTokenException(Activity activity, SecurityTokenException e) {
        // Only opens LoginActivity, with no analytics event, unlike the other handlers. No
        // finish() is called, so the activity that caught the error stays beneath the login
        // screen.
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Catch a java.io.IOException
     *
     * @param activity - The activity the exception was thrown in
     * @param e        - The exception that was thrown
     */

    public void catchIOException(final Activity activity, final IOException e, final FirebaseAnalytics mFirebaseAnalytics) {
        // The network check, the dialog and the tracking all run on the UI thread, so callers can
        // invoke this from a background thread.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {

                // The result of availableOrReload picks the branch. When it returns true, the
                // failure is shown as a bad request. When it returns false, no dialog is raised
                // here and only an event with the "Internet Problem" title is tracked.
                if (Network.availableOrReload(activity)) {
                    // The finish flag is fixed to false here, whereas catchCommandFailedException
                    // takes it from its caller.
                    Dialogs.createError(activity,
                            R.string.bad_request_title,
                            R.string.bad_request_message,
                            false);
                    trackEvent(activity, e, "IO Exception thrown", mFirebaseAnalytics);
                } else {

                    trackEvent(activity, e, "IO Exception thrown - Internet Problem", mFirebaseAnalytics);
                }

            }
        });
    }

    /**
     * Send analytics about an error action
     *
     * @param activity           the activity the exeption was thrown in
     * @param e                  the exception
     * @param screen             event title
     * @param mFirebaseAnalytics mFirebaseAnalytics
     */
    public void trackEvent(final Activity activity, Throwable e, String screen, final FirebaseAnalytics mFirebaseAnalytics) {
        // Builds a Bundle of up to four string parameters and logs it under the single event name
        // handled_exception, with the screen argument stored as its title.
        try {

            Bundle screenParams = new Bundle();
            // Class.toString() adds a "class " prefix to the full name, for example "class
            // com.obvotra.account.LoginActivity".
            screenParams.putString("screen", activity.getClass().toString());
            // The caller's label, such as "Bad Request" or "Server Unavailable", goes in as the
            // title parameter.
            screenParams.putString("title", screen);
            // With a null throwable the screen and title are still logged; only the exception_type
            // and stack_trace keys are left out.
            if (e != null)
                screenParams.putString("exception_type", e.getClass().toString());
            if (e != null)
                screenParams.putString("stack_trace", ExceptionUtils.getStackTrace(e));
            // Any NullPointerException raised in this block, for instance from a null
            // mFirebaseAnalytics or activity, is caught and dropped so that analytics cannot break
            // the error handling that called it. Other exception types still propagate.
            mFirebaseAnalytics.logEvent("handled_exception", screenParams);
        } catch (NullPointerException ex) {
        }
    }
}
