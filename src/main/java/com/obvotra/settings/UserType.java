/*
 * Keeps the user type as a string under the "pref_user_type" key in the default shared
 * preferences. create shows a two-button dialog, and each button writes its value and closes the
 * dialog. getUserType and getProduct read that value back as a localized label or an eProduct. A
 * missing or unexpected value maps to Businesses in both.
 */
package com.obvotra.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obvotra.R;

import obvotra.sdk.api.eProduct;

/**
 * Dialog for choosing the user type.
 * <p>
 * Stored value: "0" = Businesses, "1" = Academic.
 */
public class UserType {

    /**
     * The dialog is already shown when it is returned, so callers do not need to show it. The
     * buttons are looked up in the inflated view the dialog displays.
     */
    public static Dialog create(final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        final LinearLayout rl = (LinearLayout) inflater.inflate(R.layout.user_type_dialog, null);

        builder.setView(rl, 20, 20, 20, 20);

        final AlertDialog dialog = builder.create();
        dialog.show();

        Button btnBuss = (Button) rl.findViewById(R.id.btn_businesses);
        btnBuss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // apply() updates the in-memory preferences at once, so a read right after the
                // dialog closes already sees the new value.
                setChosenTypeToSharedPrefs(activity, 0);
                dialog.dismiss();
            }
        });

        Button btnAcademic = (Button) rl.findViewById(R.id.btn_academic);
        btnAcademic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setChosenTypeToSharedPrefs(activity, 1);
                dialog.dismiss();
            }
        });

        return dialog;
    }

    private static void setChosenTypeToSharedPrefs(final Activity activity, Integer userType) {
        //Write to shared prefs
        final SharedPreferences.Editor spe = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        // The value is stored as a string because every reader uses getString. An int under this
        // key would make those reads throw ClassCastException.
        spe.putString("pref_user_type", userType.toString());
        spe.apply();
    }

    public static String getUserType(final Activity activity) {

        String userProduct = PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_user_type", "0");

        // An unset key reads as "0". Any value other than "0" or "1" falls through to the
        // businesses label below.
        switch (userProduct) {
            case "0":
                return activity.getString(R.string.businesses);
            case "1":
                return activity.getString(R.string.academic);
        }

        return activity.getString(R.string.businesses);
    }

    public static String getUserTypeNumber(final Activity activity) {

        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_user_type", "0");
    }


    /**
     * Uses the same mapping and fallback as getUserType, so the label and the product always
     * agree.
     */
    public static eProduct getProduct(final Activity activity) {
        String p = getUserTypeNumber(activity);

        switch (p) {
            case "0":
                return eProduct.Businesses;
            case "1":
                return eProduct.Academic;
        }

        return eProduct.Businesses;
    }
}
