package com.bridatix.asp.cloudstorage.api.sync;

import android.content.Intent;

/**
 * Callbacks through which a CloudStorageSync reaches the hosting app.
 */
public interface CloudStorageAppDelegate {
    // Ask the app to start the sync.
    void requestSync();

    void sendBroadcastMessage(Intent broadcast);
}
