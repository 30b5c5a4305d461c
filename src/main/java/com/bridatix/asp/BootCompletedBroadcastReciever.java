/*
 * Handles a broadcast by writing one debug log line and returning at once. No service is started,
 * and the context and intent are left unused.
 */
package com.bridatix.asp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trap calls to BOOT_COMPLETED; only logs the broadcast.
 */
public class BootCompletedBroadcastReciever extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(BootCompletedBroadcastReciever.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("::onReceive: entered");
    }
}
