/*
 * Answers a device-info request for a web-storage account id. It reads the device id and info type
 * from the extras and requires the "com.sec.pcw" package to be installed. It returns the device's
 * web-storage user id under "STORAGE_EMAIL_ADDRESS", and null in every other case, including any
 * exception.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

public final class StorageEmailCall implements CallHandler {

    @Override
    public final boolean isAsync() {
        return false;
    }

    /**
     * Returns a Bundle with the following fields:
     * <ul>
     *     <li>{@link SlinkMediaStore.CallMethods.GetDeviceInfo#STORAGE_EMAIL_ADDRESS}
     * </ul>
     *
     * @return Bundle with the entries specified above
     */
    @Override
    public final Bundle call(Context context, String method, Bundle extras) {
        Bundle b = null;
        try {
            // A missing key makes getLong return 0, so the lookup then targets device id 0.
            long deviceId = extras.getLong("INTENT_ARG_DEVICEID");
            String type = extras.getString("INTENT_ARG_INFO_TYPE");
            if (type != null && type.equals("STORAGE_EMAIL_ADDRESS")) {
                PackageInfo packageInfo = null;
                try {
                    packageInfo = context.getPackageManager().getPackageInfo("com.sec.pcw",
                            0);
                } catch (PackageManager.NameNotFoundException e) {
                    // A missing package is only logged; packageInfo stays null, so no Bundle is
                    // built.
                    Log.e("ERROR", "::getSlinkUiApp Version Code Failure ", e);
                }
                if (packageInfo != null) {
                    final Device dev = DeviceDataModel.getInstance().getDeviceById(deviceId);
                    // The device must exist and support WEB_STORAGE transport; otherwise b stays
                    // null.
                    if (dev != null && dev.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE) ) {
                        b = new Bundle();
                        b.putString("STORAGE_EMAIL_ADDRESS",
                                dev.getWebStorageUserId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Resetting b means a failure after the Bundle was created, for example in
            // getWebStorageUserId, still returns null rather than an empty Bundle.
            b = null;
        }
        return b;
    }
}
