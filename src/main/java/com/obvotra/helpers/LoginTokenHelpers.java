/*
 * Reads the stored login token JSON from the "UserInfo" preferences and parses it with the login
 * date format.
 */
package com.obvotra.helpers;

import android.app.Activity;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import obvotra.sdk.api.models.LoginToken;

import java.util.Date;

public class LoginTokenHelpers {

    /**
     * Get Login Token from shared prefs
     * @param activity
     * @return
     */

    public static LoginToken getLoginTokenFromSharedPrefs(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("UserInfo", Activity.MODE_PRIVATE);
        String loginTokenJson = prefs.getString("LoginToken", null);
        Gson gson = new GsonBuilder().setDateFormat(Settings.LOGIN_DATE_FORMAT).create();
        LoginToken token = null;
        if (loginTokenJson != null) {
            try {
                token = gson.fromJson(loginTokenJson, LoginToken.class);
                Date currentDate = new Date();
                // An expired token is cleared from storage, but the token already parsed is still
                // what this call returns, so only later calls get null.
                if (token.getExpire().before(currentDate)) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putString("LoginToken", null);
                    ed.apply();
                }
            } catch (Exception ex) {
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("LoginToken", null);
                ed.apply();
                return null;
            }

        }
        return token;
    }
}
