/*
 * Sends notifications to the other devices in the device data model. scheduleRefresh sends
 * content-changed notifications at a limited rate: the first call notifies at once, and later
 * calls within a one-minute window are merged into one notification at the end of the window.
 * notifyDeviceListChange sends a device-list-changed notification after twenty seconds. Every
 * network post runs on one single-thread executor, so posts run one at a time and off the
 * handler's thread.
 */
package com.bridatix.asp.sync;

import android.os.Handler;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.util.DebugLog;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class DeviceNotificationManager {

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	private static final String TAG = "mfl_MflNotificationManager";

	/**
	 * A no-argument Handler binds to the creating thread's Looper, so the delayed runnables run on
	 * that thread.
	 */
	private final Handler handler = new Handler();
	private Runnable refreshRunnable = null;
	private boolean refreshPending = false;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private Runnable pendingDeviceChange = null;

	public DeviceNotificationManager() {
	}

	/**
	 * Example: a call at t=0 notifies now and schedules a check for 60 s; a call at 20 s cancels
	 * that check, sets the pending flag and reschedules it for 80 s; at 80 s one notification is
	 * sent and the state is cleared, so the next call notifies at once.
	 */
	public final void scheduleRefresh() {
		if (refreshRunnable == null) {
			pokeAllDevices();
		} else {
			handler.removeCallbacks(refreshRunnable);
			refreshPending = true;
		}

		refreshRunnable = new Runnable() {
			@Override
			public void run() {
				if (refreshPending) {
					pokeAllDevices();
					refreshPending = false;
				}
				refreshRunnable = null;
			}
		};

		final long delayMillis = TimeUnit.MINUTES.toMillis(1);
		handler.postDelayed(refreshRunnable, delayMillis);
	}

	/**
	 * Skips the local device by reference and queues one task for each other device; only online
	 * sync servers get a content-changed post carrying the local peer ID. Failures are logged and
	 * not retried.
	 */
	private void pokeAllDevices() {
		final Set<Device> devices = DeviceDataModel.getInstance().getDevices();
		final Device localDevice = DeviceDataModel.getInstance().getLocalDevice();
		for (final Device device : devices) {
			if (device != localDevice) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
						if (device.isSyncServer() && device.isOnline()) {
							// The local peer ID is read when the task runs, not when it is queued.
							final String localPeerId = localDevice.getPeerId();
		                    if (device.isOnline()) {
								try {
									final JSONObject json = new JSONObject();
									json.put("PeerId",localPeerId);
									NtsUtils.getInstance().post(device,"/v1/media/notification/contentChanged",json);
								} catch (final Exception e) {
									if (logLevel.value() <= Log.DEBUG) {
										DebugLog.logDebugWithThrowable(TAG, "::doNTSPoke: Error sending NTS content changed notification to device: " + device.getName(), e);
									}
									if (logLevel.value() <= Log.VERBOSE) {
										DebugLog.logVerboseWithThrowable(TAG, "::doNTSPoke: Error sending NTS content changed notification to device peerId: " + device.getPeerId(), e);
									}
								}
		                    }
						}
                    }
                });
			}
		}
	}
	/**
	 * Captures the changed device and its sign-in flag in a runnable that calls
	 * pokeDeviceListChange after twenty seconds.
	 */
	public final void notifyDeviceListChange(final Device changedDevice,final boolean isSignedIn) {

        DebugLog.logInfo(TAG,"deviceListChange : "+changedDevice.getAliasName());
        DebugLog.logInfo(TAG,"isWebStorageSignedIn : "+isSignedIn);
        pendingDeviceChange = new Runnable() {
		@Override
		public void run() {
			pokeDeviceListChange(changedDevice,isSignedIn);
		}
		};
		handler.removeCallbacks(pendingDeviceChange);

		final long delayMillis = TimeUnit.SECONDS.toMillis(20);
		handler.postDelayed(pendingDeviceChange, delayMillis);
	}

	/**
	 * Public, so it can also be called directly with no delay; it sends the web storage type and
	 * sign-in flag to every other online device that has the SLINK transport.
	 */
	public final void pokeDeviceListChange(final Device changedDevice,final boolean isSignedIn) {
		final Set<Device> devices = DeviceDataModel.getInstance().getDevices();
		final Device localDevice = DeviceDataModel.getInstance().getLocalDevice();
		for (final Device device : devices) {
			if (device != localDevice) {
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
						if (device.hasTransportType(SlinkDeviceTransportType.SLINK)
							&& device.isOnline()) {
		                    if (device.isOnline()) {
								try {
									DebugLog.logInfo(TAG, "doNTSDeviceListPoke");
									final JSONObject json = new JSONObject();
									json.put("SPName",changedDevice.getWebStorageType());
									json.put("IsSignin",isSignedIn);
									NtsUtils.getInstance().post(device,"/v1/media/notification/deviceListChanged",json);
								} catch (final Exception e) {
									if (logLevel.value() <= Log.DEBUG) {
										DebugLog.logDebugWithThrowable(TAG, "::doNTSDeviceListPoke: Error sending NTS content changed notification to device: " + device.getName(), e);
									}
									if (logLevel.value() <= Log.VERBOSE) {
										DebugLog.logVerboseWithThrowable(TAG, "::doNTSDeviceListPoke: Error sending NTS content changed notification to device peerId: " + device.getPeerId(), e);
									}
								}
		                    }
						}
                    }
                });
			}
		}
	}
}
