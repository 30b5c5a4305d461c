/*
 * Models one device row of the device content provider, whether it is the local device, a
 * web-storage account or a networked peer, and keeps that row, the in-memory object and listeners
 * in step. An instance is filled from a cursor row or built empty. Most setters compare the old
 * and new value, set a shared dirty flag only on a real change, and some also send local
 * broadcasts through DeviceDataModel. save() writes dirty state back by insert or update, using
 * toContentValues, which also encrypts the eimei on demand and packs a device_priority number.
 * remove() clears media metadata and thumbnails, then deletes the row under a write lock before
 * DeviceDataModel drops the object; signalReady and awaitReady let threads wait for the device to
 * be declared ready.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PatternMatcher;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.network.MobileNetworkType;
import com.bridatix.asp.sync.DeviceNotificationManager;
import com.bridatix.asp.util.BackgroundExecutor;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.hybrid.update.OperatorInfo;
import com.sec.pcw.service.account.AesCrypto;
import com.sec.pcw.service.device.StorageStatus;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.DeviceUtil;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per device row. Getters such as capacity, eimei, battery, sync-enabled and
 * three-box transfer answer from live system state when the transport type is LOCAL and from
 * stored fields otherwise.
 */
public class Device implements CloudDevice {
    private static final Logger LOGGER = LoggerFactory.getLogger(Device.class);

    /**
     * Constant names are written as JSON strings into sync_server_supported_media_types and read
     * back with valueOf, so renaming a constant makes existing rows fail to load.
     */
    public static enum SyncedMediaType {
        IMAGES,

        AUDIO,

        VIDEOS,

        DOCUMENTS;
    }

    /**
     * Position in this array is the transport part of device_priority; a type not listed gets the
     * array length. For example LOCAL gives 0, WEARABLE gives 3, and UNKNOWN gives 4.
     */
    private static final SlinkDeviceTransportType[] transportTypePriorities = new SlinkDeviceTransportType[]{
            SlinkDeviceTransportType.LOCAL,
            SlinkDeviceTransportType.WEB_STORAGE,
            SlinkDeviceTransportType.SLINK,
            SlinkDeviceTransportType.WEARABLE,};

    /**
     * Position gives the low part of device_priority; an unlisted type such as UNKNOWN gets 8, the
     * array length.
     */
    private static final SlinkDevicePhysicalType[] physicalTypePriorities = new SlinkDevicePhysicalType[]{
            SlinkDevicePhysicalType.PC,
            SlinkDevicePhysicalType.SPC,
            SlinkDevicePhysicalType.DEVICE_PHONE,
            SlinkDevicePhysicalType.DEVICE_TAB,
            SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS,
            SlinkDevicePhysicalType.BLURAY,
            SlinkDevicePhysicalType.CAMERA,
            SlinkDevicePhysicalType.TV
    };

    /**
     * Position gives the top part of device_priority, used only for peers reached over a network:
     * WIFI gives 0, OFF gives 4, and an unlisted mode such as BLUETOOTH gives 5.
     */
    private static final SlinkNetworkMode[] networkModePriorities = new SlinkNetworkMode[]{
            SlinkNetworkMode.WIFI,
            SlinkNetworkMode.MOBILE_LTE,
            SlinkNetworkMode.MOBILE_3G,
            SlinkNetworkMode.MOBILE_2G,
            SlinkNetworkMode.OFF,};

    /**
     * Holds the application context, which is used for the content resolver, shared preferences,
     * the battery query and string resources.
     */
    private final Context context;

    /**
     * Stays 0 until save() inserts the row; save() uses 0 to choose insert over update.
     */
    private int deviceId;
    private String aliasName;
    private String peerId;
    /**
     * Plain form of the value; encryptedEimei holds the form stored in the eimei column.
     */
    private String eimei;
    /**
     * Setters map null to UNKNOWN, so this field is never null once it has gone through
     * setTransportType.
     */
    private SlinkDeviceTransportType transportType = SlinkDeviceTransportType.UNKNOWN;
    private SlinkDevicePhysicalType physicalType = SlinkDevicePhysicalType.UNKNOWN;

    private String modelName;
    private String modelId;
    private String udnWifi;
    private String udnWifiDirect;

    private boolean threeBoxTransfer;
    private boolean threeBoxTransferStorage;

    /**
     * OFF is also what setNetworkMode uses to clear the IP address, local-network flag and
     * connection state.
     */
    private SlinkNetworkMode networkMode = SlinkNetworkMode.OFF;
    private String localIpAddress;
    /**
     * Capacity fields are used only for non-local devices; for the local device the getters read
     * StorageStatus and the setters ignore input.
     */
    private long capacityInBytes;
    private long usedCapacityInBytes;
    private CloudStorageSync cloudStorageSync;

    private String webStorageType;
    private String webStorageAccountId;

    private String webStorageUserId;
    private String webStoragePw;
    private String webStorageEmail;
    private boolean webStorageSignedIn;

    private boolean syncEnabled;

    /**
     * One-way latch: signalReady sets it under readyLock and nothing shown sets it back to false.
     */
    private boolean ready = false;
    /**
     * Cleared automatically when web storage sign-in changes to true; otherwise set only through
     * setLoginPending.
     */
    private boolean loginPending = false;

    private final Object readyLock = new Object();

    /**
     * A negative value means not yet assigned; save() replaces it with the new row id right after
     * the first insert.
     */
    private int serverSortKey = -1;
    /**
     * Returned by getBatteryPercent for remote devices and whenever the live local reading is
     * unavailable; -1 until set.
     */
    private int batteryFallback = -1;
    private byte batteryCharging = (byte) -1;
    private boolean autoSyncEnabled = false;
    /**
     * Default of 5 is restored by resetSyncSettings.
     */
    private int maxSyncThreads = 5;

    private boolean remoteWakeup = false;
    private boolean remoteWakeupSupport = false;
    private boolean attSupported;
    private String macBt = null;
    private String macBle = null;
    private String macWifi = null;
    private String macWifiDirect = null;

    private boolean syncServer;
    private boolean hlsServer;
    private boolean tsServer;
    private boolean pushNotificationSupported;
    private boolean onLocalNetwork;
    private boolean syncing;
    private boolean syncRequested;
    private boolean remoteWakeable;
    private boolean autoArchiveSupported;
    private boolean deleted;
    private String deviceUniqueId;
    private long registrationDate;
    private String hostPeerId;
    /**
     * Derived in setNetworkMode: 0 for OFF or UNKNOWN, 1 for BLUETOOTH, 2 for every other mode;
     * saved as network_mode_sort.
     */
    private int networkModeSort = 0;

    /**
     * Only remove() takes the write lock, around setting deleted and deleting the row; getReadLock
     * hands out the read lock so holders delay that step until they release it.
     */
    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();

    /**
     * A missing entry and an entry holding null both read back as null through getSyncKey.
     */
    private final HashMap<SyncedMediaType, String> syncKeys = new HashMap<SyncedMediaType, String>();

    /**
     * Owned mutable set: setSyncedMediaTypes replaces its contents and getSyncedMediaTypes exposes
     * it read-only.
     */
    private final Set<SyncedMediaType> syncedMediaTypes = EnumSet.noneOf(SyncedMediaType.class);

    /**
     * Both constants hold every SyncedMediaType in unmodifiable sets that callers cannot change.
     */
    public final static Set<SyncedMediaType> ALL_SYNCED_MEDIA_TYPES = Collections.unmodifiableSet(EnumSet.allOf(SyncedMediaType.class));
    public final static Set<SyncedMediaType> ALL_SYNCED_MEDIA_TYPES_VIEW = Collections.unmodifiableSet(EnumSet.allOf(SyncedMediaType.class));

    private long smallestDriveCapacity = 0L;

    /**
     * Starts true so a newly built Device is written on the first save(); the cursor constructor
     * sets it back to false once loading is done.
     */
    private boolean dirty = true;
    /**
     * A null value tells toContentValues to encrypt eimei again before writing; it is cached so an
     * unchanged value is not encrypted on every save.
     */
    private String encryptedEimei;
    /**
     * Reset to 0 by setNetworkMode when the mode turns OFF; setConnectionState assigns it without
     * touching dirty.
     */
    private int connectionState;

    public Device(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Loads each column through the setters, so the usual change checks and side effects run.
     * Transport type is applied before the capacity columns because the capacity setters ignore
     * input for the local device. It is also applied before the sync keys, so any keys cleared
     * when the row's type is UNREGISTERED are then refilled from the row. A non-OFF stored network
     * mode fires the state-change and now-online broadcasts during construction.
     */
    public Device(Context context, Cursor c) {
        this(context);

        deviceId = CursorUtils.getInt(c, "_id");
        this.setAliasName(CursorUtils.getString(c, "alias_name"));
        this.setPeerId(CursorUtils.getString(c, "peer_id"));
        String tmpEimei = CursorUtils.getString(c, "eimei");
        // On a fresh object the cached cipher text is null, so any non-null column is decrypted; a
        // failed decrypt leaves eimei null, as decryptText returns null.
        if (!ObjectUtils.equals(tmpEimei, this.encryptedEimei)) {
            this.encryptedEimei = tmpEimei;
            eimei = this.decryptText(encryptedEimei);
            dirty = true;
        }

        this.setTransportType(SlinkDeviceTransportType.getDeviceTransportType(c));
        this.setPhysicalType(SlinkDevicePhysicalType.getDevicePhysicalType(c));
        this.setModelName(CursorUtils.getString(c, "model_name"));
        this.setModelId(CursorUtils.getString(c, "model_id"));
        this.setWebStorageType(CursorUtils.getString(c, "web_storage_type"));

        // Account id and email have no setters, so the change check and dirty flag are handled
        // inline.
        String tmpWebStorageAccountId = CursorUtils.getString(c, "web_storage_account_id");
        if (!StringUtils.equals(webStorageAccountId, tmpWebStorageAccountId)) {
            webStorageAccountId = tmpWebStorageAccountId;
            dirty = true;
        }

        setWebStorageUserId(CursorUtils.getString(c, "web_storage_user_id"));
        setWebStoragePw(CursorUtils.getString(c, "web_storage_pw_id"));

        String tmpWebStorageEmail = CursorUtils.getString(c, "web_storage_email_id");
        if (!StringUtils.equals(webStorageEmail, tmpWebStorageEmail)) {
            webStorageEmail = tmpWebStorageEmail;
            dirty = true;
        }

        this.setWebStorageSignedIn(CursorUtils.getBoolean(c, "web_storage_is_signed_in_id"));
        this.setCapacityInBytes(CursorUtils.getLong(c, "web_storage_total_capacity_id"));
        this.setUsedCapacityInBytes(CursorUtils.getLong(c, "web_storage_used_capacity_id"));
        this.setSyncKey(SyncedMediaType.IMAGES, CursorUtils.getString(c, "sync_key_images"));
        this.setSyncKey(SyncedMediaType.AUDIO, CursorUtils.getString(c, "sync_key_audio"));
        this.setSyncKey(SyncedMediaType.VIDEOS, CursorUtils.getString(c, "sync_key_videos"));
        this.setSyncKey(SyncedMediaType.DOCUMENTS, CursorUtils.getString(c, "sync_key_documents"));
        this.setSyncServer(CursorUtils.getBoolean(c, "is_sync_server"));
        this.setPushNotificationSupported(CursorUtils.getBoolean(c, "supports_push_notification"));
        this.setHlsServer(CursorUtils.getBoolean(c, "is_hls_server"));
        this.setTsServer(CursorUtils.getBoolean(c, "is_ts_server"));
        this.setServerSortKey(CursorUtils.getInt(c, "server_sort_key"));
        this.setDeviceUniqueId(CursorUtils.getString(c, "device_unique_id"));
        udnWifi = CursorUtils.getString(c, "udn_wifi");
        udnWifiDirect = CursorUtils.getString(c, "udn_wifi_direct");
        this.setRemoteWakeup(CursorUtils.getBoolean(c, "is_remote_wakeup"));
        this.setNetworkMode(SlinkNetworkMode.getNetworkMode(c));

        this.setAutoArchiveSupported(CursorUtils.getBoolean(c, "supports_auto_archive"));

        this.setRegistrationDate(CursorUtils.getLong(c, "registration_date"));

        String mediaTypesJson = CursorUtils.getString(c, "sync_server_supported_media_types");
        Set<SyncedMediaType> mediaTypes = EnumSet.noneOf(SyncedMediaType.class);
        // A null or empty column gives an empty set. Malformed JSON becomes a RuntimeException; an
        // element that names no constant makes valueOf throw IllegalArgumentException, which is
        // not caught here.
        if (!TextUtils.isEmpty(mediaTypesJson)) {
            try {
                JSONArray jsonArray = new JSONArray(mediaTypesJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    mediaTypes.add(SyncedMediaType.valueOf(jsonArray.getString(i)));
                }
            } catch (JSONException e) {
                throw new RuntimeException("Exception parsing synced media types for device: " + this + "\n Original Exception:\n" + e);
            }
        }
        this.setSyncedMediaTypes(mediaTypes);

        // Assigned directly, with no dirty change, the same as setThreeBoxTransfer.
        this.threeBoxTransfer = CursorUtils.getBoolean(c, "supports_threebox_transfer");

        this.setRemoteWakeupSupport(CursorUtils.getBoolean(c, "is_remote_wakeup_support"));
        // The value is read as a long into the long field.
        this.smallestDriveCapacity = CursorUtils.getLong(c, "smallest_drive_capacity");
        this.setHostPeerId(CursorUtils.getString(c, "host_peer_id"));

        // The MAC setters ignore null, so a null column leaves the field at its null default.
        this.setMacBt(CursorUtils.getString(c, "mac_bt"));
        this.setMacBle(CursorUtils.getString(c, "mac_ble"));
        this.setMacWifi(CursorUtils.getString(c, "mac_wifi"));
        this.setMacWifiDirect(CursorUtils.getString(c, "mac_wifi_direct"));

        // Clears the dirty flags raised by the setters above, so a freshly loaded object is not
        // written back unless something changes later.
        dirty = false;
    }

    /**
     * Neither UDN setter marks the device dirty.
     */
    public final void setUdnWifi(String udnWifi) {
        this.udnWifi = udnWifi;
    }

    public final void setUdnWifiDirect(String udnWifiDirect) {
        this.udnWifiDirect = udnWifiDirect;
    }

    @Override
    public int getId() {
        return deviceId;
    }

    public final String getPeerId() {
        return peerId;
    }

    /**
     * After the new value is stored, the blacklist entry for that new peer id is cleared, so a
     * reassigned id is usable again.
     */
    public final void setPeerId(String peerId) {
        if (!ObjectUtils.equals(this.peerId, peerId)) {
            dirty = true;
            this.peerId = peerId;
            DeviceDataModel.PeerIdBlacklist.getInstance(context).clear(this.peerId);
        }
    }

    /**
     * The local device reports the id from DeviceUtil instead of the stored field, so setEimei has
     * no visible effect on it.
     */
    public final String getEimei() {
        return isLocal() ? DeviceUtil.getDeviceId2() : eimei;
    }

    /**
     * Clearing the encrypted copy forces toContentValues to re-encrypt the new value on the next
     * save. The dirty flag is set on a real change.
     */
    public final void setEimei(String eimei) {
        if (ObjectUtils.notEqual(eimei, this.eimei)) {
            this.encryptedEimei = null;  // so it gets updated later
            this.eimei = eimei;
            dirty = true;
        }
    }

    /**
     * Null or empty input returns null without calling AesCrypto; any exception from decryption is
     * logged and also yields null.
     */
    private String decryptText(String encryptedText) {
        String result = null;

        if (!StringUtils.isEmpty(encryptedText)) {
            try {
                result = AesCrypto.decrypt(context, encryptedText);
            } catch (Exception e) {
                LOGGER.error("Failed to decrypt text.", e);
            }
        }

        return result;
    }

    /**
     * Same contract as decryptText: empty input or a failed encryption gives null, which leaves
     * encryptedEimei null so the next toContentValues tries again.
     */
    private String encryptText(String decryptedText) {
        String result = null;

        if (!StringUtils.isEmpty(decryptedText)) {
            try {
                result = AesCrypto.encrypt(context, decryptedText);
            } catch (Exception e) {
                LOGGER.error("Failed to encrypt text.", e);
            }
        }

        return result;
    }

    public final void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    /**
     * Takes the first usable source in this order. Example: a web-storage device with a blank
     * alias returns webStorageType even if that is null, and never reaches modelName. A peer with
     * alias "  " (blank) and model name "X" returns "X".
     */
    public String getName() {
        if (StringUtils.isNotBlank(aliasName)) {
            // 1. Use aliasName if possible
            return aliasName;
        }

        if (hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
            // 2. Use the webStorageType if the device is a cloud device
            return webStorageType;
        }

        if (StringUtils.isNotBlank(modelName)) {
            // 3. Fall back to the modelName
            return modelName;
        }

        if (StringUtils.isNotBlank(modelId)) {
            // 4. Fall back to the modelID
            return modelId;
        }

        // 5. This is a device with no alias name or modelName
        return context.getString(com.samsung.android.sdk.samsunglink.R.string.settings_my_device_name);
    }

    public String getDisplayName() {
        return getName();
    }

    public final void setModelName(String modelName) {
        if (!StringUtils.equals(this.modelName, modelName)) {
            this.modelName = modelName;
            dirty = true;
        }
    }

    public final void setModelId(String modelId) {
        if (!StringUtils.equals(this.modelId, modelId)) {
            this.modelId = modelId;
            dirty = true;
        }
    }

    public final String getModelId() {
        return modelId;
    }

    /**
     * Several getters, the capacity setters and remove() branch on this check.
     */
    public final boolean isLocal() {
        return transportType == SlinkDeviceTransportType.LOCAL;
    }

    public boolean isAllDevicesDevice() {
        return false;
    }

    public final SlinkDeviceTransportType getTransportType() {
        return transportType;
    }

    public final boolean hasTransportType(SlinkDeviceTransportType type) {
        return transportType == type;
    }

    /**
     * Null maps to UNKNOWN, and nothing happens unless the value really changes. Entering or
     * leaving UNREGISTERED announces a device-list change and clears all sync keys. A move to
     * UNKNOWN or UNREGISTERED also drops the device's thumbnails and, unless it comes from
     * UNREGISTERED, deletes all its media metadata.
     */
    public final void setTransportType(SlinkDeviceTransportType transportType) {
        if (transportType == null) {
            transportType = SlinkDeviceTransportType.UNKNOWN;
        }
        if (ObjectUtils.notEqual(this.transportType, transportType)) {
            // Captured before the field is overwritten; it records whether the change is leaving
            // UNREGISTERED.
            boolean deviceRemoved = this.transportType == SlinkDeviceTransportType.UNREGISTERED;
            this.transportType = transportType;
            dirty = true;
            if (deviceRemoved || transportType == SlinkDeviceTransportType.UNREGISTERED) {
                Intent deviceListChangeBroadcast = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE");
                DeviceDataModel.getInstance().sendLocalBroadcast(deviceListChangeBroadcast);

                // Entering or leaving UNREGISTERED clears the sync keys
                setSyncKey(SyncedMediaType.IMAGES, null);
                setSyncKey(SyncedMediaType.AUDIO, null);
                setSyncKey(SyncedMediaType.VIDEOS, null);
                setSyncKey(SyncedMediaType.DOCUMENTS, null);
            }

            // Example: SLINK to UNREGISTERED removes thumbnails and metadata; UNREGISTERED to
            // UNKNOWN removes thumbnails only, because deviceRemoved is true.
            if (transportType == SlinkDeviceTransportType.UNKNOWN || transportType == SlinkDeviceTransportType.UNREGISTERED) {
                final int deviceId = getId();
                final Context appContext = context;
                final Runnable runnable = new Runnable() {
                    @Override
                    public final void run() {
                        ThumbnailCache.getInstance(appContext).removeByDevice(deviceId);
                    }
                };
                // On the main thread the cache removal goes to the background executor so the UI
                // thread does not run it; on any other thread it runs inline before this method
                // returns.
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    BackgroundExecutor.getExecutor().execute(runnable);
                } else {
                    runnable.run();
                }
                if (!deviceRemoved) {
                    try {
                        // A provider rejecting one of the delete URIs with
                        // IllegalArgumentException is logged so the transport change still
                        // completes.
                        deleteAllMetaData(context.getContentResolver());
                    } catch (IllegalArgumentException iae) {
                        LOGGER.error("Failed to deleteAllMetaData.", iae);
                    }
                }
            }
        }
    }

    /**
     * The local device and web-storage accounts always count as online; other devices are online
     * for any mode except OFF, UNKNOWN included.
     */
    public boolean isOnline() {
        boolean onlineState = isLocal() || transportType == SlinkDeviceTransportType.WEB_STORAGE
                || networkMode != SlinkNetworkMode.OFF;
        return onlineState;
    }

    /**
     * Returns true with no checks.
     */
    public static boolean isAvailable() {
        return true;
    }

    /**
     * Brings the local device's network mode up to date with the active network.
     */
    public static void checkNetworkState() {
        // Goes through setNetworkMode, so broadcasts fire only if the mode actually changed.
        DeviceDataModel.getInstance().getLocalDevice().refreshNetworkState();
    }

    public final void refreshNetworkState() {
        setNetworkMode(DeviceUtil.getNetworkMode(context));
    }

    public final SlinkNetworkMode getNetworkMode() {
        return networkMode;
    }

    /**
     * The argument is kept only when the normalized operator name equals the literal checked here;
     * for any other operator the flag is forced to false whatever the caller passed.
     */
    public final void updateAttSupported(boolean attSupported) {
        String strNetworkName = OperatorInfo.getOperatorName();
        strNetworkName = OperatorInfo.normalizeOperator(strNetworkName);

        if ("ATT".equals(strNetworkName)) {
            this.attSupported = attSupported;
        } else {
            this.attSupported = false;
        }
    }

    /**
     * Compared by reference, which is enough for enum constants. Order matters: going OFF first
     * clears the connection state, IP address and local-network flag, and those setters send their
     * own state-change broadcasts. The general broadcast follows, then a now-online broadcast for
     * any mode other than OFF. Example: OFF to WIFI resets the mobile fallback flag, broadcasts
     * twice, and sets networkModeSort to 2.
     */
    public final void setNetworkMode(SlinkNetworkMode networkMode) {
        if (networkMode != this.networkMode) {

            LOGGER.info("::setDeviceNetworkMode: new: {} old: {} for device: {}", networkMode, this.networkMode, this);

            this.networkMode = networkMode;
            dirty = true;
            if (networkMode == SlinkNetworkMode.OFF || networkMode == SlinkNetworkMode.WIFI) {
                MobileNetworkType.resetFallbackFlag();
            }
            if (networkMode == SlinkNetworkMode.OFF) {
                connectionState = 0;
                setLocalIpAddress(null);
                setOnLocalNetwork(false);
            }

            broadcastDeviceStateChange();

            if (networkMode != SlinkNetworkMode.OFF) {
                Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_NOW_ONLINE");
                intent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
                intent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
                Device.sendBroadcast(intent);
            }
            if (networkMode == SlinkNetworkMode.OFF) {
                networkModeSort = 0;
            } else if (networkMode == SlinkNetworkMode.UNKNOWN) {
                networkModeSort = 0;
            } else if (networkMode == SlinkNetworkMode.BLUETOOTH) {
                networkModeSort = 1;
            } else {
                networkModeSort = 2;
            }

        }
    }

    public final String getLocalIpAddress() {
        return localIpAddress;
    }

    /**
     * A change broadcasts a state change, so clearing an address that is already null sends
     * nothing.
     */
    public final void setLocalIpAddress(String localIpAddress) {
        if (!StringUtils.equals(localIpAddress, this.localIpAddress)) {
            this.localIpAddress = localIpAddress;
            dirty = true;
            broadcastDeviceStateChange();
        }
    }

    /**
     * For the local device the value comes from StorageStatus each call and the stored field is
     * ignored.
     */
    @Override
    public long getCapacityInBytes() {
        if (isLocal()) {
            return StorageStatus.getTotalCapacityBytes();
        } else {
            return capacityInBytes;
        }
    }

    /**
     * Ignored for the local device, whose capacity is always read live.
     */
    @Override
    public void setCapacityInBytes(long capacityInBytes) {
        if (!isLocal()) {
            if (this.capacityInBytes != capacityInBytes) {
                this.capacityInBytes = capacityInBytes;
                dirty = true;
                broadcastDeviceStateChange();
            }
        }
    }

    @Override
    public long getUsedCapacityInBytes() {
        if (isLocal()) {
            return StorageStatus.getTotalUsedBytes();
        } else {
            return usedCapacityInBytes;
        }
    }

    /**
     * Plain subtraction with no clamping: a total of 64000 and a used amount of 40000 give 24000,
     * and used above total gives a negative result.
     */
    public final long getFreeCapacityInBytes() {
        return getCapacityInBytes() - getUsedCapacityInBytes();
    }

    @Override
    public void setUsedCapacityInBytes(long usedCapacityInBytes) {
        if (!isLocal()) {
            if (this.usedCapacityInBytes != usedCapacityInBytes) {
                this.usedCapacityInBytes = usedCapacityInBytes;
                dirty = true;
                broadcastDeviceStateChange();
            }
        }
    }

    public final SlinkDevicePhysicalType getPhysicalType() {
        return physicalType;
    }

    public final boolean hasPhysicalType(SlinkDevicePhysicalType type) {
        return physicalType == type;
    }

    /**
     * Null maps to UNKNOWN, so toContentValues can always call name().
     */
    public final void setPhysicalType(SlinkDevicePhysicalType physicalType) {
        if (physicalType == null) {
            physicalType = SlinkDevicePhysicalType.UNKNOWN;
        }
        if (!ObjectUtils.equals(this.physicalType, physicalType)) {
            this.physicalType = physicalType;
            dirty = true;
        }
    }

    public final String getWebStorageType() {
        return webStorageType;
    }

    public final void setWebStorageType(String webStorageType) {
        if (!StringUtils.equals(this.webStorageType, webStorageType)) {
            this.webStorageType = webStorageType;
            dirty = true;
        }
    }

    public final String getAliasName() {
        return aliasName;
    }

    /**
     * Broadcasts because getName and toString depend on the alias.
     */
    public final void setAliasName(String aliasName) {
        if (!StringUtils.equals(this.aliasName, aliasName)) {
            this.aliasName = aliasName;
            dirty = true;
            broadcastDeviceStateChange();
        }
    }

    @Override
    public String getWebStorageUserId() {
        return webStorageUserId;
    }

    @Override
    public void setWebStorageUserId(String webStorageUserId) {
        if (!StringUtils.equals(this.webStorageUserId, webStorageUserId)) {
            this.webStorageUserId = webStorageUserId;
            dirty = true;
        }
    }

    @Override
    public String getWebStoragePw() {
        return webStoragePw;
    }

    public final void setWebStoragePw(String webStoragePw) {
        if (!StringUtils.equals(this.webStoragePw, webStoragePw)) {
            this.webStoragePw = webStoragePw;
            dirty = true;
        }
    }

    @Override
    public boolean isWebStorageSignedIn() {
        return webStorageSignedIn;
    }

    /**
     * Sign-in clears loginPending; sign-out leaves it as it was. On a real change the new state is
     * broadcast, and for web-storage devices DeviceNotificationManager is told about the list
     * change only when that service is registered.
     */
    @Override
    public void setWebStorageSignedIn(boolean webStorageSignedIn) {
        if (this.webStorageSignedIn != webStorageSignedIn) {
            LOGGER.info("::setWebStorageSignedIn:Changing login state of: {} to login={}", webStorageType, webStorageSignedIn);
            if (webStorageSignedIn) {
                loginPending = false;
            }
            this.webStorageSignedIn = webStorageSignedIn;
            dirty = true;
            broadcastDeviceStateChange();

            DeviceNotificationManager service = ServiceRegistry.getService(DeviceNotificationManager.class);
            if (service != null
                    && hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
                ServiceRegistry.getService(DeviceNotificationManager.class).notifyDeviceListChange(this, webStorageSignedIn);
            }
        }
    }

    /**
     * The local device reports whether the SD card is available; other devices report the flag set
     * by setWebStorageEnabled.
     */
    public final boolean isSyncEnabled() {
        if (isLocal()) {
            return StorageStatus.isSdcardAvailable();
        } else {
            return syncEnabled;
        }
    }

    /**
     * Turns sync on or off for a remote (web storage) device.
     */
    public final void setWebStorageEnabled(boolean webStorageEnabled) {
        // Held only in memory: it does not set dirty and toContentValues has no column for it.
        this.syncEnabled = webStorageEnabled;
    }

    /**
     * Kept in shared preferences, not in the device row, so every Device instance reads the same
     * value; the default is true.
     */
    public final boolean isUseInternalStorage() {
        SharedPreferences prefs = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        return prefs.getBoolean("useInternal", true);
    }

    public final void setUseInternalStorage(boolean useInternalStorage) {
        SharedPreferences prefs = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("useInternal", useInternalStorage);
        // commit writes synchronously, so the value is on disk before this returns.
        editor.commit();
    }

    @Override
    public String toString() {
        // Calls getName, which can fall back to a string resource; log calls throughout this class
        // rely on this output.
        ToStringBuilder toStringBuilder = new ToStringBuilder(this)
                .append(getId())
                .append(getName())
                .append(transportType);

        // Web-storage devices show their storage type and an optional syncing marker; all other
        // devices show physical type, online state and network mode.
        if (transportType == SlinkDeviceTransportType.WEB_STORAGE) {
            toStringBuilder.append(webStorageType);
            if (syncing) {
                toStringBuilder.append("+syncing");
            }
        } else {
            toStringBuilder.append(physicalType)
                    .append(isOnline() ? "ONLINE" : "OFFLINE")
                    .append(networkMode);
        }

        return toStringBuilder.toString();
    }

    /**
     * Sends two intents. The first carries only the action and the id extra. The second also sets
     * this device's entry URI and content type, so receivers registered with
     * buildDeviceIntentFilterForAction for that action match it.
     */
    public final void broadcastDeviceStateChange() {
        /* generic device state change */
        Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
        intent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
        Device.sendBroadcast(intent);

        /* specific device state change */
        Intent intent2 = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE_WITH_DATA");
        intent2.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
        intent2.putExtra("DEVICE_ID_EXTRA_KEY", getId());
        Device.sendBroadcast(intent2);
    }

    /**
     * If DeviceDataModel has no instance yet, the intent is dropped with nothing logged.
     */
    private static void sendBroadcast(Intent intent) {
        DeviceDataModel dataModel = DeviceDataModel.getInstance();
        if (dataModel != null) {
            dataModel.sendLocalBroadcast(intent);
        }
    }

    public final void refresh() {
        // Passing 0 means the refresh intent carries no REFRESH_FROM_KEY extra.
        broadcastDeviceRefresh(0);
    }

    @Override
    public IntentFilter buildDeviceIntentFilterForAction(String action) {
        IntentFilter filter = new IntentFilter(action);
        Uri entryUri = ASPMediaStore.Device.getDeviceEntryUri(getId());
        filter.addDataScheme(entryUri.getScheme());
        filter.addDataAuthority(entryUri.getHost(), String.valueOf(entryUri.getPort()));
        filter.addDataPath(entryUri.getPath(), PatternMatcher.PATTERN_LITERAL);
        try {
            filter.addDataType(ASPMediaStore.Device.CONTENT_TYPE);
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new RuntimeException("Trouble creating intentFilter", e);
        }
        return filter;
    }

    public final void broadcastDeviceRefresh(int refreshFrom) {
        LOGGER.info("::broadcastDeviceRefresh: device: {}, where: {}", this, refreshFrom);
        Intent intent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH");
        intent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(getId()), ASPMediaStore.Device.CONTENT_TYPE);
        intent.putExtra("DEVICE_ID_EXTRA_KEY", getId());
        // Only positive values are attached; 0 or a negative value leaves the extra out.
        if (refreshFrom > 0) {
            intent.putExtra("REFRESH_FROM_KEY", refreshFrom);
        }
        Device.sendBroadcast(intent);
    }

    public final String getSyncKey(SyncedMediaType type) {
        return syncKeys.get(type);
    }

    /**
     * put returns the previous value, so one map call both stores the key and gives the old one
     * for comparison. Null to null stores an entry but leaves dirty unchanged.
     */
    public final void setSyncKey(SyncedMediaType mediaType, String syncKey) {
        String oldSyncKey = syncKeys.put(mediaType, syncKey);
        if (!StringUtils.equals(oldSyncKey, syncKey)) {
            dirty = true;
        }
    }

    public final boolean isSyncServer() {
        return syncServer;
    }

    public final void setSyncServer(boolean syncServer) {
        if (this.syncServer != syncServer) {
            this.syncServer = syncServer;
            dirty = true;
        }
    }

    public final void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public final boolean isHlsServer() {
        return hlsServer;
    }

    public final void setHlsServer(boolean hlsServer) {
        if (this.hlsServer != hlsServer) {
            this.hlsServer = hlsServer;
            dirty = true;
        }
    }

    public final boolean isTsServer() {
        return tsServer;
    }

    public final void setTsServer(boolean tsServer) {
        if (this.tsServer != tsServer) {
            this.tsServer = tsServer;
            dirty = true;
        }
    }

    public final int getServerSortKey() {
        return serverSortKey;
    }

    public final void setServerSortKey(int serverSortKey) {
        if (this.serverSortKey != serverSortKey) {
            this.serverSortKey = serverSortKey;
            dirty = true;
        }
    }

    public final CloudStorageSync getCloudStorageSync() {
        return cloudStorageSync;
    }

    public final void setCloudStorageSync(CloudStorageSync cloudStorageSync) {
        this.cloudStorageSync = cloudStorageSync;
    }

    /**
     * Deletes the four media tables' rows for this device first, then calls the orphan-clean URIs
     * for albums, artists, genres and keywords once those media rows are gone. Uses the current
     * deviceId, so on an unsaved object it targets id 0.
     */
    @Override
    public void deleteAllMetaData(ContentResolver cr) {
        cr.delete(ASPMediaStore.Images.Media.getContentUriForDevice(deviceId), null, null);
        cr.delete(ASPMediaStore.Video.Media.getContentUriForDevice(deviceId), null, null);
        cr.delete(ASPMediaStore.Audio.Media.getContentUriForDevice(deviceId), null, null);
        cr.delete(ASPMediaStore.Documents.Media.getContentUriForDevice(deviceId), null, null);
        cr.delete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(deviceId), null, null);
        cr.delete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(deviceId), null, null);
        cr.delete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(deviceId), null, null);
        cr.delete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(deviceId), null, null);
    }

    public final boolean isPushNotificationSupported() {
        return pushNotificationSupported;
    }

    public final void setPushNotificationSupported(boolean pushNotificationSupported) {
        if (this.pushNotificationSupported != pushNotificationSupported) {
            this.pushNotificationSupported = pushNotificationSupported;
            dirty = true;
        }
    }

    public final boolean isThreeBoxTransfer() {
        // The local device always reports true, and toContentValues stores the getter's result.
        return isLocal() ? true : this.threeBoxTransfer;
    }

    public final void setThreeBoxTransfer(boolean threeBoxTransfer) {
        this.threeBoxTransfer = threeBoxTransfer;
    }

    public final void setThreeBoxTransferStorage(boolean threeBoxTransferStorage) {
        this.threeBoxTransferStorage = threeBoxTransferStorage;
    }

    public final boolean isRemoteWakeable() {
        // The local device always reports true.
        return isLocal() ? true : remoteWakeable;
    }

    public final void setRemoteWakeable(boolean remoteWakeable) {
        this.remoteWakeable = remoteWakeable;
    }

    public final boolean isAutoArchiveSupported() {
        // The local device always reports false, and toContentValues stores the getter's result,
        // so its row gets 0.
        return isLocal() ? false : autoArchiveSupported;
    }

    public final void setAutoArchiveSupported(boolean autoArchiveSupported) {
        if (this.autoArchiveSupported != autoArchiveSupported) {
            this.autoArchiveSupported = autoArchiveSupported;
            dirty = true;
        }
    }

    public final boolean isOnLocalNetwork() {
        return onLocalNetwork;
    }

    /**
     * Broadcasts on change; setNetworkMode relies on this when it forces the flag off.
     */
    public final void setOnLocalNetwork(boolean onLocalNetwork) {
        if (onLocalNetwork != this.onLocalNetwork) {
            this.onLocalNetwork = onLocalNetwork;
            dirty = true;
            broadcastDeviceStateChange();
        }
    }

    public final void setLoginPending(boolean loginPending) {
        this.loginPending = loginPending;
    }

    public final boolean isLoginPending() {
        return loginPending;
    }

    /**
     * Persisted as is_syncing and shown by toString as "+syncing" for web-storage devices.
     */
    public final void setSyncing(boolean syncing) {
        if (this.syncing != syncing) {
            this.syncing = syncing;
            dirty = true;
        }
    }

    public final void setSyncRequested(boolean syncRequested) {
        this.syncRequested = syncRequested;
    }

    public final String getDeviceUniqueId() {
        return deviceUniqueId;
    }

    public final void setDeviceUniqueId(String deviceUniqueId) {
        if (!StringUtils.equals(this.deviceUniqueId, deviceUniqueId)) {
            this.deviceUniqueId = deviceUniqueId;
            dirty = true;
        }
    }

    public final boolean isAutoSyncEnabled() {
        return autoSyncEnabled;
    }

    public final void setAutoSyncEnabled(boolean autoSyncEnabled) {
        this.autoSyncEnabled = autoSyncEnabled;
    }

    public final int getMaxSyncThreads() {
        return maxSyncThreads;
    }

    public final void setMaxSyncThreads(int maxSyncThreads) {
        this.maxSyncThreads = maxSyncThreads;
    }

    /**
     * Restores the same defaults the fields start with: 5 threads and auto sync off.
     */
    public final void resetSyncSettings() {
        this.maxSyncThreads = 5;
        this.autoSyncEnabled = false;
    }

    public final void setRemoteWakeup(boolean remoteWakeup) {
        if (this.remoteWakeup != remoteWakeup) {
            this.remoteWakeup = remoteWakeup;
            dirty = true;
        }
    }

    public final void setRemoteWakeupSupport(boolean remoteWakeupSupport) {
        if (this.remoteWakeupSupport != remoteWakeupSupport) {
            this.remoteWakeupSupport = remoteWakeupSupport;
            dirty = true;
        }
    }

    /**
     * Compared with Set.equals, then the elements are copied into the owned set, so later changes
     * to the caller's set have no effect here.
     */
    public final void setSyncedMediaTypes(Set<SyncedMediaType> mediaTypes) {
        if (!ObjectUtils.equals(this.syncedMediaTypes, mediaTypes)) {
            syncedMediaTypes.clear();
            syncedMediaTypes.addAll(mediaTypes);
            dirty = true;
        }
    }

    public final Set<SyncedMediaType> getSyncedMediaTypes() {
        // A read-only live view: it shows later replacements made by setSyncedMediaTypes.
        return Collections.unmodifiableSet(syncedMediaTypes);
    }

    /**
     * For the local device, registering a null receiver returns the last sticky
     * ACTION_BATTERY_CHANGED intent without registering anything. The percentage uses integer
     * division: level 45 and scale 50 give 90, while level 1 and scale 3 give 33. A missing
     * intent, a negative level or a scale of 0 or less falls back to batteryFallback.
     */
    public final int getBatteryPercent() {
        int level;
        if (isLocal()) {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent intoBattery = context.registerReceiver(null, ifilter);
            if (null != intoBattery) {
                level = intoBattery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intoBattery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                if (level >= 0 && scale > 0) {
                    level = (level * 100) / scale;
                } else {
                    level = batteryFallback;
                }
            } else {
                level = batteryFallback;
            }
        } else {
            level = batteryFallback;
        }
        return level;
    }

    public final void setBatteryFallback(int batteryFallback) {
        this.batteryFallback = batteryFallback;
    }

    public final void setBatteryCharging(byte batteryCharging) {
        this.batteryCharging = batteryCharging;
    }

    public final boolean isDeleted() {
        return deleted;
    }

    /**
     * Holding this lock delays remove() from marking the device deleted and deleting its row until
     * it is released.
     */
    public final Lock getReadLock() {
        return readWriteLock.readLock();
    }

    public final void setSmallestDriveCapacity(long smallestDriveCapacity) {
        this.smallestDriveCapacity = smallestDriveCapacity;
    }

    public final long getRegistrationDate() {
        return registrationDate;
    }

    public final void setRegistrationDate(long registrationDate) {
        if (this.registrationDate != registrationDate) {
            this.registrationDate = registrationDate;
            dirty = true;
        }
    }

    /**
     * Does nothing and returns false unless dirty. A deleted device only logs a warning with a
     * stack trace and returns false. A device with id 0 is inserted and takes its id from the last
     * path segment of the returned URI. Example: a result ending in 17 with serverSortKey -1 sets
     * both to 17 and writes the row a second time so the sort key is stored, then registers the
     * device with DeviceDataModel.
     */
    public final boolean save() {
        if (dirty && !isAllDevicesDevice()) {
            if (deleted) {
                // Don't save a device that has been deleted.
                LOGGER.warn("Someone tried to update a deleted device", new Exception());
            } else {
                if (deviceId == 0) {
                    LOGGER.debug("Inserting device {}", this);
                    Uri uri = context.getContentResolver().insert(ASPMediaStore.Device.CONTENT_URI, toContentValues());
                    if (null != uri) {
                        deviceId = Integer.parseInt(uri.getLastPathSegment());
                        if (serverSortKey < 0) {
                            setServerSortKey(getId());
                            context.getContentResolver().update(ASPMediaStore.Device.getDeviceEntryUri(getId()), toContentValues(), null, null);
                        }
                        DeviceDataModel.getInstance().addDevice(this);
                    }
                } else {
                    LOGGER.debug("Updating device {}", this);
                    context.getContentResolver().update(ASPMediaStore.Device.getDeviceEntryUri(getId()), toContentValues(), null, null);
                }

                // Cleared after the write, so changes made during save() by the setters it calls
                // are treated as saved.
                dirty = false;

                return true;
            }
        }

        return false;
    }

    /**
     * The local device is never removed (only logged), the all-devices device throws, and a second
     * remove only warns. Web-storage accounts are signed out first so the sign-out broadcast and
     * notification go out while the device still exists. File transfers are told about the change,
     * thumbnails and metadata are dropped, and the row is deleted under the write lock. Only after
     * that does DeviceDataModel drop the object.
     */
    public final void remove() {
        if (isLocal()) {
            LOGGER.debug("Ignoring remove request for local device", new Exception());
        } else if (isAllDevicesDevice()) {
            throw new IllegalArgumentException("Cannot remove the all devices device");
        } else {
            if (deleted) {
                LOGGER.warn("Trying to delete a device that has already been deleted.", new Exception());
            } else {
                if (hasTransportType(SlinkDeviceTransportType.WEB_STORAGE)) {
                    setWebStorageSignedIn(false);
                }
                LOGGER.info("Deleting {}", this);
                FileTransferManagerProvider.getInstance(context).onDeviceChanged(this);
                ThumbnailCache.getInstance(context).removeByDevice(getId());
                // its media go with it, as an unregistered device's do
                deleteAllMetaData(context.getContentResolver());
                // Setting deleted and deleting the row happen together under the write lock, so a
                // read-lock holder sees either both or neither.
                readWriteLock.writeLock().lock();
                try {
                    deleted = true;

                    context.getContentResolver().delete(
                            ASPMediaStore.Device.getDeviceEntryUri(getId()), null, null);

                } finally {
                    readWriteLock.writeLock().unlock();
                }

                DeviceDataModel.getInstance().removeDevice(this);
            }
        }
    }

    /**
     * Builds the full row from current state. Capacity, auto archive and three-box transfer go
     * through their getters, so the local device stores live storage values, 0 and 1 for those
     * columns.
     */
    private ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("alias_name", aliasName);
        contentValues.put("peer_id", peerId);

        // Encrypts only when no cached cipher text exists and the plain value is non-empty; an
        // empty or null eimei stores null.
        if (encryptedEimei == null && StringUtils.isNotEmpty(eimei)) {
            this.encryptedEimei = encryptText(eimei);
        }
        contentValues.put("eimei", encryptedEimei);

        contentValues.put("transport_type", transportType.name());
        contentValues.put("physical_type", physicalType.name());

        int devicePriority = 0;
        // The network part is added only for devices reached over a network link, since LOCAL,
        // WEB_STORAGE and WEARABLE skip it.
        if (transportType != SlinkDeviceTransportType.LOCAL
                && transportType != SlinkDeviceTransportType.WEB_STORAGE
                && transportType != SlinkDeviceTransportType.WEARABLE) {
            // Layout: network index from bit 24, transport index in bits 16 to 23, physical index
            // in the low bits. Example: SLINK, MOBILE_3G and DEVICE_TAB give (2 << 24) | (2 << 16)
            // | 3 = 33685507, while a LOCAL DEVICE_PHONE gives (0 << 16) | 2 = 2.
            int i = 24;
            int value = ArrayUtils.indexOf(networkModePriorities, networkMode);
            if (value < 0) {
                value = networkModePriorities.length;
            }
            devicePriority |= value << i;
        }

        int i = 16;
        int value = ArrayUtils.indexOf(transportTypePriorities, transportType);
        if (value < 0) {
            value = transportTypePriorities.length;
        }
        devicePriority |= value << i;
        value = ArrayUtils.indexOf(physicalTypePriorities, physicalType);
        if (value < 0) {
            value = physicalTypePriorities.length;
        }
        devicePriority |= value;

        contentValues.put("device_priority", devicePriority);

        contentValues.put("model_name", modelName);
        contentValues.put("model_id", modelId);

        contentValues.put("web_storage_type", webStorageType);
        contentValues.put("web_storage_account_id", webStorageAccountId);

        contentValues.put("web_storage_user_id", getWebStorageUserId());
        contentValues.put("web_storage_pw_id", getWebStoragePw());
        contentValues.put("web_storage_email_id", webStorageEmail);

        contentValues.put("web_storage_is_signed_in_id", isWebStorageSignedIn() ? 1 : 0);
        contentValues.put("web_storage_total_capacity_id", getCapacityInBytes());
        contentValues.put("web_storage_used_capacity_id", getUsedCapacityInBytes());

        contentValues.put("sync_key_images", getSyncKey(SyncedMediaType.IMAGES));
        contentValues.put("sync_key_audio", getSyncKey(SyncedMediaType.AUDIO));
        contentValues.put("sync_key_videos", getSyncKey(SyncedMediaType.VIDEOS));
        contentValues.put("sync_key_documents", getSyncKey(SyncedMediaType.DOCUMENTS));
        contentValues.put("is_sync_server", syncServer);
        contentValues.put("supports_push_notification", pushNotificationSupported);
        contentValues.put("is_hls_server", hlsServer);
        contentValues.put("is_ts_server", tsServer);
        contentValues.put("server_sort_key", serverSortKey);
        contentValues.put("device_unique_id", deviceUniqueId);

        contentValues.put("sync_server_supported_media_types", DeviceDataModel.syncedMediaTypesToJson(Collections.unmodifiableSet(syncedMediaTypes)));
        contentValues.put("is_remote_wakeup", remoteWakeup ? 1 : 0);
        // The network mode writes its own columns into the same ContentValues.
        networkMode.toContentValues(contentValues);

        contentValues.put("is_on_local_network", onLocalNetwork ? 1 : 0);
        contentValues.put("local_ip_address", localIpAddress);

        contentValues.put("is_syncing", syncing ? 1 : 0);
        contentValues.put("supports_auto_archive", isAutoArchiveSupported() ? 1 : 0);

        contentValues.put("registration_date", registrationDate);

        contentValues.put("supports_threebox_transfer", isThreeBoxTransfer() ? 1 : 0);
        contentValues.put("is_remote_wakeup_support", remoteWakeupSupport ? 1 : 0);
        contentValues.put("smallest_drive_capacity", smallestDriveCapacity);
        contentValues.put("host_peer_id", hostPeerId);
        contentValues.put("mac_bt", macBt);
        contentValues.put("mac_ble", macBle);
        contentValues.put("mac_wifi", macWifi);
        contentValues.put("mac_wifi_direct", macWifiDirect);
        contentValues.put("network_mode_sort", networkModeSort);

        return contentValues;
    }

    public final String getHostPeerId() {
        return hostPeerId;
    }

    public final void setHostPeerId(String hostPeerId) {
        if (!ObjectUtils.equals(this.hostPeerId, hostPeerId)) {
            dirty = true;
            this.hostPeerId = hostPeerId;
        }
    }

    /**
     * Each MAC setter ignores null, so a stored MAC can be replaced but not cleared through these
     * setters.
     */
    public final void setMacBt(String macBt) {
        if (null != macBt) {
            if (!StringUtils.equals(this.macBt, macBt)) {
                dirty = true;
                this.macBt = macBt;
            }
        }
    }

    public final String getMacBt() {
        return macBt;
    }

    public final void setMacBle(String macBle) {
        if (null != macBle) {
            if (!StringUtils.equals(this.macBle, macBle)) {
                dirty = true;
                this.macBle = macBle;
            }
        }
    }

    public final String getMacBle() {
        return macBle;
    }

    public final void setMacWifi(String macWifi) {
        if (null != macWifi) {
            if (!StringUtils.equals(this.macWifi, macWifi)) {
                dirty = true;
                this.macWifi = macWifi;
            }
        }
    }

    public final String getMacWifi() {
        return macWifi;
    }

    public final void setMacWifiDirect(String macWifiDirect) {
        if (null != macWifiDirect) {
            if (!StringUtils.equals(this.macWifiDirect, macWifiDirect)) {
                dirty = true;
                this.macWifiDirect = macWifiDirect;
            }
        }
    }

    public final String getMacWifiDirect() {
        return macWifiDirect;
    }

    /**
     * Sets the flag once and wakes every waiter; later calls see ready already true and return
     * without notifying.
     */
    public final void signalReady() {
        synchronized (readyLock) {
            if (true != ready) {
                ready = true;
                readyLock.notifyAll();
            }
        }
    }

    /**
     * Loops so that an early wakeup waits again for only the remaining time. Returns true once
     * signalReady has run, and false after the timeout. An interrupt ends the wait early and
     * returns the current flag.
     */
    public final boolean awaitReady() {
        synchronized (readyLock) {
            // Wait at most 30s for signalReady()
            long TIMEOUT = 30 * DateUtils.SECOND_IN_MILLIS;
            long startTime = SystemClock.elapsedRealtime();
            long timeoutAt = startTime + TIMEOUT;
            while (!ready) {
                long now = SystemClock.elapsedRealtime();
                if (now >= timeoutAt) {
                    break;
                }
                try {
                    readyLock.wait(timeoutAt - now);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return ready;
        }
    }

    private String deviceKey;

    /**
     * Looks up addresses only when no Wi-Fi MAC is stored yet. The Wi-Fi Direct address is derived
     * from the Wi-Fi MAC and set only if that lookup succeeds, while Bluetooth is looked up
     * separately. The setters only mark the device dirty, so a later save() is needed to store the
     * values.
     */
    public final boolean fetchMacInfo() {
        try {
            String macWifi = this.macWifi;

            DebugLog.logInfo("INFO", "checkMACInfo = " + macWifi);

            if (null == macWifi || macWifi.isEmpty()) {
                String strWifiMac = DeviceUtil.getMacAddress(context);
                String strWifiDirectMac = null;
                if (null != strWifiMac) {
                    strWifiDirectMac = DeviceUtil.getP2pMacFromWifiMac(strWifiMac);
                    this.setMacWifi(strWifiMac);
                    this.setMacWifiDirect(strWifiDirectMac);
                }
                String strBTMac = DeviceUtil.getBluetoothMacAddress();
                if (null != strBTMac) {
                    this.setMacBt(strBTMac);
                }
                DebugLog.logInfo("INFO", "strWifiMac=" + strWifiMac + ",strWifiDirectMac=" + strWifiDirectMac + ",strBTMac=" + strBTMac);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
        return true;
    }
}
