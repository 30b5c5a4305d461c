/*
 * Builds the JSON description of this device that the service reports (network, identifiers,
 * storage, battery, versions and capabilities) and supplies helpers that choose a service region
 * and a per-region access URL. getDeviceInfo gathers values from DeviceUtil, StorageStatus,
 * DlnaUtils and the application, nests them under "phone" and "zCapabilities", and returns the
 * whole object as a string. getServerRegion prefers the server URL cached in the auth info of a
 * matching account and otherwise falls back to getRegionFromSalesCode. Both region methods yield
 * "cn" or "global", the two regions getAccessUrl resolves. The static application field is fetched
 * from ServiceRegistry when the class loads, so the registry must already hold the application
 * before this class is first touched.
 */
package com.sec.pcw.service.device;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.dws.MediaColumns;
import com.bridatix.asp.media.videotranscoder.VideoTranscodingManager;
import com.bridatix.asp.network.MobileNetworkType;
import com.bridatix.asp.sync.CloudSyncState;
import com.bridatix.storage.StorageHelper;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.server.NativeCall;
import com.sec.pcw.service.manager.DeviceManager;
import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DeviceUtil;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.DlnaUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfo {

    /**
     * Resolved once in the static block; getDeviceInfo reads the register ID and the package
     * manager through it, while the other methods look the application up in ServiceRegistry again
     * on each call.
     */
    private static final ASPApplication application;
    /**
     * Threshold compared against android.util.Log priorities: a message is logged only when this
     * level's value is at or below that message's priority, so the default level decides which of
     * the verbose, info, warn and error calls below print anything.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    static {
        application = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class));
    }


    // Flags 11 = URL_SAFE | NO_WRAP | NO_PADDING
    public static String decryptString(String encoded) {
        // Decodes URL-safe Base64 text without padding or line wrapping and builds a String with
        // the platform default charset, the reverse of encryptString. Null input, a null decode
        // result, or any exception such as the IllegalArgumentException thrown for malformed
        // Base64 all give the empty string, so a caller cannot tell a failure from an empty
        // original.
        try {
            if (encoded == null) {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose("mfl_UtilityPlugin", "::getDecryptStr:path is null");
                }
                return "";
            }
            byte[] decodedBytes = Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            if (decodedBytes == null) {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose("mfl_UtilityPlugin", "::getDecryptStr: decrypt error : " + encoded);
                }
                return "";
            }
            return new String(decodedBytes);
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_UtilityPlugin", "::getDecryptStr:" + e.getMessage(), e);
            }
            return "";
        }
    }

    public static String encryptString(String original) {
        // Starts empty so that a null input is encoded as the empty string and an exception
        // returns "". Example: "ab" encodes to "YWI", because the trailing "=" padding is dropped.
        String encoded = "";
        try {
            if (original == null) {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose("mfl_UtilityPlugin", "::getEncryptStr: path is null");
                }
                original = encoded;
            }
            encoded = Base64.encodeToString(original.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_UtilityPlugin", "::getEncryptStr:" + e.getMessage(), e);
            }
        }
        return encoded;
    }

    /**
     * Scans every device account and returns NativeCall.encrypt of the name of the first whose
     * type equals com.osp.app.signin, ignoring case. With no such account, or on any exception, it
     * returns the literal "ERROR", which getDeviceInfo then sends as accountInfo.
     */
    private static String getSamsungAccountName() {
        try {
            Account[] accounts = AccountManager.get((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getAccounts();
            for (int i = 0; i < accounts.length; i++) {
                if (accounts[i].type.equalsIgnoreCase("com.osp.app.signin")) {
                    return NativeCall.encrypt(accounts[i].name);
                }
            }
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_UtilityPlugin", "::getSamsungAccount:", e);
            }
        }
        return "ERROR";
    }

    /**
     * Only JSONException is caught: a failing put stops filling, and the string of whatever
     * deviceInfo already holds is returned. Because "zCapabilities" and "phone" are attached only
     * at the end, an early failure yields "{}". Any other exception, such as the RuntimeException
     * for an unmapped media type, propagates to the caller.
     */
    public static String getDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        JSONObject phone = new JSONObject();
        try {
            phone.put("networkStatus", DeviceUtil.getNetworkStatus());
            phone.put("firmwareVersion", DeviceUtil.getOsVersion());
            phone.put("webServerVersion", "0.4.11");
            String uniqueId = KeyProvider.getRegisterId(application);
            // The register ID is split on ':' into a key and a value; the key becomes a field name
            // of "phone" and the value is stored encrypted. Example: "IMEI:123" stores phone.IMEI
            // = NativeCall.encrypt("123"). Parts after a second colon are dropped, and an ID with
            // no colon stores the whole ID as a key with an empty value.
            String[] uniqueIdPair = uniqueId.split(":");
            if (uniqueIdPair.length >= 2) {
                phone.put(uniqueIdPair[0], NativeCall.encrypt(uniqueIdPair[1]));
            } else if (uniqueIdPair.length == 1) {
                phone.put(uniqueIdPair[0], "");
            }
            phone.put("encryptDeviceId", true);
            phone.put("accountInfo", getSamsungAccountName());
            // "internalMemory" carries the primary external-storage figures and "externalMemory"
            // those of the removable card, each as a used/total object in bytes; "totalMemory"
            // holds their sums.
            phone.put("internalMemory", StorageStatus.getExternalMemoryStatus());
            phone.put("externalMemory", StorageStatus.getSdcardMemoryStatus());
            phone.put("totalMemory", StorageStatus.getTotalMemoryStatus());
            // A null address (not on WiFi, or no matching interface) makes JSONObject.put drop the
            // key, so IPlocal can be absent from the result.
            phone.put("IPlocal", getLocalIpAddress());
            List<ResolveInfo> listActivity = application.getPackageManager().queryIntentActivities(new Intent("com.samsung.allshare.presenter.action.SEND").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setType("*/*"), 0);
            // True only when at least one activity can handle the send intent built above for any
            // MIME type.
            phone.put("tagEnabled", listActivity != null && !listActivity.isEmpty());
            phone.put("ASFEnabled", true);
            phone.put("simpleServerVersion", DlnaUtils.getDlnaVersion());
            phone.put("resolution", DeviceUtil.getScreenResolution());
            // Reports the current WiFi connection state under this key.
            phone.put("isDMRPlayEnabled", DeviceUtil.isWifiConnected());
            phone.put("udn", DeviceManager.getUdn());
            ServiceRegistry.getService(VideoTranscodingManager.class);
            phone.put("isTSServer", VideoTranscodingManager.isAvailable());
            phone.put("isNativeGalleryEnabled", false);
            phone.put("is4GDevice", MobileNetworkType.getFallbackFlag());
            // Local sync enabled selects "EXTERNAL" as the store; otherwise "INTERNAL" is
            // reported.
            if (StorageHelper.isLocalSyncEnabled()) {
                phone.put("store", "EXTERNAL");
            } else {
                phone.put("store", "INTERNAL");
            }
            JSONObject dmcObject = new JSONObject();
            // hasDirectDmcActivity returns a number; each flag is true only when that number is
            // above zero for its media kind.
            dmcObject.put("gallery", DlnaUtils.hasDirectDmcActivity("IMAGE") > 0);
            dmcObject.put("music", DlnaUtils.hasDirectDmcActivity("MUSIC") > 0);
            dmcObject.put("video", DlnaUtils.hasDirectDmcActivity("VIDEO") > 0);
            phone.put("supportedDirectDMC", dmcObject);
            uniqueId = null;
            // Reads back the key written from the register ID: when its prefix was IMEI, TWID or
            // MEID (checked in that order), physicalAddress becomes that prefix, a colon and the
            // encrypted value. Example: register ID "MEID:9" gives "MEID:" followed by
            // NativeCall.encrypt("9"). Any other prefix leaves physicalAddress unset.
            if (StringUtils.isNotEmpty(phone.optString("IMEI"))) {
                uniqueId = "IMEI:" + phone.optString("IMEI");
            } else if (StringUtils.isNotEmpty(phone.optString("TWID"))) {
                uniqueId = "TWID:" + phone.optString("TWID");
            } else if (StringUtils.isNotEmpty(phone.optString("MEID"))) {
                uniqueId = "MEID:" + phone.optString("MEID");
            }
            if (uniqueId != null) {
                phone.put("physicalAddress", uniqueId);
            }
            // Registering a null receiver for the sticky BATTERY_CHANGED broadcast returns its
            // last intent without subscribing, so nothing has to be unregistered; the result is
            // null if no such broadcast has been sent yet.
            Intent batteryAtStarIntent = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
            if (batteryAtStarIntent != null) {
                int level = batteryAtStarIntent.getIntExtra("level", -1);
                int scale = batteryAtStarIntent.getIntExtra("scale", -1);
                int batteryPlugged = batteryAtStarIntent.getIntExtra("plugged", -1);
                // The percentage is computed only for a non-negative level and a positive scale,
                // which also rules out dividing by zero. Integer division truncates: level 45 of
                // scale 50 gives 90, and level 1 of scale 3 gives 33.
                if (!(level < 0 || scale <= 0)) {
                    phone.put("batteryPercent", (level * 100) / scale);
                }
                // A missing "plugged" extra (-1) leaves batteryCharging unset; 0 means running on
                // battery, and any other plug type counts as charging.
                if (!(batteryPlugged < 0)) {
                    boolean isCharging;
                    String chargingKey = "batteryCharging";
                    if (batteryPlugged != 0) {
                        isCharging = true;
                    } else {
                        isCharging = false;
                    }
                    phone.put(chargingKey, isCharging);
                }
            }
            phone.put("apiVersion", "1.6.52");
            phone.put("language", Locale.getDefault().toString());
            phone.put("ntsType", "IUMEDIA");
            // pCloudVersion and extraVersion.platformVersion both come from getPlatformVersion, so
            // both fall back to "1.5" together.
            phone.put("pCloudVersion", getPlatformVersion());
            JSONObject extraVersion = new JSONObject();
            extraVersion.put("platformVersion", getPlatformVersion());
            // getUiAppVersion runs twice here, each time reading the asset or package info again;
            // the key is omitted when the version is null or empty.
            if (!TextUtils.isEmpty(getUiAppVersion())) {
                extraVersion.put("uiAppVersion", getUiAppVersion());
            }
            phone.put("extraVersion", extraVersion);
            phone.put("connectionType", "TCP");
            JSONObject extraCapabilities = new JSONObject();
            extraCapabilities.put("syncServer", true);
            extraCapabilities.put("supportsPush", true);
            extraCapabilities.put("platform", true);
            JSONArray syncedMediaArray = new JSONArray();
            // Every entry of Device.ALL_SYNCED_MEDIA_TYPES needs a label in
            // MediaColumns.MediaTypeLookup. A type without one throws a RuntimeException that
            // escapes this method, because only JSONException is caught, so a new synced media
            // type also needs a new label.
            for (Device.SyncedMediaType mediaType : Device.ALL_SYNCED_MEDIA_TYPES) {
                String mediaTypeStr = MediaColumns.MediaTypeLookup.toLabel(mediaType);
                if (mediaTypeStr != null) {
                    syncedMediaArray.put(mediaTypeStr);
                } else {
                    throw new RuntimeException("Need to define the mapping from Device SyncedMediaType type to the ASP protocol string");
                }
            }
            extraCapabilities.put("mediaTypes", syncedMediaArray);
            extraCapabilities.put("3boxTransferDevice", true);
            // Reflects whether cloud sync is enabled at the moment the JSON is built; the value is
            // not updated afterwards.
            extraCapabilities.put("3boxTransferStorage", CloudSyncState.getInstance((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).isEnabled());
            extraCapabilities.put("DocumentTab", true);
            JSONArray exploreArray = new JSONArray();
            exploreArray.put("TRANS_TO");
            exploreArray.put("TRANS_LOCAL");
            exploreArray.put("FOLDER_CREATE");
            exploreArray.put("FOLDER_DELETE");
            exploreArray.put("FOLDER_RENAME");
            exploreArray.put("FILE_RENAME");
            extraCapabilities.put("supportExplorerMode", exploreArray);
            extraCapabilities.put("RobustTransfer", 1);
            extraCapabilities.put("syncContentPath", true);
            // Both top-level objects are attached only after every field is filled, so a partial
            // "phone" object never appears in the output.
            deviceInfo.put("zCapabilities", extraCapabilities);
            deviceInfo.put("phone", phone);
        } catch (JSONException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_UtilityPlugin", "::getDeviceInfo:Trouble building JSON", e);
            }
        }
        return deviceInfo.toString();
    }

    /**
     * Maps the device's network mode to "3G", "BLUETOOTH" or "WiFi", with "OFF" for any other
     * mode, and writes the battery and capacity numbers as decimal strings. Any exception,
     * including one from a null device, is printed and leaves an empty or partly filled object.
     */
    public static JSONObject getDeviceStatus(Device device) {
        JSONObject otherDeviceInfo = new JSONObject();
        try {
            String networkStatus = "OFF";
            switch (device.getNetworkMode()) {
                case MOBILE_3G:
                    networkStatus = "3G";
                    break;
                case BLUETOOTH:
                    networkStatus = "BLUETOOTH";
                    break;
                case WIFI:
                    networkStatus = "WiFi";
                    break;
            }
            otherDeviceInfo.put("networkStatus", networkStatus);
            otherDeviceInfo.put("batteryLevel", Integer.toString(device.getBatteryPercent()));
            // Capacity values are written as strings here, whereas StorageStatus writes its byte
            // counts as JSON numbers.
            otherDeviceInfo.put("memoryTotal", Long.toString(device.getCapacityInBytes()));
            otherDeviceInfo.put("memoryUsed", Long.toString(device.getUsedCapacityInBytes()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return otherDeviceInfo;
    }

    /**
     * Prefers the version from the companion package's version.txt asset; when that is null or
     * blank, it asks the package manager for the versionName of com.sec.pcw. A missing package is
     * logged at info level, and any failure leaves null, which getDeviceInfo treats as absent.
     */
    private static String getUiAppVersion() {
        String version = null;
        try {
            version = readUiAppVersionFromAssets();
            if (TextUtils.isEmpty(version)) {
                version = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getPackageManager().getPackageInfo("com.sec.pcw", 64).versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            if (logLevel.value() <= Log.INFO) {
                DebugLog.logInfo("mfl_UtilityPlugin", "Companion UI App is not installed");
            }
        } catch (Exception ex) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarningOnly("mfl_UtilityPlugin", ex);
            }
        }
        return version;
    }

    private static String readUiAppVersionFromAssets() {
        // Opens the assets of com.sec.pcw through a package context and returns the first line of
        // version.txt, trimmed. It returns null when the package, the file or the line is missing
        // or blank. Example: a first line "  2.1.0 " yields "2.1.0".
        String version = null;
        try {
            Context context;
            try {
                context = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).createPackageContext("com.sec.pcw", 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
            InputStream stream = context.getAssets().open("version.txt");
            String value = new BufferedReader(new InputStreamReader(stream)).readLine();
            if (value != null) {
                if (value.trim().length() > 0) {
                    version = value.trim();
                }
            }
            stream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return version;
    }

    /**
     * Falls back to "1.5" when the application reports a null or empty version.
     */
    private static String getPlatformVersion() {
        String version = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getAppVersion();
        if (StringUtils.isEmpty(version)) {
            version = "1.5";
        }
        return version;
    }

    /** Returns the first non-loopback IPv4 address of a non-P2P interface while on WiFi. */
    private static InetAddress getLocalIpAddress() {
        InetAddress addr = null;
        try {
            // Searches interfaces only while DeviceUtil reports "WiFi"; on any other status, or
            // when the interface list is null, it returns null.
            if ("WiFi".equalsIgnoreCase(DeviceUtil.getNetworkStatus())) {
                Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
                if (networkInterfaces == null) {
                    return null;
                }
                NetworkInterface netInterface = null;
                while (networkInterfaces.hasMoreElements()) {
                    netInterface = (NetworkInterface) networkInterfaces.nextElement();
                    // Interfaces whose names contain "p2p" are skipped. Among the rest, the first
                    // IPv4 non-loopback address in enumeration order wins.
                    if (!netInterface.getName().matches(".*p2p.*")) {
                        Enumeration addrs = netInterface.getInetAddresses();
                        while (addrs.hasMoreElements()) {
                            addr = (InetAddress) addrs.nextElement();
                            if ((addr instanceof Inet4Address) && !addr.isLoopbackAddress()) {
                                return addr;
                            }
                        }
                    }
                }
            }
        } catch (SocketException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_UtilityPlugin", "::getLocalIpAddress:" + e.getMessage(), e);
            }
        }
        // Also reached when every interface has been scanned without a match, and after a
        // SocketException.
        return null;
    }

    /**
     * Only the first account of type com.osp.app.signin is examined. A cached auth server URL
     * equal to cn.signin.example or global.signin.example, ignoring case, decides the region
     * directly. A missing AccessManager, a missing AuthInfo or URL, or any other URL falls back to
     * the sales code, as does having no such account.
     */
    public static String getServerRegion(Context context) {
        Account[] accounts = AccountManager.get(context).getAccounts();
        for (int i = 0; i < accounts.length; i++) {
            if (accounts[i].type.equalsIgnoreCase("com.osp.app.signin")) {
                String serverUrl = null;
                AccessManager accMgr = AccessManager.getInstance(context);
                if (accMgr == null) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError("mfl_UtilityPlugin", "::getServerUri: accessManager is null");
                    }
                } else {
                    AuthInfo authInfo = accMgr.getCachedAuthInfo();
                    if (authInfo != null) {
                        serverUrl = authInfo.getServerUrl();
                    }
                }
                if (serverUrl != null) {
                    if (serverUrl.equalsIgnoreCase("cn.signin.example")) {
                        return "cn";
                    }
                    if (serverUrl.equalsIgnoreCase("global.signin.example")) {
                        return "global";
                    }
                }
                return getRegionFromSalesCode();
            }
        }
        return getRegionFromSalesCode();
    }

    public static String getRegionFromSalesCode() {
        // The six codes listed map to "cn"; any other value of the ro.csc.sales_code property,
        // including an empty one, maps to "global".
        String salesCode = SystemProperties.get("ro.csc.sales_code");
        if ("CHN".equals(salesCode) || "CHU".equals(salesCode) || "CHM".equals(salesCode) || "CTC".equals(salesCode) || "CHZ".equals(salesCode) || "CHC".equals(salesCode)) {
            return "cn";
        }
        return "global";
    }

    /**
     * Resolves the string resource for item "fwk", "sw", "www", "bss" or "mg" (case ignored) in
     * region "cn" or "global". The global branch picks the staging resource when Common.isStaging
     * is set, while cn has one resource per item. An unknown region returns "ERROR"; an unknown
     * item in a known region returns null.
     */
    public static String getAccessUrl(String item, String region) {
        String target = null;
        DebugLog.logInfo("SL_STAGING", "getAccessUrl Common.IS_STAGING : " + Common.isStaging);
        if ("cn".equalsIgnoreCase(region)) {
            if ("fwk".equalsIgnoreCase(item)) {
                target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.cn_url_fwk);
            } else if ("sw".equalsIgnoreCase(item)) {
                target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.cn_url_sw);
            } else if ("www".equalsIgnoreCase(item)) {
                target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.cn_url_www);
            } else if ("bss".equalsIgnoreCase(item)) {
                target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.cn_url_bss);
            } else if ("mg".equalsIgnoreCase(item)) {
                target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.cn_url_mg);
            }
        } else if ("global".equalsIgnoreCase(region)) {
            if ("fwk".equalsIgnoreCase(item)) {
                if (Common.isStaging) {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_fwk_stg);
                } else {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_fwk);
                }
            } else if ("sw".equalsIgnoreCase(item)) {
                if (Common.isStaging) {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_sw_stg);
                } else {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_sw);
                }
            } else if ("www".equalsIgnoreCase(item)) {
                if (Common.isStaging) {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_www_stg);
                } else {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_www);
                }
            } else if ("bss".equalsIgnoreCase(item)) {
                if (Common.isStaging) {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_bss_stg);
                } else {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_bss);
                }
            } else if ("mg".equalsIgnoreCase(item)) {
                if (Common.isStaging) {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_mg_stg);
                } else {
                    target = ((ASPApplication) ServiceRegistry.getService(ASPApplication.class)).getString(R.string.global_url_mg);
                }
            }
        } else {
            target = "ERROR";
        }
        // The result is logged Base64-encoded; String.valueOf turns a null target into the text
        // "null", so the log line cannot throw.
        DebugLog.logInfo("SL_STAGING", "getAccessUrl : " + Base64.encodeToString(String.valueOf(target).getBytes(), Base64.DEFAULT));
        return target;
    }
}
