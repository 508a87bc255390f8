// Stand-in for the push service (play-services-gcm is not served): registering gives the app a
// registration id, and push() plays the push cloud's part, delivering a message for that id to the
// app as the broadcast its manifest's receiver declares.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final Map<String, Context> devices = new HashMap<>();
    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        // In this stub registering never fails and only the first sender id is used; GCM's own
        // register is a blocking network call that can throw IOException.
        String registrationId = senderIds[0] + ":" + UUID.randomUUID();
        synchronized (devices) {
            devices.put(registrationId, context);
        }
        return registrationId;
    }

    /**
     * Delivers the data to the device registered under the id. False for an unknown id.
     */
    public static boolean push(String registrationId, Bundle data) {
        Context device;
        synchronized (devices) {
            device = devices.get(registrationId);
        }
        if (device == null)
            return false;
        device.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .setPackage(device.getPackageName()).putExtras(data));
        return true;
    }
}
