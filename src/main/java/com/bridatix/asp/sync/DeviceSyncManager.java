/*
 * Base for sync managers tied to one Device: subclasses decide in shouldSync whether a request
 * applies and do the work in performSync, while doSync2 records the syncing state on the device
 * around that work.
 */
package com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;

import java.util.Collection;

import org.apache.commons.lang3.builder.ToStringBuilder;

public abstract class DeviceSyncManager extends AbstractSyncManager {

    protected final Device device;

    public final Device getDevice() {
        return device;
    }

    public DeviceSyncManager(final Context context, final Device device) {
        super(context);
        this.device = device;
    }

    @Override
    protected Collection<IntentFilter> getIntentFilters2() {

        final Collection<IntentFilter> filters = super.getIntentFilters2();
        filters.add(new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL"));
        filters.add(new IntentFilter(ASPApplication.goHomeAction));
        // Besides the global refresh and go-home actions, only refresh broadcasts that Device
        // builds for this device are received.
        filters.add(device.buildDeviceIntentFilterForAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH"));

        return filters;
    }

    protected abstract boolean shouldSync(Intent intent);

    protected abstract void performSync(Intent intent);

    @Override
    protected final void doSync2(final Intent intent) {

        // syncRequested is cleared and the syncing flag saved before the work starts; finally
        // clears syncing and saves again, so an exception from performSync does not leave the
        // device marked as syncing.
        if (shouldSync(intent)) {
            device.setSyncing(true);
            device.setSyncRequested(false);
            device.save();
            
            try {
                performSync(intent);
            } finally {
                device.setSyncing(false);
                device.save();
            }
        }
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this).append("device", device).toString();
    }
    
    /**
     * Starts ASPThumbnailPrefetcherService with the prefetch action and this device's id in
     * DEVICE_ID.
     */
    protected final void startThumbnailPrefetch() {
        final Context context = ServiceRegistry.getService(ASPApplication.class);
        final Intent intent = new Intent("com.bridatix.asp.sync.ASPThumbnailPrefetcherService.ACTION_PREFETCH_DEVICE", null, context, ASPThumbnailPrefetcherService.class);
        intent.putExtra("DEVICE_ID", device.getId());
        context.startService(intent);
    }
}
