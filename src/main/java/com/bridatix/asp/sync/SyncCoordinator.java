/*
 * Process-wide coordinator that starts, tracks and stops the other sync managers. Its own sync,
 * run on its handler thread under a lock shared with onStop, waits until the application has been
 * home, then starts the presence and device-list managers once, starts the cloud storage type
 * manager when cloud sync is enabled, and keeps one DeviceSyncManager per device in step with
 * DeviceDataModel. Receivers registered in the constructor handle master reset, which stops
 * everything and restarts on the reset-complete broadcast, and cloud enable changes, which start
 * or stop the cloud manager.
 */
package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.AspCommonUtils;
import com.samsung.android.sdk.samsung.wearable.WearableDeviceManager;
import com.sec.pcw.util.DebugLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SyncCoordinator extends AbstractSyncManager {
	private static final Logger log = LoggerFactory.getLogger(SyncCoordinator.class);

	private static SyncCoordinator instance;

	private final DeviceListSyncManager deviceListSyncManager;
	private final CloudStorageTypeListSyncManager serviceSyncManager;
	private final PresenceSyncManager presenceSyncManager;
	/**
	 * One manager per device currently in the data model; doSync2 adds and removes entries, and
	 * masterResetReceiver clears it after stop has stopped them.
	 */
	private final Map<Device, DeviceSyncManager> managers = new HashMap<Device, DeviceSyncManager>();

	private boolean managersStarted;
	private boolean cloudManagerStarted = false;

	/**
	 * These receivers are registered here, outside start and stop, so they live as long as the
	 * singleton; onStop later unregisters only masterResetReceiver.
	 */
	private SyncCoordinator(Context context) {
		super(context);
		this.deviceListSyncManager = DeviceListSyncManager.getInstance(this.context);
		this.serviceSyncManager = new CloudStorageTypeListSyncManager(this.context);
		this.presenceSyncManager = new PresenceSyncManager(this.context);

		LocalBroadcastManager.getInstance(context).registerReceiver(this.masterResetReceiver, new IntentFilter(ASPApplication.masterResetAction));

		LocalBroadcastManager.getInstance(context).registerReceiver(this.cloudStateReceiver, new IntentFilter(CloudSyncState.cloudEnabledStateChangedAction));
	}

	/**
	 * Lazily creates the single instance; the method is synchronized on the class so concurrent
	 * first calls build one coordinator. A null context is rejected even when the instance already
	 * exists.
	 */
	public synchronized static SyncCoordinator getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("Context must not be null.");
		}

		if (instance == null) {
			instance = new SyncCoordinator(context);
		}

		return instance;
	}

	@Override
	protected final Collection<IntentFilter> getIntentFilters2() {
		Collection<IntentFilter> filterSet = super.getIntentFilters2();
		filterSet.add(new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));

		filterSet.add(new IntentFilter(ASPApplication.goHomeAction));
		return filterSet;
	}

	@Override
	public final void onStart(Intent intent) {
		super.onStart(intent);

		// Publishes the cloud manager in ServiceRegistry so other code can look it up by its
		// class.
		ServiceRegistry.putService(this.serviceSyncManager, CloudStorageTypeListSyncManager.class);
	}

	@Override
	protected final void onStop(Intent intent) {
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.masterResetReceiver);
		// Taken so stopping waits for a running doSync2 and cannot interleave with manager
		// creation.
		this.lock.lock();
		try {
			log.trace("stopSyncManagers");
			if (this.managersStarted) {

				this.presenceSyncManager.stop(intent);
				this.deviceListSyncManager.stop(intent);
				if (this.cloudManagerStarted) {
					this.serviceSyncManager.resetPreviousSyncTime();
					this.serviceSyncManager.stop(intent);
					this.cloudManagerStarted = false;
				}
				WearableDeviceManager.getInstance(this.context.getApplicationContext()).release();
				for (DeviceSyncManager manager : this.managers.values()) {
					manager.stop(intent);
				}
				this.managersStarted = false;
			}

			// The child managers are stopped before super.onStop quits this coordinator's own
			// looper.
			super.onStop(intent);
		} finally {
			this.lock.unlock();
		}
	}

	private final Lock lock = new ReentrantLock();

	@Override
	protected final void doSync2(Intent intent) {
		DebugLog.logInfo("INFO", "Trace synclock: doSync start");
		this.lock.lock();
		try {
			ASPApplication aspApplication = ServiceRegistry.getService(ASPApplication.class);
			// Nothing starts until the application reports wasHome; the finally block still
			// releases the lock on this early return.
			if (!aspApplication.wasHome()) {
				return;
			}

			try {
				log.trace("Enter startSyncManagers() started:{} cloudStorageTypeListSyncManagerStarted:{}", this.managersStarted, this.cloudManagerStarted);

				if (!this.cloudManagerStarted && AspCommonUtils.isSlinkUIAppInstalled2()
						&& CloudSyncState.getInstance(aspApplication).isEnabled()) {
					this.serviceSyncManager.start(intent);
					this.cloudManagerStarted = true;
				}

				if (!this.managersStarted) {
					log.info("Starting up sync managers");
					this.presenceSyncManager.start(intent);
					this.deviceListSyncManager.start(intent);

					for (DeviceSyncManager manager : this.managers.values()) {
						manager.start(intent);
					}
					this.managersStarted = true;

				}

				DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
				Set<Device> devices = deviceDataModel.getDevices();
				// Copy of the tracked devices; each device still in the model is removed below, so
				// what remains are devices that disappeared and whose managers must be stopped.
				Set<Device> oldDeviceList = new HashSet<Device>(this.managers.keySet());
				for (Device device : devices) {
					Device.isAvailable();

					DeviceSyncManager manager = this.managers.get(device);
					if (manager == null) {
						switch (device.getTransportType()) {
							// Local devices only trigger a service start; no manager is stored, so
							// this intent is sent again on each sync while the device is listed.
							case LOCAL:
								log.debug("Sending Intent ACTION_LOCAL_MEDIA_REVERSE_GEO_SERVICE_STARTER");
								this.context.startService(new Intent("com.samsung.android.sdk.samsunglink.SlinkSignInUtils.LOCAL_MEDIA_REVERSE_GEO_SERVICE_STARTER"));
								break;
							case SLINK:
								manager = new DeviceMetadataSyncManager2(this.context, device);
								break;
							case WEB_STORAGE:
								manager = new CloudStorageSyncManager(this.context, device);

								break;
						}

						if (manager != null) {
							manager.start(intent);
							this.managers.put(device, manager);
						}
					}

					oldDeviceList.remove(device);
				}

				for (Device device : oldDeviceList) {
					log.info("::doSync:Removing {} from sync manager", device);
					DeviceSyncManager manager = this.managers.remove(device);
					if (manager != null) {
						manager.stop(intent);
					}
				}

			} catch (Exception e) {
				// Managers created before a failure stay in the map and are picked up as existing
				// on the next sync.
				log.error("::doSync: Trouble syncing", e);
			}

		} finally {
			this.lock.unlock();
			DebugLog.logInfo("INFO", "Trace synclock: doSync end");
		}
	}

	/**
	 * Readies a master reset: onStop unregisters masterResetReceiver, so it is registered again
	 * (once) to handle the masterResetAction broadcast that follows.
	 */
	public final void reset(Intent intent) {
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.masterResetReceiver);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this.masterResetReceiver, new IntentFilter(ASPApplication.masterResetAction));
	}

	private final BroadcastReceiver masterResetReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			log.info("masterReset");
			// stop runs onStop, which unregisters this receiver, so reset() must be called before
			// a later master reset for it to be received again.
			stop(intent);
			managers.clear();
			if (AspCommonUtils.isSlinkUIAppInstalled2()) {
				serviceSyncManager.resetPreviousSyncTime();
			}
			// The coordinator restarts only once the reset completes; initialSyncReceiver
			// unregisters itself after calling start, so it fires once per reset.
			LocalBroadcastManager.getInstance(context).registerReceiver(initialSyncReceiver, new IntentFilter(ASPApplication.masterResetCompleteAction));
		}
	};

	private final BroadcastReceiver initialSyncReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			start(intent);
			LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
		}
	};

	private final BroadcastReceiver cloudStateReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			log.info("cloudEnabledStateChanged");
			// Disabling stops the cloud manager only if it was started, clearing its previous sync
			// time first; enabling calls start even when it is already started, which then only
			// requests another sync.
			if (!CloudSyncState.getInstance(ServiceRegistry.getService(ASPApplication.class)).isEnabled()) {
				log.info("Stopping CloudStorageTypeListSyncManager");
				if (cloudManagerStarted) {
					serviceSyncManager.resetPreviousSyncTime();
					serviceSyncManager.stop(intent);
					cloudManagerStarted = false;
				}
			} else {
				log.info("Starting CloudStorageTypeListSyncManager");
				serviceSyncManager.start(intent);
				cloudManagerStarted = true;
			}
		}
	};

	@Override
	protected final boolean bypassesActionCheck() {
		// Lets the service-creation intent trigger a coordinator sync, which the base class
		// otherwise ignores.
		return true;
	}
}
