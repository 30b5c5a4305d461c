/*
 * Deregisters a device by numeric id through the user portal. PCs go through deleteUserPc and then
 * an NTS connection delete; other devices go through deleteUserMobile. On success, the local
 * device's access credential is reset, and any other device is removed from the data model. The
 * portal's boolean result is returned under method_result.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.services.UserPortalManager;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;

import org.json.JSONException;

public final class DeregisterDeviceCallHandler implements CallHandler {

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public Bundle call(final Context context, final String method, final Bundle extras) {
        final long deviceId;
        try {
            deviceId = Long.parseLong(method);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid deviceId " + method, e);
        }
        final Device device = DeviceDataModel.getInstance().getDeviceById(deviceId);
        if (device == null) {
            throw new IllegalArgumentException("No device with id " + deviceId);
        }
        final UserPortalManager userPortalManager = UserPortalManager.getInstance(context);
        final boolean success;
        // Branches on physical type because PCs and mobiles are deleted through different portal
        // calls, both keyed by the device's eimei.
        if (device.getPhysicalType().equals(SlinkDevicePhysicalType.PC)) {
            success = userPortalManager.deleteUserPc(device.getEimei());
            if (success) {
                try {
                    // Only tried after the portal delete succeeds; IO and JSON failures are
                    // ignored, so success reflects the portal result alone.
                    NtsUtils.getInstance().delete(device, "api/pCloud/device/connection");
                } catch (IOException | JSONException e) {
                }
            }
        } else {
            success = userPortalManager.deleteUserMobile(device.getEimei());
        }
        if (success) {
            // Deregistering this device itself resets its own credential and does not remove the
            // device entry.
            if (device.isLocal()) {
                AccessManager.getInstance(context).resetAccessCredential();
                DebugLog.logInfo("INFO", "resetAccessCredential called by DeregisterDeviceCallHandler");
            } else {
                device.remove();
            }
        }
        final Bundle result = new Bundle();
        result.putBoolean("method_result", success);
        return result;
    }

}
