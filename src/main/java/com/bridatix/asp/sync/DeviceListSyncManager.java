/*
 * Keeps the local device table in step with the user's registered-device list on the server.
 * Broadcast intents reach doSync2, which decides whether a sync may run and calls syncDeviceList.
 * That method fetches the list with fetchDeviceInfoList and merges it into DeviceDataModel with
 * processDeviceList, which saves matched or new devices and deletes local ones the server no
 * longer lists. For sign-in syncs it also decides the sign-in outcome and broadcasts it.
 * lastWakelockSyncTime is shared between the gate in doSync2 and processDeviceList, and limits
 * wake-lock syncs to one per 30 minutes.
 */
package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.NTSLockService;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.services.UserPortalManager;
import com.solvalor.seclib.PeerInfo;
import com.samsung.android.sdk.samsung.SamsungPrefs;
import com.samsung.android.sdk.samsung.wearable.WearableDeviceManager;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.DeviceUtil;
import pcloud.net.nat.NetworkTraversal;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asynchronously retrieves device list information and adds it to the database.
 */
@SuppressWarnings("deprecation")
public class DeviceListSyncManager extends AbstractSyncManager {
	
	private static final Logger logger = LoggerFactory.getLogger(DeviceListSyncManager.class);

	private static final String TAG = "mfl_DeviceListSyncManager";
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	public static final String ACTION_SYNC_ON_WAKE_LOCK = "com.bridatix.asp.sync.DeviceListSyncManager.SYNC_ON_WAKELOCK";
	public static final String ACTION_SYNC_ON_SIGN_IN = "com.bridatix.asp.sync.DeviceListSyncManager.SIGN_IN_SYNC";
	public static final String ACTION_SYNC_ON_NEW_DEVICE_REGISTERED = "SYNC_ON_NEW_DEVICE_REGISTERED_INTENT";
	public static final String ACTION_SYNC_ON_REFRESH_ALL = "com.bridatix.asp.DataModel.REFRESH_ALL";
	public static final String ACTION_SYNC_ON_DEVICE_LIST_REQUEST_VIA_PUSH = "com.bridatix.asp.sync.DeviceListSyncManager.DEVICE_LIST_REQUEST_VIA_PUSH";
	public static final String BROADCAST_SIGN_IN_SYNC_FINISHED = "com.bridatix.asp.sync.DeviceListSyncManager.BROADCAST_SIGN_IN_SYNC_FINISHED";
	public static final String EXTRA_SIGN_IN_RESULT = "com.bridatix.asp.sync.DeviceListSyncManager.EXTRA_SIGN_IN_RESULT";

	/**
	 * Minimum gap between wake-lock-triggered syncs: 30 minutes, which is 1,800,000 ms.
	 */
	private static final long syncIntervalMillis = TimeUnit.MINUTES.toMillis(30);

	/**
	 * Lazily created singleton; it is only read and written inside the synchronized getInstance.
	 */
	private static DeviceListSyncManager instance = null;

	/**
	 * Time of the last processed wake-lock sync, on the SystemClock.elapsedRealtime scale. It is
	 * zeroed in onStart and set only at the end of processDeviceList, so a wake-lock sync whose
	 * fetch returned nothing does not start the 30-minute wait.
	 */
	private long lastWakelockSyncTime = 0L;
	
	/**
	 * Starts a sync when a status change arrives for a peer ID that the data model does not know
	 * yet; peers in the blacklist are ignored.
	 */
	private final BroadcastReceiver peerStatusChangedReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Assumes the broadcast carries a PeerInfo under PEER_INFO_EXTRA.
			PeerInfo peerInfo = (PeerInfo) intent.getExtras().get("PEER_INFO_EXTRA");
			String peerId = peerInfo.getPeer_id();

			if(DeviceDataModel.getInstance().getDeviceByUuid(peerId) == null) {
				// if we don't know about this guy, then he's likely a newly-registered device. 

				DeviceDataModel.PeerIdBlacklist blacklist = DeviceDataModel.PeerIdBlacklist.getInstance(context);

				if(blacklist.isBlacklisted(peerId)) {
					logger.debug("::peerStatusChangedListener: Received status change for blacklisted peer ID: {}. Skipping sync.",peerId);
				}
				else {
					logger.debug("::peerStatusChangedListener: A new device may have been registered - peer ID: {}",peerId);
					// Adding the peer before requesting the sync means later status changes for
					// the same ID should hit the blacklisted branch above instead of requesting
					// another sync.
					blacklist.add(peerId);
					requestSync2(new Intent(ACTION_SYNC_ON_NEW_DEVICE_REGISTERED));
				}
			}
		}
	};

	/**
	 * On a master-reset broadcast the manager stops itself, which also unregisters both local
	 * receivers in onStop.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent rxIntent) {
			stop(rxIntent);
		}
	};

	/**
	 * Throws on a null context even when the instance already exists. The first non-null context
	 * passed in is the one kept.
	 */
	public static synchronized DeviceListSyncManager getInstance(Context context) {
		if(context == null) {
			throw new NullPointerException();
		}
		if(instance == null) {
			instance = new DeviceListSyncManager(context);
		}
		return instance;
	}

	private DeviceListSyncManager(Context context) {
		super(context);
	}

	@Override
	protected final Collection<IntentFilter> getIntentFilters2() {
		Collection<IntentFilter> filters = super.getIntentFilters2();
		filters.add(new IntentFilter(ACTION_SYNC_ON_REFRESH_ALL));
		filters.add(new IntentFilter(ASPApplication.goHomeAction));
		filters.add(new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH"));
		filters.add(new IntentFilter(ACTION_SYNC_ON_WAKE_LOCK));		
		return filters;
	}

	@Override
	protected final void onStart(Intent intent) {
		super.onStart(intent);

		// A fresh start clears the throttle, so the first wake-lock sync after starting is never
		// skipped.
		lastWakelockSyncTime = 0L;

		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		// These registrations are paired with the unregistrations in onStop; both receivers use
		// the local broadcast manager.
		localBroadcastManager.registerReceiver(peerStatusChangedReceiver,
				new IntentFilter(LifecycleManagingNetworkTraversal.PEER_STATUS_CHANGED_ACTION));
		localBroadcastManager.registerReceiver(refreshReceiver, new IntentFilter(ASPApplication.masterResetAction));
	}

	@Override
	protected final void onStop(Intent intent) {
		super.onStop(intent);

		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.unregisterReceiver(peerStatusChangedReceiver);

		localBroadcastManager.unregisterReceiver(refreshReceiver);
	}

	private static boolean isWakelockSyncIntent(Intent intent) {
		return intent != null && ACTION_SYNC_ON_WAKE_LOCK.equals(intent.getAction());
	}

	@Override
	protected final void doSync2(Intent intent) {
		if(intent != null) {
			DebugLog.logDebug(TAG, "DeviceListSync due to " + intent.getAction());
		} else {
			DebugLog.logDebug(TAG, "DeviceListSync due to " + intent);
		}

		final boolean getDeviceList = intent != null && ACTION_SYNC_ON_DEVICE_LIST_REQUEST_VIA_PUSH.equals(intent.getAction());
		final boolean signIn = intent != null && ACTION_SYNC_ON_SIGN_IN.equals(intent.getAction());
		// Refresh-all counts as explicit only while the user is signed in; otherwise it goes
		// through the same gates as other triggers.
		final boolean getUserDevice = intent != null && ACTION_SYNC_ON_REFRESH_ALL.equals(intent.getAction()) && SlinkSignInUtils.getInstance(context).isSignedIn();
		if(!getDeviceList && !signIn && !getUserDevice) {
			// unless the sync is explicitly requested, only sync if someone has requested the NTS lock
			if(!NTSLockService.isEverBound()) {
				DebugLog.logDebug(TAG, "DeviceList skipping since no one has requested NTS Lock");
				return;
			}

			// Don't do the sync on wakelock intent unless at least 30 minutes has elapsed from the last sync.
			if(isWakelockSyncIntent(intent)){
				final long elapsedMillis = SystemClock.elapsedRealtime();
				// Example: if the last wake-lock sync was at elapsed time 1,000,000 ms, wake-lock
				// intents are skipped until elapsedRealtime reaches 2,800,000 ms.
				if(lastWakelockSyncTime + syncIntervalMillis > elapsedMillis) {
					return;
				}
			}			
		}

		// Stays 1 (failed) if syncDeviceList is interrupted, so sign-in listeners still get a
		// result.
		int signInResult = 1;
		try {
			signInResult = syncDeviceList(intent);
		} catch (InterruptedException e) {
			if(logLevel.value() <= Log.ERROR) { 
				DebugLog.logErrorWithThrowable(TAG, "Interrupted while syncing device list", e);
			}
		}

		// Only sign-in syncs broadcast a finish event, carrying the 0, 1 or 2 result described at
		// syncDeviceList.
		if(isSignInSync(intent)) {
			// notify that the sign-in sync is complete
			DebugLog.logDebug(TAG, "Broadcasting BROADCAST_SIGN_IN_SYNC_FINISHED - EXTRA_SIGN_IN_RESULT=" + signInResult);
			final Intent signInSyncIntent = new Intent(BROADCAST_SIGN_IN_SYNC_FINISHED);
			signInSyncIntent.putExtra(EXTRA_SIGN_IN_RESULT, signInResult);
			LocalBroadcastManager.getInstance(context).sendBroadcast(signInSyncIntent);
		}
	}

	//returns an int value meaning :
	//0: signin success
	//1: signin failed
	//2: max number of device is exceeded
	private int syncDeviceList(Intent intent) throws InterruptedException {
		// Stays 1 when the list cannot be fetched or processing throws. Otherwise it takes
		// whatever processDeviceList returns.
		int signInResult = 1;

		// assume failure
		// set to success only when we've updated the devices in the database
		boolean status = true;
		// status is true while the sync counts as failed. It becomes false only after
		// processDeviceList returns, and the finally block uses it to choose between scheduling a
		// retry and resetting the retry count.
		try {
			final DeviceDataModel dataModel = DeviceDataModel.getInstance();
			if(logLevel.value() <= Log.INFO) {
				DebugLog.logInfo(TAG, "Syncing device list. prev#: " + dataModel.getDevices().size());
			}
			JSONArray deviceList = null;
			try {
				deviceList = fetchDeviceInfoList();
				if (deviceList != null) {
					signInResult = processDeviceList(dataModel, deviceList, intent);
					status = false; //success
				} else {
					DebugLog.logInfo(TAG, "::syncDeviceList:syncDeviceInfoListFWK returns null ");
				}
			} catch (Exception e) {
				if(logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebugWithThrowable(TAG, "::syncDeviceList:Trouble syncing device info list",e);
				}
			}

			// The wearable list is requested on every pass, whether or not the device list sync
			// succeeded. Failures here are only logged and do not affect the retry decision.
			try {

				WearableDeviceManager wdm = WearableDeviceManager.getInstance(context);
				wdm.getWearableDevice("WearableDeviceManager.getWearableList");

			} catch(Exception e) {
				DebugLog.logError(TAG, "::syncDeviceList: can't find WearableDeviceManager " + e);
			}
		}finally {
			if (status) {
				// request an automatic retry
				scheduleRetry(intent);
			} else {
				resetRetryCount();
			}
		}
		return signInResult;
	}
	
	/**
	 * Returns null when there is no auth info or user ID, when the server response is empty, or
	 * when parsing fails. Otherwise it returns the deviceInfo entries as a JSONArray.
	 */
	private JSONArray fetchDeviceInfoList(){
		JSONArray deviceList = null;

		final AuthInfo authInfo = AccessManager.getInstance(context).requestAuthInfo();
		if (authInfo != null && !StringUtils.isEmpty(authInfo.getUserId())) {
			final UserPortalManager userPortalMgr = UserPortalManager.getInstance(context);
			final String deviceInfoListResponse = userPortalMgr.getRegisteredDeviceList();
			if (!StringUtils.isEmpty(deviceInfoListResponse)) {
				try {
					final JSONObject deviceListRoot = new JSONObject(deviceInfoListResponse);
					// The deviceInfoList value is itself a JSON string and is parsed a second time
					// below.
					final String registeredAllDeviceInfoList = deviceListRoot.optString("deviceInfoList");

					if (registeredAllDeviceInfoList == null) {
						if (logLevel.value() <= Log.ERROR) {
							DebugLog.logError(TAG,"FWK: No 'registeredAllDeviceInfoList' value in device list json response");
						}
					} else {
						try {
							final JSONObject deviceInfoList = new JSONObject(
									registeredAllDeviceInfoList);
							/*
							 * XML to JSON parsing set both data in a single list, so
							 * if only one exist, it creates a single object.
							 */
							deviceList = deviceInfoList.optJSONArray("deviceInfo");
							// deviceInfo is not an array, so it is treated as a single object and
							// wrapped in a one-element array.
							if (deviceList == null) {

								final String deviceInfoList2 = deviceInfoList
										.optString("deviceInfo");
								if (deviceInfoList2 != null) {
									try {
										final JSONObject deviceInfoListsecond = new JSONObject(deviceInfoList2);
										final JSONArray newanotheroj = new JSONArray();
										newanotheroj.put(deviceInfoListsecond);
										if (logLevel.value() <= Log.VERBOSE) {
											DebugLog.logVerbose(TAG,
													"::syncDeviceInfoListFWK: NEWJSON : "
															+ newanotheroj.toString());
										}
										deviceList = newanotheroj;

									} catch (JSONException e) {
										if (logLevel.value() <= Log.ERROR) {
											DebugLog.logError(TAG,"FWK: No 'list' value in device list json response");
										}
									}
								} else {
									if (logLevel.value() <= Log.ERROR) {
										DebugLog.logError(TAG,"FWK: No 'list' value in device list json response");
									}
								}

							}
						} catch (JSONException e) {
							if (logLevel.value() <= Log.ERROR) {
								DebugLog.logErrorWithThrowable(TAG,"Trouble parsing 'registeredAllDeviceInfoList' value: "+ registeredAllDeviceInfoList, e);
							}
						}
					}
				} catch (Exception e) {
					if (logLevel.value() <= Log.ERROR) {
						DebugLog.logErrorWithThrowable(TAG, "Trouble syncing device list", e);
					}
					try {
						userPortalMgr.addOspDevice(authInfo);
					} catch(IOException err) {
						if(logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebug(TAG, "::syncDeviceInfoListFWK: failed to addOSPDevice" + err.getMessage());
						}
					} catch(JSONException err){
						if(logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebug(TAG, "::syncDeviceInfoListFWK: failed to addOSPDevice" + err.getMessage());
						}
					}
				}
			}
		} else {
			if(logLevel.canLog(3)) {
				DebugLog.logDebug(TAG, "::syncDeviceInfoListFWK: authInfo is null.");
			}	
		}
		return deviceList;
	}
	
	/**
	 * Merges the server list into the data model and returns the sign-in result. Existing devices
	 * are first put into two maps of removal candidates; each server entry that matches is taken
	 * out of them, and whatever remains at the end is deleted. Web storage devices are never
	 * candidates, so they are never deleted here.
	 */
	private int processDeviceList(DeviceDataModel dataModel, JSONArray deviceList, Intent intent){

		Device local = null;		
		// Fixed pattern and locale, so parsing registrationDate does not depend on the device
		// locale.
		final SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.UK);
		Device latestUnregisteredPhone = null;
		Device latestUnregisteredTab = null;
		boolean nameChanged = false;
		boolean hasThisDevice = false;
		// Non-wearable candidates are keyed by eimei. A later device with the same eimei replaces
		// the earlier one in the map.
		Map<String,Device> leftovers = new HashMap<String,Device>(); // key: eimei, value: device (leftovers)
		Map<String,Device> wearableDeviceLists = new HashMap<String,Device>(); // key: hostPeerId-deviceUniqueId, value: device (leftovers)			

		final ASPApplication aspApplication = ServiceRegistry.getService(ASPApplication.class);

		final Collection<Device> allDevices = dataModel.getDevices();
		for (Device device : allDevices) {
			if (device.getTransportType() != SlinkDeviceTransportType.WEB_STORAGE) {
				if(device.getTransportType() == SlinkDeviceTransportType.WEARABLE) {
					// Wearables are keyed by host peer ID plus unique ID, the same key the server
					// entry builds from parentDevice and dvceUnqId further down.
					String key = device.getHostPeerId()+"-"+device.getDeviceUniqueId();		
					wearableDeviceLists.put(key, device);
				} else {
					leftovers.put(device.getEimei(), device);
				}
			}
		}

		// normalized register id of this device
		final String localEimei = KeyProvider.getNormalizedRegisterId(aspApplication);

		for(int i = 0; i < deviceList.length(); i++) {
			final JSONObject obj = deviceList.optJSONObject(i);

			// The type string for parsePhysicalType comes from dvceTpCd. A non-empty modelType
			// overrides it, and a softwareVersion starting with "WP" overrides both.
			String dvceMOdelName = obj.optString("dvceTpCd");
			String modeltype = obj.optString("modelType");
			String swver = obj.optString("softwareVersion");

			if(!StringUtils.isEmpty(modeltype)) {
				dvceMOdelName = modeltype;
			}

			if(!StringUtils.isEmpty(swver)) 
				if(StringUtils.startsWithIgnoreCase(swver, "WP")) {
					dvceMOdelName = "PHONE DEVICE WINDOWS";
				}
			
			final SlinkDevicePhysicalType physicalType = DeviceDataModel.parsePhysicalType(dvceMOdelName);
			final boolean enableDevice = "Y".equalsIgnoreCase(obj.optString("enableFlag"));
			final String rawEimei = obj.optString("dvcePhslAddrTxt");
			final String ourPeerId = dataModel.getLocalDevice().getEimei();

			// Entries without a dvcePhslAddrTxt cannot be matched and are skipped, so they neither
			// create nor keep a device.
			if (StringUtils.isEmpty(rawEimei)) {
				if(logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "Ignoring deviceInfo because 'deviceImei' property not found: " + obj.toString());
				}
				continue;
			}

			// For this device's own entry, when sharedFlag is set, a mismatch between the server's
			// serviceNoti flag and the locally stored setting marks the notification setting as
			// changed and reports the device again. An empty serviceNoti counts as a mismatch.
			if(rawEimei.equals(ourPeerId)){
				if(ASPApplication.sharedFlag){
					boolean clientPushEnable = true;
					boolean serverPushEnable = true;

					final SamsungPrefs samsungPrefs = SamsungPrefs.getInstance(context);

					final String rawServiceNoti = obj.optString("serviceNoti");

					if("Y".equals(rawServiceNoti)) {
						clientPushEnable = true;
					} else if("N".equals(obj.optString("serviceNoti"))) {
						clientPushEnable = false;
					}

					if(null != samsungPrefs) {
						serverPushEnable = samsungPrefs.getServiceInfoChecked();
					}

					if(clientPushEnable != serverPushEnable 
							|| StringUtils.isEmpty(rawServiceNoti)) {
						DebugLog.logDebug(TAG, "clientPushEnable and serverPushEnable is different");
						samsungPrefs.setNotificationChanged(true);
						final UserPortalManager userPortalMgr = UserPortalManager.getInstance(context);
						userPortalMgr.reportUserDevice();
					}
				}
			}

			// Matching order: candidate eimei, then this device's register ID, then the wearable
			// key. A wearable found by its key is taken out of the wearable candidates so it is
			// not deleted.
			Device test = leftovers.get(rawEimei);
			if (test == null && rawEimei.equals(localEimei)) {
				test = dataModel.getLocalDevice();
			}

			if(test == null) {
				if(physicalType == SlinkDevicePhysicalType.WEARABLE_DEVICE ) {
					String key = obj.optString("parentDevice")+"-"+obj.optString("dvceUnqId");
					test = wearableDeviceLists.get(key);	
					key = obj.optString("parentDevice")+"-"+obj.optString("dvceUnqId");
					wearableDeviceLists.remove(key);		

				}
			}

			// No match means a new Device. Wearables are identified by their host peer ID; other
			// devices by the raw eimei.
			if (test == null) {
				if(logLevel.value() <= Log.VERBOSE) {
					DebugLog.logVerbose(TAG, "NEW DEVICE : adding new device with : " + rawEimei );
				}
				test = new Device(context);
				if (SlinkDevicePhysicalType.WEARABLE_DEVICE == physicalType) {
					test.setHostPeerId(obj.optString("parentDevice"));
				} else {
					test.setEimei(rawEimei);
				}
			}

			// The previous physical type is kept so that an UNKNOWN type can trigger the device
			// name lookup below.
			final SlinkDevicePhysicalType old = test.getPhysicalType();
			test.setPhysicalType(physicalType);
			test.setDeviceKey(obj.optString("deviceID"));
			test.setDeviceUniqueId(obj.optString("dvceUnqId"));
			test.setAliasName(obj.optString("dvceName"));

			String deviceName = StringEscapeUtils.unescapeHtml4(obj.optString("modelName"));
			if (StringUtils.isEmpty(deviceName)) {
				deviceName = obj.optString("dvceModelId");
			}

			test.setMacBt(obj.optString("BTAddress"));
			test.setMacBle(obj.optString("BLEAddress"));
			test.setMacWifi(obj.optString("WiFiAddress"));
			test.setMacWifiDirect(obj.optString("WiFiDirectAddress"));

			// Without remote wake-up support the remote wake-up flag is also cleared, so it cannot
			// stay on from an earlier sync.
			if(StringUtils.equalsIgnoreCase("Y", obj.optString("remoteWakeupSupport"))){
				test.setRemoteWakeupSupport(true);
			} else{
				test.setRemoteWakeupSupport(false);
				test.setRemoteWakeup(false);
			}

			test.setModelName(deviceName);
			final String peerId = obj.optString("peerId");
			// The server peer ID is applied only to remote devices; the local device keeps its
			// own.
			if(!StringUtils.isEmpty(peerId) && !test.isLocal()) {
				test.setPeerId(peerId);
			}

			// Transport type priority: SLINK or UNREGISTERED from enableFlag, then WEARABLE for
			// wearables, then LOCAL for this device, which overrides both.
			SlinkDeviceTransportType newTransportType;
			if (enableDevice) {
				newTransportType = SlinkDeviceTransportType.SLINK;
			} else {
				newTransportType = SlinkDeviceTransportType.UNREGISTERED;
			}

			if (SlinkDevicePhysicalType.WEARABLE_DEVICE == physicalType) {
				newTransportType = SlinkDeviceTransportType.WEARABLE;
				test.setHostPeerId(obj.optString("parentDevice"));
			}

			if (test.isLocal()) {
				newTransportType = SlinkDeviceTransportType.LOCAL;

				// dvceSeq is cached in preferences under "setds", and setDeviceSetting runs only
				// when the value differs from the cached one.
				String devicesetting = obj.optString("dvceSeq"); 
				if(StringUtils.isNotEmpty(devicesetting)){
					final SharedPreferences pref =  aspApplication.getSharedPreferences("slpf_device_20", Context.MODE_PRIVATE);
					final String dvceSeq = pref.getString("setds", "");
					if(!StringUtils.equals(dvceSeq, devicesetting)){
						aspApplication.setDeviceSetting(devicesetting);
						final SharedPreferences.Editor editor = pref.edit();
						editor.putString("setds", devicesetting);
						editor.commit();
					}
				}
				if(enableDevice) {
					// send a SETDEVICEENABLED to the server if the device is identified by a new peer id.
					final String normalizedPeerId = DeviceUtil.formatIdentifier(localEimei);
					if(normalizedPeerId != null) {
						// Example: if localEimei has no colon, indexOf gives -1 and startIdx is
						// 21. The first startIdx characters of the formatted local ID are compared
						// with the same prefix of the server peer ID.
						final int startIdx = StringUtils.indexOf(localEimei, ":") + 22;
						final String uploadedId = StringUtils.substring(normalizedPeerId, 0, startIdx);
						final String peerIdPrefix = StringUtils.substring(peerId, 0, startIdx);
						Log.d(getClass().getName(), "::DeviceListSyncManager::processDeviceList::getAddrInfoWifi:"+test.getMacWifi());

						// Different prefixes upload the device settings again. Equal prefixes with
						// no Wi-Fi address trigger a fresh device report instead.
						if(! StringUtils.equals(uploadedId, peerIdPrefix)) {
							if(logLevel.value() <= Log.VERBOSE) {
								DebugLog.logDebug(TAG, "::processDeviceList: sending setdeviceenable with encrypted peerID: " + normalizedPeerId);
							}

							uploadDeviceSettings(test);
						}
						// If peer ID is same and mac address does not exist, retry get_user_device
						else if (test.getMacWifi() == null || StringUtils.isEmpty(test.getMacWifi())) {
							
							UserPortalManager.getInstance(context).reportUserDevice();
							
						}
					}
					// Set only when this device's own entry is enabled. It drives the sign-in
					// decision and the signed-out check at the end.
					hasThisDevice = true;
				}

				final SharedPreferences prefs = aspApplication.getPreferences();
				final boolean mreset = prefs.getBoolean("mreset", false);
				// The mreset flag is cleared before the lookup, so it is consumed even if no name
				// is found. The system setting is tried first, then the global one, and a name
				// equal to the current alias does not count as a change.
				if(old == SlinkDevicePhysicalType.UNKNOWN || mreset) {
					// After a master reset (or when the physical type was unknown) take the device name from the system settings.

					final SharedPreferences.Editor editor = prefs.edit();
					editor.putBoolean("mreset", false);
					editor.commit();

					String name = null;
					boolean nameFound = false;
					try {
						name = Settings.System.getString(aspApplication.getContentResolver(), "device_name");
						if (StringUtils.isNotEmpty(name) && !name.equals(test.getAliasName())) {
							nameFound = true;
						} else {
							name = Settings.Global.getString(aspApplication.getContentResolver(), "device_name");
							if (StringUtils.isNotEmpty(name) && !name.equals(test.getAliasName())) {
								nameFound = true;
							}
						}
						if (nameFound) {
							test.setAliasName(name);
							// Passed to resolveDuplicateDeviceName, which pushes the new name to
							// the portal.
							nameChanged = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
				// Kept so a sign-in sync can upload this device's settings when the list has room.
				local = test;
			}
			test.setTransportType(newTransportType);

			final String tmpRegistrationDate = obj.optString("registrationDate");
			if (!StringUtils.isEmpty(tmpRegistrationDate)) {
				long registrationDate;
				try {
					final Date date = fmt.parse(tmpRegistrationDate);
					registrationDate = date.getTime();
					test.setRegistrationDate(registrationDate);
				} catch (ParseException e) {
					if (logLevel.value() <= Log.VERBOSE) {
						DebugLog.logVerbose(TAG,"::processDeviceList: error while parsing registrationDate: "+ tmpRegistrationDate);
					}
				}
			}

			// Ensure signaling is initialized.
			if(test.getId() <= 0 && enableDevice) {
				NetworkTraversal nts = NetworkTraversal.getInstance(context);
				nts.initializeInBackground();
			}


			// Registered devices and TVs are saved and kept. Other unregistered phones and tablets
			// are only tracked so that the most recently registered of each can be saved after the
			// loop. Any other unregistered device stays in the candidates and is deleted below.
			if (newTransportType != SlinkDeviceTransportType.UNREGISTERED || test.getPhysicalType() == SlinkDevicePhysicalType.TV) {
				leftovers.remove(test.getEimei());
				if(test.save()){
					DebugLog.logInfo("INFO", "getuserdevice commitChanges OK");
				} else {
					DebugLog.logInfo("INFO", "getuserdevice commitChanges No");
				}
			} else {
				if (test.getPhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE) {
					// Strict comparison, so when dates are equal the first entry seen wins.
					if ((latestUnregisteredPhone == null)
							|| (latestUnregisteredPhone.getRegistrationDate() < test
							.getRegistrationDate())) {
						latestUnregisteredPhone = test;
					}
				} else if (test.getPhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB) {
					if ((latestUnregisteredTab == null)
							|| (latestUnregisteredTab.getRegistrationDate() < test
							.getRegistrationDate())) {
						latestUnregisteredTab = test;
					}
				}

			}
		}



		if (latestUnregisteredPhone != null) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG,"::processDeviceList Latest UNREGISTERED phone: "
						+ latestUnregisteredPhone.toString());
			}
			latestUnregisteredPhone.save();
			leftovers.remove(latestUnregisteredPhone.getEimei());
		}

		if (latestUnregisteredTab != null) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG,"::processDeviceList Latest UNREGISTERED tablet: "+ latestUnregisteredTab.toString());
			}
			latestUnregisteredTab.save();
			leftovers.remove(latestUnregisteredTab.getEimei());
		}

		// Whatever is still a candidate was not kept by any server entry and is deleted from the
		// data model.
		for (final Device leftover : leftovers.values()) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG,"::processDeviceList: REMOVE (not in list): "+ leftover);
			}
			leftover.remove();
		}


		for (final Device leftover : wearableDeviceLists.values()) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG,"::processDeviceList: REMOVE (not in list, wearable devices): "+ leftover);
			}
			leftover.remove();
		}

		resolveDuplicateDeviceName(aspApplication, dataModel, nameChanged);

		final AccessManager am = AccessManager.getInstance(context);
		final int signInResult;
		// Sign-in result: 0 if this device is enabled on the server, or if it can be added because
		// there are fewer than 6 SLINK devices other than TVs. 2 if the list is full. Non-sign-in
		// syncs return 1 and mark the user signed out when this device is not enabled.
		if (isSignInSync(intent)) {
			//1. local is in list -> signed in 
			if (hasThisDevice) {
				signInResult = 0;
				am.setSignedIn(true);
			}
			//2. this device is not in list: add it unless the device list is already full
			else {

				final long slinkDeviceCount = CollectionUtils.countMatches(
						dataModel.getDevicesByTransport(SlinkDeviceTransportType.SLINK),
						new Predicate() {
							@Override
							public final boolean evaluate(Object input) {
								return ((Device) input).getPhysicalType() != SlinkDevicePhysicalType.TV;
							}
						}
						);

				if(slinkDeviceCount < 6){
					signInResult = 0;
					uploadDeviceSettings(local);
					am.setSignedIn(true);
				}
				else{
					if(logLevel.value() <= Log.INFO) {
						DebugLog.logInfo(TAG,"syncDeviceInfoList:Device list is full. Must remove a device before this device can be added.");
					}
					signInResult = 2;
				}
			}
		} else {
			if (!hasThisDevice) {
				am.setSignedIn(false);
			}
			signInResult = 1;
		}

		// Set here, after a full merge, so the throttle in doSync2 counts only wake-lock syncs
		// that were processed.
		if (isWakelockSyncIntent(intent)) {
			lastWakelockSyncTime = SystemClock.elapsedRealtime();
		}
		return signInResult;
	}

	// Resolve duplicate device names by appending a number to the local device name
	private void resolveDuplicateDeviceName(ASPApplication aspApplication, DeviceDataModel dataModel, boolean nameChanged) {
		final Device localDevice = dataModel.getLocalDevice();

		String currentDeviceName = localDevice.getName();
		int deviceNumSuffix = 0;
		boolean renamed;

		do {
			renamed = false;
			for (final Device device: dataModel.getDevices()) {
				if (device.getTransportType() == SlinkDeviceTransportType.UNREGISTERED) {
					continue;
				}

				if (ObjectUtils.notEqual(localDevice, device)
						&& (StringUtils.equals(currentDeviceName, device.getName()) || StringUtils.equals(currentDeviceName,aspApplication.getString(R.string.samsung_tv)))) {
					// Example: for "Tab", the first clash gives "Tab (2)". If that clashes too,
					// the " (2)" suffix is stripped and the counter gives "Tab (3)".
					++deviceNumSuffix;
					if (currentDeviceName.matches(".*(\\s+\\([0-9]+\\))$")) {
						currentDeviceName = currentDeviceName.substring(0,currentDeviceName.lastIndexOf(" ("));
					}
					currentDeviceName = currentDeviceName + " (" + (deviceNumSuffix + 1) + ")";

					renamed = true;
					nameChanged = true;
					break;
				}
			}
		} while (renamed);

		// The portal is updated if the system-settings lookup or this loop changed the name. Only
		// when the update succeeds is the local alias saved and refresh-all broadcast, which is
		// one of the actions added in getIntentFilters2.
		if (nameChanged) {
			// Update the account manager user info
			final UserPortalManager userPortalMgr = UserPortalManager.getInstance(context);
			boolean success = userPortalMgr.updateUserDeviceName(currentDeviceName, localDevice.getEimei());
			if (success) {
				localDevice.setAliasName(currentDeviceName);
				localDevice.save();
				final Intent rxIntent = new Intent(ACTION_SYNC_ON_REFRESH_ALL);
				LocalBroadcastManager.getInstance(context).sendBroadcast(rxIntent);
			}
		}
	}

	//return true if the intent requests a sign-in sync
	private static boolean isSignInSync(Intent intent) {
		return (null == intent)?false:ACTION_SYNC_ON_SIGN_IN.equals(intent.getAction());
	}

	/**
	 * Enables the device on the portal and then reports it. Any exception is logged and not passed
	 * to the caller.
	 */
	private void uploadDeviceSettings(Device device) {
		try {
			final UserPortalManager userPortalMgr = UserPortalManager.getInstance(context);
			userPortalMgr.enableDevice(device);
			userPortalMgr.reportUserDevice();
		} catch(Exception e) {
			DebugLog.logErrorWithThrowable(TAG, "Trouble saving settings to server because " + e.toString(), e);
		}
	}
}
