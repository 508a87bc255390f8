/*
 * Reads and clears the login state kept in the private "UserInfo" preferences. A stored LoginToken
 * counts as logged in, and login opens LoginActivity. checkIfLoggedInOrLogin combines the two, so
 * a caller can stop its own work whenever it returns false.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obvotra.account.LoginActivity;

/**
 * The logged-in user's details, kept in the "UserInfo" preferences.
 */
public class AccountHelpers {

    public static String getEmail(Activity activity) {
        // Null when no email has been saved.
        return activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).getString("Email", null);
    }

    /**
     * True with a stored login token. Otherwise the login screen is opened and false returned.
     */
    public static boolean checkIfLoggedInOrLogin(Activity activity) {
        if (LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity) != null)
            return true;
        login(activity);
        return false;
    }

    public static void login(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    /**
     * Drops the stored token; the main screen shows the logout snackbar when it resumes. The email
     * stays for the login form.
     */
    public static void logout(Activity activity, int viewId) {
        // apply writes to disk later but updates the in-memory preferences at once, so a read of
        // the token right after this already finds it gone.
        activity.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().remove("LoginToken").apply();
    }
}
