/*
 * Logs every received broadcast and asks the CloudSyncState instance for this context to refresh,
 * without checking the intent's action.
 */
package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStorageSyncEnablerReceiver extends BroadcastReceiver {
	private static final Logger logger = LoggerFactory.getLogger(CloudStorageSyncEnablerReceiver.class);

	@Override
	public void onReceive(Context context, Intent intent) {
		logger.info("Got intent {}", intent);

		CloudSyncState.getInstance(context).refresh();
	}
}
