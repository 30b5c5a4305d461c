/*
 * Relays an in-process cloud authentication failure to a broadcast that other apps can receive.
 * The single instance registers itself with LocalBroadcastManager when it is built, so getInstance
 * must be called before any local failure can be forwarded. onReceive copies the incoming extras
 * onto a new Intent carrying the SDK action and sends it, requiring the private access permission.
 */
package com.samsung.android.sdk.samsung.cloudstorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.samsung.android.sdk.samsunglink.SlinkConstants;

public class CloudStorageBroadcastManager extends BroadcastReceiver {
    private static CloudStorageBroadcastManager sInstance;

    private CloudStorageBroadcastManager(Context context) {
        // The application context is used so the long-lived registration does not hold on to the
        // caller's activity.
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .registerReceiver(this, new IntentFilter("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE"));
    }

    public static synchronized CloudStorageBroadcastManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CloudStorageBroadcastManager(context);
        }
        return sInstance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.bridatix.asp.sync.CLOUD_AUTHENTICATION_FAILURE".equals(intent.getAction())) {
            Intent i = new Intent(SlinkConstants.ACTION_CLOUD_AUTHENTICATION_FAILURE);
            // putExtras copies every extra of the local broadcast, so receivers get the same keys
            // the sender set.
            i.putExtras(intent);
            context.sendBroadcast(i, SlinkConstants.SAMSUNG_LINK_PRIVATE_ACCESS_PERMISSION);
        }
    }
}
