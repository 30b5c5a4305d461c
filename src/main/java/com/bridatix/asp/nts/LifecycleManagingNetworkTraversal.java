/*
 * Wraps the base network traversal core in an automatic lifecycle. The core starts lazily on the
 * first connection or peer-list request. It stays up while there is recent traffic or
 * NTSLockService is bound, and a background check shuts it down once traffic stops. One scheduler
 * thread runs that inactivity check every 30 seconds and a keep-alive round every 4 minutes, while
 * a local receiver for network status changes re-initializes the core or refreshes presence.
 * lastActivityTime is the shared state: send2, receive and startInitialization reset it, and both
 * the receiver and the checker compare it with the timeout.
 */
package com.bridatix.asp.nts;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ContentAggregatorService;
import com.bridatix.asp.NTSLockService;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.network.BroadcastReceiverManager;
import com.bridatix.asp.util.CacheDirectoryUtils;
import com.bridatix.asp.util.ProcessorManager;
import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.PeerInfo;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.nat.ConnectionInfo;
import pcloud.net.nat.NetworkTraversal;

public class LifecycleManagingNetworkTraversal extends NetworkTraversal {
	private static final Logger LOG2 = LoggerFactory.getLogger(LifecycleManagingNetworkTraversal.class);
    static{
	 	LOG2.debug( "LifecycleManagingNetworkTraversal static init" );
	}
	
	// Network Traversal
	public static final String NTS_CONNECT_ERROR_ACTION = LifecycleManagingNetworkTraversal.class.getName() + ".NTS_CONNECT_ERROR";
	public static final String PEER_STATUS_CHANGED_ACTION = LifecycleManagingNetworkTraversal.class.getName() + ".PEER_STATUS_CHANGED";
	public static final String PRESENCE_CONNECTED_STATE_CHANGED_ACTION = LifecycleManagingNetworkTraversal.class.getName() + ".PRESENCE_CONNECTED_STATE_CHANGED";

	/***
	 * Inactivity period of 10 minutes after which the NTS core is terminated.
	 */
	public static final long INACTIVITY_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);

	/**
	 * How often the inactivity check runs; with the 10 minute timeout the core goes down between
	 * about 10 and 10.5 minutes after the last touched traffic.
	 */
	private static final long CHECK_INTERVAL_MS = TimeUnit.SECONDS.toMillis(30);
	/**
	 * Used instead of INACTIVITY_TIMEOUT_MS while NTSLockService is bound; both are 10 minutes, so
	 * binding does not lengthen the limit in the checker.
	 */
	private static final long SAFETY_LATCH_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(10);

	// Keep-alives are sent every 4 minutes, i.e. twice within the 10 minute inactivity timeout.
	private static final long KEEP_ALIVE_INTERVAL_MS = TimeUnit.MINUTES.toMillis(4);

	/**
	 * Values for CoreConfig.setAuth_type: 0 for the token plus token-secret login, 2 for the
	 * token-only login chosen when AuthInfo reports isOspVersion2.
	 */
	final char defaultAuthType = 0;
	final char tokenAuthType = 2;
	
	/**
	 * Time of the last touched send, receive or initialization, in SystemClock.elapsedRealtime
	 * milliseconds; 0 means nothing has touched it yet.
	 */
	private long lastActivityTime;

	/**
	 * The core's network-change and SMS notifications are accepted and ignored.
	 */
	@Override
	public void netChangedNotify(char arg0) {
	}

	@Override
	public void smsNotify(String arg0, String arg1, String arg2, int arg3) {
	}

	@Override
	public void smsNotifyEx(String arg0, String arg1, String arg2, String arg3, int arg4) {
	}

	/**
	 * Runs on each local network-status broadcast and always refreshes the wifi lock. Only if
	 * traffic was seen within the timeout or NTSLockService is bound does it refresh presence on a
	 * running core or start one in the background.
	 */
	private final BroadcastReceiver inactivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With no recorded activity the period is Long.MAX_VALUE, so only a bound
			// NTSLockService keeps the core up; elapsedRealtime keeps counting through device
			// sleep, so sleep time counts as inactivity.
			long inactivityPeriod = lastActivityTime > 0 ? SystemClock.elapsedRealtime() - lastActivityTime : Long.MAX_VALUE;
			final boolean bound = NTSLockService.isBound();
			LOG2.trace("networkStateChangedListener::onReceive: Inactivity Timer: {}/{} NTSLockService.isBound(): {}", inactivityPeriod, LifecycleManagingNetworkTraversal.INACTIVITY_TIMEOUT_MS, bound);
			LOG2.debug("networkStateChangedListener::onReceive: updating wifi lock state");
			updateWifiLockState();
			if ((inactivityPeriod < LifecycleManagingNetworkTraversal.INACTIVITY_TIMEOUT_MS) || bound) {
				LOG2.info("Need to try to stay up");
				if (LifecycleManagingNetworkTraversal.this.isInitialized()) {
					LOG2.debug("networkStateChangedListener::onReceive: core already initialized - updating presence");
					LifecycleManagingNetworkTraversal.this.onPresenceConnectedChanged();
				} else {
					// Starting the core is skipped when the user is not signed in or the local
					// device's network mode is OFF.
					if (SlinkSignInUtils.getInstance(context).isSignedIn() && DeviceDataModel.getInstance().getLocalDevice().getNetworkMode() != SlinkNetworkMode.OFF) {
						LOG2.debug("networkStateChangedListener::onReceive: initializing core in background ");
						initializeInBackground();
					} else {
						LOG2.debug("networkStateChangedListener::onReceive: not initializing core because network mode is OFF or not signed in.");
					}
				}
			}
		}
	};

	/**
	 * One thread serves both periodic tasks, so the inactivity check and the keep-alive never
	 * overlap, and a slow keep-alive round delays the next check.
	 */
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	
	public LifecycleManagingNetworkTraversal(final Context context) {
		super(context);
		// Set up the inactivity timer thread.
		scheduler.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				try {
					// An uninitialized core is left alone; the first check runs 30 seconds after
					// construction.
					if (LifecycleManagingNetworkTraversal.this.isInitialized()) {
						final boolean bound = NTSLockService.isBound();
						// If lastActivityTime is still 0, for example after an initialization
						// without touchInactivity and no traffic, the period equals the time since
						// boot and the core is shut down at the next check once that exceeds 10
						// minutes.
						final long inactivityPeriod = SystemClock.elapsedRealtime() - lastActivityTime;
						long desiredTimeout = INACTIVITY_TIMEOUT_MS;
						desiredTimeout = bound ? SAFETY_LATCH_TIMEOUT_MS : desiredTimeout;
						final boolean fire = inactivityPeriod > desiredTimeout;
						
						LOG2.trace("NTSInactivityCheck::run: Inactivity Timer: {}/{} NTSLockService.isBound(): {} Use Safety Latch: {}", inactivityPeriod, desiredTimeout, bound, true);
						// Listeners get a global wake-locks-revoked broadcast before the core is
						// terminated.
						if (fire) {
							LifecycleManagingNetworkTraversal.this.context.sendBroadcast(new Intent("com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_WAKE_LOCKS_REVOKED"));
							LOG2.info("NTSInactivityCheck::run: Shutting down nts due to inactivity");
							LifecycleManagingNetworkTraversal.this.terminateCore();
						}
					}
				} catch (Exception e) {
					// Exceptions are swallowed so the task keeps running; with
					// scheduleWithFixedDelay an escaped exception would cancel every later run.
					LOG2.debug("NTSInactivityCheck::run: Trouble terminating nts due to inactivity timeout");
				}
			}
		}, CHECK_INTERVAL_MS, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);

		// Set up the keep alive thread.
		scheduler.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				try {
					// Keep-alives go out only while the core runs and the app holds the NTS lock
					// or NTSLockService is bound.
					if (LifecycleManagingNetworkTraversal.this.isInitialized()) {
						ServiceRegistry.getService(ASPApplication.class);
						final boolean isForeground = ASPApplication.isNtsLocked();
						final boolean bound = NTSLockService.isBound();
						LOG2.trace("NTSKeepAliveCheck::run: isForeground: {} audioPlayer. NTSLockService.isBound(): {}", isForeground, bound);
						if (isForeground || bound) {
							final JSONObject emptyJsonResponse = new JSONObject();
							// Each online device on the SLINK transport gets an empty JSON PUT; a
							// failure for one device is logged and the loop moves on to the next.
							for (Device d : DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.SLINK)) {
								if (d.isOnline()) {
									try {
										NtsUtils.getInstance().putRaw(d, "api/pCloud/device/connection/keepAlive", emptyJsonResponse);
									} catch (Exception e) {
										LOG2.debug("NTSKeepAliveCheck::run: Trouble sending keepalive to {}, {}", d, e.getMessage());
									}
								}
							}
						}
					}
				} catch (Exception e) {
					// Swallowed for the same reason as in the inactivity check, so later
					// keep-alive rounds still run.
					LOG2.debug("NTSKeepAliveCheck::run: Trouble sending keepalive to {}", e.getMessage());
				}
			}
		}, KEEP_ALIVE_INTERVAL_MS, KEEP_ALIVE_INTERVAL_MS, TimeUnit.MILLISECONDS);

		// Registered with LocalBroadcastManager, so only network-status broadcasts sent inside
		// this process reach inactivityReceiver.
		LocalBroadcastManager.getInstance(context).registerReceiver(inactivityReceiver, new IntentFilter(BroadcastReceiverManager.NETWORK_STATUS_CHANGED_ACTION));
	}

	/**
	 * Starts the core if needed, which also counts as activity, then borrows a connection; an
	 * IOException from either step is announced with a local NTS_CONNECT_ERROR_ACTION broadcast
	 * and rethrown.
	 */
	@Override
	public final ConnectionInfo borrowConnection(String nodeID, int count, int timeoutMs) throws IOException {
		try {
			startCore();
			return super.borrowConnection(nodeID, count, timeoutMs);
		} catch (IOException e) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(NTS_CONNECT_ERROR_ACTION));
			throw e;
		}
	}

	/**
	 * Uses the same lazy start as borrowConnection, but sends no error broadcast.
	 */
	@Override
	public final void getInstancePeerList2(Vector<PeerInfo> peerInfoVector) throws IOException {
		startCore();
		super.getInstancePeerList2(peerInfoVector);
	}

	/**
	 * Synchronized like startInitialization, so termination cannot interleave with an
	 * initialization in progress.
	 */
	@Override
	public final synchronized void terminateCore() {
		LOG2.info("::terminateCore: Terminating NTS core");
		super.terminateCore();
	}

	/**
	 * When touchInactivity is true the read counts as activity and postpones the inactivity
	 * shutdown; false leaves the timer alone.
	 */
	@Override
	public final int receive(ConnectionInfo info, byte[] buffer, int count, int flag, boolean touchInactivity) throws IOException {
		if (touchInactivity) {
			lastActivityTime = SystemClock.elapsedRealtime();
		}
		return super.receive(info, buffer, count, flag, touchInactivity);
	}

	/**
	 * Same rule as receive, applied to writes.
	 */
	@Override
	public final int send2(ConnectionInfo info, byte[] buffer, int count, int flag, boolean noDelay, boolean touchInactivity) throws IOException {
		if (touchInactivity) {
			lastActivityTime = SystemClock.elapsedRealtime();
		}
		return super.send2(info, buffer, count, flag, noDelay, touchInactivity);
	}

	/**
	 * Lazy start for borrowConnection and getInstancePeerList2: it requires at least one peer
	 * device and counts as activity.
	 */
	@Override
	public final synchronized void startCore() throws IOException {
		startInitialization(false, true);
	}

	/**
	 * Builds a CoreConfig from the auth info, the local device and the server settings, then hands
	 * it to initializeCore. It returns without starting if the core is already up, if there is no
	 * auth info, or, unless initializeWithoutPeers is set, if there is no SLINK or TV device.
	 */
	@Override
	public final synchronized void startInitialization(boolean initializeWithoutPeers, boolean touchInactivity) throws IOException {
		if (isInitialized()) {
			traceLog("::initialize():NTS is already initialized");
			return;
		}

		ProcessorManager pm = ProcessorManager.getInstance(context);
		// The lock is released in the finally block, so every early return and exception path
		// gives it back.
		ProcessorManager.ProcessorLock processorLock = pm.acquireProcessorLock(3);

		try {
			ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
			AccessManager accessManager = AccessManager.getInstance(app);

			AuthInfo authInfo = accessManager.requestAuthInfo();

			// A missing auth info is treated as not ready rather than as an error: the method
			// returns quietly and the core stays down.
			if (authInfo == null) {
				traceLog("::initialize(): returning authInfo is null");
				return;
			}

			DeviceDataModel model = DeviceDataModel.getInstance();
			// With initializeWithoutPeers false, at least one SLINK-transport device or TV is
			// required; an empty device model returns here without touching the core.
			if (!initializeWithoutPeers) {
				final List<Device> remoteSlinkDevices = model.getDevicesByTransport(SlinkDeviceTransportType.SLINK);
				final List<Device> tvDevices = model.getDevicesByPhysicalType(SlinkDevicePhysicalType.TV);

				// don't really start the nts core unless there is a device that needs it
				if (remoteSlinkDevices.isEmpty() && tvDevices.isEmpty()) {
					LOG2.debug("::initialize: Not initalizing because there are no remote SLINK devices and no tv devices");
					return;
				}

			}

			LOG2.info("::initialize: Initializing NTS core");

			Device localDevice = model.getLocalDevice();
			// Unlike a missing auth info, a missing local device or an empty peer id is an error
			// and is thrown to the caller.
			if (localDevice == null) {
				throw new IllegalStateException("Can't initialize NTS when there is no local device");
			}

			String peerId = localDevice.getPeerId();
			if (StringUtils.isEmpty(peerId)) {
				throw new IOException("No local device peer id");
			}

			// The user id from the auth info is used as both the group id and the guid.
			String guid = authInfo.getUserId();
			CoreConfig config = new CoreConfig();
			config.setGroup_id(guid);
			config.setPeer_id(peerId);

			LOG2.debug("::initialize: NTS login-" + peerId);

			config.setService_port((char) 5050);

			// With debug logging off, the log level is lowered, output goes to /dev/null and any
			// earlier log directory is deleted.
			if (DebugLog.isDebugEnabled()) {
				config.setLog_level(5);
				config.setLog_path("/sdcard/AllSharePlayLog");
			} else {
				config.setLog_level(1);
				config.setLog_path("/dev/null");
				final File ntsDir = new File("/sdcard/AllSharePlayLog");
				CacheDirectoryUtils.deleteRecursively(ntsDir);
			}

			config.setCtimeout_sec_tcp(2);
			config.setCtimeout_sec_udp(3);
			config.setCtimeout_sec_turn(10);
			config.setCtimeout_sec_plain_udp(3);
			config.setAppid("YOUR_APP_ID");
			config.setApp_secret("");
			config.setGuid(guid);

			// isOspVersion2 selects the token-only auth type with an empty token secret; otherwise
			// the auth info's token secret is sent as well.
			if (authInfo.isOspVersion2()) {
				config.setAuth_type(tokenAuthType);
				config.setToken(authInfo.getToken());
				config.setToken_secret("");
			} else {
				config.setAuth_type(defaultAuthType);
				config.setToken(authInfo.getToken());
				config.setToken_secret(authInfo.getTokenSecret());
			}

			config.setEmail(authInfo.getEmailId());
			config.setMcc(authInfo.getMcc());
			config.setCc(authInfo.getCountryCode());
			config.setFwk_target((char) 0);

			Common.ServerType serverType = Common.getServerType();
			DebugLog.logInfo("SL_STAGING", "serverType : " + serverType);
			// Server type 1 selects staging and 0 selects anything else; the preference check
			// below can still force 1.
			if (serverType.equals(Common.ServerType.Staging)) {
				DebugLog.logInfo("SL_STAGING", "setServer_type : 1");
				config.setServer_type((char) 1);
			} else {
				DebugLog.logInfo("SL_STAGING", "setServer_type : 0");
				config.setServer_type((char) 0);
			}

			final SharedPreferences prefs = ServiceRegistry.getService(ASPApplication.class).getSharedPreferences("slpf_msc_qa_20", Context.MODE_PRIVATE);
			final boolean enableStagingForSCS = prefs.getBoolean("OverrideSCSServerTypeToStaging", false);
			if (enableStagingForSCS) {
				LOG2.info("MSC QA: Overring SCS Server_Type Staging because OverrideSCSServerTypeToStaging is set to " + enableStagingForSCS);
				config.setServer_type((char) 1);
			}

			config.setInstance_id("YOUR_APP_ID");
			config.setProxy_port_instance((char) 9050);
			// Resetting the timer before initializeCore keeps the checker, which acts only on an
			// initialized core, from shutting a fresh core down because of an old
			// lastActivityTime.
			if (touchInactivity) {
				lastActivityTime = SystemClock.elapsedRealtime();
			}

			Intent broadcast = new Intent("com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED");

			// Only ConnectException gets a failure broadcast, sent globally through the
			// application rather than LocalBroadcastManager; other IOExceptions from
			// initializeCore propagate without one.
			try {
				initializeCore(config);
			} catch (final ConnectException e) {
				broadcast.putExtra("com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_FAILED", true);
				ServiceRegistry.getService(ASPApplication.class).sendBroadcast(broadcast);
				throw e;
			}

			LOG2.info("nts initialized");
			broadcast.putExtra("SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED", true);
			ServiceRegistry.getService(ASPApplication.class).sendBroadcast(broadcast);
		} finally {
			processorLock.release();
		}
	}

	/**
	 * Relays each peer status change as a local PEER_STATUS_CHANGED_ACTION broadcast carrying the
	 * PeerInfo under PEER_INFO_EXTRA, then returns whatever the base class returns.
	 */
	@Override
	public int groupPeerStatusNotify(PeerInfo peerInfo) {
		LOG2.trace("::groupPeerStatusNotify(): PeerInfo:" + peerInfo);
		Intent broadcast = new Intent(PEER_STATUS_CHANGED_ACTION);
		broadcast.putExtra("PEER_INFO_EXTRA", peerInfo);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
		return super.groupPeerStatusNotify(peerInfo);
	}

	/**
	 * Read only to choose log messages.
	 */
	private boolean boundToAggregator = false;
	private final ServiceConnection aggregatorConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// If the core went down before the binding completed, the service is unbound right
			// away.
			if (!LifecycleManagingNetworkTraversal.this.isInitialized()) {
				context.unbindService(this);
			}
			boundToAggregator = true;
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
		}

	};

	/**
	 * On initialize changed: Bind/unbind contentaggregator service.
	 */
	@Override
	protected final void onInitializedChanged() {

		LOG2.info("onInitializedStateChanged {}", isInitialized());
		if (isInitialized()) {
			final Intent broadcast = new Intent("com.samsung.android.sdk.samsunglink.SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED");
			broadcast.putExtra("SlinkNetworkManager.BROADCAST_INITIALIZING_STATE_CHANGED", isInitialized());
			LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	
			// Calling startService before bindService keeps ContentAggregatorService running as a
			// started service, not only while it is bound.
			context.startService(new Intent(context, ContentAggregatorService.class));
			if (!boundToAggregator) {
				LOG2.info("Binding to ContentAggregatorService.");
			}
			context.bindService(new Intent(context, ContentAggregatorService.class), aggregatorConnection, Context.BIND_AUTO_CREATE);
	
		} else {
			if (boundToAggregator) {
				LOG2.info("Unbinding from ContentAggregatorService.");
			}
			context.unbindService(aggregatorConnection);
		}
	}


	@Override
	protected final void onPresenceConnectedChanged() {
		// The broadcast carries no extras; the action alone signals the change.
		LOG2.info("onPresenceConnectedStateChanged {}", isPresenceConnected());
		Intent broadcast = new Intent(PRESENCE_CONNECTED_STATE_CHANGED_ACTION);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}

	private static void traceLog(String string) {
		LOG2.trace(string);
	}
}
