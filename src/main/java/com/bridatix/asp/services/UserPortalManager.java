/*
 * Talks to a remote device-management server for the signed-in user. Each request method builds a
 * small XML body, posts it to a sup/device endpoint through the inherited fetchString, and reads
 * the JSON reply. An inner response.result equal to "success" (or "on" for the peer query) counts
 * as success. Most calls first take the user id from the service's auth info and return false or
 * null when it is missing, and many turn exceptions into that same failure value. enableDevice
 * chains requestDeviceEnable with the two registration methods. reportUserDevice and
 * refreshCountryInfo keep state between calls in private SharedPreferences files.
 */
package com.bridatix.asp.services;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.handlers.StorageSummaryHandler;
import com.bridatix.asp.util.BackgroundExecutor;
import com.samsung.android.sdk.samsung.SamsungPrefs;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.DeviceUtil;

import java.io.IOException;
import java.util.Locale;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final singleton over BaseAspClient, whose fetchString, isErrorResponse, getAspService and
 * context every request here relies on. Only getInstance and reportUserDevice are synchronized, so
 * the other calls can run at the same time on the one shared instance.
 */
public final class UserPortalManager extends BaseAspClient {

    private static final String LOG_TAG = "mfl_UserPortalManager";
	/**
	 * Shared threshold for every gated log call in this class: a message is written only when
	 * logLevel.value() is at or below that message's Android Log priority, so verbose lines appear
	 * only when the level is VERBOSE or lower.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_TRANSPORT;

    /**
     * Created lazily on the first getInstance call and never replaced, so the Context passed on
     * that first call is the one the client keeps.
     */
    private static UserPortalManager instance = null;
    /**
     * Gates whether reportUserDevice collects and sends the local MAC addresses and whether a
     * failed send rolls back the stored MAC string; within this class it is only ever assigned
     * true.
     */
    private static boolean macReportEnabled = true;

    /**
     * Throws on a null context even when the instance already exists; any later non-null context
     * is otherwise ignored because the constructor runs only once. Synchronizing the method keeps
     * two threads from each building an instance.
     */
    public static synchronized UserPortalManager getInstance(Context context) {
        if (null == context) {
            throw new NullPointerException();
        }
        if (null == instance) {
            instance = new UserPortalManager(context);
        }
        // On staging builds the MAC reporting flag is switched back on at every lookup if it has
        // been turned off.
        if (!macReportEnabled && Common.isStaging) {
            macReportEnabled = true;
        }

        return instance;
    }

    // the Singleton constructor
    private UserPortalManager(Context context) {
        super(context);
    }

    // Store the name on the Server
    public final boolean updateUserDeviceName(String name, String deviceUniqueID) {
        boolean result = false;
        AuthInfo authInfo = getAspService().getAuthInfo();

        // Without auth info or a user id nothing is sent, nothing is logged, and false is
        // returned.
        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                // Only the name is XML-escaped, so a name like A&B is sent as A&amp;B; the user id
                // and the device id are inserted as given.
                String pcwData =
                        "<pcwDevice>"
                                + "<userID>"
                                + authInfo.getUserId()
                                + "</userID>"
                                + "<deviceName>"
                                + StringEscapeUtils.escapeXml(name)
                                + "</deviceName>"
                                + "<devicePhysicalAddressText>"
                                + deviceUniqueID
                                + "</devicePhysicalAddressText>"
                                + "</pcwDevice>";

                // The null check below covers a missing reply; exceptions thrown while fetching or
                // parsing fall into the catch and leave result false.
                String response = fetchString("sup/device/updateuserdevicename.json", pcwData);

                if (null != response && !isErrorResponse(response)) {
                    JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
                    // optString returns an empty string when result is absent, so a reply without
                    // that key is a plain failure here rather than an exception. A reply without
                    // the outer response object makes getJSONObject throw, which the catch also
                    // turns into false.
                    if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.optString("result"))) {
                        result = true;
                    }
                }

            } catch (Exception e1) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebugWithThrowable(LOG_TAG, "::updateUserDeviceName:problem enabling user device : " + e1.getMessage(), e1);
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::updateUserDeviceName: returning : " + result);
                }
            }
            
            // The refresh broadcast is sent outside the try and only after a confirmed success. It
            // goes through LocalBroadcastManager, so only receivers registered inside this process
            // see it.
            if (result) {
            	// now we need to refresh the list
                Intent intent = new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_REFRESH");
                LocalBroadcastManager localBroadcastMgr = LocalBroadcastManager.getInstance(context);
                localBroadcastMgr.sendBroadcast(intent);            	
            }
        }
        
    	return result;
    }

    // send wake-up push message to PC
    public final boolean sendPcWakeupPush(String deviceUniqueID) {
        // Same request-and-check pattern as updateUserDeviceName, but the body carries only the
        // user id and the target's physical address, and nothing is broadcast afterwards.
        boolean result = false;
        AuthInfo authInfo = getAspService().getAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                String pcwData =
                        "<pcwDevice>"
                                + "<userID>"
                                + authInfo.getUserId()
                                + "</userID>"
                                + "<devicePhysicalAddressText>"
                                + deviceUniqueID
                                + "</devicePhysicalAddressText>"
                                + "</pcwDevice>";

                String response = fetchString("sup/device/sendpcwakeuppush.json", pcwData);

                if (null != response && !isErrorResponse(response)) {
                    JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
                    if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.optString("result"))) {
                        result = true;
                    }
                }

            } catch (Exception e1) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebugWithThrowable(LOG_TAG, "::updateUserDeviceName:problem enabling user device : " + e1.getMessage(), e1);
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::updateUserDeviceName: returning : " + result);
                }
            }
        }
        return result;
    }

    /**
     * Returns true once the server confirms the enable flag Y. A first failure is treated as the
     * device not yet being registered. A wearable is then registered with addWearableDevice;
     * anything else, including a null device, is registered with addOspDevice. The enable is
     * retried exactly once, and only if that registration succeeded. The non-wearable path
     * registers and enables this handset's own id from DeviceUtil, not an id taken from the device
     * argument.
     */
    public final boolean enableDevice(Device device) {
        boolean result = false;
        AuthInfo authInfo = getAspService().getAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                // try the enable
                result = requestDeviceEnable(device, authInfo);

                if (!result) { // the device may not be registered yet, so add it and try again
                    if (device != null && device.getTransportType() == SlinkDeviceTransportType.WEARABLE) {
                        if (addWearableDevice(device, authInfo)) {
                            result = requestDeviceEnable(device, authInfo);
                        }
                    } else {// ospdevice
                        if (addOspDevice(authInfo)) {
                            result = requestDeviceEnable(device, authInfo);
                        }
                    }
                }
            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebugWithThrowable(LOG_TAG, "::setDeviceEnable:problem enable user device", e);
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::setDeviceEnable: returning: " + result);
                }
            }
        }
        return result;
    }

    /**
     * Builds the same bodies as requestDeviceEnable but with flag N. Unlike enableDevice it makes
     * a single attempt and never registers the device first; every failure or exception yields
     * false.
     */
    public final boolean disableDevice(Device device) {
        boolean result = false;
        AuthInfo authInfo = getAspService().getAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                String pcwData;
                // wearable device
                if (device != null && device.getTransportType() == SlinkDeviceTransportType.WEARABLE) {
                    // make mac addr uniqueid
                    StringBuffer macAddr = new StringBuffer(device.getDeviceUniqueId().replaceAll(":", ""));
                    String deviceUniqueId = "MAC:" + macAddr.toString();
                    pcwData =
                            "<pcwDevice>"
                                    + "<userID>"
                                    + authInfo.getUserId()
                                    + "</userID>"
                                    + "<devicePhysicalAddressText>"
                                    + deviceUniqueId
                                    + "</devicePhysicalAddressText>"
                                    + "<enableFlag>N</enableFlag>"
                                    + "</pcwDevice>";
                } else {
                    // For any other device the body describes this handset: DeviceUtil's id plus
                    // the normalized register id from KeyProvider. A value containing ERROR is
                    // sent as an empty element instead of the error text.
                    String encryptedPhysicalAddressText = KeyProvider.getNormalizedRegisterId(ServiceRegistry
                            .getService(ASPApplication.class));
                    if (encryptedPhysicalAddressText.contains("ERROR")) {
                        encryptedPhysicalAddressText = "";
                    }
                    pcwData =
                            "<pcwDevice>"
                                    + "<userID>"
                                    + authInfo.getUserId()
                                    + "</userID>"
                                    + "<devicePhysicalAddressText>"
                                    + DeviceUtil.getDeviceId2()
                                    + "</devicePhysicalAddressText>"
                                    + "<encryptedPhysicalAddressText>"
                                    + encryptedPhysicalAddressText
                                    + "</encryptedPhysicalAddressText>"
                                    + "<enableFlag>N</enableFlag>"
                                    + "</pcwDevice>";

                }

                String response = fetchString("sup/device/setdeviceenable.json", pcwData);
                if (null != response) {
                    response = response.toLowerCase(Locale.US);
                }

                if (null != response && !isErrorResponse(response)) {
                    JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
                    // getString throws when result is absent; that JSONException is caught and
                    // treated as failure.
                    if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("result"))) {
                        result = true;
                    }
                }

            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebugWithThrowable(LOG_TAG, "::setDeviceDisable:problem enable user device", e);
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::setDeviceDisable: returning: " + result);
                }
            }
        }
        return result;
    }

    /**
     * Sends one enable request with flag Y and reports whether the server answered success. Unlike
     * the public methods it catches nothing, so network, JSON and null-id errors propagate to
     * enableDevice, which logs them.
     */
    private boolean requestDeviceEnable(Device device, AuthInfo authInfo) throws Exception {
        boolean result = false;
        String pcwData;

        // wearable device
        if (device != null && device.getTransportType() == SlinkDeviceTransportType.WEARABLE) {
            // make mac addr uniqueid
            StringBuffer macAddr = new StringBuffer(device.getDeviceUniqueId().replaceAll(":", ""));
            String deviceUniqueId = "MAC:" + macAddr.toString();
            pcwData =
                    "<pcwDevice>"
                            + "<userID>"
                            + authInfo.getUserId()
                            + "</userID>"
                            + "<devicePhysicalAddressText>"
                            + deviceUniqueId
                            + "</devicePhysicalAddressText>"
                            + "<enableFlag>Y</enableFlag>"
                            + "</pcwDevice>";

        } else {
            // Same ERROR substitution as in disableDevice: a failed register id lookup is sent as
            // an empty element.
            String encryptedPhysicalAddressText = KeyProvider.getNormalizedRegisterId(ServiceRegistry.getService(ASPApplication.class));
            if (encryptedPhysicalAddressText.contains("ERROR")) {
                encryptedPhysicalAddressText = "";
            }
            pcwData =
                    "<pcwDevice>"
                            + "<userID>"
                            + authInfo.getUserId()
                            + "</userID>"
                            + "<devicePhysicalAddressText>"
                            + DeviceUtil.getDeviceId2()
                            + "</devicePhysicalAddressText>"
                            + "<encryptedPhysicalAddressText>"
                            + encryptedPhysicalAddressText
                            + "</encryptedPhysicalAddressText>"
                            + "<enableFlag>Y</enableFlag>"
                            + "</pcwDevice>";

        }
        // Both branches post to the endpoint disableDevice uses; only the flag value inside the
        // body differs.
        String response = fetchString("sup/device/setdeviceenable.json", pcwData);

        if (null != response) {
            response = response.toLowerCase(Locale.US);
        }

        if (null != response && !isErrorResponse(response)) {
            JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
            if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("result"))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Registers a wearable under the signed-in user. It sends both the raw unique id and its
     * MAC-form copy and names the local device's peer id as its parent. Nothing is caught here: a
     * null device or auth info, a local device missing from DeviceDataModel, and fetch or JSON
     * errors all propagate to the caller.
     */
    public final boolean addWearableDevice(Device device, AuthInfo authInfo) throws IOException, JSONException {
        boolean result = false;

        // make mac addr uniqueid
        StringBuffer macAddr = new StringBuffer(device.getDeviceUniqueId().replaceAll(":", ""));
        String deviceUniqueId = "MAC:" + macAddr.toString();
        // getLocalDevice must return a device here, or the call throws before any request is made.
        String localPeerId = DeviceDataModel.getInstance().getLocalDevice().getPeerId();

        // The device name is XML-escaped; the model id and both unique ids are inserted unchanged.
        // The DEVAPP service value is the same one deleteUserWearable sends when removing the
        // device.
        String pcwData =
                "<pcwDevice>"
                        + "<userID>"
                        + authInfo.getUserId()
                        + "</userID>"
                        + "<deviceTypeCode>WEARABLE DEVICE</deviceTypeCode>"
                        + "<deviceModelID>"
                        + device.getModelId()
                        + "</deviceModelID>"
                        + "<deviceUniqueID>"
                        + device.getDeviceUniqueId()
                        + "</deviceUniqueID>"
                        + "<devicePhysicalAddressText>"
                        + deviceUniqueId
                        + "</devicePhysicalAddressText>"
                        + "<deviceName>"
                        + StringEscapeUtils.escapeXml(device.getName())
                        + "</deviceName>"
                        + "<parentDevice>"
                        + localPeerId
                        + "</parentDevice>"
                        + "<service>DEVAPP</service>"
                        + "</pcwDevice>";

        String response = fetchString("sup/device/adduserdevice.json", pcwData);

        if (null != response) {
            response = response.toLowerCase(Locale.US);
        }

        if (null != response && !isErrorResponse(response)) {
            JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
            if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("result"))) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Registers this handset, identified only by DeviceUtil.getDeviceId2, and returns true on a
     * success reply; errors propagate. enableDevice and getRegisteredDeviceList both call it.
     */
    public final boolean addOspDevice(AuthInfo authInfo) throws IOException, JSONException {
        boolean result = false;
        String pcwData =
                "<pcwDevice>"
                        + "<userID>"
                        + authInfo.getUserId()
                        + "</userID>"
                        + "<devicePhysicalAddressText>"
                        + DeviceUtil.getDeviceId2()
                        + "</devicePhysicalAddressText>"
                        + "</pcwDevice>";

        String response = fetchString("sup/device/addospdevice.json", pcwData);
        if (null != response) {
            response = response.toLowerCase(Locale.US);
        }

        if (null != response && !isErrorResponse(response)) {
            JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
            if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("result"))) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Removes the device with the given physical address from the user's list by posting service
     * MULTI to the delete endpoint. Like the other two delete methods it reads getCachedAuthInfo
     * rather than getAuthInfo. Exceptions are logged at error level and give false.
     */
    public final boolean deleteUserPc(String deviceUniqueID) {
        boolean result = false;
        AuthInfo authInfo = getAspService().getCachedAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                String pcwData =
                        "<pcwDevice>"
                                + "<userID>"
                                + authInfo.getUserId()
                                + "</userID>"
                                + "<devicePhysicalAddressText>"
                                + deviceUniqueID
                                + "</devicePhysicalAddressText>"
                                + "<service>MULTI</service>"
                                + "</pcwDevice>";

                String response = fetchString("sup/device/deleteuserdevice.json", pcwData);

                if (null != response && !isErrorResponse(response)) {
                    JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
                    if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("result"))) {
                        result = true;
                    }
                }
            } catch (Exception e) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logError(LOG_TAG, "::deleteUserPC:problem delete user PC: " + e.getMessage(), e);
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::deleteUserPC: returning: " + result);
                }
            }
        }
        return result;
    }

    /**
     * Despite the name, this does not call the delete endpoint. It posts enableFlag N for the
     * given address to the enable endpoint, asking the server to disable that device, and returns
     * true on a success reply.
     */
    public final boolean deleteUserMobile(String deviceUniqueID) {
        boolean result = false;
        AuthInfo authInfo = getAspService().getCachedAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                String pcwData =
                        "<pcwDevice>"
                                + "<userID>"
                                + authInfo.getUserId()
                                + "</userID>"
                                + "<devicePhysicalAddressText>"
                                + deviceUniqueID
                                + "</devicePhysicalAddressText>"
                                + "<enableFlag>N</enableFlag>"
                                + "</pcwDevice>";

                String response = fetchString("sup/device/setdeviceenable.json", pcwData);

                if (null != response && !isErrorResponse(response)) {
                    JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
                    if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("result"))) {
                        result = true;
                    }
                } else {
                    // A null or error reply is logged together with the raw reply text, without
                    // checking logLevel.
                    DebugLog.logDebug(LOG_TAG, "::deleteUserMobile: delete request to UP failed. Response: " + response);
                }

            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG_TAG, "::deleteUserMobile:problem delete user mobile: " + e.getMessage());
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::deleteUserMobile: returning: " + result);
                }
            }
        } else {
            DebugLog.logDebug(LOG_TAG, "::deleteUserMobile: failed - authInfo or authInfo.getUserID() == null - authInfo: " + authInfo);
        }
        return result;
    }

    /**
     * Same request as deleteUserPc except the service element is DEVAPP, matching the value
     * addWearableDevice registers with. Missing auth and failed replies are logged at debug level.
     */
    public final boolean deleteUserWearable(String deviceUniqueID) {
        boolean result = false;
        AuthInfo authInfo = getAspService().getCachedAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                String pcwData =
                        "<pcwDevice>"
                                + "<userID>"
                                + authInfo.getUserId()
                                + "</userID>"
                                + "<devicePhysicalAddressText>"
                                + deviceUniqueID
                                + "</devicePhysicalAddressText>"
                                + "<service>DEVAPP</service>"
                                + "</pcwDevice>";

                String response = fetchString("sup/device/deleteuserdevice.json", pcwData);

                if (null != response && !isErrorResponse(response)) {
                    JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
                    if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("result"))) {
                        result = true;
                    }
                } else {
                    DebugLog.logDebug(LOG_TAG, "::deleteUserWearable: delete request to UP failed. Response: " + response);
                }

            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG_TAG, "::deleteUserWearable:problem delete user wearable device: " + e.getMessage());
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::deleteUserWearable: returning: " + result);
                }
            }
        } else {
            DebugLog.logDebug(LOG_TAG, "::deleteUserWearable: failed - authInfo or authInfo.getUserID() == null - authInfo: " + authInfo);
        }
        return result;
    }

    /**
     * Returns the raw JSON reply text, not a parsed list, and only when the top level holds a
     * deviceInfoList object. optJSONObject gives null when that key is missing or holds an array,
     * so such replies also return null. The body asks for the wearable device type and uses a
     * userId tag, unlike the userID tag in most other requests here.
     */
    public final String getRegisteredDeviceList() {
        String result = null;
        AuthInfo authInfo = getAspService().getAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                String pcwData =
                        "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n"
                                + "<pcwDevice>"
                                + "    "
                                + "<userId>"
                                + authInfo.getUserId()
                                + "</userId>\n"
                                + "<deviceTypeCode><deviceType>WEARABLE DEVICE</deviceType></deviceTypeCode>"
                                + "</pcwDevice>\n";

                String response = fetchString("sup/device/getuserdevice.json", pcwData);

                if (null != response && !isErrorResponse(response)) {
                    JSONObject jsonObj = new JSONObject(response);
                    jsonObj = jsonObj.optJSONObject("deviceInfoList");
                    if (jsonObj != null) {
                        result = response;
                        if (logLevel.value() <= Log.VERBOSE) {
                            DebugLog.logVerbose(LOG_TAG, "::getUPRegisteredDeviceList:  received response : " + result);
                        }
                    }
                } else {
                    // on DES-1602, register this device and leave the result empty
                    if (response != null && StringUtils.contains(response, "<code>DES-1602</code>")) {
                        addOspDevice(authInfo);
                    }
                }

            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG_TAG, "::getUPRegisteredDeviceList:problem getting the registered device list." + e.getMessage());
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::getUPRegisteredDeviceList:returning: " + result);
                }
            }
        } else {
            // Missing auth is logged at error level without checking logLevel.
            DebugLog.logError(LOG_TAG, "getUPRegisteredDeviceList authInfo null!");
        }

        return result;
    }

    /**
     * Builds one setdeviceinfo body from the local device, the app version and the media storage
     * sizes. It posts that body only when some value differs from what was last recorded in the
     * slpf_device_20 preferences, or when the notification setting was toggled. Synchronized so
     * two reports cannot interleave reads and writes of those keys. Callers get null back on every
     * path, so the outcome shows only in the stored preferences.
     */
    public final synchronized String reportUserDevice() {
        String result = null;
        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug(LOG_TAG, "::setUserDevice:reporting...");
        }
        AuthInfo authInfo = getAspService().getAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            // The application object is resolved through ServiceRegistry; it supplies both the
            // preferences file and the app version read further down.
            ASPApplication aspApp = ServiceRegistry.getService(ASPApplication.class);
            SharedPreferences appSetting = aspApp.getSharedPreferences("slpf_device_20", Context.MODE_PRIVATE);

            try {
                boolean needSet = false;
                // All cache updates go through this single editor, so they are saved together by
                // the one commit after the request. An exception before that commit discards every
                // staged value.
                final SharedPreferences.Editor edit = appSetting.edit();
                SamsungPrefs prefs = SamsungPrefs.getInstance(context);
                new StorageSummaryHandler();
                StringBuilder sb = new StringBuilder();
                sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>");
                sb.append("<pcwDevice>");
                sb.append("<userID>").append(authInfo.getUserId()).append("</userID>");
                sb.append("<deviceInfo>");

                // 1. always send dvcePhslAddrTxt
                sb.append("<dvcePhslAddrTxt>");
                sb.append(DeviceUtil.getDeviceId2());
                sb.append("</dvcePhslAddrTxt>");

                // 2. send serviceNoti flag
                if(ASPApplication.sharedFlag){
                    sb.append("<serviceNoti>");
                    boolean toBeOn = prefs.getServiceInfoChecked();
                    if (toBeOn) {
                        sb.append("Y");
                    }else if(!toBeOn){
                        sb.append("N");
                    }
                    sb.append("</serviceNoti>");

                    boolean notiHasChanged = false;
                    // A pending change flag forces the send and is cleared at once, before the
                    // request is made. A failed post therefore does not repeat the agreement
                    // broadcast on the next report.
                    if (prefs != null && prefs.getNotificationChanged() == true) {
                        notiHasChanged = true;
                        needSet = true;
                        prefs.setNotificationChanged(false);
                    }
                    if(notiHasChanged){
                        ASPApplication aspApplication = ServiceRegistry.getService(ASPApplication.class);
                        // This agreement broadcast is sent system-wide with context.sendBroadcast,
                        // not through the local manager. It carries the SDK package name,
                        // agreement 2 when the setting is on or -2 when it is off, and the
                        // platform version.
                        Intent intentsslSppService = new Intent("com.sec.spp.action.USER_AGREEMENT");
                        intentsslSppService.putExtra("pkgName", "com.samsung.android.sdk.samsunglink");
                        if (toBeOn) {
                            intentsslSppService.putExtra("agreement", 2);
                        } else {
                            intentsslSppService.putExtra("agreement", -2);
                        }
                        intentsslSppService.putExtra("version", aspApplication.getPlatformVersion());

                        DebugLog.logDebug("spp_push", "sendPUSH :: agreement ::" + toBeOn + "  version::" + aspApplication.getPlatformVersion());
                        context.sendBroadcast(intentsslSppService);
                    }
                }


                String strOldMacAddrs = "";
                // dev is needed later for the capacity figures, so it is fetched even when MAC
                // reporting is off.
                Device dev = DeviceDataModel.getInstance().getLocalDevice();
                // fetchMacInfo and refreshNetworkState are best-effort: a failure is printed and
                // the MAC values already held by dev are used.
                if (macReportEnabled) {
                    try {
                        dev.fetchMacInfo();
                        dev.refreshNetworkState();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    String strMacAddr = dev.getMacBt();
                    // Each address is added only when it is longer than one character, so a null
                    // value or a one-character placeholder leaves its element out.
                    if (strMacAddr != null && strMacAddr.length() > 1) {
                        sb.append("<BTAddress>");
                        sb.append(strMacAddr);
                        sb.append("</BTAddress>");
                    }
                    String strBLuetoothMac = dev.getMacBle();
                    if (strBLuetoothMac != null && strBLuetoothMac.length() > 1) {
                        sb.append("<BLEAddress>");
                        sb.append(strBLuetoothMac);
                        sb.append("</BLEAddress>");
                    }
                    String strWifiMac = dev.getMacWifi();
                    if (strWifiMac != null && strWifiMac.length() > 1) {
                        sb.append("<WiFiAddress>");
                        sb.append(strWifiMac);
                        sb.append("</WiFiAddress>");
                    }
                    String strMacWifiDirect = dev.getMacWifiDirect();
                    if (strMacWifiDirect != null && strMacWifiDirect.length() > 1) {
                        sb.append("<WiFiDirectAddress>");
                        sb.append(strMacWifiDirect);
                        sb.append("</WiFiDirectAddress>");
                    }
                    // The comparison string keeps all four slots, with nulls spelled out, so
                    // -AA-null-CC-DD differs from -AA-BB-CC-DD and a vanished address still counts
                    // as a change.
                    String strValMacAddrs = "-"+strMacAddr+"-"+strBLuetoothMac + "-"+strWifiMac + "-"+strMacWifiDirect;
                    // setmacs defaults to empty, so the first report always differs and is sent.
                    strOldMacAddrs = appSetting.getString("setmacs", "");
                    DebugLog.logInfo("INFO","strOldMacAddrs="+strOldMacAddrs);
                    // The MAC elements above go into every report that is posted. Only a change in
                    // this joined string sets needSet; the elements being present does not.
                    if (!StringUtils.equals(strOldMacAddrs, strValMacAddrs)) {
                        needSet = true;
                        edit.putString("setmacs", strValMacAddrs);
                    }

                }

                sb.append("</deviceInfo>");
                //2. clientVersion
                String oldVer = appSetting.getString("setcv", "");
                String newVer = aspApp.getAppVersion();
                if (!oldVer.equals(newVer) && StringUtils.isNotEmpty(newVer)) {
                    needSet = true;
                    sb.append("<clientVersion>");
                    sb.append(newVer);
                    sb.append("</clientVersion>");
                    edit.putString("setcv", newVer);
                }

                //2. photoStorage
                long oldVal = appSetting.getLong("setps", 0);
                long newVal = StorageSummaryHandler.countImages() / 1048576;
                if (oldVal != newVal && newVal > 0) {
                    needSet = true;
                    sb.append("<photoStorage>");
                    sb.append(newVal);
                    sb.append("</photoStorage>");
                    edit.putLong("setps", newVal);
                }

                //3 musicStorage
                oldVal = appSetting.getLong("setms", 0);
                // Audio uses the same divide, compare-with-setms and send-if-positive rule as
                // photos.
                long musicVal = StorageSummaryHandler.countAudio() / 1048576;
                if (oldVal != musicVal && musicVal > 0) {
                    needSet = true;
                    sb.append("<musicStorage>");
                    sb.append(musicVal);
                    sb.append("</musicStorage>");
                    edit.putLong("setms", musicVal);
                }

                //4 videoStorage
                oldVal = appSetting.getLong("setvs", 0);
                // Video follows the same rule against setvs.
                long videoVal = StorageSummaryHandler.countVideos() / 1048576;
                if (oldVal != videoVal && videoVal > 0) {
                    needSet = true;
                    sb.append("<videoStorage>");
                    sb.append(videoVal);
                    sb.append("</videoStorage>");
                    edit.putLong("setvs", videoVal);
                }

                //5 fileStorage = (used - photo - music - video) in MB
                oldVal = appSetting.getLong("setfs", 0);
                // Other files are derived: used capacity in MB minus the three current media
                // figures, whether or not those were sent. For example, 20,000 - 3,000 - 1,200 -
                // 800 = 15,000. If the media figures add up to the used space or more, the result
                // is zero or negative and is not sent.
                long filesVal = dev.getUsedCapacityInBytes() / 1048576 - newVal - musicVal
                        - videoVal;
                if (oldVal != filesVal && filesVal > 0) {
                    needSet = true;
                    sb.append("<fileStorage>");
                    sb.append(filesVal);
                    sb.append("</fileStorage>");
                    edit.putLong("setfs", filesVal);
                }

                //6 totalStorge
                oldVal = appSetting.getLong("setts", 0);
                // Total capacity in whole MB, sent only when it changed and is above zero, like
                // the other figures.
                long totalVal = dev.getCapacityInBytes() / 1048576;
                if (oldVal != totalVal && totalVal > 0) {
                    needSet = true;
                    sb.append("<totalStorage>");
                    sb.append(totalVal);
                    sb.append("</totalStorage>");
                    edit.putLong("setts", totalVal);
                }

                sb.append("</pcwDevice>");

                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::setUserDevice:will send following request: " + sb.toString());
                }

                // With nothing changed, the body is built but never posted and the editor is left
                // uncommitted.
                if (needSet) {
                    String response = fetchString("sup/device/setdeviceinfo", sb.toString());

                    // On a null or error reply the stored MAC string is set back to the value read
                    // earlier, so the next report sees a difference and retries. The other changed
                    // keys are still committed, so those values are not resent until they change
                    // again.
                    if ((null == response || isErrorResponse(response)) && macReportEnabled) {
                        // reset
                        edit.putString("setmacs", strOldMacAddrs);
                    }
                    // commit writes synchronously and its boolean result is ignored.
                    edit.commit();
                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(LOG_TAG, "::setUserDevice:  received response : " + response);
                    }
                }

            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG_TAG, "::setUserDevice:problem setting device list." + e.getMessage());
                }
                // Any exception returns null from inside the catch; the finally block still runs
                // and logs.
                return null;
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::setUserDevice:returning: " + result);
                }
            }
        } else {
            DebugLog.logWarning(LOG_TAG, "::setDeviceInfo no authInfo yet!");
        }

        return result;
    }

    /**
     * Sets the model id of a wearable device on the server.
     *
     * @return true if success and false if failure
     */
    public final boolean setWearableDeviceModelId(String modelId, String deviceUniqueID) {
        boolean result = false;

        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug(LOG_TAG, "::setWearableDeviceModelId:reporting...");
        }

        AuthInfo authInfo = getAspService().getAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                String pcwData =
                        "<pcwDevice>"
                                + "<userID>"
                                + authInfo.getUserId()
                                + "</userID>"
                                + "<deviceInfo><devicePhysicalAddressText>"
                                + deviceUniqueID
                                + "</devicePhysicalAddressText><dvceModelId>"
                                + modelId
                                + "</dvceModelId></deviceInfo>"
                                + "</pcwDevice>";

                String response = fetchString("sup/device/setdeviceinfo", pcwData);

                if (null != response && !isErrorResponse(response)) {
                    JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
                    if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("Result"))) {
                        result = true;
                    }
                }

            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG_TAG, "::setWearableDeviceModelId:problem setting device list." + e.getMessage());
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::setWearableDeviceModelId:returning: " + result);
                }
            }
        }

        return result;
    }

    /**
     * Returns the name of the first account of type com.osp.app.signin known to AccountManager, or
     * null when there is none. Only array position 0 is read. It needs no auth info and makes no
     * server call.
     */
    public static String getSamsungAccountName() {
        String result = null;
        AccountManager accMgr = AccountManager.get(ServiceRegistry.getService(ASPApplication.class));
        Account[] ospAccount = accMgr.getAccountsByType("com.osp.app.signin");
        if (ospAccount.length > 0) {
            result = ospAccount[0].name;
        }
        return result;
    }

    /**
     * Asks the server for the peer status of the device.
     *
     * @param device
     * @return true if peer status is 'ON', false otherwise
     */
    public final boolean isPeerEnabled(Device device) {
    	boolean result = false;
    	AuthInfo authInfo = getAspService().getAuthInfo();

    	if (null != authInfo && null != authInfo.getUserId()) {
    		try {
    			String pcwData = "<pcwDevice>" + "<userId>" + authInfo.getUserId() + "</userId>" + "<peerId>" + device.getPeerId()
    					+ "</peerId>" + "</pcwDevice>";
    			String response = fetchString("sup/device/getpeerinfo.json", pcwData);

    			if (null != response && !isErrorResponse(response)) {
    				JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
    				if (jsonObj != null && "on".equalsIgnoreCase(jsonObj.getString("result"))) {
    					result = true;
    				}
    			}

    		} catch (Exception e) {
    			if (logLevel.value() <= Log.DEBUG) {
    				DebugLog.logDebug(LOG_TAG, "::getPeerInfo:problem getPeerInfo: " + e.getMessage());
    			}
    		} finally {
    			if (logLevel.value() <= Log.VERBOSE) {
    				DebugLog.logVerbose(LOG_TAG, "::getPeerInfo: returning: " + result);
    			}
    		}
    	}
    	return result;
    }

    /**
     * Returns at once and runs the send on BackgroundExecutor's executor. The non-SLINK check only
     * logs: the push is still queued, and sendWakeupPush includes the device only if
     * appendDeviceInfo accepts it. Exceptions are logged on the worker thread and the boolean
     * result is discarded.
     */
    public final void sendWakeupPushAsync(final Device device) {
        if (device != null && SlinkDeviceTransportType.SLINK != device.getTransportType() && logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(LOG_TAG, "can't send push wakeup to non enabled device: " + device.getPeerId());
        }

        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG_TAG, "Sending wakeup push");
                }
                try {
                    sendWakeupPush(device);
                } catch (Exception e) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(LOG_TAG, "Trouble sending wakeup push", e);
                    }
                }
            }
        });
    }

    /**
     * Passes null, so sendWakeupPush targets every SLINK device that appendDeviceInfo accepts.
     */
    public final void sendWakeupPushToAllAsync() {
        BackgroundExecutor.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG_TAG, "Sending wakeup push");
                }
                try {
                    sendWakeupPush(null);
                } catch (Exception e) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(LOG_TAG, "Trouble sending wakeup push", e);
                    }
                }
            }
        });
    }

    /**
     * Builds a deviceInfoList from one device, or from every SLINK device when device is null. It
     * posts the list only if appendDeviceInfo added at least one entry; otherwise no request is
     * made and false is returned. Blocks on the network call; the two async methods wrap it for
     * background use.
     */
    public final boolean sendWakeupPush(Device device) {
        boolean result = false;
        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(LOG_TAG, "::sendWakeupPush: target : " + device);
        }
        AuthInfo authInfo = getAspService().getAuthInfo();

        if (null != authInfo && null != authInfo.getUserId()) {
            try {
                StringBuilder sb = new StringBuilder();
                sb.append("<pcwDevice>");
                sb.append("<userID>").append(authInfo.getUserId()).append("</userID>");
                sb.append("<deviceInfoList>");

                // if device is not null, send wake up push to this device only. else send wake up
                // push to all SLINK devices.
                boolean wakeupPushAdded = false;
                if (null != device) {
                    if (appendDeviceInfo(sb, device)) {
                        wakeupPushAdded = true;
                    }
                } else {
                    // Each SLINK device that passes the filter adds its own deviceInfo element, so
                    // three offline remote phones give three entries in one request.
                    for (Device slinkDevice : DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.SLINK)) {
                        if (appendDeviceInfo(sb, slinkDevice)) {
                            wakeupPushAdded = true;
                        }
                    }
                }
                sb.append("</deviceInfoList>");
                sb.append("</pcwDevice>");

                if (wakeupPushAdded) {
                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(LOG_TAG, "::executeSecurityPost: uri : " + "sup/device/sendwakeuppush.json" + " request:"
                                + sb.toString());
                    }

                    String response = fetchString("sup/device/sendwakeuppush.json", sb.toString());

                    if (logLevel.value() <= Log.DEBUG) {
                        DebugLog.logDebug(LOG_TAG, "::sendWakeupPush: response:" + response);
                    }
                    if (null != response && !isErrorResponse(response)) {
                        JSONObject jsonObj = new JSONObject(response).getJSONObject("response");
                        if (jsonObj != null && "success".equalsIgnoreCase(jsonObj.getString("result"))) {
                            result = true;
                        }
                    }
                } else {
                    result = false;
                }

            } catch (Exception e) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug(LOG_TAG, "::getPeerInfo:problem getPeerInfo: " + e.getMessage());
                }
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(LOG_TAG, "::getPeerInfo: returning: " + result);
                }
            }
        }
        return result;
    }

    // Append the device info of the specific device to given string builder. Returns whether the
    // device info added.
    private static boolean appendDeviceInfo(StringBuilder sb, Device device) {
        if ((device.getPhysicalType() == SlinkDevicePhysicalType.DEVICE_PHONE
                || device.getPhysicalType() == SlinkDevicePhysicalType.DEVICE_TAB || device.getPhysicalType() == SlinkDevicePhysicalType.CAMERA) && !device.isLocal()
                && !device.isOnline()) {
            sb.append("<deviceInfo>");
            sb.append("<dvcePhslAddrTxt>");
            sb.append(device.getEimei());
            sb.append("</dvcePhslAddrTxt>");
            sb.append("<peerId>");
            sb.append(device.getPeerId());
            sb.append("</peerId>");
            sb.append("</deviceInfo>");
            return true;
        }
        return false;
    }

    /**
     * Looks up the users bound to this handset's id without using auth info, then stores the
     * chosen user's logFlag and countryCode in slpf_pref_20. Fetch and JSON errors propagate to
     * the caller. Returns true only when a user with a non-empty userId was found, but the log
     * flag and the country code are written either way.
     */
    public final boolean refreshCountryInfo() throws IOException, JSONException {
        boolean result = false;

        String pcwData =
                "<pcwDevice><devicePhysicalAddressText>" + DeviceUtil.getDeviceId2() + "</devicePhysicalAddressText></pcwDevice>";

        String response = fetchString("sup/device/getdeviceuser.json", pcwData);
        String countryCode = null;
        String logFlag = null;

        if (null != response && !isErrorResponse(response)) {
            JSONObject jsonObj = new JSONObject(response);
            JSONObject user = null;

            // If there is more than one user with the same device id, userInfoList is an array;
            // the first entry with a non-empty userId is used
            JSONArray userInfoList = jsonObj.optJSONArray("userInfoList");
            if (userInfoList != null) {
                // The loop stops at the first entry whose userId is non-empty and skips entries
                // with an empty or absent userId. getJSONObject throws if an entry is not an
                // object.
                for (int i = 0; i < userInfoList.length(); i++) {
                    JSONObject tmpUserObj = userInfoList.getJSONObject(i);
                    if (tmpUserObj != null && !StringUtils.isEmpty(tmpUserObj.optString("userId"))) {
                        user = tmpUserObj;
                        result = true;
                        break;
                    }
                }
            } else {
                // If there is only one user, userInfoList is an object holding a userInfo object
                JSONObject userInfoObj = jsonObj.optJSONObject("userInfoList");
                if (userInfoObj != null) {
                    JSONObject tmpUserObj = userInfoObj.optJSONObject("userInfo");
                    if (tmpUserObj != null && !StringUtils.isEmpty(tmpUserObj.optString("userId"))) {
                        user = tmpUserObj;
                        result = true;
                    }
                }
            }
            if (user != null) {
                // optString gives an empty string for a missing key, so a found user without a
                // countryCode yields empty, not null, which is then treated as not CHN.
                countryCode = user.optString("countryCode");
                logFlag = user.optString("logFlag");
            }
        }

        // Any value other than true, in any case, turns logging off; this includes the case where
        // no user was found.
        if ("true".equalsIgnoreCase(logFlag)) {
            saveLogFlag(true);
        } else {
            saveLogFlag(false);
        }

        // The China flag is left alone when no user was found. Otherwise only CHN, matched in any
        // case, sets it to true.
        if (countryCode != null) {
            if ("CHN".equalsIgnoreCase(countryCode)) {
                saveChinaCsc(true);
            } else {
                saveChinaCsc(false);
            }
        }

        // store the country code used for that user info
        SharedPreferences settings = ServiceRegistry.getService(ASPApplication.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        String oldLocale = settings.getString("countryCode", null);
        // equalsIgnoreCase treats two nulls as equal, so the key is written only on a real change.
        // For example, chn to CHN is skipped, while KOR to null is written.
        if (!StringUtils.equalsIgnoreCase(oldLocale, countryCode)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("countryCode", countryCode);
            editor.commit();
        }

        return result;
    }

    /**
     * Writes chinaCSC only when the requested value differs from the stored one. An absent key
     * reads as true, so a first call with true writes nothing and a first call with false stores
     * false.
     */
    private static void saveChinaCsc(boolean isChinaCsc) {
        SharedPreferences settings = ServiceRegistry.getService(ASPApplication.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        boolean need = settings.getBoolean("chinaCSC", true);
        if (need != isChinaCsc) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("chinaCSC", isChinaCsc);
            editor.commit();
        }
    }

    /**
     * Same compare-then-write as saveChinaCsc, applied to logFlag, with the same default of true
     * when the key is absent.
     */
    private static void saveLogFlag(boolean takeLog) {
        SharedPreferences settings = ServiceRegistry.getService(ASPApplication.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        boolean need = settings.getBoolean("logFlag", true);
        if (need != takeLog) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("logFlag", takeLog);
            editor.commit();
        }
    }
}
