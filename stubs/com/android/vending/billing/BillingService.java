// Stand-in for the Play Store's billing service on the phone, bound with
// "com.android.vending.billing.InAppBillingService.BIND". Prices come from stubs/products.csv, which
// the scanning service's stand-in reads too. Nothing is paid here: a purchase is paid only when a
// test calls PurchaseActivity.payNextPurchase(), and the paid tokens are what the service's Order
// checks.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingService extends Service {
    private static final Set<String> paid = new HashSet<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                String[] product = product(id);
                if (product != null)
                    try {
                        // Play's SKU details also carry type, title, description,
                        // price_amount_micros and price_currency_code; this stub sets only
                        // productId and price.
                        details.add(new JSONObject().put("productId", id).put("price", product[2]).toString());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
            }
            Bundle response = new Bundle();
            response.putInt("RESPONSE_CODE", 0);
            response.putStringArrayList("DETAILS_LIST", details);
            return response;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle response = new Bundle();
            if (product(sku) == null) {
                response.putInt("RESPONSE_CODE", 4);
                return response;
            }
            Intent purchase = new Intent(BillingService.this, PurchaseActivity.class)
                    .putExtra("productId", sku).putExtra("developerPayload", developerPayload);
            response.putInt("RESPONSE_CODE", 0);
            response.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingService.this, sku.hashCode(), purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return response;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (paid) {
                // Play takes ownership away once a purchase is consumed, so a second call gives 8;
                // here the token stays paid and every call gives 0.
                return paid.contains(purchaseToken) ? 0 : 8;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    static void recordPaid(String purchaseToken) {
        synchronized (paid) {
            paid.add(purchaseToken);
        }
    }

    public static boolean isPaid(String purchaseToken) {
        synchronized (paid) {
            return paid.contains(purchaseToken);
        }
    }

    /**
     * The signature the store gives purchase data: a digest of it, in Base64.
     */
    public static String sign(String purchaseData) {
        try {
            // Play signs purchase data with its RSA key, and that signature is checked against the
            // app's public key; this stub gives only a SHA-256 digest, which such a check will not
            // accept.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The rows of products.csv: {id, credits, price}.
     */
    public static List<String[]> products() {
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                BillingService.class.getResourceAsStream("/products.csv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; )
                if (!line.trim().isEmpty() && !line.startsWith("#"))
                    rows.add(line.split(","));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rows;
    }

    public static String[] product(String id) {
        for (String[] row : products())
            if (row[0].equals(id))
                return row;
        return null;
    }
}
