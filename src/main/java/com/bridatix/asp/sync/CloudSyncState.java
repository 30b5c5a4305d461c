/*
 * Keeps one process-wide flag saying whether cloud storage sync is on, derived from whether a
 * fixed package holds a fixed permission. getInstance lazily builds the single instance, whose
 * constructor reads the flag without broadcasting. Later refresh calls re-read it and send a local
 * broadcast with cloudEnabledStateChangedAction only when the flag actually flips, so receivers
 * read the new value through isEnabled.
 */
package com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudSyncState
{
    private static final Logger logger = LoggerFactory.getLogger(CloudSyncState.class);
    /**
     * Created lazily by getInstance; because that getter is synchronized, two first callers cannot
     * build two instances.
     */
    private static CloudSyncState instance;

    public static synchronized CloudSyncState getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new CloudSyncState(context);
        }
        return instance;
    }

    private final Context context;
    private boolean enabled;

    /**
     * Expands to "com.bridatix.asp.sync.CloudSyncState_ACTION_CLOUD_ENABLED_STATE_CHANGED".
     */
    public static final String cloudEnabledStateChangedAction = CloudSyncState.class.getName() + "_ACTION_CLOUD_ENABLED_STATE_CHANGED";

    private CloudSyncState(Context context)
    {
        // The application context is held so the singleton, which lives as long as the process,
        // does not hold on to an activity or service.
        this.context = context.getApplicationContext();
        // The initial read runs with broadcasting off, so creating the instance never notifies
        // listeners.
        updateEnabledState(false);
    }

    public final boolean isEnabled()
    {
        return enabled;
    }

    public final void refresh()
    {
        updateEnabledState(true);
    }

    /**
     * Synchronized so concurrent refresh calls check and flip the flag one at a time. A broadcast
     * goes out only on a real transition, for example false to true when the permission is newly
     * granted, and never when the state is unchanged.
     */
    private synchronized void updateEnabledState(boolean broadcastEnabledChange)
    {
        int permissionCheck = context.getPackageManager().checkPermission("com.samsung.android.sdk.samsunglink.permission.PRIVATE_ACCESS", "com.sec.pcw");
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            if (!enabled)
            {
                logger.info("Enabling cloud storage sync");
                enabled = true;

                if (broadcastEnabledChange)
                {
                    broadcastStateChange();
                }
            }
        }
        else if (enabled)
        {
            logger.info("Disabling cloud storage sync");
            enabled = false;

            if (broadcastEnabledChange)
            {
                broadcastStateChange();
            }
        }
    }

    private void broadcastStateChange()
    {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(cloudEnabledStateChangedAction));
    }
}
