/*
 * Acts as the application object that sets up shared services on process start, runs the sign-out
 * style master reset, and tracks activity lifecycle for the whole app. onCreate reads version
 * strings from assets, registers singletons in ServiceRegistry and starts
 * ContentAggregatorService, but it returns early for non-primary users. goHome2 then starts the
 * network receivers, push registration, streaming servers and sync, once until masterReset clears
 * the goHomeDone guard and stops the servers again. The wasHomePrefKey flag in the slpf_pref_20
 * file decides whether manifest receivers are enabled at launch. startMonitoring and
 * onActivityResumed share the periodicTask handle on a single-thread scheduler.
 */
package com.bridatix.asp;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.WebViewDatabase;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.ReflectionUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.DeviceStateTracker;
import com.bridatix.asp.dws.DeviceWebServer;
import com.bridatix.asp.dws.MediaStreamingProxyServer;
import com.bridatix.asp.dws.VideoWebServer;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.media.videotranscoder.VideoTranscodingManager;
import com.bridatix.asp.network.BroadcastReceiverManager;
import com.bridatix.asp.sync.DeviceNotificationManager;
import com.bridatix.asp.sync.LocalDeviceMetadataSyncManager;
import com.bridatix.asp.sync.MediaImportNotifier;
import com.bridatix.asp.sync.SyncCoordinator;
import com.bridatix.asp.ui.PermissionRequestActivity;
import com.bridatix.asp.ui.SignInActivity;
import com.bridatix.asp.util.AspCommonUtils;
import com.bridatix.asp.util.CacheDirectoryUtils;
import com.bridatix.asp.util.GuestUserCheck;
import com.bridatix.asp.util.HttpCookieManager;
import com.bridatix.asp.util.NotificationCanceler;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.asp.util.UpgradeManager;
import com.bridatix.asp.util.VersionExceptionHandler;
import com.bridatix.storage.StorageHelper;
import com.samsung.android.sdk.samsung.HeatManager;
import com.samsung.android.sdk.samsung.cloudstorage.CloudStorageBroadcastManager;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.analytics.AnalyticsSettings;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.hybrid.update.OperatorInfo;
import com.sec.pcw.service.push.PushHandler;
import com.sec.pcw.util.AccountUtil;
import com.sec.pcw.util.DebugLog;
import pcloud.net.nat.NetworkTraversal;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as its own ActivityLifecycleCallbacks in onCreate, so the lifecycle methods below run
 * for every activity of the process once setup has reached that step.
 */
public class ASPApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private final static Logger logger = LoggerFactory.getLogger(ASPApplication.class);
    /**
     * Log threshold checked before each DebugLog call; messages are built only when the level
     * allows them.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    public static boolean sharedFlag = false;
    public static Integer statusBarOpenFlag;
    public static int appState = 2;
    /**
     * Incremented in onActivityCreated and decremented in onActivityDestroyed, so it holds the
     * number of live activities.
     */
    private static int activityCount = 0;

    /**
     * The action strings are prefixed with the class name to keep them distinct from other
     * broadcasts; masterReset sends the two reset actions synchronously through
     * LocalBroadcastManager.
     */
    public static final String masterResetAction = ASPApplication.class.getName() + "_BROADCAST_MASTER_RESET";
    public static final String masterResetCompleteAction = ASPApplication.class.getName() + "_BROADCAST_MASTER_RESET_COMPLETE";
    public static final String goHomeAction = ASPApplication.class.getName() + "_BROADCAST_GO_HOME";
    public static final String startReverseGeoServiceAction = ASPApplication.class.getName() + "_BROADCAST_START_REVERSE_GEO_LOC_SERVICE";
    public static final String reverseGeoSupportPrefKey = ASPApplication.class.getName() + "_SUPPORT_REVERSE_GEO_LOC_SERVICE_PREF_KEY";


    public static String pendingToken = null;
    /**
     * Handler created when the class is initialised; any message it handles drops pendingToken and
     * removes queued messages with what 0, so a delayed message can clear the token once.
     */
    public static Handler pendingClearHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            pendingToken = null;
            removeMessages(0);
        }
    };
    public static boolean hasNoMenuKey = false;
    public static boolean isTablet = false;
    public static boolean isSmallScreen = false;
    /**
     * Set in onCreate when Build.MODEL matches samsungModelPattern or when the platform level is
     * Lollipop or later.
     */
    public static boolean notificationOverride = false;
    /**
     * Kept current by screenReceiver from screen on and off broadcasts.
     */
    public static boolean screenOn = true;
    /**
     * Seeded from HeatManager at the end of onCreate and only ever set to true afterwards, by
     * onTrimMemory and onLowMemory.
     */
    public static boolean lowMemory = false;

    /**
     * Per-app heap limit from ActivityManager.getLargeMemoryClass, read in onCreate.
     */
    private int largeMemoryClass;
    /**
     * Mirrors the "setds" entry of the slpf_device_20 preferences; reloaded in onCreate and on
     * each activity resume, which overwrites any value given to setDeviceSetting.
     */
    private String deviceSettingValue = "";
    /**
     * Stays "0" when version.txt exists but cannot be read; onCreate falls back to the package
     * version name, then "1.6", only when the asset is missing.
     */
    private String appVersion = "0";
    private String platformVersion = "0";
    private String hybridVersion = "1.0.0";
    /**
     * Both servers are created and started by goHome2 and stopped and nulled by masterReset, so a
     * later goHome2 builds fresh instances.
     */
    private DeviceWebServer streamingServer = null;
    private VideoWebServer secondaryServer = null;
    /**
     * The link-exited broadcast restarts background monitoring through startMonitoring; it is
     * registered only when onCreate runs to its end.
     */
    private final BroadcastReceiver uiExitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logger.info("::mUiExitBroadcastReceiver: onReceive - uiExit()");
            startMonitoring();
        }
    };

    public ASPApplication() {
        // The application registers itself as early as construction so that code running before
        // onCreate can look it up; onCreate registers it again.
        ServiceRegistry.putService(this, ASPApplication.class);

        try {
            // Reads a hidden WindowManager.LayoutParams constant by reflection; if the lookup
            // throws, statusBarOpenFlag keeps its null default.
            statusBarOpenFlag = ReflectionUtils.getConstant(WindowManager.LayoutParams.class,
                    "PRIVATE_FLAG_ENABLE_STATUSBAR_OPEN_BY_NOTIFICATION", null);
        } catch (Exception e) {
            logger.info("::ASPApplication: Fail : ReflectionUtils.getConstant");
        }
    }

    /**
     * Uses a 580 dp smallest-width threshold: 600 dp gives true, 360 dp gives false.
     */
    public final boolean isTabletLayout() {
        Configuration config = this.getResources().getConfiguration();
        return config.smallestScreenWidthDp >= 580;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Version info here is only logged; a failure is logged and setup goes on.
            PackageInfo pInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            logger.info("::onCreate: PackageInfo versionName: {} versionCode: {}",
                    pInfo.versionName, pInfo.versionCode);
        } catch (Exception e1) {
            logger.info("::onCreate: Failed to get package info for logging version info");
        }

        // Non-primary users get the receivers set back to their manifest default and skip all
        // further setup, so none of the services registered below exist for them.
        if (!GuestUserCheck.isPrimaryUser(this)) {
            DebugLog.logDebug("mfl_ASPApplication", "Because the user is a guest, and then exit the Samsung link.");
            setApplicationReceiversEnabled(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
            return;
        }


        long start = System.currentTimeMillis();
        // Receivers are enabled only after goHome2 has recorded the wasHomePrefKey flag once;
        // before that they stay at their manifest default.
        if (wasHome()) {
            setApplicationReceiversEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);

        } else {
            logger.debug("Resetting receivers because wasHome == false");
            setApplicationReceiversEnabled(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
        }


        HeatManager.getInstance(this);
        CloudStorageBroadcastManager.getInstance(this);

        AspLogLevels.loadLogLevels(this);

        NotificationManager mNotificationManager = null;
        mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);

        try {
            // Clears leftover notifications from an earlier process before the canceler is
            // installed; a failure here is logged and does not stop setup.
            mNotificationManager.cancelAll();
        } catch (Exception e) {
            DebugLog.logDebug("mfl_ASPApplication", "setupNotificationCanceler - Exception : " + e);
        }
        NotificationCanceler notificationCanceler = new NotificationCanceler(mNotificationManager);
        notificationCanceler.install();

        InputStream inputStream = null;
        BufferedReader reader = null;
            /*
             First, determine the version
			 */
        try {
            // Only the first line of the asset is used, trimmed: a first line of " 2.1.3 " gives
            // appVersion "2.1.3", and an empty or blank line keeps the default.
            inputStream = this.getAssets().open("version.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream));


            String line = reader.readLine();
            if (line != null && line.trim().length() > 0) {
                this.appVersion = line.trim();
            }
            logger.info("::setVersion: version (FILE): {}", this.appVersion);
        } catch (FileNotFoundException e) {
            logger.info("::setVersion: version file not found");
            // Fallback used only when the asset is missing: the package version name, or the fixed
            // "1.6" if the package itself cannot be found.
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(
                        getPackageName(), 0);
                this.appVersion = pInfo.versionName;
                logger.info("::setVersion: version (PACKAGE): {}", this.appVersion);
            } catch (PackageManager.NameNotFoundException e1) {
                logger.info("::setVersion: package name not found");
                this.appVersion = "1.6";
            }
        } catch (IOException ioe) {
            logger.info("::setVersion: problem reading version file");
            ioe.printStackTrace();
        }


        try {
            // Same first-line rule as version.txt; when the file is missing or unreadable
            // platformVersion stays "0", and that value goes to VersionExceptionHandler below.
            inputStream = this.getAssets().open("platformVersion.txt");
            reader = new BufferedReader(new InputStreamReader(inputStream));


            String line = reader.readLine();
            if (line != null && line.trim().length() > 0) {
                this.platformVersion = line.trim();
            }
            logger.info("::setPlatformVersion: version (FILE): {}", this.platformVersion);
        } catch (FileNotFoundException e) {
            logger.info("::setPlatformVersion: version file not found");
        } catch (IOException ioe) {
            logger.info("::setPlatformVersion: problem reading version file");
            ioe.printStackTrace();
        }


        // Called for its side effect of creating the app's external files directory; the returned
        // path is not kept.
        this.getExternalFilesDir(null);


        // The same 580 dp threshold as isTabletLayout, plus a separate small-screen flag below 480
        // dp: 400 dp gives isSmallScreen true and isTablet false.
        this.isTablet = getResources().getConfiguration().smallestScreenWidthDp >= 580;
        this.isSmallScreen = getResources().getConfiguration().smallestScreenWidthDp < 480;

        // Devices without a permanent menu key get hasNoMenuKey true.
        this.hasNoMenuKey = !ViewConfiguration.get(this).hasPermanentMenuKey();

        Matcher m = samsungModelPattern.matcher(Build.MODEL);
        if (m.find()) {
            notificationOverride = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationOverride = true;
        }

        ServiceRegistry.putService(this, ASPApplication.class);
        // Must follow the platformVersion read above, since the handler gets that string at
        // construction.
        ServiceRegistry.putService(new VersionExceptionHandler(this.platformVersion), VersionExceptionHandler.class);
        ServiceRegistry.putService(new MediaImportNotifier(this), MediaImportNotifier.class);


        // grab memory information
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        largeMemoryClass = am.getLargeMemoryClass();

        if (true == SlinkSignInUtils.getInstance(this).isPlatformEnabled()) {
            // The content resolver call with an empty method name is made only when the sign-in
            // utility reports the platform enabled; otherwise it is skipped and logged.
            getContentResolver().call(ASPMediaStore.CallMethods.CONTENT_URI, "", null, null);
            DebugLog.logError("mfl_ASPApplication", "the samsunglink platform is enabled");
        } else {
            DebugLog.logWarning("mfl_ASPApplication", "the samsunglink platform is not enabled, ignore dummy call");
        }

        // Must come before the try block, which reads the local device from
        // DeviceDataModel.getInstance().
        DeviceDataModel.initInstance(this);

        // Any exception in this block is printed and onCreate returns, so the exit and screen
        // receivers below are never registered in that case.
        try {
            ServiceRegistry.putService(new DeviceNotificationManager(), DeviceNotificationManager.class);
            ServiceRegistry.putService(new StorageHelper(this.getApplicationContext()), StorageHelper.class);

            final AnalyticsSettings analyticsSettings = new AnalyticsSettings(this.getApplicationContext());
            ServiceRegistry.putService(analyticsSettings, AnalyticsSettings.class);
            analyticsSettings.enableLogging();

            // Resets the shared transfer manager before the proxy server and aggregator service
            // start.
            FileTransferManagerProvider.getInstance(this).reset();
            ServiceRegistry.putService(new VideoTranscodingManager(), VideoTranscodingManager.class);

            this.startService(new Intent(this, ContentAggregatorService.class));
            ServiceRegistry.putService(new MediaStreamingProxyServer(this), MediaStreamingProxyServer.class);


            this.registerActivityLifecycleCallbacks(this);

            // Any pending update check is cancelled on every launch.
            UpgradeManager.getInstance(this).cancelUpdateCheck();
            hybridVersion = OperatorInfo.getHybridVersion(this);
            // The operator hybrid version is cut at its first space: "2.0.1 beta" becomes "2.0.1",
            // and a value without a space is kept whole.
            if (StringUtils.contains(hybridVersion, " ")) {
                int spaceIdx = StringUtils.indexOf(hybridVersion, " ");
                hybridVersion = StringUtils.substring(hybridVersion, 0, spaceIdx);
            }

            SharedPreferences deviceSettings = getSharedPreferences("slpf_device_20", Context.MODE_PRIVATE);
            deviceSettingValue = deviceSettings.getString("setds", "");

            Device localDevice = DeviceDataModel.getInstance().getLocalDevice();
            logger.trace("::onCreate() create LocalDeviceMetadataSyncManager with local device:{}", localDevice);
            // The metadata sync manager is bound to the local device object read here, after
            // DeviceDataModel was initialised above.
            ServiceRegistry.putService(new LocalDeviceMetadataSyncManager(this, localDevice), LocalDeviceMetadataSyncManager.class);

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        registerReceiver(uiExitReceiver, new IntentFilter("com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.BROADCAST_SAMSUNG_LINK_EXITED"));
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, filter);


        logger.info("::onCreate: ASPApplication onCreate() DONE: {}ms",
                System.currentTimeMillis() - start);


        try {
            // The version name must parse as a double and be at least 3.0: "3.1" sets the flag; a
            // name such as "3.0.1" throws in parseDouble, the exception is caught and the flag
            // stays false, as it does when the package is absent.
            PackageInfo pInfo = getPackageManager().getPackageInfo("com.samsung.android.app.galaxyfinder", 0);
            double finderVersion = Double.parseDouble(pInfo.versionName);
            if (finderVersion >= 3.0)
                galaxyFinderCompatible = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        lowMemory = HeatManager.isMemoryLow2();
    }

    public final String getHybridVersion() {
        return this.hybridVersion;
    }


    public final String getAppVersion() {
        return this.appVersion;
    }


    public final String getPlatformVersion() {
        return this.platformVersion;
    }


    /**
     * Matched with find against Build.MODEL in onCreate; a match forces notificationOverride.
     */
    public final static Pattern samsungModelPattern = Pattern.compile("(^SM-E500[a-zA-Z]{0,2}$|^SM-A30[05][a-zA-Z]{0,2}$|^SM-N91[05][a-zA-Z]{0,1}$)");
    public static boolean galaxyFinderCompatible = false;


    /**
     * Returns the app to its signed-out state: transfers, sync, web data, caches, credentials and
     * preferences are cleared, servers stopped, and sign-in listeners told the user is signed out.
     */
    public final void masterReset() {
        if (logLevel.value() <= Log.INFO) {
            DebugLog.logInfo("mfl_ASPApplication", "::masterReset:ASPApplication master reset called");
        }

        // Lets the next goHome2 call run its full setup again.
        goHomeDone = false;

        try {
            // Transfers are paused before the cache is evicted and the manager released, then the
            // stored session rows are deleted; any failure skips the remaining transfer steps but
            // not the rest of the reset.
            FileTransferManager ftMgr = FileTransferManagerProvider.getInstance(this);
            ftMgr.setPaused(true);
            ftMgr.getTransferCache().evictAll();
            ftMgr.release();
            this.getContentResolver().delete(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, null);
        } catch (Exception e) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarningWithThrowable("mfl_ASPApplication", "::masterReset:Trouble cancelling FileTransferManager tasks", e);
            }
        }

        SyncCoordinator.getInstance(this).reset(null);
        // sendBroadcastSync runs the local receivers for the reset action before this method goes
        // on.
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(masterResetAction));

        try {
            WebViewDatabase webViewDatabase = WebViewDatabase.getInstance(this);
            webViewDatabase.clearFormData();
            webViewDatabase.clearHttpAuthUsernamePassword();
            webViewDatabase.clearUsernamePassword();
        } catch (Exception e) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarningWithThrowable("mfl_ASPApplication", "::masterReset:Trouble clearing webview database", e);
            }
        }

        try {
            HttpCookieManager.getInstance().clearCookies();
        } catch (Exception e) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarningWithThrowable("mfl_ASPApplication", "::masterReset:Trouble clearing http cookies", e);
            }
        }

        try {
            ThumbnailCache.getInstance(this).clear();
        } catch (Exception e) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarningWithThrowable("mfl_ASPApplication", "::clearCaches:Trouble clearing AspThumbnailCache", e);
            }
        }


        // Receivers go back to their manifest default, matching the wasHomePrefKey flag that is
        // cleared with slpf_pref_20 below.
        setApplicationReceiversEnabled(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);

        // The network traversal core is terminated on its own thread so the reset does not wait
        // for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetworkTraversal.getInstance(ASPApplication.this).terminateCore();
            }
        }).start();
        try {
            AccessManager.getInstance(this).resetAccessCredential();
            DebugLog.logInfo("mfl_ASPApplication", "resetAccessCredential called by masterReset");

            // The local device's peer id is cleared and saved in the same try block as the
            // credential reset, so a failure in either skips the other steps there.
            Device mLocalDevice = DeviceDataModel.getInstance().getLocalDevice();
            mLocalDevice.setPeerId(null);
            mLocalDevice.save();
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError("mfl_ASPApplication", "::masterReset:failed to reset access manager.");
            }
        }

        // Clearing slpf_pref_20 also removes wasHomePrefKey, so the next onCreate leaves receivers
        // at their default until goHome2 runs again.
        clearPreferences("slpf_pref_20");
        clearPreferences("UploaderSetting");
        clearPreferences("cloudStorageTypes");
        clearPreferences("asp_device_pref_15");

        {
            // Push preferences are kept while an account name is present and cleared only when it
            // is empty.
            String samsungAccountName = AccountUtil.getSamsungAccountName(this);
            if (TextUtils.isEmpty(samsungAccountName)) {
                DebugLog.logDebug("mfl_ASPApplication", "::No samsung account - clearSharedPrefernece PUSH");
                clearPreferences("asp_push_pref_15");
            } else {
                DebugLog.logDebug("mfl_ASPApplication", "::Has samsung account - do not clearSharedPrefernece PUSH");
            }
        }

        clearPreferences("ntsSettings");
        clearPreferences("slpf_device_20");
        DeviceDataModel.PeerIdBlacklist.getInstance(this).clear();

        SharedPreferences prefs = getSharedPreferences("slpf_pref_20", MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();


        // Written after slpf_pref_20 was cleared, through the same preferences file, so the
        // "mreset" flag survives the reset.
        prefsEditor.putBoolean("mreset", true);
        prefsEditor.commit();


        // The running proxy server is shut down and replaced by a new instance that is not
        // started; goHome2 starts it.
        final MediaStreamingProxyServer mediaStreamingProxyServer = ServiceRegistry.getService(MediaStreamingProxyServer.class);
        if (mediaStreamingProxyServer != null) {
            DebugLog.logDebug("mfl_ASPApplication", "terminating MediaStreamingProxyServer...");
            mediaStreamingProxyServer.shutdown();
        }
        ServiceRegistry.putService(new MediaStreamingProxyServer(this), MediaStreamingProxyServer.class);

        if (streamingServer != null) {
            streamingServer.requestStop();
            streamingServer = null;
        }
        if (secondaryServer != null) {
            secondaryServer.stopServer();
            secondaryServer = null;
        }

        // The aggregator service is started again right away after the reset.
        this.startService(new Intent(this.getApplicationContext(), ContentAggregatorService.class));

        // Tells sign-in listeners the user is now signed out, then signals local receivers that
        // the reset is complete.
        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.SlinkSignInUtils.BROADCAST_SIGNIN_STATE_CHANGED");
        intent.putExtra("SlinkSignInUtils.EXTRA_SIGNIN_STATE_SIGNED_IN", false);
        this.sendBroadcast(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent(masterResetCompleteAction));

        if (logLevel.value() <= Log.INFO) {
            DebugLog.logInfo("mfl_ASPApplication", "::masterReset:ASPApplication master reset finished - shutting down");
        }
    }


    /**
     * Empties one preferences file with apply, so the write to disk is asynchronous; failures are
     * only logged, and only when WARN is enabled.
     */
    private void clearPreferences(String prefsFile) {
        try {
            SharedPreferences preferences = getSharedPreferences(prefsFile, MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = preferences.edit();
            prefsEditor.clear();
            prefsEditor.apply();
        } catch (Exception e) {
            if (logLevel.value() <= Log.WARN) {
                DebugLog.logWarningWithThrowable("mfl_ASPApplication", "::clearSharedPreferences:Trouble clearing preferences for " + prefsFile, e);
            }
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (logLevel.canLog(3)) {
            DebugLog.logDebug("mfl_ASPApplication", "::onActivityPaused: activity is - " + activity);
        }
        // Cleared on pause so currentActivity refers to a resumed activity or is null.
        currentActivity = null;

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Non-primary users skip all resume handling, including the permission redirect.
        if (!GuestUserCheck.isPrimaryUser(this)) {
            DebugLog.logDebug("mfl_ASPApplication", "Because the user is a guest, and then exit the Samsung link.");
            return;
        }

        currentActivity = activity;

        // When required permissions are missing, any activity other than the sign-in and
        // permission screens is finished and the sign-in screen is started in a new, cleared task;
        // excluding those two screens keeps them from redirecting to themselves.
        if (!(activity instanceof SignInActivity)) {
            if (!(activity instanceof PermissionRequestActivity)) {
                if (!AspCommonUtils.isRequiredPermissionAvailable()) {
                    final Intent i = new Intent(this, SignInActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    activity.finish();
                    return;
                }
            }

        }

        // The user id from the cached auth info is used only in the log line below and is null
        // when no auth info is cached.
        AuthInfo authInfo = AccessManager.getInstance(this).getCachedAuthInfo();
        String guid = (authInfo != null) ? authInfo.getUserId() : null;

        SharedPreferences deviceSettings = getSharedPreferences("slpf_device_20", Context.MODE_PRIVATE);
        deviceSettingValue = deviceSettings.getString("setds", "");

        if (logLevel.canLog(3)) {
            DebugLog.logDebug("mfl_ASPApplication", "::onActivityResumed: activity is - " + activity + ", guid=" + guid);
        }

        // Resuming any activity stops the background monitoring started by startMonitoring.
        if (null != periodicTask) {
            periodicTask.cancel(true);
            this.periodicTask = null;
        }
    }

    /**
     * Last configuration seen by onConfigurationChanged; null until its first call.
     */
    Configuration lastConfiguration;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (logLevel.canLog(3)) {
            DebugLog.logDebug("mfl_ASPApplication", "::onActivityCreated: activity is - " + activity);
        }

        activityCount++;
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (logLevel.canLog(3)) {
            DebugLog.logDebug("mfl_ASPApplication", "::onActivityDestroyed: activity is - " + activity);
        }
        activityCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        if (logLevel.canLog(3)) {
            DebugLog.logDebug("mfl_ASPApplication", "::onActivitySaveInstanceState: activity is - " + activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (logLevel.canLog(3)) {
            DebugLog.logDebug("mfl_ASPApplication", "::onActivityStarted: activity is - " + activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

        if (logLevel.canLog(3)) {
            DebugLog.logDebug("mfl_ASPApplication", "::onActivityStopped: activity is - " + activity);
        }

        if (!GuestUserCheck.isPrimaryUser(this)) {
            DebugLog.logDebug("mfl_ASPApplication", "Because the user is a guest, and then exit the Samsung link.");
            return;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        if (logLevel.canLog(3)) {
            DebugLog.logDebug("mfl_ASPApplication", "::onConfigurationChanged: (old)" + lastConfiguration);
            DebugLog.logDebug("mfl_ASPApplication", "::onConfigurationChanged: (new)" + configuration);
        }

        // The locale check is true when no earlier configuration is stored or the locale bit
        // differs; in either case it only logs.
        if (lastConfiguration == null || ActivityInfo.CONFIG_LOCALE == (configuration.diff(lastConfiguration) & ActivityInfo.CONFIG_LOCALE)) {
            if (logLevel.canLog(3)) {
                DebugLog.logDebug("mfl_ASPApplication", "::onConfigurationChanged: locale changed or previous status is empty");
            }
        }

        // A copy is stored so the next call diffs against this state.
        lastConfiguration = new Configuration(configuration);
    }


    /**
     * Reports whether the NTS lock service is currently bound; the monitoring task polls this.
     */
    public static boolean isNtsLocked() {
        return NTSLockService.isBound();
    }

    /**
     * Called when the exit broadcast arrives: resets the device state tracker, then schedules a
     * task that ends secure sessions once no device of type SPC is busy.
     */
    public final void startMonitoring() {


        final DeviceStateTracker deviceStateTracker = DeviceStateTracker.getInstance();
        deviceStateTracker.active = false;
        deviceStateTracker.visible = false;
        deviceStateTracker.refreshing = false;
        deviceStateTracker.loading = false;
        deviceStateTracker.syncing = false;
        deviceStateTracker.transferring = false;
        deviceStateTracker.streaming = false;
        deviceStateTracker.paused = false;
        deviceStateTracker.dirty = false;
        // An index of -1 together with count 0 marks the tracker as having no selection and no
        // items.
        deviceStateTracker.selectedIndex = -1;
        deviceStateTracker.count = 0;

        final DeviceDataModel dataModel = DeviceDataModel.getInstance();

        // First waits until no SPC device is busy and ends the secure sessions,
        // then keeps polling until the NTS lock service is bound.
        Runnable periodicTaskNew = new Runnable() {
            // Per-task state; each call to startMonitoring makes a new task, so it starts again in
            // the first phase.
            boolean firstPhase = true;

            @Override
            public void run() {
                if (firstPhase) {
                    // A null list counts as not busy; otherwise isDeviceBusy is evaluated before
                    // the OR, so every device is queried even after one is found busy.
                    List<Device> spcdevice = dataModel.getDevicesByPhysicalType(SlinkDevicePhysicalType.SPC);
                    boolean isBusy = false;
                    if (null != spcdevice) {
                        FileTransferManager ftManager = FileTransferManagerProvider.getInstance(ASPApplication.this);
                        for (Device d : spcdevice) {
                            isBusy = ftManager.isDeviceBusy(d) || isBusy;
                        }
                    }

                    // While any device is busy the run returns without ending sessions, and the
                    // check repeats on the next scheduled run.
                    if (isBusy) {
                        return;
                    }

                    // Once sessions are ended the run falls through and cancels the schedule
                    // itself.
                    dataModel.terminateSecureSessions();
                    firstPhase = false;

                } else {
                    if (!ASPApplication.isNtsLocked()) {
                        firstPhase = true;
                        return;
                    }
                }

                // cancel(true) from inside the task stops all later runs; the shared handle is
                // cleared so onActivityResumed and startMonitoring see no active task.
                if (null != periodicTask) {
                    periodicTask.cancel(true);
                    periodicTask = null;
                }
            }


        };

        // Only one monitoring schedule exists at a time: an earlier one is cancelled before the
        // new one starts.
        if (null != periodicTask) {
            periodicTask.cancel(true);
            this.periodicTask = null;
        }

        // First run right away, then every 600 seconds on the single scheduler thread, so runs
        // never overlap.
        periodicTask = scheduler.scheduleAtFixedRate(periodicTaskNew, 0, 600L, java.util.concurrent.TimeUnit.SECONDS);
        keepAliveFlag = false;

        // initializing External Storage
        CacheDirectoryUtils.prepareDirectory(ASPApplication.this.getExternalFilesDir(null));

    }

    private boolean keepAliveFlag;

    /**
     * One thread serves every scheduled task; periodicTask holds the handle of the current one.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    ScheduledFuture<?> periodicTask = null;


    /**
     * Formats the string resource with args, then applies two fixed text replacements when the
     * "chinaCSC" flag in slpf_pref_20 is true, for example "Connect to Wi-Fi" becoming "Connect to
     * WLAN".
     */
    public final String getChinaAwareString(int resourceId, Object... args) {
        boolean isChina = getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).getBoolean(
                "chinaCSC", false);
        String format = getString(resourceId, args);
        if (isChina) {
            format = StringUtils.replace(format, "Wi-Fi", "WLAN");
            format = StringUtils.replace(format, "link.samsung.com", "link.samsung.cn");
        }
        return format;
    }

    public final String getDeviceSetting() {
        return deviceSettingValue;
    }


    public final void setDeviceSetting(String val) {
        deviceSettingValue = val;
    }

    /**
     * Guards goHome2 so its setup runs once per process until masterReset sets it back to false.
     */
    private boolean goHomeDone;

    /**
     * Starts the signed-in services: receivers, push, network core, streaming servers and sync,
     * ending with a local broadcast asking screens to refresh.
     */
    public final void goHome2() {
        try {
            // Calls from a thread other than main throw IllegalStateException; a NoSuchMethodError
            // from the newer looper check is only logged, and the method goes on.
            if (UiUtils.isJellyBeanMr2OrLater()) {
                if (Looper.getMainLooper().isCurrentThread() == false) {
                    throw new IllegalStateException("Only call goHome() on the main thread.");
                }
            } else {
                if (Looper.getMainLooper() != Looper.myLooper()) {
                    throw new IllegalStateException("Only call goHome() on the main thread.s");
                }
            }
        } catch (NoSuchMethodError e) {
            DebugLog.logErrorWithThrowable("mfl_ASPApplication", "ASPApplication exception", e);
        }

        if (goHomeDone) {
            return;
        }

        goHomeDone = true;

        BroadcastReceiverManager mBroadcastReceiverManager = BroadcastReceiverManager.getInstance(this);
        mBroadcastReceiverManager.registerPhoneStateListener(this);

        // One shared receiver from BroadcastReceiverManager is registered for the connectivity
        // filter and both wearable filters.
        this.registerReceiver(mBroadcastReceiverManager.getBroadcastReceiver(), BroadcastReceiverManager.createConnectivityFilter());
        this.registerReceiver(mBroadcastReceiverManager.getBroadcastReceiver(), BroadcastReceiverManager.createWearableConnectedFilter());
        this.registerReceiver(mBroadcastReceiverManager.getBroadcastReceiver(), BroadcastReceiverManager.createWearableDisconnectedFilter());

        SharedPreferences prefs = getSharedPreferences("slpf_pref_20", MODE_PRIVATE);
        // The first successful goHome2 records wasHomePrefKey and enables the manifest receivers;
        // later calls leave both as they are.
        if (!prefs.getBoolean(wasHomePrefKey, false)) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean(wasHomePrefKey, true);
            prefsEditor.commit();

            setApplicationReceiversEnabled(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        }

        // Written with MODE_MULTI_PROCESS and commit, so the "valid_user" flag is on disk when
        // this returns.
        SharedPreferences prefs_push = getSharedPreferences("asp_push_pref_15", MODE_MULTI_PROCESS);
        SharedPreferences.Editor prefsEditor_push = prefs_push.edit();
        prefsEditor_push.putBoolean("valid_user", true);
        prefsEditor_push.commit();

        PushHandler mPushHler = new PushHandler(this);
        mPushHler.ensureRegistration(this);

        // The core is started only if the user is signed in and the NTS lock service has been
        // bound at least once; otherwise this step is skipped and the rest still runs.
        if (SlinkSignInUtils.getInstance(this).isSignedIn() && NTSLockService.isEverBound()) {
            logger.debug("::goHome: initializing core");
            NetworkTraversal.getInstance(this).initializeInBackground();

            ComponentName componentName = new ComponentName("com.sec.android.app.videoplayer", "com.sec.android.app.videoplayer.slink.SCSCoreInitService");
            Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(componentName);
            this.startService(intent);

            Intent vpCapillaryBroadcastIntent = new Intent("com.samsung.android.sdk.samsunglink.SlinkLaunchUtils.BROADCAST_SAMSUNG_LINK_STARTED");
            getApplicationContext().sendBroadcast(vpCapillaryBroadcastIntent);
        }
        this.startService(new Intent(this, ContentAggregatorService.class));
        // Starts the proxy instance registered by onCreate or masterReset, if one is present.
        final MediaStreamingProxyServer mediaStreamingProxyServer = ServiceRegistry.getService(MediaStreamingProxyServer.class);
        if (mediaStreamingProxyServer != null) {
            DebugLog.logDebug("mfl_ASPApplication", "calling start on MediaStreamingProxyServer...");
            mediaStreamingProxyServer.start();
        }

        // New server instances are created on each full goHome2 run; masterReset stops and nulls
        // them.
        streamingServer = new DeviceWebServer(this);
        streamingServer.start();

        secondaryServer = new VideoWebServer(this);
        secondaryServer.start();


        SyncCoordinator.getInstance(this).start(new Intent(ContentAggregatorService.SERVICE_ON_CREATE_INTENT_ACTION));

        Intent intent = new Intent(ASPApplication.goHomeAction);
        intent.putExtra("REFRESH_FROM_KEY", 7);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final static String wasHomePrefKey =
            ASPApplication.class.getName() + "_WAS_HOME_PREF_KEY";

    /**
     * True once goHome2 has recorded its flag and until masterReset clears slpf_pref_20.
     */
    public final boolean wasHome() {
        SharedPreferences prefs = getSharedPreferences("slpf_pref_20", MODE_PRIVATE);
        boolean wasHome = prefs.getBoolean(wasHomePrefKey, false);
        return wasHome;
    }

    public final SharedPreferences getPreferences() {
        return getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
    }


    /**
     * Applies one enabled state to every manifest receiver of this package except those whose
     * meta-data has the DONT_MANAGE_RECEIVER key.
     */
    private void setApplicationReceiversEnabled(int state) {
        logger.info("::setApplicationReceiversEnabledState: entered with state = " + state);

        PackageManager pm = getPackageManager();

        PackageInfo packageInfo = null;
        try {
            // GET_DISABLED_COMPONENTS keeps already disabled receivers in the list so they can be
            // enabled again; GET_META_DATA is needed for the opt-out key check below.
            packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_RECEIVERS | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("Failed to find our app's package: {}", getPackageName());
        }

        if (packageInfo != null && packageInfo.receivers != null) {
            for (ActivityInfo ai : packageInfo.receivers) {
                boolean valid = true;

                if (ai.metaData != null && ai.metaData.containsKey("com.bridatix.asp.ASPApplication.DONT_MANAGE_RECEIVER")) {
                    valid = false;
                }

                if (valid) {
                    ComponentName component = new ComponentName((Context) this, ai.name);

                    // DONT_KILL_APP changes the component state without stopping the running
                    // process.
                    pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
                }
            }
        } else {
            logger.error("::setApplicationReceiversEnabledState: Quitting without setting enabled state. No receivers found.");
        }
    }


    /**
     * Set on resume and cleared on pause.
     */
    private Activity currentActivity;


    /**
     * Registered in onCreate for screen on and off; each screen-on event also starts the
     * aggregator service.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                logger.trace("ScreenOnReceiver::onReceive() - ACTION_SCREEN_OFF");
                screenOn = false;
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                logger.trace("ScreenOnReceiver::onReceive() - ACTION_SCREEN_ON");
                screenOn = true;
                context.startService(new Intent(context, ContentAggregatorService.class));
            }
        }
    };

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        logger.debug("::onTrimMemory() : Level:{}", level);
        // Only the RUNNING_LOW and RUNNING_CRITICAL levels set the flag; other trim levels are
        // only logged.
        if (level == TRIM_MEMORY_RUNNING_LOW || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            lowMemory = true;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        logger.debug("::onLowMemory()");
        lowMemory = true;
    }

    @Override
    public ComponentName startService(Intent service) {
        final ComponentName serviceComp;
        if (service.getComponent() == null) {
            Intent explicit = AspCommonUtils.createExplicitFromImplicitIntent2(getApplicationContext(), service);
            if (explicit == null) {
                logger.error("SlinkPF::startService : cannot get explicitIntent for {}", service);
                serviceComp = null;
            } else {
                super.startService(explicit);
                serviceComp = explicit.getComponent();
            }
        } else {
            super.startService(service);
            serviceComp = null;
        }

        return serviceComp;
    }

    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        final boolean sus;
        if (service.getComponent() == null) {
            Intent explicit = AspCommonUtils.createExplicitFromImplicitIntent2(getApplicationContext(), service);
            if (explicit == null) {
                logger.error("SlinkPF::bindService : cannot get explicitIntent for {}", service);
                sus = false;
            } else {
                sus = super.bindService(explicit, conn, flags);
            }
        } else {
            sus = super.bindService(service, conn, flags);
        }

        return sus;
    }
}
