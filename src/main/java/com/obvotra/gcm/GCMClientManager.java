/*
 * Registers the device for push messages and keeps the registration id in the private "GCM"
 * preferences. GCMRegister is the entry point: it builds a manager around the activity and returns
 * if getRegistrationId finds an id. Otherwise it runs register, which asks GoogleCloudMessaging
 * for an id and stores it. A failed registration stores nothing, so the next GCMRegister call
 * tries again.
 */
package com.obvotra.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers the device with the push service once and keeps the registration id, which scans
 * send so that their in-progress results are pushed to this device.
 */
public class GCMClientManager {
    private static final String SENDER_ID = "obvotra-scans";
    private static final String PROPERTY_REG_ID = "registration_id";
    private Activity activity;

    public GCMClientManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * Registers when no id is kept yet. From the UI thread the registration runs in the
     * background; from a worker thread it runs at once.
     */
    public static void GCMRegister(Activity activity) {
        final GCMClientManager manager = new GCMClientManager(activity);
        // The empty string is the "not registered" marker, because getRegistrationId falls back to
        // it when nothing is stored.
        if (!manager.getRegistrationId().equals(""))
            return;
        Runnable register = new Runnable() {
            @Override
            public void run() {
                manager.register();
            }
        };
        // register makes a blocking network call, which Android forbids on the main thread. Only
        // there is the call moved to a pool thread.
        if (Looper.myLooper() == Looper.getMainLooper())
            AsyncTask.THREAD_POOL_EXECUTOR.execute(register);
        else
            register.run();
    }

    /**
     * The kept registration id, or "" when the device is not registered.
     */
    public String getRegistrationId() {
        return getPreferences().getString(PROPERTY_REG_ID, "");
    }

    private void register() {
        try {
            String regId = GoogleCloudMessaging.getInstance(activity).register(SENDER_ID);
            // commit writes synchronously. That is acceptable here because register never runs on
            // the main thread: GCMRegister hands it to the pool when called there.
            getPreferences().edit().putString(PROPERTY_REG_ID, regId).commit();
        } catch (IOException e) {
            // Left unregistered: scans then report that real-time results are unavailable.
        }
    }

    private SharedPreferences getPreferences() {
        return activity.getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }
}
