// Stand-in for the Play Store's purchase screen that BUY_INTENT opens. Nobody pays here: the
// purchase comes back as RESPONSE_CODE 1 (user canceled) unless a test has called
// payNextPurchase(); then it comes back paid, with the purchase data and its signature.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PurchaseActivity extends Activity {
    private static boolean payNext;

    /**
     * For tests only: the next purchase screen opened is paid.
     */
    public static synchronized void payNextPurchase() {
        payNext = true;
    }

    private static synchronized boolean takePayment() {
        boolean paying = payNext;
        payNext = false;
        return paying;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        if (takePayment()) {
            String token = UUID.randomUUID().toString();
            String data;
            try {
                // Play's purchase data also carries orderId, packageName, purchaseTime and
                // purchaseState; this stub sets only productId, purchaseToken and
                // developerPayload.
                data = new JSONObject().put("productId", getIntent().getStringExtra("productId"))
                        .put("purchaseToken", token)
                        .put("developerPayload", getIntent().getStringExtra("developerPayload")).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            BillingService.recordPaid(token);
            result.putExtra("RESPONSE_CODE", 0);
            result.putExtra("INAPP_PURCHASE_DATA", data);
            result.putExtra("INAPP_DATA_SIGNATURE", BillingService.sign(data));
        } else {
            result.putExtra("RESPONSE_CODE", 1);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
