/*
 * Picks the ASPFileProvider for a device by its transport type, and falls back to a
 * DeviceFileProvider.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;

import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.datamodel.Device;

public final class FileProviderFactory {

    public static ASPFileProvider createProvider(Context context, Device device) {
        ASPFileProvider fileProvider = null;

        // A null device still gets a DeviceFileProvider, built with that null device.
        if (device == null) {
            fileProvider = new DeviceFileProvider(context, device);
        } else {
            switch (device.getTransportType()) {

            case SLINK:
                fileProvider = new SlinkFileProvider(context, device);
                break;

            case LOCAL:
                fileProvider = new LocalFileProvider(context, device);
                break;

            case WEB_STORAGE:
                // A web storage device acts as its own provider through its cloud storage sync
                // object, so no new instance is created here.
                fileProvider = device.getCloudStorageSync();
                break;

            default:
                fileProvider = new DeviceFileProvider(context, device);
                break;
            }
        }
        return fileProvider;
    }
}
