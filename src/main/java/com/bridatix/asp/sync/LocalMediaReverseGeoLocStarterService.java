/*
 * Handles any incoming intent by turning on reverse geolocation support in preferences and then
 * starting the local metadata sync manager, if one is registered, with a start-reverse-geo intent.
 */
package com.bridatix.asp.sync;

import android.app.IntentService;
import android.content.Intent;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalMediaReverseGeoLocStarterService extends IntentService {
    private static final Logger LOG = LoggerFactory.getLogger(LocalMediaReverseGeoLocStarterService.class);

    public LocalMediaReverseGeoLocStarterService() {
        super(LocalMediaReverseGeoLocStarterService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The incoming intent is replaced, so its contents are ignored.
        intent = new Intent(ASPApplication.startReverseGeoServiceAction);
        LOG.trace("::startLocalDeviceSync() intent:{}", intent);
        // The request turns reverse geolocation on (AspCommonUtils.shouldStartReverseGeoLocationService2).
        getSharedPreferences("slpf_pref_20", MODE_PRIVATE).edit().putBoolean(ASPApplication.reverseGeoSupportPrefKey, true).commit();
        // commit writes the preference synchronously, before start is called; without a registered
        // manager, only the preference changes.
        if (ServiceRegistry.getService(LocalDeviceMetadataSyncManager.class) != null) {
            ServiceRegistry.getService(LocalDeviceMetadataSyncManager.class).start(intent);
        }
    }
}
