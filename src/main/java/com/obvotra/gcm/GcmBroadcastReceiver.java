/*
 * Copies each pushed message's five extras into a new "unique_name" broadcast, converting the two
 * counts from strings to ints on the way.
 */
package com.obvotra.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives each pushed in-progress result and hands it on to ResultsActivity as the "unique_name"
 * broadcast. Pushed values arrive as text; the counts are handed on as numbers.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent result = new Intent("unique_name");
        result.putExtra("PID", intent.getStringExtra("PID"));
        // Integer.parseInt throws NumberFormatException when a count is absent or not a whole
        // number, so each push must carry both counts as digits.
        result.putExtra("percents", Integer.parseInt(intent.getStringExtra("percents")));
        result.putExtra("numberOfCopiedWords", Integer.parseInt(intent.getStringExtra("numberOfCopiedWords")));
        result.putExtra("CompareUrl", intent.getStringExtra("CompareUrl"));
        result.putExtra("url", intent.getStringExtra("url"));
        context.sendBroadcast(result);
    }
}
