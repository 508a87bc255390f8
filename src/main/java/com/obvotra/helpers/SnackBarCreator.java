/*
 * Shows long-duration snackbars on an activity's root view for logout, login, error and
 * contact-success events, all with a white background and a text color per event. The login and
 * logout methods read the stored email from the private "UserInfo" preferences. When an email is
 * present they append it in bold after a localized prefix; otherwise they show a fixed message.
 * Every method skips the snackbar once the activity is finishing. Each one styles the snackbar by
 * recoloring its root view and the library's message text view.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.obvotra.R;

public class SnackBarCreator
{
    /**
     * These are color resource ids, not colors; each is resolved with ContextCompat.getColor when
     * a snackbar is built. Login, logout and contact-us text share one color, and errors use gray.
     */
    private static final int DEFAULT_BACKGROUND = R.color.white;
    private static final int DEFAULT_LOGIN_TEXT_COLOR = R.color.text_blue;
    private static final int DEFAULT_LOGOUT_TEXT_COLOR = R.color.text_blue;
    private static final int DEFAULT_CONTACT_US_TEXT_COLOR = R.color.text_blue;
    private static final int DEFAULT_ERROR_TEXT_COLOR = R.color.main_gray;

    /**
     * rootView is a view id resolved through activity.findViewById, not a View. The preferences
     * are opened before the finishing check, so they are read even when nothing is shown.
     */
    public static void createLogout(int rootView, Activity activity)
    {
        SharedPreferences sharedPref = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        //Snackbar creation
        if (!activity.isFinishing())
            if (sharedPref.getString("Email", null) != null)
            {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(activity.getString(R.string.snackbar_logout_with_username) + " ");
                // pos marks where the email starts, so the bold span covers only the email. For
                // example, a prefix plus space of 8 characters and a 12-character email give a
                // span from 8 to 20.
                int pos = ssb.length();
                ssb.append(sharedPref.getString("Email", null));
                // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge of the span from becoming
                // bold.
                ssb.setSpan(new StyleSpan(Typeface.BOLD), pos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                Snackbar snackbar = Snackbar.make(activity.findViewById(rootView), ssb, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(activity, DEFAULT_BACKGROUND));
                // The message TextView is found by the design library's internal id snackbar_text,
                // because Snackbar offers no direct text-color setter here.
                TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(activity, DEFAULT_LOGOUT_TEXT_COLOR));
                snackbar.show();
            } else
            {
                Snackbar snackbar = Snackbar.make(activity.findViewById(rootView), activity.getString(R.string.snackbar_logout_without_username), Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(activity, DEFAULT_BACKGROUND));
                TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(activity, DEFAULT_LOGOUT_TEXT_COLOR));
                snackbar.show();
            }

    }

    /**
     * Follows the same flow as createLogout but uses the login strings and color. The bold part
     * also ends with an exclamation mark.
     */
    public static void createLogin(int rootView, Activity activity)
    {
        SharedPreferences sharedPref = activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        if (!activity.isFinishing())
            if (sharedPref.getString("Email", null) != null)
            {
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                ssb.append(activity.getString(R.string.snackbar_login_with_username) + " ");
                int pos = ssb.length();
                // The "!" is appended before setSpan, so it falls inside the span and is bold too.
                // For example, a 5-character email yields a 6-character bold run.
                ssb.append(sharedPref.getString("Email", null) + "!");
                ssb.setSpan(new StyleSpan(Typeface.BOLD), pos, ssb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                //Snackbar creation
                Snackbar snackbar = Snackbar.make(activity.findViewById(rootView), ssb, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(activity, DEFAULT_BACKGROUND));
                TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(activity, DEFAULT_LOGIN_TEXT_COLOR));
                snackbar.show();
            } else
            {
                Snackbar snackbar = Snackbar.make(activity.findViewById(rootView), activity.getString(R.string.snackbar_login_without_username), Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(activity, DEFAULT_BACKGROUND));
                TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(activity, DEFAULT_LOGIN_TEXT_COLOR));
                snackbar.show();
            }
    }

    /**
     * Does nothing when error is null or the activity is finishing. The text is shown exactly as
     * given, in the gray error color.
     */
    public static void createError(int rootView, Activity activity, String error)
    {
        if (error != null)
            if (!activity.isFinishing())
            {
                //Snackbar creation
                Snackbar snackbar = Snackbar.make(activity.findViewById(rootView), error, Snackbar.LENGTH_LONG);
                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(activity, DEFAULT_BACKGROUND));
                TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(activity, DEFAULT_ERROR_TEXT_COLOR));
                snackbar.show();
            }
    }

    /**
     * Shows the fixed contact-us success string and, unlike the login and logout methods, reads no
     * preferences.
     */
    public static void createContactSuccess(int rootView, Activity activity)
    {
        //SnackBar creation
        if (!activity.isFinishing())
        {
            Snackbar snackbar = Snackbar.make(activity.findViewById(rootView), activity.getString(R.string.snackbar_contact_us_success), Snackbar.LENGTH_LONG);
            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(ContextCompat.getColor(activity, DEFAULT_BACKGROUND));
            TextView textView = (TextView) snackbarView.findViewById(android.support.design.R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(activity, DEFAULT_CONTACT_US_TEXT_COLOR));
            snackbar.show();
        }
    }
}
