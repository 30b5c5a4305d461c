/*
 * Keeps an in-memory cache of device records, keyed by int id, which initInstance loads from the
 * device content provider and later callers read and change. A reentrant lock guards the cache,
 * and the set of allowed devices is guarded separately by its own monitor. Adding or removing a
 * device sends a local list-change broadcast, and a removal also sends a system-wide broadcast. A
 * receiver registered in the constructor wipes remote devices, journals and orphan rows on a
 * master reset. A nested class keeps blacklisted peer ids in a preferences file.
 */
package com.bridatix.asp.datamodel;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.network.BroadcastReceiverManager;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.datamodel.CloudDataModel;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.util.BackgroundExecutor;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.android.safe.SecSecureFileTransferClientUnitJNI;
import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.util.DeviceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceDataModel
		implements CloudDataModel {

	private static final Logger logger = LoggerFactory.getLogger(DeviceDataModel.class);

	/**
	 * Stays null until initInstance runs, so getInstance returns null before then.
	 */
	private static DeviceDataModel instance = null;

	/**
	 * @return The singleton instance of this class.
	 */
	public static DeviceDataModel getInstance() {
		return DeviceDataModel.instance;
	}

	/**
	 * Builds the singleton and fills its cache only when none exists yet; after that, further
	 * calls only write the trace log. Afterwards a local device exists: either a stored row
	 * flagged local or a freshly built one. In both cases it gets the current network mode and MAC
	 * info and is saved.
	 */
	public static void initInstance(Context context) {
		logger.trace("::initInstance()");
		if (DeviceDataModel.instance == null) {
			DeviceDataModel.instance = new DeviceDataModel(context);

			// initialize model from database
			ContentResolver cr = DeviceDataModel.instance.context.getContentResolver();
			// A null projection reads every column; the cursor may be null, which the loop below
			// treats as having no rows.
			Cursor deviceCursor = cr.query(ASPMediaStore.Device.CONTENT_URI, null, null, null, null);

			if (deviceCursor != null) {
				logger.trace("::initializeFromDB cursor count:{}", deviceCursor.getCount());
			}

			DeviceDataModel.instance.lock.lock();
			try {

				DeviceDataModel.instance.devicesById.clear();

				// Load each device record into the cache
				int unregisteredUnknownDeviceCount = 0;
				try {
					while (deviceCursor != null && deviceCursor.moveToNext()) {
						Device device = new Device(DeviceDataModel.instance.context, deviceCursor);
						logger.trace("::initializeFromDB device:{}", device.getName());

						// Past the first 6 records, unregistered devices are skipped
						if (++unregisteredUnknownDeviceCount <= 6 || device.getTransportType() != SlinkDeviceTransportType.UNREGISTERED) {
							logger.debug("::initializeFromDB:caching device: {}", device);
							// If several stored rows are local, the last one read becomes
							// localDevice.
							if (device.isLocal()) {
								DeviceDataModel.instance.localDevice = device;
							}
							DeviceDataModel.instance.devicesById.put(device.getId(), device);
						}
					}
				} finally {
					if (deviceCursor != null) {
						deviceCursor.close();
					}
				}

				if (DeviceDataModel.instance.localDevice == null) {
					// need to create local device
					logger.debug("::initializeFromDB:creating local device");
					// The new local device has transport LOCAL, the device id from DeviceUtil for
					// this context, the formatted registered peer id, and every synced media type.
					DeviceDataModel.instance.localDevice = new Device(DeviceDataModel.instance.context);
					DeviceDataModel.instance.localDevice.setTransportType(SlinkDeviceTransportType.LOCAL);
					DeviceDataModel.instance.localDevice.setEimei(DeviceUtil.getDeviceIdForContext(DeviceDataModel.instance.context));
					String registeredPeerId = KeyProvider.getNormalizedRegisterId(DeviceDataModel.instance.context);
					DeviceDataModel.instance.localDevice.setPeerId(DeviceUtil.formatIdentifier(registeredPeerId));
					DeviceDataModel.instance.localDevice.setSyncedMediaTypes(Device.ALL_SYNCED_MEDIA_TYPES);
				}

				// Rebuilt on each initialization; getDeviceById(-1) returns it.
				DeviceDataModel.instance.allDevicesDevice = new AllDevicesDevice(DeviceDataModel.instance.context.getApplicationContext());

				// Runs for both a loaded and a newly built local device, so the saved row reflects
				// the current network mode and MAC info.
				DeviceDataModel.instance.localDevice.setNetworkMode(BroadcastReceiverManager.getInstance(DeviceDataModel.instance.context).getNetworkMode());
				DeviceDataModel.instance.localDevice.fetchMacInfo();
				DeviceDataModel.instance.localDevice.save();
			} finally {
				DeviceDataModel.instance.lock.unlock();
			}

			samsungTvModelName = context.getString(R.string.dlna_samsung_tv_model);
		}
	}

	/**
	 * Copies the cached values into a new HashSet under the lock, so callers can iterate or change
	 * the result while other threads modify the cache.
	 */
	public final Set<Device> getDevices() {
		final Set<Device> result;
		lock.lock();
		try {
			result = new HashSet<Device>();
			for (int i = 0; i < devicesById.size(); i++) {
				result.add(devicesById.valueAt(i));
			}
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * Filters the cache by transport equality under the lock and returns a new list, which is
	 * empty when nothing matches.
	 */
	public final List<Device> getDevicesByTransport(SlinkDeviceTransportType transport) {
		final List<Device> result = new ArrayList<Device>();
		lock.lock();
		try {
			for (int i = 0; i < devicesById.size(); i++) {
				final Device device = devicesById.valueAt(i);
				if (device.getTransportType().equals(transport)) {
					result.add(device);
				}
			}
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * Same pattern as getDevicesByTransport, matching on physical type instead.
	 */
	public final List<Device> getDevicesByPhysicalType(SlinkDevicePhysicalType physicalType) {
		final List<Device> result = new ArrayList<Device>();
		lock.lock();
		try {
			for (int i = 0; i < devicesById.size(); i++) {
				final Device device = devicesById.valueAt(i);
				if (device.getPhysicalType().equals(physicalType)) {
					result.add(device);
				}
			}
		} finally {
			lock.unlock();
		}
		return result;
	}

	/**
	 * Throws IllegalStateException instead of returning null.
	 */
	public final Device getLocalDevice() {
		if (null == localDevice) {
			throw new IllegalStateException("no local device");
		}

		return localDevice;
	}

	/**
	 * -1 is reserved for the all-devices entry; any other id is narrowed to int for the
	 * SparseArray key, and an absent key gives null.
	 */
	public final Device getDeviceById(long deviceId) {
		final Device result;
		if (deviceId == -1L) {
			result = allDevicesDevice;
		} else {
			result = devicesById.get((int) deviceId);
		}
		return result;
	}

	private final Context context;
	private Device allDevicesDevice;
	private Device localDevice;
	/**
	 * Guards devicesById, and localDevice during initialization; being reentrant, it lets the
	 * lookup methods below call getDevices while they already hold it.
	 */
	private final ReentrantLock lock = new ReentrantLock();
	private final SparseArray<Device> devicesById = new SparseArray<Device>();
	/**
	 * Guarded by synchronizing on the set itself, not by lock.
	 */
	private final Set<AllowedDevice> allowedDevices = new HashSet<AllowedDevice>();
	private final LocalBroadcastManager localBroadcastManager;

	private static String samsungTvModelName;

	/**
	 * Registering here means the reset receiver is already active when initInstance starts loading
	 * the cache.
	 */
	private DeviceDataModel(Context context) {
		logger.trace("::DataModel()");

		this.context = context;
		localBroadcastManager = LocalBroadcastManager.getInstance(context);
		localBroadcastManager.registerReceiver(deviceResetReceiver, new IntentFilter(ASPApplication.masterResetAction));
	}

	final void sendLocalBroadcast(Intent intent) {
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Writes the enum constant names in set iteration order; two types give a two-element JSON
	 * array of strings, and an empty set gives "[]".
	 */
	public static String syncedMediaTypesToJson(Set<Device.SyncedMediaType> types) {
		JSONArray result = new JSONArray();
		for (Device.SyncedMediaType type : types) {
			result.put(type.name());
		}
		return result.toString();
	}

	/**
	 * A device with the same id replaces the cached one. After caching, its peer id is removed
	 * from PeerIdBlacklist, and then local listeners are told that the list changed.
	 */
	public final void addDevice(Device device) {
		logger.debug("::addDevice:add device [{}]", device);

		// dont add anything with an id of 0 to the DeviceModel
		if (device.getId() == 0) {
			return;
		}

		lock.lock();
		try {
			devicesById.put(device.getId(), device);
		} finally {
			lock.unlock();
		}

		PeerIdBlacklist.getInstance(context).clear(device.getPeerId());

		localBroadcastManager.sendBroadcast(new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));
	}

	/**
	 * Removing an id that is not cached changes nothing, yet both broadcasts still go out. The
	 * system broadcast carries the device entry URI and device content type, so receivers outside
	 * this process also see it.
	 */
	public final void removeDevice(Device device) {
		lock.lock();
		try {
			devicesById.remove(device.getId());
		} finally {
			lock.unlock();
		}

		localBroadcastManager.sendBroadcast(new Intent("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));

		Intent intent = new Intent("com.samsung.android.sdk.samsunglink.device.DeviceDeleted");
		intent.setDataAndType(ASPMediaStore.Device.getDeviceEntryUri(device.getId()), SlinkMediaStore.Device.CONTENT_TYPE);
		context.sendBroadcast(intent);
	}

	@Override
	public void updateDevice(final CloudDevice cloudDevice) {
		BackgroundExecutor.getExecutor().execute(new Runnable() {

			@Override
			public void run() {
				((Device) cloudDevice).save();
			}
		});
	}

	public final void addAllowedDevice(AllowedDevice device) {
		logger.debug("addAllowedDevice invoked with device: {}", device);

		synchronized (allowedDevices) {
			// Set semantics drop duplicates by AllowedDevice equality, so the second log line
			// appears only for new entries.
			if (allowedDevices.add(device)) {
				logger.debug("addAllowedDLNADevice added device: {}", device);
			}
		}
	}

	public final void clearAllowedDevices() {
		logger.debug("clear AllowedDeviceList");

		synchronized (allowedDevices) {
			allowedDevices.clear();
		}
	}

	/**
	 * Copies under the monitor and wraps the copy read-only, so the caller gets a fixed snapshot.
	 */
	public final Set<AllowedDevice> getAllowedDevices() {
		final Set<AllowedDevice> result;
		synchronized (allowedDevices) {
			result = Collections.unmodifiableSet(new HashSet<AllowedDevice>(allowedDevices));
		}
		return result;
	}

	/**
	 * Takes the lock, and getDevices then takes it again, which the reentrant lock allows. Returns
	 * the first snapshot device whose peer id equals uuid, or null; a null uuid matches a device
	 * whose peer id is null.
	 */
	public final Device getDeviceByUuid(final String uuid) {
		try {
			lock.lock();
			return (Device) CollectionUtils.find(this.getDevices(), new Predicate() {

				@Override
				public boolean evaluate(Object object) {
					return StringUtils.equals(uuid, ((Device) object).getPeerId());
				}
			});
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same lookup pattern, comparing the argument with each device's eimei.
	 */
	public final Device getDeviceByName(final String eimei) {
		try {
			lock.lock();
			return (Device) CollectionUtils.find(this.getDevices(), new Predicate() {

				@Override
				public boolean evaluate(Object object) {
					return StringUtils.equals(eimei, ((Device) object).getEimei());
				}
			});
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Same lookup pattern, comparing the argument, ignoring case, with each device's web storage
	 * type.
	 */
	public final Device getDeviceByAddress(final String address) {
		try {
			lock.lock();
			return (Device) CollectionUtils.find(this.getDevices(), new Predicate() {

				@Override
				public boolean evaluate(Object object) {
					return StringUtils.equalsIgnoreCase(address, ((Device) object).getWebStorageType());
				}
			});
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Works on a snapshot. Local and wearable devices keep their mode, and devices already OFF are
	 * skipped, so a background save is queued only for devices whose mode changes.
	 */
	public final void setAllDevicesOffline() {
		logger.debug("::setAllDevicesOffline: setting all devices to offline");

		for (Device device : getDevices()) {
			if (!device.isLocal() && (device.getTransportType() != SlinkDeviceTransportType.WEARABLE)) {
				if (!SlinkNetworkMode.OFF.equals(device.getNetworkMode())) {
					device.setNetworkMode(SlinkNetworkMode.OFF);
					updateDevice(device);
				}
			}
		}
	}

	/**
	 * Matches exact, case-sensitive strings; for example, "pc" or "Tv" falls through to UNKNOWN,
	 * and so do null and empty input.
	 */
	public static SlinkDevicePhysicalType parsePhysicalType(String physicalTypeString) {
		final SlinkDevicePhysicalType physicalType;
		if (StringUtils.isEmpty(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.UNKNOWN;
		} else if ("PC".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.PC;
		} else if ("PHONE DEVICE".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.DEVICE_PHONE;
		} else if ("TAB DEVICE".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.DEVICE_TAB;
		} else if ("BD".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.BLURAY;
		} else if ("CAMERA".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.CAMERA;
		} else if ("SPC".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.SPC;
		} else if ("TV".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.TV;
		} else if ("PHONE DEVICE WINDOWS".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.DEVICE_PHONE_WINDOWS;
		} else if ("WEARABLE DEVICE".equals(physicalTypeString)) {
			physicalType = SlinkDevicePhysicalType.WEARABLE_DEVICE;
		} else {
			physicalType = SlinkDevicePhysicalType.UNKNOWN;
		}
		return physicalType;
	}

	/**
	 * Iterates an array copy of the cache, so devices removed during the loop do not affect the
	 * iteration. A failing remove is logged and the loop moves on to the next device.
	 */
	private final BroadcastReceiver deviceResetReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			logger.info("masterReset");
			final ContentResolver contentResolver = context.getContentResolver();
			Device[] devices;
			devices = DeviceDataModel.this.getDevices().toArray(new Device[0]);
			String where;
			for (Device device : devices) {
				if (!device.isLocal()) {
					try {
						device.remove();
					} catch (Exception e) {
						logger.warn("::masterReset: Trouble removing device {}", device, e);
					}
				} else {
					// Delete local media files that have no location
					final StringBuilder builder = new StringBuilder();
					// On the local device, rows whose latitude or longitude is NULL are deleted;
					// rows with both values set survive.
					builder.append("latitude IS NULL OR longitude IS NULL");
					where = builder.toString();
					logger.trace("::onReceive masterReset where:{}", where);
					contentResolver.delete(ASPMediaStore.Files.getContentUriForDevice(device.getId()), where, null);
				}
			}
			// The four journal tables are emptied completely, with no device filter.
			contentResolver.delete(ASPMediaStore.Images.Journal.CONTENT_URI, null, null);
			contentResolver.delete(ASPMediaStore.Video.Journal.CONTENT_URI, null, null);
			contentResolver.delete(ASPMediaStore.Audio.Journal.CONTENT_URI, null, null);
			contentResolver.delete(ASPMediaStore.Documents.Journal.CONTENT_URI, null, null);

			// finally, clean up some orphans
			contentResolver.delete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(0), null, null);
			// Each orphan-clean URI is built with device id 0.
			contentResolver.delete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(0), null, null);
			contentResolver.delete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(0), null, null);
			contentResolver.delete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(0), null, null);
		}
	};

	/**
	 * Blacklisted peer ids are stored as keys in a private preferences file. The stored int is
	 * never read; a peer id counts as blacklisted when its key is present. The instance holds the
	 * application context's preferences, not the context passed in.
	 */
	public static final class PeerIdBlacklist {

		private static PeerIdBlacklist instance;
		private final SharedPreferences prefs;

		public static synchronized PeerIdBlacklist getInstance(Context context) {
			if (PeerIdBlacklist.instance == null) {
				PeerIdBlacklist.instance = new PeerIdBlacklist(context);
			}
			return PeerIdBlacklist.instance;
		}

		private PeerIdBlacklist(Context context) {
			this.prefs = context.getApplicationContext().getSharedPreferences("peer_id_blacklist_preferences", Context.MODE_PRIVATE);
		}

		/**
		 * Null or empty ids are ignored; commit writes synchronously before returning.
		 */
		public void add(String peerId) {
			if (!TextUtils.isEmpty(peerId)) {
				this.prefs.edit().putInt(peerId, 0).commit();
			}
		}

		/**
		 * A null or empty id is never reported as blacklisted.
		 */
		public boolean isBlacklisted(String peerId) {
			if (TextUtils.isEmpty(peerId)) {
				return false;
			}
			return this.prefs.contains(peerId);
		}

		public void clear(String peerId) {
			if (!TextUtils.isEmpty(peerId)) {
				this.prefs.edit().remove(peerId).commit();
			}
		}

		/**
		 * Removes every entry from the preferences file.
		 */
		public void clear() {
			this.prefs.edit().clear().commit();
		}
	}

	/**
	 * For each cached device, resets its sync settings and then ends its secure session by peer
	 * id. An exception from any device ends the loop, so later devices are skipped, and the stack
	 * trace is printed.
	 */
	public final void terminateSecureSessions() {
		try {
			for (int i = 0; i < devicesById.size(); i++) {
				final Device device = devicesById.valueAt(i);
				device.resetSyncSettings();

				SecSecureFileTransferClientUnitJNI.getInstance().SPCTerminateSecureSession(device.getPeerId());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
}
