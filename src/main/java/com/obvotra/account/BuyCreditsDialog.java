/*
 * Fills the buy-credits dialog with one row per product, shows the first three rows, lets the user
 * toggle the rest, and fetches each row's price from the bound billing service. create must run
 * first: it stores the activity, view id, service, products and analytics in fields that the row
 * clicks, executePurchase and the price lookup read later. A row tap asks the billing service for
 * a buy intent and launches it. The result returns through AccountActivity.onActivityResult, which
 * calls onActivityResults to consume the purchase and run ObvotraPurchase.
 */
package com.obvotra.account;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.obvotra.R;
import com.obvotra.asynctasks.ObvotraPurchase;
import com.obvotra.asynctasks.Exceptions;
import com.obvotra.helpers.AccountHelpers;
import com.obvotra.helpers.Dialogs;
import com.obvotra.helpers.LoginTokenHelpers;
import com.obvotra.helpers.Resources;
import com.obvotra.helpers.SnackBarCreator;
import com.google.firebase.analytics.FirebaseAnalytics;

import obvotra.sdk.api.models.LoginToken;
import obvotra.sdk.mobile.models.Response.GooglePlayProduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds and shows the buy-credits dialog from Play products and starts a purchase on tap. After
 * the result, it consumes the purchase and hands it to ObvotraPurchase.
 */
public class BuyCreditsDialog {

    /**
     * Created and shown by create. The close button, a failed price load and an expiring login
     * each dismiss it.
     */
    AlertDialog dialog;
    Activity activity;
    IInAppBillingService mService;
    GooglePlayProduct[] products;
    LoginToken loginToken;
    /**
     * Id of the activity view used as the inflation parent and as the anchor for error snackbars.
     */
    int viewId;
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Rows from this index on are hidden until "show more" is pressed.
     */
    final int MAX_VISIBLE_ITEMS_ON_DIALOG_START_UP = 3;

    public Dialog create(Activity activity, final int viewId, IInAppBillingService mService, GooglePlayProduct[] products, FirebaseAnalytics mFirebaseAnalytics) {
        this.activity = activity;
        this.viewId = viewId;
        this.mService = mService;
        this.products = products;
        this.mFirebaseAnalytics = mFirebaseAnalytics;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        ViewGroup viewToInflate = (ViewGroup) activity.findViewById(viewId);
        // The parent supplies layout params, while attachToRoot false leaves attaching the view to
        // the dialog builder.
        ViewGroup custom = (FrameLayout) inflater.inflate(R.layout.buy_credits_dialog, viewToInflate, false);
        builder.setView(custom);

        dialog = builder.create();
        // A transparent window background means only the custom layout's own background is drawn.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        final LinearLayout product_container = (LinearLayout) custom.findViewById(R.id.ll_product_container);

        AppCompatButton btn = (AppCompatButton) custom.findViewById(R.id.dismiss_dialog);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Products are added before the login check, so a dialog later dismissed for an expiring
        // token has already queried the billing service.
        addProductsToDialog(custom, product_container, products);

        loginToken = LoginTokenHelpers.getLoginTokenFromSharedPrefs(activity);
        // If the token expires within the next 24 hours, the user is sent to login and the dialog
        // closes; create still returns it.
        if (!validateLoginTokenFor24Hours(loginToken)) {
            AccountHelpers.login(activity);
            dialog.dismiss();
        }

        Bundle bundle = new Bundle();
        bundle.putString("event", "Enter buy credits dialog");
        // Logged on every create, including when the dialog was just dismissed.
        mFirebaseAnalytics.logEvent("enter_buy_credits_dialog", bundle);

        return dialog;
    }

    public void onActivityResults(final Activity activity, final int responseCode, final String purchaseData, String dataSignature, IInAppBillingService mService) {
        // Consumption runs first and its failures are only logged, so ObvotraPurchase runs whether
        // or not the consume succeeded.
        consumePurchase(activity, purchaseData, mService);
        ObvotraPurchase purchase = new ObvotraPurchase(activity, purchaseData, dataSignature, responseCode, viewId, mService, mFirebaseAnalytics);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            purchase.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            purchase.execute();
        }
    }

    private void consumePurchase(Activity activity, String purchaseData, IInAppBillingService mService) {
        String token = null;
        try {
            // purchaseData is the Play purchase JSON. A parse failure or a missing purchaseToken
            // leaves token null and is logged.
            JSONObject o = new JSONObject(purchaseData);
            token = o.getString("purchaseToken");
        } catch (JSONException e) {
            new Exceptions().trackEvent(activity, e, "JsonException while consuming purchase", mFirebaseAnalytics);
        }

        try {
            // Consumption needs both a token and a bound service; otherwise a consume_failed_event
            // is logged instead. A consumed purchase can be bought again.
            if(token != null && mService != null){
                mService.consumePurchase(3, activity.getPackageName(), token);
            }
            else if(token == null) {
                consume_failed_event("Purchase Token == null");
            }
            else {
                consume_failed_event("Purchase Token == null");
            }
        } catch (RemoteException e) {
            // A RemoteException from the service call is logged and not rethrown.
            new Exceptions().trackEvent(activity, e, "Consume Purchase Failed", mFirebaseAnalytics);
        }
    }

    private void consume_failed_event(String cause) {
        Bundle bundle = new Bundle();
        bundle.putString("cause", cause);
        mFirebaseAnalytics.logEvent("consume_failed_event", bundle);
    }

    private void addProductsToDialog(View dialogContainer, LinearLayout product_container, GooglePlayProduct[] products_obvotra_model) {
        final List<View> products_views = new ArrayList<>();
        final ArrayList<String> product_id = new ArrayList<>();
        // IDs are collected in product order, so index i matches row i and
        // products_obvotra_model[i].
        for (GooglePlayProduct product : products_obvotra_model) {
            product_id.add(product.getId());
        }

        for (int i = 0; i < products_obvotra_model.length; i++) {
            View product_row = activity.getLayoutInflater().inflate(R.layout.product_row, product_container, false);
            product_container.addView(product_row);

            // For example, with 5 products, rows 3 and 4 start hidden.
            if (i >= MAX_VISIBLE_ITEMS_ON_DIALOG_START_UP) {
                product_row.setVisibility(View.GONE);
            }

            // finalI copies the loop index because the anonymous listener can only capture
            // effectively final locals, so tapping row i buys product_id at index i.
            final int finalI = i;
            product_row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    executePurchase(product_id.get(finalI));
                }
            });
            products_views.add(product_row);
        }

        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", product_id);
        Bundle skuDetails = new Bundle();
        try {
            // One getSkuDetails call asks for all product ids at once. If it throws, including
            // when mService is null, the dialog is dismissed and skuDetails stays an empty Bundle:
            // its missing RESPONSE_CODE reads as 0, but DETAILS_LIST is null, so no row is filled.
            skuDetails = mService.getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);
        } catch (Exception e) {
            dialog.dismiss();
            SnackBarCreator.createError(viewId, activity, activity.getString(R.string.error_purchase_service_unavailable));
        }

        if (skuDetails != null && skuDetails.getInt("RESPONSE_CODE") == 0) {
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            if (responseList != null) {
                // Index i walks the rows while j searches the response for row i's id, so prices
                // land on the right row in any response order. Example: ids a, b, c answered as c,
                // a, b; row 0 matches at j = 1 and row 1 at j = 2.
                for (int i = 0; i < responseList.size(); i++) {
                    try {
                        // The row name is the product's amount and is set even when no price
                        // matched.
                        Integer amount = products_obvotra_model[i].getAmount();
                        String id = product_id.get(i);

                        for (int j = 0; j < responseList.size(); j++) {
                            JSONObject object = new JSONObject(responseList.get(j));
                            if (id.equals(object.getString("productId"))) {
                                TextView price = (TextView) products_views.get(i).findViewById(R.id.tv_product_price);
                                price.setText(object.getString("price"));

                                break;
                            }
                        }

                        ((TextView) products_views.get(i).findViewById(R.id.tv_product_name)).setText(String.format("%1$s", amount.toString()));
                    } catch (JSONException e) {
                        // A malformed entry dismisses the dialog and shows the snackbar, but the
                        // loop still goes on to later rows.
                        dialog.dismiss();
                        SnackBarCreator.createError(viewId, activity, activity.getString(R.string.error_purchase_service_unavailable));
                        new Exceptions().trackEvent(activity, e, "Development Bug - JsonException on opening buy credits dialog", mFirebaseAnalytics);
                    }
                }
            }
        }

        final Button showMore = (Button) dialogContainer.findViewById(R.id.btn_show_more);
        showMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label selects the action. While it reads show_more, rows from index
                // 3 on are shown and the label becomes show_less; any other label hides those rows
                // again.
                if (showMore.getText().equals(activity.getString(R.string.show_more))) {
                    for (int i = MAX_VISIBLE_ITEMS_ON_DIALOG_START_UP; i < products_views.size(); i++) {
                        {
                            products_views.get(i).setVisibility(View.VISIBLE);
                        }
                    }

                    showMore.setText(activity.getString(R.string.show_less));
                } else {
                    for (int i = MAX_VISIBLE_ITEMS_ON_DIALOG_START_UP; i < products_views.size(); i++) {
                        {
                            products_views.get(i).setVisibility(View.GONE);
                        }
                    }
                    showMore.setText(activity.getString(R.string.show_more));
                }
            }
        });
    }

    private void executePurchase(String product) {
        try {
            // The user's email is passed as the developer payload, so it comes back inside the
            // purchase data. Any exception here, including from a null service or bundle, shows an
            // error dialog and is tracked.
            Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
                    product, "inapp", AccountHelpers.getEmail(activity));
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            if (pendingIntent != null) {
                // BUY_REQUEST must match the request code that AccountActivity.onActivityResult
                // checks. A null BUY_INTENT does nothing.
                activity.startIntentSenderForResult(pendingIntent.getIntentSender(), Resources.BUY_REQUEST, new Intent(), 0, 0, 0);
            }
        } catch (Exception e) {
            Dialogs.createError(activity, activity.getString(R.string.exception_in_app_purchase_start), false);
            new Exceptions().trackEvent(activity, e, "User clicked on a product, could not start purchase", mFirebaseAnalytics);
        }
    }

    private Boolean validateLoginTokenFor24Hours(LoginToken loginToken) {
        Date tomorrow = new Date();
        // 60 * 60 * 24 * 1000 is 86,400,000 ms, well inside int range. Example: a token expiring
        // in 30 hours passes, while one expiring in 10 hours fails and create sends the user to
        // login.
        tomorrow.setTime(System.currentTimeMillis() + (60 * 60 * 24 * 1000));  //24 hours from now
        return loginToken.getExpire().after(tomorrow);
    }
}
