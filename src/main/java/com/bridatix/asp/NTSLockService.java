package com.bridatix.asp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.sync.PresenceSyncManager;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import pcloud.net.nat.NetworkTraversal;

import java.io.IOException;
import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binding requests a device list sync and starts at most one InitThread at a time. That thread
 * starts the NTS core and asks for an update check.
 */
public class NTSLockService extends Service {
	private static final Logger logger = LoggerFactory.getLogger(NTSLockService.class);

	/** Whether {@link #onBind(Intent)} has been called and {@link #onUnbind(Intent)} has not been called */
	private static volatile boolean bound;
	/**
	 * Never reset once set.
	 */
	private static volatile boolean everBound;

	/**
	 * Single permit: a bind during a running init skips init instead of queueing. The permit is
	 * released in finally, so a failed init never blocks later binds.
	 */
	private static final Semaphore initSemaphore = new Semaphore(1);
	private final Binder binder = new Binder();

	@Override
	public IBinder onBind(final Intent intent) {
		logger.trace("::onBind: called");
		bound = true;
		everBound = true;

		// request a sync
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.bridatix.asp.sync.DeviceListSyncManager.SYNC_ON_WAKELOCK"));

		// check if initialization can be run, if so, run it
		if (initSemaphore.tryAcquire()) {
			// need to init
			new InitThread(initSemaphore, this).start();
		} else {
			logger.debug("::onBind: Skipping initialization - another init thread is already running");
		}

		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		logger.trace("::onUnbind: called");
		bound = false;
		// Returning false means onRebind is never requested.
		return false;
	}

	/** Whether {@link #onBind(Intent)} has been called and {@link #onUnbind(Intent)} has not been called */
	public static boolean isBound() {
		return bound;
	}

	/** Whether {@link #onBind(Intent)} has been called at least once */
	public static boolean isEverBound() {
		return everBound;
	}

	private static final class InitThread extends Thread {
		private final Context context;
		private final Semaphore semaphore;

		private InitThread(final Semaphore semaphore, final Context context) {
			this.semaphore = semaphore;
			// Holds the application context so the thread does not keep the service alive.
			this.context = context.getApplicationContext();
		}

		@Override
		public final void run() {
			try {
				logger.debug("::InitThread.run: executing initialization");
				super.run();

				// when signed in, send a wake-up push and start the NTS core
				try {

					final SlinkSignInUtils signInUtils = SlinkSignInUtils.getInstance(context);
					// The wake-up push and core start happen only when signed in. An IOException
					// here is logged, and the update request still runs.
					if (signInUtils.isSignedIn()) {
						// Send a wake-up push to other devices signed into their accounts
						logger.trace("::InitThread.run: broadcast PresenceManager.BROADCAST_SEND_WAKE_UP_PUSH");
						LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(PresenceSyncManager.ACTION_SEND_WAKE_UP_PUSH));
						final NetworkTraversal ntsManager = NetworkTraversal.getInstance(context);
						ntsManager.startCore();
					}
				} catch (IOException e) {
					logger.warn("::NTSLockService.InitThread: trouble in init thread: ", e);
				}

				// tell cas to check for an update
				try {
					// Sent whether or not the user is signed in. ContentAggregatorService acts on
					// it only after login.
					Intent i = new Intent(context, ContentAggregatorService.class);
					i.setAction("com.samsung.android.sdk.samsunglink.ContentAggregatorService.UPDATE_CHECK");
					context.startService(i);
				} catch (Exception e) {
					logger.warn("::NTSLockService - update reqeust failed: ", e);
				}
			}
			finally {
				semaphore.release();
			}
		}
	}
}
