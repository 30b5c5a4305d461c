/*
 * Runs a service that, on creation, stores the signed-in user, the local peer id and the traversal
 * app key as the last core config. It then handles periodic check actions on its own background
 * handler thread. onStartCommand turns a recognized action into a message number that
 * ServiceHandler dispatches, and each handled message re-arms a 30-second idle check. When that
 * check finds the service unbound and inactive past the timeout, cleanUp stops the sync
 * coordinator and calls stopSelf with the last accepted start id. onCreate must run before
 * onStartCommand or onUnbind, because both use the handler it creates.
 */
package com.bridatix.asp;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.services.AspNotificationManager;
import com.bridatix.asp.services.UserPortalManager;
import com.bridatix.asp.sync.SyncCoordinator;
import com.bridatix.asp.util.AspCommonUtils;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.StoreFetcher;
import com.bridatix.asp.util.UpgradeManager;
import com.solvalor.seclib.CoreConfig;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.util.DeviceUtil;
import pcloud.net.nat.NetworkTraversal;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentAggregatorService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(ContentAggregatorService.class);

    /**
     * Read by onStartCommand to choose START_STICKY and by the idle check, which stops the service
     * only while this is true. Nothing in this class changes it.
     */
    private static boolean stickyRestart = true;

	/**
	 * When set, the idle stop is delayed while memory is not low, the screen is on
	 * and the required permissions are available.
	 */
	private static boolean isMemoryConstrained = true;

    public static final String SERVICE_ON_CREATE_INTENT_ACTION = ContentAggregatorService.class.getName() + "_SERVICE_ON_CREATE_INTENT";

    /**
     * The idle check fires this long, 30 000 ms, after each scheduleIdleCheck call.
     */
    private static final long IDLE_TIMEOUT = TimeUnit.SECONDS.toMillis(30);

    /**
     * Set in onBind and cleared in onUnbind and onCreate. While it is true, the idle check never
     * stops the service.
     */
    private boolean isBound = false;
    /**
     * Last accepted start id. stopSelf(startId) in cleanUp only stops the service if no newer
     * start arrived. It is set after the permission check, so a permission failure cleans up with
     * the previous id.
     */
    private int startId = 0;

    /**
     * Created in onCreate and quit in onDestroy. Every check message and idle check runs on this
     * thread through the handler below.
     */
    private HandlerThread handlerThread;
    private ServiceHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        logger.info("onBind");
        isBound = true;
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logger.info("onUnbind");
        isBound = false;
        // Unbinding re-arms the idle timer, so the service can stop 30 seconds later if nothing
        // else arrives.
        handler.scheduleIdleCheck();
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

		// check for N910 model
		try {
			if (Build.MODEL.contains("N910")) {
				isMemoryConstrained = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        isBound = false;

        // access account info
        AccessManager am = AccessManager.getInstance(ContentAggregatorService.this);
        // The cached auth info can be null. In that case userId stays null and the core config
        // below is reset.
        AuthInfo authInfo = am.getCachedAuthInfo();
        String userId = (authInfo == null) ? null : authInfo.getUserId();

        // determine current peer id
        DeviceDataModel ddm = DeviceDataModel.getInstance();
        Device local = ddm.getLocalDevice();
        String peerId = local.getPeerId();
        logger.debug("::onCreate: LocalDevice peerId : " + maskPeerId(peerId));
        // A peer id is derived only when the local device has none and auth info exists. It comes
        // from the normalized register id when the auth info has no device physical address (null
        // or empty), and otherwise from that address normalized through KeyProvider.
        if (peerId == null && authInfo != null) {
            String key = authInfo.getDevicePhysicalAddress();
            if (StringUtils.isEmpty(key)) {
                key = KeyProvider.getNormalizedRegisterId(this);
                peerId = DeviceUtil.formatIdentifier(key);
                logger.debug("::onCreate: providing peerId from hardware: " + maskPeerId(peerId));
            } else {
                key = KeyProvider.normalizeKey(this, key);
                peerId = DeviceUtil.formatIdentifier(key);
                logger.debug("::onCreate: providing peerId from hardware using SA info: " + maskPeerId(peerId));
            }
        }
        logger.debug("::onCreate: getting nts instance id");
        String ntsInstanceIdKey = NetworkTraversal.getAppKey();
        logger.debug("::onCreate: got nts instance id");

        // The config is stored only when user id, peer id and app key are all non-empty. Otherwise
        // it is reset to null, so no partial config is kept.
        if (!StringUtils.isEmpty(userId) &&
                !StringUtils.isEmpty(peerId) &&
                !StringUtils.isEmpty(ntsInstanceIdKey)
                ) {
            NetworkUtil.setLastCoreConfig(userId, peerId, ntsInstanceIdKey);
        } else {
            NetworkUtil.setLastCoreConfig((CoreConfig) null);
        }


        // The thread must be started before its looper is read, because getLooper returns null for
        // a thread that has not started.
        handlerThread = new HandlerThread(getClass().getSimpleName());
        handlerThread.start();
        handler = new ServiceHandler(handlerThread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, as delivered on a sticky restart, gives a null action. That action
        // matches no branch below, so it only schedules the idle check.
        final String action = intent == null ? null : intent.getAction();
        logger.trace("onStartCommand: {}, {}", action, intent);

        if (!AspCommonUtils.isRequiredPermissionAvailable()) {
            logger.debug("::onStartCommand: exit as isRequiredPermissionAvailable is false");
            cleanUp();
            return START_NOT_STICKY;
        }

        this.startId = startId;

        final ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
        // This path stops without cleanUp, so sync managers are not stopped here.
        if (!app.wasHome()) {
            logger.info("::onStartCommand: quitting {} because user has not logged in yet", getClass().getSimpleName());
            stopSelf();
            return START_NOT_STICKY;
        }

        logger.info("::onStartCommand: user has logged in; doing full start up of {}", getClass().getSimpleName());
        // full start up
        app.goHome2();


        // Maps each check action to a handler message: 2 for notifications, 3 for promotion, 4 for
        // the device report and 5 for the store refresh. The update check runs right here on the
        // calling thread and leaves the number at -1, meaning no message.
        int actionNumber = -1;
        if (StringUtils.equals(action, "com.samsung.android.sdk.samsunglink.ContentAggregatorService.UPDATE_CHECK")) {
            // periodic or user initiated upgrade check
            UpgradeManager upgradeManager = UpgradeManager.getInstance(this);
            ASPApplication aspApplication = ServiceRegistry.getService(ASPApplication.class);
            upgradeManager.checkForUpdate();
        }
        else if (StringUtils.equals(action, "com.samsung.android.sdk.samsunglink.ContentAggregatorService.PROMOTION_CHECK")) {
            // periodic promotion check
            actionNumber = 3;
        }
        else if (StringUtils.equals(action, "com.samsung.android.sdk.samsunglink.ContentAggregatorService.NOTIFICATION_CHECK")) {
            // periodic notification check
            actionNumber = 2;
        }
        else if (StringUtils.equals(action, "com.samsung.android.sdk.samsunglink.ContentAggregatorService.DEVICE_CHECK")) {
            actionNumber = 4;
        }
        else if (StringUtils.equals(action, "com.samsung.android.sdk.samsunglink.ContentAggregatorService.SAMSUNG_HUB_CHECK")) {
            actionNumber = 5;
        }

        // A handled message re-arms the idle timer itself, so only the no-message path schedules
        // it directly. For example, DEVICE_CHECK sends message 4, and handleMessage then schedules
        // the check.
        if (actionNumber >= 0) {
            handler.sendMessage(handler.obtainMessage(actionNumber));
        } else {
            handler.scheduleIdleCheck();
        }
        return stickyRestart ? START_STICKY : START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        logger.info("onDestroy");
        super.onDestroy();
        // Quitting the thread's looper drops pending messages, including any queued idle check.
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Returns a fixed placeholder for any non-null id, so logs never hold the real value. Null
     * stays null.
     */
    private static String maskPeerId(String peerId) {
        return peerId == null ? null : "<Secret>";
    }

    private final class LocalBinder extends Binder {
    }

    private final class ServiceHandler extends Handler {
        private long lastActivityTime = 0L;

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(Message msg) {
            boolean handled = true;
            boolean shouldRepeatIdleCheck = true;
            switch (msg.what) {
            case 0:
                // Stops only when stickyRestart is true, nothing is bound and more than 30 000 ms
                // have passed. For example, last activity at 100 000 ms uptime allows a stop only
                // after 130 000 ms. If any condition fails, the check is re-armed with a fresh
                // activity time.
                if (ContentAggregatorService.stickyRestart && !ContentAggregatorService.this.isBound && lastActivityTime + IDLE_TIMEOUT < SystemClock.uptimeMillis()) {
                    logger.info("::handleMessage() - DYNAMIC_DEATH_FOR_CONTENTPROVIDER_SPEED:{} isMemLow:{} mIsScreenOn:{} mBound:{}", isMemoryConstrained, ASPApplication.lowMemory, ASPApplication.screenOn, isBound);
                    if (isMemoryConstrained && !ASPApplication.lowMemory && ASPApplication.screenOn && AspCommonUtils.isRequiredPermissionAvailable()) {
                        // don't stop the service while memory is not low and the screen is on
                        logger.info("Delay activity stop...");
                        // Leaving the switch here keeps shouldRepeatIdleCheck true, so the check
                        // runs again 30 seconds later.
                        break;
                    }
                    logger.info("Stopping self due to no activity for {} ms. Bound? {}", IDLE_TIMEOUT, isBound);
                    cleanUp();
                    // After cleanUp no idle check is queued, until a new start command or an
                    // unbind arms one.
                    shouldRepeatIdleCheck = false;
                }
                break;
            // Message 1, like message 3, does no work but still counts as activity and re-arms the
            // idle timer.
            case 1:
                break;
            case 2:
                AspNotificationManager.checkForNotifications(ContentAggregatorService.this);
                break;
            case 3:
                // promotion check: only restarts the idle timer
                break;
            case 4:
                UserPortalManager upm = UserPortalManager.getInstance(ContentAggregatorService.this);
                upm.reportUserDevice();
                break;
            case 5:
                StoreFetcher.refreshStoreInfo(ContentAggregatorService.this);
                break;
            // Unknown message numbers go to the base Handler and do not re-arm the idle timer.
            default:
                handled = false;
                break;
            }
            if (handled) {
                if (shouldRepeatIdleCheck) {
                    scheduleIdleCheck();
                }
                return;
            }
            super.handleMessage(msg);
        }

        /**
         * Resets the activity time and replaces any pending idle check. This keeps at most one
         * message 0 queued, firing 30 seconds after the latest activity.
         */
        public final void scheduleIdleCheck() {
            lastActivityTime = SystemClock.uptimeMillis();
            if (hasMessages(0)) {
                removeMessages(0);
            }
            sendMessageDelayed(obtainMessage(0), IDLE_TIMEOUT);
        }
    }

    /**
     * Stops the sync coordinator if there is one. stopSelf(startId) then stops the service only if
     * no newer start request has arrived.
     */
    private void cleanUp() {
        logger.info("::cleanUp() - Stopping self and SyncManagers");
        cleanUpSCSFolder();
        SyncCoordinator sc = SyncCoordinator.getInstance(this);
        if (sc != null) {
            sc.stop(null);
        }
        stopSelf(startId);
    }

    private void cleanUpSCSFolder() {
        new Thread() {
            @Override
            public final void run() {
                // The debug folder is deleted only when the marker file is absent and the folder
                // exists as a directory. Any failure is logged and does not interrupt cleanUp.
                final String loggerProxyPath = "/storage/emulated/0/Proxy_debug";
                final String loggerProxyFile = "/mnt/sdcard/SL_DEBUG";
                File debugFolder = new File(loggerProxyPath);
                logger.trace("cleanUpSCSFolder()");
                try {
                    File glyFile = new File(loggerProxyFile);
                    if (glyFile.exists()) {
                        // nothing else to do
                    }
                    else if (debugFolder.exists() && debugFolder.isDirectory()) {
                        FileUtils.deleteDirectory(debugFolder);
                    }
                }
                catch (Exception e) {
                    logger.error("Error in cleanUpSCSFolder", e);
                }
            }
        }.run();
    }
}
