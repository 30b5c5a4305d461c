/*
 * A pseudo device that stands for all devices at once: it has id -1, reads its names from the
 * application's string resources, and always reports itself online.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;

public class AllDevicesDevice extends Device {

    public AllDevicesDevice(Context context) {
        super(context);
    }

    @Override
    public int getId() {
        // The fixed id -1 marks this entry in place of a stored device id.
        return -1;
    }

    @Override
    public final String getName() {
        // Looked up on every call through the application registered in ServiceRegistry.
        return ServiceRegistry.getService(ASPApplication.class).getResources().getString(com.samsung.android.sdk.samsunglink.R.string.all_devices);
    }
    
    @Override
    public final String getDisplayName() {
        return ServiceRegistry.getService(ASPApplication.class).getResources().getString(com.samsung.android.sdk.samsunglink.R.string.all_devices_transfer);
    }

    @Override
    public final boolean isOnline() {
        return true;
    }
    
    @Override
    public final boolean isAllDevicesDevice() {
        return true;
    }
}
