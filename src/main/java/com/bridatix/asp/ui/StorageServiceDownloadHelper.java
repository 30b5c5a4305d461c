/*
 * Builds a store intent from a fixed package name and starts it from the given activity. When no
 * store app is installed, the failure is only logged, so the caller never has to handle it.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.sec.pcw.util.DebugLog;

/**
 * Opens the store page of the storage service's own app, offered after a storage sign-up.
 */
public class StorageServiceDownloadHelper {

    /** Package of the storage service's app (the service signed up to by StorageServiceSignUpActivity). */
    private static final String STORAGE_SERVICE_PACKAGE = "com.sharpcast.sugarsync";

    /**
     * Held for the helper's whole lifetime; startDownload needs a live activity to start the
     * intent from.
     */
    private final Activity activity;

    public StorageServiceDownloadHelper(Activity activity) {
        this.activity = activity;
    }

    public void startDownload() {
        // The market scheme is handled by an installed store app. If none can take it,
        // startActivity throws ActivityNotFoundException, which the catch below logs.
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + STORAGE_SERVICE_PACKAGE));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("mfl_StorageServiceDownloadHelper", "::startDownload: no store to open " + intent);
        }
    }
}
