/*
 * Keeps each known device's presence state in line with the peer list reported by
 * NetworkTraversal. Broadcasts about device list changes, traversal errors, refreshes, going home,
 * presence connection, peer status and the Slink initializing state all go through requestSync2,
 * whose duplicate window here is 500 ms. They end in doSync2 on the sync handler thread, which
 * maps each reported peer to a Device, sets its network mode and marks unreported devices OFF.
 * updateDevicePresence saves each device and may send a wake-up push when it drops offline, while
 * a separate receiver sends wake-up pushes to all devices at most once per minute.
 */
package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.NTSLockService;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.services.UserPortalManager;
import com.solvalor.seclib.PeerInfo;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.nat.NetworkTraversal;

public class PresenceSyncManager extends AbstractSyncManager {
	private final static Logger log = LoggerFactory.getLogger(PresenceSyncManager.class);

	private long lastPushTime = 0;
	/**
	 * Action that triggers pushReceiver; its prefix comes from AbstractSyncManager's class name,
	 * not this class's.
	 */
	public static final String ACTION_SEND_WAKE_UP_PUSH = AbstractSyncManager.class.getName() + ".BROADCAST_SEND_WAKE_UP_PUSH";
	
	private final BroadcastReceiver peerStatusReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			// Work is posted to the sync handler, so the handler must already exist; onStart
			// registers this receiver only after super.onStart has created it.
			PresenceSyncManager.this.getHandler().post(new Runnable() {

				@Override
				public void run() {
					PeerInfo updatedDeviceInfo = (PeerInfo) intent.getExtras().get("PEER_INFO_EXTRA");

					// The copy carries the push flag and the peer id, and both extras are part of
					// the duplicate key through appendIntentEquals, so status changes for
					// different peers within the 500 ms window are each scheduled instead of
					// collapsed into one.
					Intent msgIntent = new Intent(intent);
					msgIntent.putExtra(SEND_PUSH_OPTION, true);
					msgIntent.putExtra(STATUS_CHANGE_PEERID, updatedDeviceInfo.getPeer_id());
					PresenceSyncManager.this.requestSync2(msgIntent);

				}
			});
		}
	};

	private final BroadcastReceiver pushReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			PresenceSyncManager.this.getHandler().post(new Runnable() {

				@Override
				public void run() {
					log.trace("Enter ::sendPushFromUI()");

					// only send one push per min
					if ((System.currentTimeMillis() - lastPushTime) > 60000) {
						UserPortalManager.getInstance(PresenceSyncManager.this.context).sendWakeupPushToAllAsync();
						lastPushTime = System.currentTimeMillis();
					}
				}
			});
		}
	};

	private static final String BROADCAST_INITIALIZING_STATE_CHANGED = "com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED";

	private final BroadcastReceiver slinkStateReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			requestSync2(intent);
		}

	};

	public PresenceSyncManager(Context context) {
		super(context);
	}

	@Override
	protected final Collection<IntentFilter> getIntentFilters2() {
		// Extends the base set, so the base class registers localReceiver for each of these
		// actions and routes them to requestSync2.
		Collection<IntentFilter> filterSet = super.getIntentFilters2();
		filterSet.add(new IntentFilter("com.bridatix.asp.DataModel.DEVICE_LIST_CHANGE"));

		log.debug("::getSyncIntentFilters: adding LifecycleManagingNetworkTraversal filters");
		filterSet.add(new IntentFilter(LifecycleManagingNetworkTraversal.NTS_CONNECT_ERROR_ACTION));
		log.debug("::getSyncIntentFilters: added LifecycleManagingNetworkTraversal filters");

		filterSet.add(new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL"));

		filterSet.add(new IntentFilter(ASPApplication.goHomeAction));

		filterSet.add(new IntentFilter(LifecycleManagingNetworkTraversal.PRESENCE_CONNECTED_STATE_CHANGED_ACTION));
		return filterSet;
	}

	@Override
	protected final void onStart(Intent intent) {
		// super.onStart must run first: it creates the handler that the peer status and push
		// receivers post to.
		super.onStart(intent);
		LocalBroadcastManager.getInstance(this.context).registerReceiver(this.peerStatusReceiver, new IntentFilter(LifecycleManagingNetworkTraversal.PEER_STATUS_CHANGED_ACTION));

		LocalBroadcastManager.getInstance(this.context).registerReceiver(this.pushReceiver, new IntentFilter(ACTION_SEND_WAKE_UP_PUSH));

		// Registered on the application context instead of locally, so only broadcasters holding
		// the given permission can deliver it.
		this.context.registerReceiver(this.slinkStateReceiver, new IntentFilter(BROADCAST_INITIALIZING_STATE_CHANGED), "com.samsung.android.sdk.samsunglink.permission.BROADCAST_SAMSUNG_LINK", null);
	}

	@Override
	protected final void onStop(Intent intent) {
		super.onStop(intent);
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.peerStatusReceiver);
		LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.pushReceiver);
		ServiceRegistry.getService(ASPApplication.class).unregisterReceiver(this.slinkStateReceiver);
	}

	@Override
	protected final long getSyncDelay() {
		// Shortens the duplicate window from 10000 ms. Example: a sync sent at 1000 records 1000;
		// a same-key request at 1200 gets a delay of 500 - 200 = 300 and records 1500; one at 1300
		// is ignored because 1300 < 1500.
		return 500;
	}

	/**
	 * Tries a TCP connect to the device's local IP with a 1000 ms timeout; an empty address or any
	 * exception yields false, and the socket is closed either way.
	 */
	private static boolean isDeviceReachable(Device device) {
		boolean result = false;
		if (!StringUtils.isEmpty(device.getLocalIpAddress())) {
			Socket socket = null;
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(device.getLocalIpAddress(), 16720), 1000);
				result = true;
			} catch (Exception e) {
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
					}
				}
			}
		}
		return result;
	}

	@Override
	protected final void doSync2(Intent intent) {
		log.info("Refreshing presence");
		// Peer data is read only when traversal is both initialized and presence-connected;
		// otherwise every device is marked offline and initialization is started.
		if (NetworkTraversal.getInstance(this.context).isInitialized() && NetworkTraversal.getInstance(this.context).isPresenceConnected()) {
			try {
				boolean needWakeUpPush = intent.getBooleanExtra(SEND_PUSH_OPTION, false);
				Vector<PeerInfo> devInfo = new Vector<PeerInfo>();
				NetworkTraversal.getInstance(this.context).getInstancePeerList2(devInfo);
				Set<Device> existingDevicesSet = DeviceDataModel.getInstance().getDevices();
				// Devices keyed by peer id; each reported peer is removed below, so what remains
				// are devices the traversal no longer lists.
				HashMap<String, Device> existingDevicesMap = new HashMap<String, Device>();
				for (Device d : existingDevicesSet) {
					existingDevicesMap.put(d.getPeerId(), d);
				}
				for (PeerInfo peerInfo : devInfo) {
					// find corresponding Device
					Device device = DeviceDataModel.getInstance().getDeviceByUuid(peerInfo.getPeer_id());
					if (device != null) {
						log.trace("::updateDevicePresence: Updating presence for device: {} with peerInfo: {}", device, peerInfo);
						SlinkNetworkMode newNetworkMode = SlinkNetworkMode.OFF;
						// Only a peer_status of 1 takes a mode from network_type; any other status
						// leaves OFF, and an unmapped network_type gives UNKNOWN.
						if (peerInfo.getPeer_status() == 1) {
							switch (peerInfo.getNetwork_type()) {
								case -1:
									newNetworkMode = SlinkNetworkMode.OFF;
									break;
								case 0:
									newNetworkMode = SlinkNetworkMode.WIFI;
									break;
								case 1:
									newNetworkMode = SlinkNetworkMode.MOBILE_3G;
									break;
								case 2:
									newNetworkMode = SlinkNetworkMode.MOBILE_LTE;
									break;
								case 3:
									newNetworkMode = SlinkNetworkMode.MOBILE_2G;
									break;
								default:
									newNetworkMode = SlinkNetworkMode.UNKNOWN;
									break;
							}
						}
						updateDevicePresence(device, newNetworkMode, needWakeUpPush, peerInfo);
					} else {
						log.debug("::updateDevicePresence: unknown id-" + peerInfo.getPeer_id());
						log.error("::updateDevicePresence: Could not update peer because there is no device with that device id.");
					}
					existingDevicesMap.remove(peerInfo.getPeer_id());
				}
				for (Map.Entry<String, Device> entry : existingDevicesMap.entrySet()) {
					Device device = entry.getValue();
					// Devices already OFF are skipped so they are not saved again, and wearables
					// are never forced offline here. Passing null PeerInfo works because
					// updateDevicePresence reads it only for modes other than OFF.
					if (!SlinkNetworkMode.OFF.equals(device.getNetworkMode()) && !SlinkDeviceTransportType.WEARABLE.equals(device.getTransportType())) {
						updateDevicePresence(device, SlinkNetworkMode.OFF, needWakeUpPush, null);
					}
				}
			} catch (Exception e) {
				log.warn("Trouble refreshing presence", e);
				// A failure part-way through marks all devices offline instead of leaving a mix of
				// updated and stale states.
				DeviceDataModel.getInstance().setAllDevicesOffline();
			}
			if (BROADCAST_INITIALIZING_STATE_CHANGED.equals(intent.getAction()) && NTSLockService.isBound()) {
				UserPortalManager.getInstance(this.context).sendWakeupPushToAllAsync();
			}
		} else {
			DeviceDataModel.getInstance().setAllDevicesOffline();
			try {
				NetworkTraversal.getInstance(this.context).startInitialization(false, true);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void updateDevicePresence(Device device, SlinkNetworkMode newNetworkMode, boolean needWakeUpPush, PeerInfo peerInfo) {
		// Captured before the mode changes so the check below can detect an online-to-offline
		// transition.
		boolean wasOnline = device.isOnline();

		device.setNetworkMode(newNetworkMode);
		if (device.getNetworkMode() != SlinkNetworkMode.OFF) {
			device.setConnectionState(peerInfo.getNat_type());
			device.setLocalIpAddress(peerInfo.getLocal_ip());
			device.setOnLocalNetwork(isDeviceReachable(device));
		}

		// save() is evaluated first, so the device is saved in every case; the push is sent only
		// when saving succeeds, the intent asked for pushes, the lock service is bound, traversal
		// is initialized and the device went from online to offline.
		if (device.save() && needWakeUpPush && NTSLockService.isBound() && NetworkTraversal.getInstance(this.context).isInitialized() && wasOnline && !device.isOnline()) {
			// device is now offline that it was previously online so send push
			UserPortalManager.getInstance(this.context).sendWakeupPush(device);
		}
	}

	private static final String SEND_PUSH_OPTION = "SEND_PUSH_OPTION";
	private static final String STATUS_CHANGE_PEERID = "STATUS_CHANGE_PEERID";

	@Override
	protected final void appendIntentEquals(EqualsBuilder equalsBuilder, Intent intent1, Intent intent2) {
		// Adds both extras to the duplicate key; appendIntentHashCode appends the same values so
		// equal keys hash equally in the recent-sync cache.
		equalsBuilder.append(intent1.getBooleanExtra(SEND_PUSH_OPTION, false), intent2.getBooleanExtra(SEND_PUSH_OPTION, false));
		equalsBuilder.append(intent1.getStringExtra(STATUS_CHANGE_PEERID), intent2.getStringExtra(STATUS_CHANGE_PEERID));
	}

	@Override
	protected final void appendIntentHashCode(HashCodeBuilder hashCodeBuilder, Intent intent) {
		hashCodeBuilder.append(intent.getBooleanExtra(SEND_PUSH_OPTION, false));
		hashCodeBuilder.append(intent.getStringExtra(STATUS_CHANGE_PEERID));
	}
}
