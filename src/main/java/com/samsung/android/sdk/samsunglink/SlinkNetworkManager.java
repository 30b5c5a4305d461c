package com.samsung.android.sdk.samsunglink;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.samsung.android.sdk.samsunglink.network.SlinkScsCoreConfig;

import java.lang.ref.WeakReference;

/**
 * Requests network refreshes, wake locks and configuration data from the Samsung Link platform.
 */
public final class SlinkNetworkManager {

	private static final String NETWORK_LOCK_SERVICE = "com.samsung.android.sdk.samsunglink.SlinkNetworkManager.NETWORK_LOCK_SERVICE";
	/**
	 * Single process-wide instance, created lazily under the class lock in getInstance().
	 */
	private static SlinkNetworkManager sInstance;
	private final Context mContext;

	public static final String BROADCAST_INITIALIZING_STATE_CHANGED = "com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED";

	/**
	 * Broadcast Action: wake locks held against the Samsung Link platform have been revoked.
	 */
	public static final String BROADCAST_WAKE_LOCKS_REVOKED = "com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_WAKE_LOCKS_REVOKED";

	public static final String EXTRA_INITIALIZING_STATE_CONNECTED = "SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED";
	public static final String EXTRA_INITIALIZING_STATE_FAILED = "com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_FAILED";
		
	private SlinkNetworkManager(Context context) {
		// Keeps the application context so the singleton never holds an activity or service; the
		// context from the first getInstance() call serves the whole process.
		mContext = context.getApplicationContext();
	}

	/**
	 * Synchronized so concurrent first calls create only one instance. A null context throws even
	 * when the instance already exists.
	 */
	public static synchronized SlinkNetworkManager getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		if (sInstance == null) {
			sInstance = new SlinkNetworkManager(context);
		}
		return sInstance;
	}

	/**
	 * Asks the Samsung Link platform to refresh its network state.
	 */
	public final void requestRefresh() {
		try {
			// An IllegalArgumentException from call() is read as the platform provider being
			// unavailable; the refresh is then skipped and only logged.
			mContext.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.NAME", null, null);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib", "::requestRefresh maybe platform is disabled");
		}
	}

	/**
	 * Asks the Samsung Link platform to refresh the given device.
	 * 
	 * @param deviceId
	 *            the device ID
	 * @see #requestRefresh()
	 */
	public final void requestRefresh(long deviceId) {
		// Capacity 1 matches the single device-ID argument.
		Bundle input = new Bundle(1);
		input.putLong(
				"com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID",
				deviceId
						);
		
		try {
			mContext.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.NAME", null, input);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib", "::requestRefresh(long) maybe platform is disabled");
		}
	}
	
	/**
	 * Creates a wake lock that binds to the Samsung Link platform's lock service while it is held.
	 * 
	 * Call release() on your wake lock when you are done with it, preferably in a finally clause.
	 * The wake lock is also released when the platform broadcasts {@link #BROADCAST_WAKE_LOCKS_REVOKED};
	 * check isHeld() to find out.
	 * 
	 * Typical usage:
	 * <pre>
	 * <code>
	 * SlinkWakeLock wl = nm.createWakeLock("your.package.tag");
	 * try {
	 *     wl.acquire();
	 *     ...
	 * } finally {
	 *     wl.release();
	 * }
	 * </code>
	 * </pre>
	 * 
	 * A wake lock that is finalized while still held is released and a warning is logged.
	 * 
	 * @param lockName
	 *            non-empty tag to identify your application.
	 */
	public final SlinkWakeLock createWakeLock(String lockName) {
		return new SlinkWakeLock(mContext, lockName);
	}
	
	/**
	 * Returns the platform's SCS core configuration, or null when the call throws, returns no
	 * bundle, or the bundle lacks "method_result".
	 */
	public final SlinkScsCoreConfig getScsCoreConfig() {
		SlinkScsCoreConfig result = null;
		Bundle methodResult = null;

		try {
			methodResult = mContext.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetScsCoreConfig.NAME", null, null);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib", "::getScsCoreConfig maybe platform is disabled");
		}
		
		if (methodResult != null) {
			// The class loader must be set before getParcelable() so the Bundle can unmarshal
			// SlinkScsCoreConfig, which is a library type rather than a framework type.
			methodResult.setClassLoader(SlinkScsCoreConfig.class.getClassLoader());
			result = methodResult.getParcelable("method_result");
		}

		return result;
	}
	
	public final boolean isInitialized() {
		boolean result = false;
		Bundle methodResult = null;

		try {
			methodResult = mContext.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.IsInitialized.NAME", null, null);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib", "::isInitialized maybe platform is disabled");
		}

		// An unreachable platform and a missing bundle both report false, the same as "not
		// initialized"; a bundle without the key also gives false.
		if (methodResult == null) {
			Log.e("slinklib", "::isInitialized result is null");
		} else {
			result = methodResult.getBoolean("method_result");
		}

		return result;
	}
	
	/**
	 * Sets the media type to prioritize when the Samsung Link platform syncs.
	 * @param mediaType
	 * 		media type defined in Samsung Link platform
	 */
	public final void setSyncMediaPriority(int mediaType) {
		Bundle input = new Bundle();
		input.putInt("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetSyncMediaTypePriority.INTENT_ARG_MEDIA_TYPE", mediaType);
		try {
			mContext.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.SetSyncMediaTypePriority.NAME", null, input);
		} catch (IllegalArgumentException e) {
			Log.e("slinklib", "::setSyncMediaPriority maybe platform is disabled");
		}		
	}

	/**
	 * Holds the platform lock by keeping a bound connection to its lock service. It is not
	 * reference counted: repeated acquire() calls bind once, and one release() drops the lock.
	 */
	public static final class SlinkWakeLock {

		private static final String TAG = "SlinkWakeLock";

		private final String tag;
		private final Context context;
		/**
		 * Exists only to hold the binding; its callbacks do nothing.
		 */
		private final ServiceConnection serviceConnection = new MyServiceConnection();
		/**
		 * Created once so that release() unregisters the same receiver instance that acquire()
		 * registered.
		 */
		private final WakeLockRevokedReceiver mWakeLockRevokedListener = new WakeLockRevokedReceiver(this);
		
		private boolean held = false;
		// Releases the lock with a warning if this wake lock is garbage collected while still held.
		private final Object finalizerGuardian = new Object() {
			@Override
			protected void finalize() throws Throwable {
				// Only this wake lock references the guardian, so the guardian becomes unreachable
				// together with it.
				if (isHeld()) {
					Log.w(TAG, "Wake lock finalized without being released!!! tag=" + tag);
					release();
				}
			}
		};

		/**
		 * A null or empty tag is rejected. The tag is used here only in log messages.
		 */
		private SlinkWakeLock(Context context, String tag) {
			if (TextUtils.isEmpty(tag)) {
				throw new IllegalArgumentException("tag must be non-empty");
			}
			this.tag = tag;
			this.context = context.getApplicationContext();
		}

		/**
		 * Shows the upgrade prompt first if the platform reports one, then binds.
		 * NetworkLockRequested is sent on every call, even when the lock is already held or
		 * binding failed.
		 */
		public final void acquire() {
			
        	final SlinkSignInUtils utils = SlinkSignInUtils.getInstance(context);
        	if (utils.isUpgradeAvailable()) {
	        	final Intent upgradeIntent = utils.getPlatformUpgradeIntent();
		        // NEW_TASK is required because the activity is started from an application
		        // context.
		        upgradeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        context.startActivity(upgradeIntent);
        	}
        	
			final Intent serviceIntent = new Intent(NETWORK_LOCK_SERVICE);
			serviceIntent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.NTSLockService"));
			// held is checked first so a second acquire() neither binds nor registers again. If
			// bindService() returns false, the lock stays unheld and no receiver is registered.
			if (!held && context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE)){
				IntentFilter mFilter = new IntentFilter();
				mFilter.addAction(BROADCAST_WAKE_LOCKS_REVOKED);
				// The receiver only accepts the revoke broadcast from senders holding the Samsung
				// Link broadcast permission.
				context.registerReceiver(mWakeLockRevokedListener, mFilter, 
						"com.samsung.android.sdk.samsunglink.permission.BROADCAST_SAMSUNG_LINK", null);
				// Set only after both binding and registration; release() relies on this to undo
				// exactly one of each.
				held = true;
			}
			try {
				context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.NetworkLockRequested.NAME", null, null);
			} catch (IllegalArgumentException e) {
				Log.e("slinklib", "::acquire maybe platform is disabled");
			}
			if (SlinkMediaStore.ENABLE_LOGGING) {
				Log.d(TAG, "::acquire success = " + held + " tag = " + tag);
			}
		}

		/**
		 * Only the first call after a successful acquire() does anything. The revoke receiver and
		 * the finalizer guardian also call this.
		 */
		public final void release() {
			if (held) {
				// Cleared first so isHeld() reports false even if unregistering throws.
				held = false;
				try {
					// Both calls share one try, so an IllegalArgumentException from either is
					// logged and not rethrown.
					context.unregisterReceiver(mWakeLockRevokedListener);
					context.unbindService(serviceConnection);
				} catch (IllegalArgumentException e) {
					Log.d(TAG, "::receiver/service already unregistered/unbind:" + e.getMessage());
				}
				if (SlinkMediaStore.ENABLE_LOGGING) {
					Log.d(TAG, "::release tag = " + tag);
				}
			}
		}

		public final boolean isHeld() {
			return held;
		}

		private static final class MyServiceConnection implements ServiceConnection {
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service) {
			}

			@Override
			public final void onServiceDisconnected(ComponentName name) {
			}
		}

		private static final class WakeLockRevokedReceiver extends BroadcastReceiver {
			/**
			 * A weak reference, so the registered receiver does not keep the wake lock reachable
			 * and stop the finalizer guardian from running.
			 */
			WeakReference<SlinkWakeLock> mOwner;

			private WakeLockRevokedReceiver(SlinkWakeLock mOwner) {
				this.mOwner = new WeakReference<SlinkWakeLock>(mOwner);
			}
			@Override
			public final void onReceive(Context context, Intent intent) {
				final SlinkWakeLock lock = mOwner.get();
				// If the wake lock has already been collected, the broadcast is ignored.
				if (null != lock) {
					final String action = intent.getAction();
					if( TextUtils.equals(action, BROADCAST_WAKE_LOCKS_REVOKED)) {
						if (SlinkMediaStore.ENABLE_LOGGING) {
							Log.d(TAG, "::mWakeLockRevokedListener.onReceive: Releasing wake lock tag= " + lock.tag + ". Received BROADCAST_WAKE_LOCKS_REVOKED");
						}
						lock.release();
					}
				}
			}
		}

	}


}
