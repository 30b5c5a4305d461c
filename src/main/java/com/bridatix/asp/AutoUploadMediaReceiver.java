/*
 * Starts ContentAggregatorService as a started service, not a bound one, whenever this receiver
 * gets any broadcast. The intent is logged first, and its action is neither checked nor passed on.
 */
package com.bridatix.asp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoUploadMediaReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger(AutoUploadMediaReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.info("::onReceive intent:{}", intent);

        // full start up, started rather than bound
        Intent intent2 = new Intent(context, ContentAggregatorService.class);
        context.startService(intent2);
    }
}
