/*
 * Drives sync for one cloud-storage device by loading a provider plugin on demand and passing
 * broadcasts to it. onStart registers deviceReceiver for device state changes and for any filters
 * a loaded plugin declares, and onStop removes all of them at once. The receiver hands broadcasts
 * for this device's id to the plugin and then calls requestSync2. shouldSync gates each sync on
 * the global cloud-enabled state, loads the plugin if it is absent, and schedules a 10-second
 * retry when loading fails. performSync tells the plugin whether OAuth can be launched, runs its
 * sync, and then starts thumbnail prefetch.
 */
package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.cloudstorage.DynamicCloudStorageLoader;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageAppDelegate;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.services.StorageGatewayManager;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.bridatix.asp.util.CrashLogger;
import com.sec.pcw.util.DebugLog;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloudStorageSyncManager extends
		DeviceSyncManager implements CloudStorageAppDelegate {
	    private static final String TAG = "mfl_CloudStorageSyncManager";
	    private static final Logger LOG = LoggerFactory.getLogger(CloudStorageSyncManager.class);
	    private static AspLogLevels.LogLevel LOGLEVEL = AspLogLevels.LOGLEVEL_CLOUD;

    /**
     * Created lazily in shouldSync, and only when a plugin load fails; a single thread means
     * retries run one at a time.
     */
    private ScheduledExecutorService syncExecutor = null;
    /**
     * At most one retry is outstanding, because shouldSync cancels this before it can schedule
     * another.
     */
    private ScheduledFuture<?> pendingSync = null;

    /**
     * Static, so it is shared by every instance; it is true between registerOauthReceiver and
     * unregisterOauthReceiver and is read in each performSync.
     */
    private static boolean canLaunchOauth = false;

    public CloudStorageSyncManager(Context ctx, Device d) {
        super(ctx, d);
    }

    @Override
    protected final boolean bypassesActionCheck() {
        return true;
    }

    @Override
    protected final void onStart(Intent intent) {
        super.onStart(intent);

        // This is the action that requestSync sends, carrying this device's id in
        // DEVICE_ID_EXTRA_KEY.
        LocalBroadcastManager.getInstance(context).registerReceiver(deviceReceiver,
                new IntentFilter("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE"));

        // A plugin that stayed loaded across a stop gets its own filters registered again.
        if (getDevice().getCloudStorageSync() != null) {
            for (final IntentFilter lintent : getDevice().getCloudStorageSync().getIntentFilters()) {
                LocalBroadcastManager.getInstance(context).registerReceiver(deviceReceiver, lintent);
            }
        }

    }

    @Override
    protected final void onStop(Intent intent) {
        super.onStop(intent);

        // Only a master reset clears the plugin's state; on other stops the plugin stays on the
        // device, which is why onStart registers its filters again.
        if (intent != null && StringUtils.equals(intent.getAction(), ASPApplication.masterResetAction)) {
            if (getDevice().getCloudStorageSync() != null) {
                getDevice().getCloudStorageSync().reset();
            }
        }

        // LocalBroadcastManager removes the receiver from every filter it was registered with,
        // including the plugin filters added in onStart and loadCloudStoragePlugin.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(deviceReceiver);
    }

    /**
     * One shared instance for every registration, so the single unregisterReceiver call in onStop
     * undoes them all.
     */
    private final BroadcastReceiver deviceReceiver = new DeviceUpdateReceiver();

    private final class DeviceUpdateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Bundle.getInt returns 0 when the key is absent, so such a broadcast is handled only
            // by a device whose id is 0.
            int deviceId = intent.getExtras().getInt("DEVICE_ID_EXTRA_KEY");
            if (intent.getAction() != null) {
                if (LOGLEVEL.value() <= Log.INFO) {
                    DebugLog.logInfo(
                            TAG, "::deviceUpdatedBroadcastReceiver:onReceive:" + IntentHelper.intentToString(intent));
                }

                if (getDevice().getCloudStorageSync() == null) {
                    if (LOGLEVEL.value() <= Log.DEBUG) {
                        DebugLog.logDebug(TAG, "::deviceUpdatedBroadcastReceiver:onReceive: cloudStorage is null!");
                    }
                } else {
                    // Each manager instance registers its own receiver and therefore sees
                    // broadcasts for every device; those for other ids are ignored here.
                    if (device.getId() == deviceId) {
                        if (LOGLEVEL.value() <= Log.INFO) {
                            DebugLog.logInfo(TAG, "Notify Device(" + device.getId() + ") action="
                                    + intent.getAction());
                        }

                        // The plugin receives the broadcast before requestSync2 runs.
                        getDevice().getCloudStorageSync().onReceive(context, intent);

                        //we are getting a notification for this device, so we need to sync it
                        requestSync2(intent);
                    }
                }
            }
        }
    }

    @Override
    protected final Collection<IntentFilter> getIntentFilters2() {
        final Collection<IntentFilter> filters = new HashSet<IntentFilter>();

        filters.add(new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL"));
        // Unlike the two global actions, the refresh filter is built by the device for its own
        // broadcasts.
        filters.add(device.buildDeviceIntentFilterForAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH"));

        filters.add(new IntentFilter(CloudSyncState.cloudEnabledStateChangedAction));

        return filters;
    }

    @Override
    protected final boolean shouldSync(Intent intent) {
        ASPApplication app = ServiceRegistry.getService(ASPApplication.class);

        // Returning false here happens before any plugin load, so no retry is scheduled while
        // cloud sync is disabled.
        if (!CloudSyncState.getInstance(app).isEnabled()) {
            LOG.info("Skipping sync for device {} because cloud storage sync is disabled", getDevice());
            return false;
        }

        // The load is attempted on every shouldSync until one succeeds; after that, the plugin
        // stays set on the device.
        if (getDevice().getCloudStorageSync() == null) {
            loadCloudStoragePlugin(context, device);

            if (getDevice().getCloudStorageSync() != null && LOGLEVEL.value() <= Log.INFO) {
                DebugLog.logInfo(TAG, "::doSync:Loaded: " + device.getWebStorageType() + ", version: "
                        + getDevice().getCloudStorageSync().getVersion());
            }
        }

        //cancel any pending retries
        if (pendingSync != null) {
            // A pending retry is dropped whether or not the load succeeded; if it failed, a fresh
            // one is scheduled below.
            pendingSync.cancel(true);
            pendingSync = null;
        }

        if (getDevice().getCloudStorageSync() == null) {
            if (LOGLEVEL.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::doSync:Could not load web storage types from server.");
            }

            if (syncExecutor == null) {
                syncExecutor = Executors.newSingleThreadScheduledExecutor();
            }

            // Runs requestSync after 10000 ms (10 s), which sends the device state-change
            // broadcast for this device's id.
            pendingSync = syncExecutor.schedule(new Runnable() {
                @Override
                public final void run() {
                    CloudStorageSyncManager.this.requestSync();
                }
            }, 10000L, TimeUnit.MILLISECONDS);

            return false;
        }

        // True only when a plugin is loaded, which performSync relies on when it calls the plugin
        // directly.
        return true;
    }

    @Override
    protected final void performSync(final Intent intent) {
        try {
		    // l is the start time; y below is the elapsed sync time in milliseconds, and it is
		    // logged.
		    final long l=System.currentTimeMillis();
			this.device.setSyncing(true);
			this.device.setSyncRequested(false);
			// This intent goes straight to the plugin's onReceive rather than being broadcast, and
			// it carries the value of canLaunchOauth at the moment of sync.
			final Intent uiIntent = new Intent("com.fluent.asp.syn.UI_STATE");
			uiIntent.putExtra("com.fluent.asp.syn.CAN_LAUNCH_OAUTH", canLaunchOauth);
	        final ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
	        getDevice().getCloudStorageSync().onReceive(app, uiIntent);

	        getDevice().getCloudStorageSync().sync();

		    final long y=System.currentTimeMillis()-l;
			if (LOGLEVEL.value() <= Log.INFO) {
			DebugLog.logInfo(TAG, "::onReceive:"+this.device.getWebStorageType()+" sync took "+y+"ms");
		    }
		    // Reached only when sync did not throw, so a failed sync never signals ready.
		    getDevice().signalReady();
		}
		catch (final Exception e) {
			if (LOGLEVEL.value() <= Log.ERROR) {
		    DebugLog.logErrorWithThrowable(TAG, "::doSync: Last change exception caught for cloud storage. Sync failed for device: [" + this.device + "]", e);
			}
            if (AspLogLevels.SAVE_LOG_ON_CRASH) {
                try {
                    // Any Throwable from crash reporting is swallowed, so reporting cannot end
                    // performSync before thumbnail prefetch.
                    new CrashLogger();
                    CrashLogger.reportCrash(e);
                } catch (Throwable ignore) {
                }
            }
		}

        // Runs after both successful and failed syncs.
        startThumbnailPrefetch();
	}

	private void loadCloudStoragePlugin(final Context context, final Device cloudDevice) {
		try {
	        final ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
			final StorageProviderDatabase spdb = StorageProviderDatabase.getInstance(context);
			// The provider is found by the device's web storage type; with no match the plugin
			// stays null, and shouldSync schedules a retry.
			final StorageProviderInfo spinfo = spdb.findBySpName(cloudDevice.getWebStorageType());
			if(spinfo == null)
			{
				if (LOGLEVEL.value() <= Log.DEBUG) {
					
				DebugLog.logDebug(TAG, "::loadCloudStoragePlugin: No storage type defined for " + cloudDevice.getWebStorageType());
			}
			}
			else
			{
		    	final CloudStorageSync csync = DynamicCloudStorageLoader.createSync(spinfo, context);
		        getDevice().setCloudStorageSync(csync);

		        // Order: the plugin first gets the provider configuration with its country code,
		        // then the resolver, device, data model, this manager as delegate and the gateway
		        // helper, then init, and only then are its filters registered.
		        final Intent intent = new Intent("com.bridatix.asp.syn.PROVIDER_CONFIGURATION");
		        intent.putExtra("countryCode", spinfo.getCountry());
		        csync.onReceive(app, intent);

		        csync.setContentProvider(app.getContentResolver());
		        csync.setCloudDevice(device);
		        csync.setDataModel(DeviceDataModel.getInstance());
		        csync.setStorageAppDelegate(this);
		        csync.setStorageGatewayHelper(StorageGatewayManager.getInstance(context));
		        csync.init();
		    	if (LOGLEVEL.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "Loaded: " + csync.getClass().toString() + " version: " + csync.getVersion());
		    	}
				final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		        // These are the same plugin filters that onStart registers again after a stop.
		        final Collection<IntentFilter> intents = Arrays.asList(getDevice().getCloudStorageSync().getIntentFilters());
		        for (final IntentFilter lintent : intents) {
		            lbm.registerReceiver(deviceReceiver, lintent);
		        }
			}
		} catch (final Exception e) {
			if (LOGLEVEL.value() <= Log.DEBUG) {
			DebugLog.logDebugWithThrowable(TAG, "::loadCloudStoragePlugin:failed to load web storage plugin for [" + cloudDevice.getWebStorageType() + "]",
            		e);
			}
        }
	}

	@Override
	public void sendBroadcastMessage(final Intent intent) {
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.context);
		if(lbm != null) {
	    	if (LOGLEVEL.value() <= Log.DEBUG) {
			DebugLog.logDebug(TAG, "::sendBroadcastMessage:CloudStorage SendBroadcast: [" + intent.getAction() + "] for device id=[" + getDevice().getId() + "]");
	    	}
			lbm.sendBroadcast(intent);
		}
	}

    /**
     * Built once and reused by every requestSync call; the device id is captured on the first
     * call.
     */
    private Intent refreshIntent = null;
	@Override
	public void requestSync() {
        if (refreshIntent == null) {
            refreshIntent = new Intent("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_STATE_CHANGE");
            refreshIntent.putExtra("DEVICE_ID_EXTRA_KEY", device.getId());
        }

        Intent i = refreshIntent;
		final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		lbm.sendBroadcast(i);
	}

    public static void registerOauthReceiver(Context context, BroadcastReceiver receiver) {
        // Static, so it affects the next performSync of every instance; the flag is set before the
        // receiver is registered for the launch-OAuth1-browser action.
        canLaunchOauth = true;
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("com.bridatix.asp.sync.CLOUD_LAUNCH_OAUTH1_BROWSER"));
    }

    public static void unregisterOauthReceiver(Context context, BroadcastReceiver receiver) {
        // Clears the flag for every instance; unregistering drops the receiver from all of its
        // filters.
        canLaunchOauth = false;
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }
}
