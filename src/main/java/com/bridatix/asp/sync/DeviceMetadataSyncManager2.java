/*
 * Syncs one device's media metadata and device details on top of DeviceSyncManager, whose
 * inherited filters, retry and thumbnail prefetch it uses. It also listens for the
 * device-now-online broadcast, which shouldSync drops if the device is offline or the last sync
 * that needed no retry was under minSyncIntervalMs ago. performSync announces a first sync when no
 * media sync key exists, refreshes the wearables hosted by this device, refreshes the device's own
 * info through NtsUtils, then runs either the cloud syncer or the per-device syncer. The outcome
 * either schedules a retry or records success.
 */
package com.bridatix.asp.sync;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.MediaColumns;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.nts.NtsUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.util.DebugLog;

import java.util.Collection;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceMetadataSyncManager2 extends DeviceSyncManager {
    private static final String TAG = "mfl_ASPDeviceMetadataSyncManager";
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    /**
     * When true, SPC devices get DOCUMENTS added to their synced media types in updateDeviceInfo,
     * but only when the info carries a mediaTypes array.
     */
    private static boolean spcDocumentsEnabled = true;
    /**
     * Minimum gap between a sync that needed no retry and one triggered by the device-now-online
     * broadcast; other triggers ignore it.
     */
    private static long minSyncIntervalMs = LifecycleManagingNetworkTraversal.INACTIVITY_TIMEOUT_MS;

    private final ContentResolver contentResolver;
    /**
     * Used for devices that are not sync servers; its syncDevice result decides whether to retry.
     */
    private final DeviceMetadataSync mediaSyncer;
    /**
     * Used instead when the device reports itself a sync server.
     */
    private final DeviceMetadataSyncManager cloudMediaSyncer;
    /**
     * Measured in elapsedRealtime, not wall time, so wall clock changes do not disturb the
     * throttle; stays 0 until the first sync that needs no retry.
     */
    private long lastSyncTime = 0;

    @Override
    protected final Collection<IntentFilter> getIntentFilters2() {
        // Adds the device-now-online action, scoped to this device by
        // buildDeviceIntentFilterForAction, to the inherited filters, so this manager also wakes
        // when its device comes online.
        Collection<IntentFilter> intentFilters = super.getIntentFilters2();
        intentFilters.add(getDevice().buildDeviceIntentFilterForAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_NOW_ONLINE"));
        return intentFilters;
    }

    public DeviceMetadataSyncManager2(Context context, Device device) {
        super(context, device);
        contentResolver = context.getContentResolver();
        mediaSyncer = new DeviceMetadataSync(device, contentResolver);
        cloudMediaSyncer = new DeviceMetadataSyncManager(device, contentResolver);
    }

    @Override
    protected final boolean shouldSync(Intent intent) {
        final boolean shouldSync;
        // Offline is checked first, so an offline device is skipped whatever the trigger.
        if (!getDevice().isOnline()) {
            if (logLevel.value() <= Log.INFO) {
                DebugLog.logInfo(TAG, "::doSync:Skip sync because device is offline: " + getDevice());
            }
            shouldSync = false;
        } else if ("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_NOW_ONLINE".equals(intent.getAction()) && lastSyncTime + minSyncIntervalMs > SystemClock.elapsedRealtime()) {
            if (logLevel.canLog(4)) {
                DebugLog.logInfo(TAG, "::doSync: Skipping sync for device coming online because last sync was less than " + minSyncIntervalMs + " ms ago.");
            }
            shouldSync = false;
        } else {
            shouldSync = true;
        }
        return shouldSync;
    }

    @Override
    protected final void performSync(Intent intent) {
        DebugLog.logInfo(TAG, "::doSync:" + getDevice());
        DebugLog.logInfo(TAG, "::key image:" + getDevice().getSyncKey(Device.SyncedMediaType.IMAGES));
        DebugLog.logInfo(TAG, "::key audio:" + getDevice().getSyncKey(Device.SyncedMediaType.AUDIO));
        DebugLog.logInfo(TAG, "::key video:" + getDevice().getSyncKey(Device.SyncedMediaType.VIDEOS));

        // No image, audio or video sync key is stored yet, which the code treats as a first sync,
        // so listeners are told an initial sync is starting for this device id.
        if (getDevice().getSyncKey(Device.SyncedMediaType.IMAGES) == null
                && getDevice().getSyncKey(Device.SyncedMediaType.AUDIO) == null
                && getDevice().getSyncKey(Device.SyncedMediaType.VIDEOS) == null) {
            DebugLog.logInfo(TAG, "::doSync:sendInitialSyncStartBroadcast()" + getDevice().getPeerId());
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
            Intent bintent = new Intent();
            bintent.setAction("BROADCAST_ACTION_DEVICE_INITAIL_SYNC_START");
            bintent.putExtra("BROADCAST_EXTRA_INT_DEVICE_ID", getDevice().getId());
            localBroadcastManager.sendBroadcast(bintent);
        }

        // Both info refreshes run before the media sync, so the isSyncServer choice below sees a
        // syncServer flag that updateDeviceInfo may just have set.
        updateWearableDeviceInfo();
        updateDeviceInfo();

        final boolean syncingStuff;
        if (getDevice().isSyncServer()) {
            syncingStuff = cloudMediaSyncer.doSync();
        } else {
            syncingStuff = mediaSyncer.syncDevice(intent);
        }

        // Both syncers return true when the sync should be retried. lastSyncTime is recorded only
        // after a sync needing no retry, which also prefetches thumbnails (as
        // CloudStorageSyncManager does). That time feeds the came-online throttle.
        if (syncingStuff) {
            scheduleRetry(intent);
        } else {
            resetRetryCount();
            startThumbnailPrefetch();
            lastSyncTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Fetches the device's info JSON and copies capabilities, platform memory, wakeup, codec, UDN,
     * 4G and battery fields into the Device, then saves it once. A thrown error returns without
     * saving, and a null response is only logged.
     */
    private void updateDeviceInfo() {
        JSONObject respond = null;
        try {
            // The current time as a query parameter gives each request a distinct URL.
            respond = NtsUtils.getInstance().get(getDevice(), "/api/pCloud/device/info?_=" + System.currentTimeMillis());
        } catch (Exception e) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarningWithThrowable(TAG, "::updateDeviceInfo:Trouble fetching device info", e);
            }
            return;
        }

        if (respond == null) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarning(TAG, "::updateDeviceInfo:Trouble fetching device info - got null respoonse");
            }
        } else {
            // pull capabilities from the device info JSON object
            JSONObject capabilities = respond.optJSONObject("zCapabilities");
            // zCapabilities wins; capabilities is read only when zCapabilities is absent or not an
            // object.
            if (capabilities == null) {
                capabilities = respond.optJSONObject("capabilities");
            }

            if (capabilities != null) {
                // update syncServer flag
                if (!getDevice().isSyncServer() &&
                        capabilities.optBoolean("syncServer", false)) {
                    DebugLog.logInfo(TAG, "Device " + getDevice() + " has been upgraded to support sync");
                    getDevice().setSyncServer(true);

                    // delete all existing device data for this device
                    DebugLog.logInfo(TAG, "Deleting all metadata for device " + getDevice());
                    // On the switch to sync server, this device's image, video, audio and document
                    // rows are deleted once, so the sync that follows rebuilds them.
                    contentResolver.delete(ASPMediaStore.Images.Media.getContentUriForDevice(getDevice().getId()), null, null);
                    contentResolver.delete(ASPMediaStore.Video.Media.getContentUriForDevice(getDevice().getId()), null, null);
                    contentResolver.delete(ASPMediaStore.Audio.Media.getContentUriForDevice(getDevice().getId()), null, null);
                    contentResolver.delete(ASPMediaStore.Documents.Media.getContentUriForDevice(getDevice().getId()), null, null);
                }

                // update supportsPush flag
                if (!getDevice().isPushNotificationSupported() &&
                        capabilities.optBoolean("supportsPush", false)) {
                    DebugLog.logInfo(TAG, "Device " + getDevice() + " has been upgraded to support push notifications");
                    getDevice().setPushNotificationSupported(true);
                }

                // Unlike the two flags above, these three are overwritten on every fetch, and a
                // missing key resets them to false.
                boolean isThreeBoxTransfer = capabilities.optBoolean("3boxTransferDevice", false);
                device.setThreeBoxTransfer(isThreeBoxTransfer);

                boolean isThreeBoxStorageTransfer = capabilities.optBoolean("3boxTransferStorage", false);
                device.setThreeBoxTransferStorage(isThreeBoxStorageTransfer);

                boolean isAutoArchiveSupported = capabilities.optBoolean("AutoArchive", false);
                device.setAutoArchiveSupported(isAutoArchiveSupported);

                // update Synced Media Types
                JSONArray mediaTypes = capabilities.optJSONArray("mediaTypes");
                if (mediaTypes != null) {
                    // The set is rebuilt from scratch each time, so a type the device no longer
                    // lists is dropped; labels fromLabel does not recognise are skipped, and an
                    // entry that throws is printed and skipped.
                    EnumSet<Device.SyncedMediaType> types = EnumSet.noneOf(Device.SyncedMediaType.class);
                    for (int i = 0; i < mediaTypes.length(); ++i) {
                        try {
                            String typeName = mediaTypes.getString(i);
                            Device.SyncedMediaType mediaType = MediaColumns.MediaTypeLookup.fromLabel(typeName);
                            if (mediaType != null) {
                                types.add(mediaType);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // add documents as a synced type for SPC devices
                    if (spcDocumentsEnabled &&
                            getDevice().getPhysicalType() == SlinkDevicePhysicalType.SPC) {
                        types.add(Device.SyncedMediaType.DOCUMENTS);
                    }
                    getDevice().setSyncedMediaTypes(types);
                }
            }

            JSONObject platformJSON = null;
            // The platform section is picked by physical type; anything other than PC, SPC or
            // BLURAY reads the phone section.
            if (getDevice().getPhysicalType() == SlinkDevicePhysicalType.PC) {
                platformJSON = respond.optJSONObject("pc");
            } else if (getDevice().getPhysicalType() == SlinkDevicePhysicalType.SPC) {
                platformJSON = respond.optJSONObject("spc");
            } else if (getDevice().getPhysicalType() == SlinkDevicePhysicalType.BLURAY) {
                platformJSON = respond.optJSONObject("bd");
            } else {
                platformJSON = respond.optJSONObject("phone");
            }

            // -1 means no drive found yet; only a positive result is stored.
            long smallestCapacityBytes = -1L;
            if (platformJSON != null) {
                JSONObject memoryJSON = platformJSON.optJSONObject("totalMemory");
                if (memoryJSON != null) {
                    // With the -1 default, a missing total or used value leaves the stored value
                    // unchanged.
                    long total = memoryJSON.optLong("total", -1L);
                    if (total != -1L) {
                        getDevice().setCapacityInBytes(total);
                    }

                    long used = memoryJSON.optLong("used", -1L);
                    if (used != -1L) {
                        getDevice().setUsedCapacityInBytes(used);
                    }
                }

                // update the setting for remote wakeup on the device
                String remoteWakeupMode = platformJSON.optString("remoteWakeupMode", "OFF");
                // A missing mode defaults to OFF, and any value other than ON, compared
                // case-insensitively, turns wakeup off.
                boolean isRemoteWakeupEnabled = "ON".equalsIgnoreCase(remoteWakeupMode);
                device.setRemoteWakeup(isRemoteWakeupEnabled);

                // extract K-Lite codec info
                boolean isHlsServer = platformJSON.optBoolean("KLiteCodecInstalled", false);
                getDevice().setHlsServer(isHlsServer);

                boolean isTsServer = platformJSON.optBoolean("isTSServer", false);
                getDevice().setTsServer(isTsServer);

                // update device's WiFi UDN
                String udnWiFi = platformJSON.optString("udnWiFi");
                if (!StringUtils.isEmpty(udnWiFi)) {
                    getDevice().setUdnWifi(udnWiFi);
                }

                String udnWiFiDirect = platformJSON.optString("udnWiFiDirect");
                if (!StringUtils.isEmpty(udnWiFiDirect)) {
                    getDevice().setUdnWifiDirect(udnWiFiDirect);
                }

                // extract whether 4G is enabled
                boolean is4GDevice = platformJSON.optBoolean("is4GDevice", false);
                getDevice().updateAttSupported(is4GDevice);

                // extract battery percentage
                int batteryPercent = platformJSON.optInt("batteryPercent", -1);
                // Stored even when the key is absent, as -1.
                getDevice().setBatteryFallback(batteryPercent);

                // Encoded as 1 for charging, 0 for not charging and -1 when the key is absent,
                // then narrowed to a byte.
                int charging = -1;
                if (platformJSON.has("batteryCharging")) {
                    charging = platformJSON.optBoolean("batteryCharging") ? 1 : 0;
                }
                getDevice().setBatteryCharging((byte) charging);

                // get smallest drive capacity
                if (platformJSON.optJSONArray("driveName") != null) {
                    JSONArray drivesJSON = platformJSON.optJSONArray("driveName");
                    int len = drivesJSON.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject driveJSON = (JSONObject) drivesJSON.opt(i);
                        String deviceStorages = driveJSON.optString("name");
                        if (deviceStorages != null) {
                            JSONObject stroageJSONObject = platformJSON.optJSONObject(deviceStorages);
                            long totalStorageCapacity = stroageJSONObject != null ? stroageJSONObject.optLong("total") : 0L;
                            if (totalStorageCapacity > 0) {
                                long currentSmallestCapacityBytes = smallestCapacityBytes;
                                if (currentSmallestCapacityBytes < 0 || currentSmallestCapacityBytes > totalStorageCapacity) {
                                    smallestCapacityBytes = totalStorageCapacity;
                                }
                            }

                        }
                    }
                }
                if (smallestCapacityBytes > 0) {
                    getDevice().setSmallestDriveCapacity(smallestCapacityBytes);
                }
            }

            // Saved once after all fields are applied, even when capabilities or the platform
            // section were missing.
            getDevice().save();
        }
    }

    /**
     * Finds every known device whose host peer id equals this device's peer id and asks this
     * device for that device's info by its colon-stripped unique id. It then stores network mode,
     * capacity, used capacity and battery, and saves. An exception is logged and then handled like
     * a null response, which sets the device's network mode to OFF and saves.
     */
    private void updateWearableDeviceInfo() {
        String parentId = getDevice().getPeerId();

        final DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
        for (Device device : deviceDataModel.getDevices()) {
            if (StringUtils.equals(device.getHostPeerId(), parentId)) {
                // The device is looked up again by id before being changed and saved.
                device = deviceDataModel.getDeviceById(device.getId());

                JSONObject response = null;
                try {
                    // strip off any colons from the device's unique ID
                    String deviceUniqueId = device.getDeviceUniqueId();
                    deviceUniqueId = StringUtils.remove(deviceUniqueId, ":");
                    StringBuilder urlStringBuilder = new StringBuilder("/api/pCloud/device/info?_=")
                            .append(System.currentTimeMillis())
                            .append("&uniqueId=")
                            .append(deviceUniqueId);

                    response = NtsUtils.getInstance().get(getDevice(), urlStringBuilder.toString());
                } catch (Exception e) {
                    if (logLevel.value() <= Log.WARN) {
                        DebugLog.logWarningWithThrowable(TAG, "::updateDeviceInfo:Trouble fetching device info", e);
                    }
                }

                if (response == null) {
                    if (logLevel.value() <= Log.WARN) {
                        DebugLog.logWarning(TAG, "::updateDeviceInfo:Trouble fetching device info - got null respoonse");
                    }

                    // if the device info could not be fetched, mark the device's network as off
                    device.setNetworkMode(SlinkNetworkMode.OFF);
                    device.save();
                } else {
                    SlinkNetworkMode networkMode = parseNetworkMode(response);
                    device.setNetworkMode(networkMode);
                    // Missing memory fields store 0 here, unlike updateDeviceInfo, which keeps the
                    // old value; a missing battery level stores -1.
                    device.setCapacityInBytes(response.optLong("memoryTotal", 0));
                    device.setUsedCapacityInBytes(response.optLong("memoryUsed", 0));
                    device.setBatteryFallback(response.optInt("batteryLevel", -1));

                    if (device.save()) {
                        DebugLog.logDebug(TAG, "::ASPDeviceMetadataSyncManager::updateWearableDeviceInfo " + device.getDeviceUniqueId() + " : Updated in DB");
                    } else {
                        DebugLog.logDebug(TAG, "::ASPDeviceMetadataSyncManager::updateWearableDeviceInfo " + device.getDeviceUniqueId() + " : NOT Updated in DB!!");
                    }
                }
            }
        }
    }

    /**
     * Maps networkStatus case-sensitively: 3G, BLUETOOTH and WiFi give their matching modes, and
     * anything else, including a missing key, gives OFF.
     */
    private static SlinkNetworkMode parseNetworkMode(JSONObject networkInfoObject) {
        SlinkNetworkMode networkMode = SlinkNetworkMode.OFF;
        try {
            String mode = networkInfoObject.optString("networkStatus");
            networkMode = StringUtils.equals(mode, "3G") ? SlinkNetworkMode.MOBILE_3G :
                    StringUtils.equals(mode, "BLUETOOTH") ? SlinkNetworkMode.BLUETOOTH :
                            StringUtils.equals(mode, "WiFi") ? SlinkNetworkMode.WIFI :
                                    SlinkNetworkMode.OFF;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return networkMode;
    }
}
