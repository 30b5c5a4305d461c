/*
 * Tracks the device's current network mode and announces changes inside the app. A single
 * instance, made by getInstance, holds the last known mode. The event receiver handles
 * connectivity and Wi-Fi P2P actions, and the phone-state listener handles mobile data events;
 * both pass new modes into updateNetworkStatus. That method drops repeats, writes the mode onto
 * the local device in the data model and sends a local broadcast. Callers register the receiver
 * from getBroadcastReceiver with filters from the create*Filter methods, and call
 * registerPhoneStateListener to get mobile data events. Wearable connect and disconnect actions
 * are passed on to WearableDeviceManager on a background serial executor.
 */
package com.bridatix.asp.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsung.wearable.WearableDeviceManager;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.DeviceUtil;
import com.sec.pcw.util.DlnaUtils;

import java.util.HashMap;

public class BroadcastReceiverManager {
	private static final String TAG = "mfl_BroadcastReceiverManager";
	private static final AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_BROADCAST;

	/**
	 * The action name is this class's name plus a suffix. The intent carries no extras, so
	 * listeners read the new value through getNetworkMode.
	 */
	public static final String NETWORK_STATUS_CHANGED_ACTION = BroadcastReceiverManager.class.getName() + "_BROADCAST_NETWORK_STATUS_CHANGED";
	private static BroadcastReceiverManager instance = null;
	/**
	 * Static, and replaced on every registerPhoneStateListener call.
	 */
	private static TelephonyManager telephonyManager;

	/**
	 * Seeded from DeviceUtil when the instance is built, and afterwards changed only by
	 * updateNetworkStatus.
	 */
	private SlinkNetworkMode networkMode;

	private final HashMap<String, IntentFilter> filters = new HashMap<String, IntentFilter>();

	/**
	 * Synchronized so that concurrent first calls build a single instance. Only the first caller's
	 * context sets the starting mode; later contexts are ignored.
	 */
	public static synchronized BroadcastReceiverManager getInstance(Context context) {
		if (instance == null) {
			instance = new BroadcastReceiverManager(context);
		}
		return instance;
	}

	private BroadcastReceiverManager(Context context) {
		networkMode = DeviceUtil.getNetworkMode(context);
	}

	public final void updateNetworkStatus(Context context, SlinkNetworkMode newType) {

		// Enum identity check. For example, two CONNECTIVITY_ACTION events that both resolve to
		// the same mode produce one data model write and one broadcast.
		if (newType == networkMode) {
			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo(TAG, "::updateNetworkStatus:network status unchanged. Will suppress update.");
			}
			return;
		}
		DebugLog.logInfo(TAG, "::updateNetworkStatus: new type=" + newType + " old type=" + networkMode);
		// The field is set before the data model write and the broadcast, so a receiver that calls
		// getNetworkMode sees the new mode.
		networkMode = newType;

		@SuppressWarnings("deprecation")
		DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
		Device localDevice = deviceDataModel.getLocalDevice();
		// The local device record is changed and then handed back through updateDevice so that the
		// data model stores the new mode.
		localDevice.setNetworkMode(networkMode);
		deviceDataModel.updateDevice(localDevice);

		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		// LocalBroadcastManager delivers only to receivers inside this app's process.
		localBroadcastManager.sendBroadcast(new Intent(NETWORK_STATUS_CHANGED_ACTION));
	}

	public final void registerPhoneStateListener(Context context) {

		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Only data connection state is requested; the listener acts only when mobile data is
		// connected and active.
		telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);

	}

	/**
	 * Both actions the receiver uses for network state go into one filter, so a single
	 * registration covers them.
	 */
	public static IntentFilter createConnectivityFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		return intentFilter;
	}

	/**
	 * The action string must match the literal compared in onReceive, or the wearable branch never
	 * runs.
	 */
	public static IntentFilter createWearableConnectedFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SAMSUNG_LINK_ACTION_RECEIVE_WEARABLE_DEVICE_CONNECTED");
		return intentFilter;
	}

	public static IntentFilter createWearableDisconnectedFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("SAMSUNG_LINK_ACTION_RECEIVE_WEARABLE_DEVICE_DISCONNECTED");
		return intentFilter;
	}

	/**
	 * Returns the same receiver object every time, so registering and unregistering act on one
	 * instance.
	 */
	public final BroadcastReceiver getBroadcastReceiver() {
		DebugLog.logInfo(TAG, "getBroadcastReceiver: " + mEventReceiver.toString());
		return mEventReceiver;
	}

	private final BroadcastReceiver mEventReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo(TAG, "::mEventReceiver::onReceive:" + intent.getAction());
			}

			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				DebugLog.logInfo(TAG, "CONNECTIVITY_ACTION CHANGE");

				// The extra defaults to false when absent, so the mode is read from DeviceUtil
				// unless the system reports no network at all.
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				
				SlinkNetworkMode networkMode;
				if (noConnectivity) {
					networkMode = SlinkNetworkMode.OFF;
				} else {
					networkMode = DeviceUtil.getNetworkMode(context);
				}
				DlnaUtils.noOp();
				// The local networkMode shadows the field; the field itself changes only inside
				// updateNetworkStatus.
				updateNetworkStatus(context, networkMode);
			} else if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action) || Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)
					|| Intent.ACTION_MEDIA_MOUNTED.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)
					|| Intent.ACTION_SCREEN_ON.equals(action) || Intent.ACTION_SCREEN_OFF.equals(action)) {
				// media and screen events are ignored here
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				// A missing NetworkInfo extra is treated like a disconnection and clears the Wi-Fi
				// override.
				NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (networkInfo != null && networkInfo.isConnected()) {
					DebugLog.logInfo(TAG, "WIFI_P2P_CONNECTION");
					DeviceUtil.setWifiOverride(true);
				} else {
					DebugLog.logInfo(TAG, "WIFI_P2P_DISCONNECTION");
					DeviceUtil.setWifiOverride(false);
				}
			} else if ("SAMSUNG_LINK_ACTION_RECEIVE_WEARABLE_DEVICE_CONNECTED".equals(action)) {
				// The id is passed on as read, null included if the extra is absent.
				final String wdId = intent.getStringExtra("WearableDeviceManager.receive_wearable_device_id");
				DebugLog.logInfo(TAG, "::mHostManaverEventReceiver::onReceive::ACTION_RECEIVE_DEVICE_CONNECTED : " + wdId);
				// The update runs off the main thread. The serial executor runs connect and
				// disconnect tasks one at a time, in the order they were queued.
				new AsyncTask<String, Void, Object>() {
					@Override
					protected final Object doInBackground(String... params) {
						final String wdId = params[0];
						// True marks the wearable as connected; the disconnect branch passes
						// false.
						WearableDeviceManager.getInstance(context.getApplicationContext()).updateWearableDeviceNetworkMode2(wdId, true);
						return null;
					}
				}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, wdId);
			} else if ("SAMSUNG_LINK_ACTION_RECEIVE_WEARABLE_DEVICE_DISCONNECTED".equals(action)) {
				final String wdId = intent.getStringExtra("WearableDeviceManager.receive_wearable_device_id");
				DebugLog.logInfo(TAG, "::mHostManaverEventReceiver::onReceive::ACTION_RECEIVE_DEVICE_CONNECTED : " + wdId);
				new AsyncTask<String, Void, Object>() {
					@Override
					protected final Object doInBackground(String... params) {
						final String wdId = params[0];
						WearableDeviceManager.getInstance(context.getApplicationContext()).updateWearableDeviceNetworkMode2(wdId, false);
						return null;
					}
				}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, wdId);
			}
		}
	};

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {

		@Override
		public final void onDataConnectionStateChanged(int state, int networkType) {
			super.onDataConnectionStateChanged(state, networkType);

			// The type is mapped before the checks below, but it is only used when they pass.
			// Mapping also updates MobileNetworkType's fallback flag.
			SlinkNetworkMode type = MobileNetworkType.modeForNetworkType(networkType);
			DebugLog.logDebug(TAG, "Enter onDataConnectionStateChanged() : dataState:" + state + " networkType:" + networkType);

			// The listener has no context of its own, so it takes the application from
			// ServiceRegistry. A null result skips the event.
			ASPApplication context = ServiceRegistry.getService(ASPApplication.class);

			if (context == null) {
				DebugLog.logError(TAG, "context is null in mPhoneStateListener");
				return;
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo mobNetInfo = null;
			if (null != connectivityManager) {
				// If getActiveNetworkInfo throws, mobNetInfo stays null and the update is skipped.
				try {
					mobNetInfo = connectivityManager.getActiveNetworkInfo();
				} catch (Exception v_excep) {
					DebugLog.logError(TAG, "ConnectivityManager throws exception : " + v_excep);
				}
			}

			// Updates only when data is connected and the active network is mobile. For example,
			// while Wi-Fi is the active network, mobile type changes are ignored here.
			if (state == TelephonyManager.DATA_CONNECTED && mobNetInfo != null
					&& mobNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				updateNetworkStatus(context, type);
			}
		}
	};

	/**
	 * @return the current network type
	 */
	public final SlinkNetworkMode getNetworkMode() {
		return networkMode;
	}
}
