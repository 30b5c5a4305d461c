/*
 * Turns a refresh request into either a refresh-all local broadcast or a refresh of one device,
 * chosen by the device id in the extras. For one device, the request's media type is first mapped
 * to the device model's own numbering and then passed to Device.broadcastDeviceRefresh. The call
 * runs synchronously and returns null in every case.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;

public final class NetworkRefreshCommand implements CallHandler {
    @Override
    public Bundle call(Context context, String method, Bundle extras) {
        // A missing extras bundle and a missing id both give 0, which selects the refresh-all
        // branch.
        long deviceId = extras == null ? 0 : extras.getLong("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_DEVICE_ID", 0L);

        if (deviceId == 0) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.bridatix.asp.DataModel.REFRESH_ALL"));
        } else {
            Device d = DeviceDataModel.getInstance().getDeviceById(deviceId);
            // An id with no known device is ignored without any error.
            if (d != null) {
                int mediaType = 0;
                // extras cannot be null here, because a non-zero id could only have come from it.
                // Image, audio and video map to 1, 2 and 3, and the document type maps to 9. Any
                // other value, including a missing one, leaves 0.
                switch (extras.getInt("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.RequestNetworkRefresh.INTENT_ARG_MEDIA_TYPE", 0)) {
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                        mediaType = 1;
                        break;

                    case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                        mediaType = 2;
                        break;

                    case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                        mediaType = 3;
                        break;

                    case ASPMediaStore.MediaTypes.DOCUMENT:
                        mediaType = 9;
                        break;
                }
                d.broadcastDeviceRefresh(mediaType);
            }
        }

        return null;
    }

    @Override
    public boolean isAsync() {
        return false;
    }
}
