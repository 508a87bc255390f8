package com.obvotra.asynctasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.EditText;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.helpers.AccountHelpers;
import com.obvotra.helpers.LoginTokenHelpers;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.Callable;

/**
 * A helper class which include the most common tasks using the ObvotraSDK. This Class
 * contains a boolean function which returns true if the operation finished successfully within the retries or false
 * otherwise. Also function which start's AsyncTasks.
 *
 * @see com.obvotra.asynctasks.CreateTextProcess
 * @see com.obvotra.asynctasks.CreateFileProcess
 */
public class AsyncTasksHelper
{
    //Initialize default varaibles - Used in the retry function to ensure again and again in a specfic opeartion.
    public static final int DEFAULT_MAX_RETRIES = 3;
    /**
     * With a single attempt the retry loop never sleeps, so SCAN_SLEEP_TIME has no effect while
     * SCAN_MAX_RETRIES stays 1.
     */
    public static final int SCAN_MAX_RETRIES = 1;

    /**
     * Milliseconds between attempts. No sleep comes before the first attempt, so with
     * DEFAULT_MAX_RETRIES 3 an operation that keeps failing waits 2 x 1000 = 2000 ms in total.
     */
    public static final int DEFAULT_SLEEP_TIME = 1000;
    public static final int SCAN_SLEEP_TIME = 100;

    //Initialize minimum text length
    final static Integer minimumTextLength = 30;

    //Store the common exceptions which might happen during the retry operation
    public static final Class[] ConnectionProblems = { RuntimeException.class };

    /**
     * A function to validate text input and post its.
     * This function validate that the text contains at least 30 characters
     * and the user is logged in to the user account.
     * On success start a new task which posts the text and starts the scan.
     *
     * @param buttonViewId The id of the button which started the scan.
     * @param input An editText view object which contains the text that was provided by the user.
     * @param mService An instance of an IInAppBillingService object.
     * @param mFirebaseAnalytics An object which manage all the Firebase Analytics methods.
     * @see EditText
     */
    public static void scanText(Activity activity, int buttonViewId, EditText input, IInAppBillingService mService, FirebaseAnalytics mFirebaseAnalytics)
    {
        String text = input.getText().toString();

        // Texts of 0 to 29 characters are rejected before any login or network step. The count is
        // in Java chars, so spaces and line breaks count too.
        if( text.length() < minimumTextLength )
        {
            input.setError(activity.getString(R.string.minimum_text_length, minimumTextLength));
            input.requestFocus();
        }
        else if( AccountHelpers.checkIfLoggedInOrLogin(activity) ) //If user logged in or success to login successfully
        {
            //Create new AsyncTask object in order to scan by text
            CreateTextProcess scanner = new CreateTextProcess(activity, input, LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity), buttonViewId, mService, mFirebaseAnalytics);

            //Start new task according to the sdk version
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
                scanner.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
            else
                scanner.execute(text);
        }
    }

    /**
     * retry ask to run operation for a few attempts (All this in a try catch block).
     * This function return false or true if the operation has been failed or succeed.
     * If any exception which is not included in typesArray will be thrown, then it's okay to throw it
     * directly. If this function threw an exception so maybe the retry approach is not relevant at all.
     *
     * You can insert as many exceptions types as you want.
     *
     * @param op The code which be inside a runnable object to execute each time.
     * @param typesArray Exceptions to catch, all the other exceptions will be thrown.
     * @param maxAttempts Number of retries to operate.
     * @param sleepBetweenRetries Sleep time between each retry.
     * @return true if the operation succeeded, false if all the attempts failed or the wait
     * between them was interrupted
     * @throws Throwable
     */
    public static Boolean retry(Runnable op, Class[] typesArray, int maxAttempts, int sleepBetweenRetries) throws Throwable
    {
        // Counts only failed attempts whose exception type is listed in typesArray. A run that
        // returns normally ends the loop at once with true.
        int i = 0; //Initialize counter for retries

        // A maxAttempts of 0 or less skips the loop and returns false without running op.
        while ( i < maxAttempts )
        {
            if( i > 0 ) //If it's not first attempt
            {
                try
                {
                    Thread.sleep(sleepBetweenRetries);
                }
                catch (InterruptedException ex)
                {
                    // An interrupted sleep, such as a cancelled task's, ends the attempts. The
                    // interrupt flag is set again for the caller.
                    Log.e("Thread Sleep Failed", ex.toString());
                    Thread.currentThread().interrupt();
                    return false;
                }
            }

            try //Run
            {
                op.run();

                return true;
            }
            catch (Throwable ex)
            {
                // Only a listed type counts as a failed attempt. Anything else, checked or
                // unchecked, leaves at once and skips the remaining attempts.
                if( isInTypesArray(ex.getClass(), typesArray) )
                    i++;
                else
                    throw ex;
            }
        }

        return false;
    }

    /**
     * Same loop as the Runnable form, but it returns the call's value. null comes back when every
     * attempt failed, when the wait between them was interrupted and when op itself returned
     * null, so the result alone does not tell these apart.
     */
    public static <V> V retry(Callable<V> op, Class[] typesArray, int maxAttempts, int sleepBetweenRetries) throws Throwable
    {
        int i = 0;

        while ( i < maxAttempts )
        {
            if( i > 0 ) //If it's not first attempt
            {
                try
                {
                    Thread.sleep(sleepBetweenRetries);
                }
                catch (InterruptedException ex)
                {
                    Log.e("Thread Sleep Failed", ex.toString());
                    Thread.currentThread().interrupt();
                    return null;
                }
            }

            try
            {
                return op.call();
            }
            catch (Throwable ex)
            {
                if( isInTypesArray(ex.getClass(), typesArray) )
                    i++;
                else
                    throw ex;
            }
        }

        return null;
    }

    private static Boolean isInTypesArray(Class type, Class[] typesArray)
    {
        // Matching is by exact class identity. A subclass of a listed type, such as
        // IllegalStateException for RuntimeException, does not match and is rethrown. An empty
        // array matches nothing.
        for(int i = 0; i < typesArray.length; i++)
            if( type == typesArray[i] )
                return true;

        return false;
    }


}
