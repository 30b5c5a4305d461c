/*
 * Decides whether a newer build of this app is offered in an app market, and sends the user to
 * that market. runUpdateCheck runs on a background thread started by checkUpdateAsync. It loads
 * the remote version configuration and sets forceUpdate from it. It then probes either the
 * model-specific market list or the global one, records per-market availability in fields, and
 * broadcasts BROADCAST_PLATFORM_UPGRADE_AVAIL when one market reports a newer build.
 * updateApkFromMarket and isUpgradeAvailable2 read those same fields, so they only give useful
 * answers after a check has finished. Check times are kept in the shared preferences file
 * PREF_NAME, and the last Samsung Apps response is cached as a serialized UpdateInfo file.
 */
package com.sec.pcw.hybrid.update;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public final class UpdateFromMarketManager {
  /**
   * The application context is kept rather than the caller's context, so the manager can outlive
   * the Activity that created it.
   */
  private final Context appContext;

  /**
   * This configuration is loaded by runUpdateCheck. It supplies the force-update version, the
   * model and global market lists, and the version codes used for Google Play.
   */
  private final RemoteVersionConfig remoteConfig;
  private final int localVersionCode;
  private final int sdkVersion;

  /**
   * Both files sit in the app's private files directory. The first is handed to the configuration
   * loader; the second stores the cached Samsung Apps UpdateInfo.
   */
  private final File remoteVersionFile;
  private final File updateInfoFile;

  /**
   * These are the results of the last runUpdateCheck, all false until a check completes.
   */
  private boolean forceUpdate = false;
  private boolean hasModelMarket = false;
  private boolean modelMarketUpdateAvailable = false;
  private boolean globalMarketUpdateAvailable = false;
  /**
   * Unlike the four fields above, these two are not cleared at the start of runUpdateCheck. Each
   * is overwritten only when the probe loop reaches its market.
   */
  private boolean samsungAppsUpdateAvailable = false;
  private boolean googlePlayUpdateAvailable = false;


  private static final String LOG_TAG = "mfl_UpdateFromMarketManager";
  private static final String REMOTE_SAMSUNG_APPS_UPDATE_FILENAME = "remote_samsung_apps_update.dat";
  private static final String REMOTE_VERSION_FILENAME = "remote_version_slpf.xml";

  private static final String PREF_NAME = "slpf_pref_20";
  private static final String PREF_LAST_UPDATE_CHECK_TIME = "last_ugrade_check_time";
  private static final String PREF_LAST_REMOTE_SAMSUNG_APPS_UPDATE_CHECK =
    "last_remote_samsung_apps_update_check";

  /**
   * 12 * 60 * 60000 = 43,200,000 ms, which is 12 hours. It is compared with wall-clock time in
   * isUpdateCheckDue, and with time since boot in checkSamsungAppsUpdate.
   */
  private static final long UPDATE_FROM_MARKET_CHECK_INTERVAL = 12 * 60 * 60000;

  public static final String BROADCAST_PLATFORM_UPGRADE_AVAIL =
    "com.bridatix.asp.util.UpgradeManager.BROADCAST_PLATFORM_UPGRADE_AVAIL";

  public UpdateFromMarketManager(final Context context) {
    this.appContext = context.getApplicationContext();

    // The installed version code is read once here, so every comparison made by this object uses
    // the value from construction time.
    localVersionCode = OperatorInfo.getLocalVersionCode(context);
    sdkVersion = Build.VERSION.SDK_INT;

    remoteConfig = new RemoteVersionConfig(Build.MODEL, sdkVersion);

    remoteVersionFile = new File(context.getFilesDir(), REMOTE_VERSION_FILENAME);
    updateInfoFile = new File(context.getFilesDir(), REMOTE_SAMSUNG_APPS_UPDATE_FILENAME);
  }

  /* return true if Market have available version */
  public boolean isUpgradeAvailable2() {
    final boolean isUpgradeAvailable = hasPendingUpdate();

    DebugLog.logDebug(LOG_TAG, "::isUpgradeAvailable() return " + isUpgradeAvailable);
    return isUpgradeAvailable;
  }

  private boolean hasPendingUpdate() {
    return ((modelMarketUpdateAvailable || globalMarketUpdateAvailable) && forceUpdate);
  }

  /**
   * A missing preference reads as 0, so the first call returns true. Example: with the last check
   * stored at 1,000 ms, the next check becomes due at 43,201,000 ms of wall-clock time.
   */
  public boolean isUpdateCheckDue() {
    final SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    final long lastCheck = prefs.getLong(PREF_LAST_UPDATE_CHECK_TIME, 0L);
    final long nextCheck = lastCheck + UPDATE_FROM_MARKET_CHECK_INTERVAL;
    return System.currentTimeMillis() >= nextCheck;
  }

  /*
  * Checks for market based updates on a background thread and, if one is available,
  * broadcasts an intent BROADCAST_PLATFORM_UPGRADE_AVAIL to handle Upgrade Required
  * */
  public void checkUpdateAsync(final boolean fetchRemote) {
    try {
      DebugLog.logInfo(LOG_TAG, "::checkUpdate  Start UpdateCheck Thread!");
      final Thread upgradeCheck = new Thread(new Runnable() {
        @Override
        public void run() {
          runUpdateCheck(fetchRemote);
        }
      }, "UpdateCheckThread");
      upgradeCheck.start();
    } catch (Exception e) {
      e.printStackTrace();
      DebugLog.logError(LOG_TAG, "::checkUpdate  UpdateCheck Thread is running");
    }
  }

  /**
   * Acts on the flags left by the last runUpdateCheck. When a model market list exists, it tries
   * those markets in configuration order and stops at the first one whose launch succeeds. It
   * falls back to the global list only when the configuration has no model markets.
   */
  public void updateApkFromMarket(final Context context) {
    DebugLog.logInfo(LOG_TAG, "::updateApkFromMarket");

    if (hasModelMarket && modelMarketUpdateAvailable) {
      final Enumeration<String> markets = remoteConfig.getModelMarkets();

      while (markets.hasMoreElements()) {
        String market = markets.nextElement();
        DebugLog.logInfo(LOG_TAG, "::updateFromModelMarket MARKET : " + market);

        // Samsung Apps is tried only if it is installed and the last check found an update through
        // it.
        if ("SamsungApps".equals(market)) {
          if (isSamsungAppsInstalled(context) && samsungAppsUpdateAvailable) {
            if (canUpdateThroughSamsungApps()) {
              DebugLog.logInfo(LOG_TAG, "succeed to update through samsung apps!");
              break;
            }
          }
        } else if ("GooglePlay".equals(market)) {
          if (isGooglePlayInstalled() && googlePlayUpdateAvailable) {
            if (openGooglePlayStore(context)) {
              DebugLog.logInfo(LOG_TAG, "succeed to update through google play!");
              break;
            }
          }
        }
      }

      DebugLog.logDebug(LOG_TAG, "::updateFromModelMarket fail to update!!");
    } else if (globalMarketUpdateAvailable) {
      updateFromGlobalMarket(context);
    }

  }

  private synchronized void runUpdateCheck(final boolean fetchRemote) {

    DebugLog.logInfo(LOG_TAG, "::checkUpdate");
    DebugLog.logInfo(LOG_TAG, "::init");

    // These are reset before loading, so a failed load cannot leave results from an earlier check
    // standing.
    forceUpdate = false;
    hasModelMarket = false;
    modelMarketUpdateAvailable = false;
    globalMarketUpdateAvailable = false;

    // The timestamp is written before the load and only for remote fetches. A fetch that then
    // fails still counts as a check, so isUpdateCheckDue reports false for the next 12 hours.
    if (fetchRemote) {
      final SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      final SharedPreferences.Editor editor = prefs.edit();
      editor.putLong(PREF_LAST_UPDATE_CHECK_TIME, System.currentTimeMillis());
      editor.commit();
    }

    try {
      // When fetchRemote is false, the URL passed is null. Load errors are only logged, and the
      // check carries on with whatever values the configuration holds.
      remoteConfig.load(remoteVersionFile, getVersionTextUrl(fetchRemote));
    } catch (Exception e) {
      DebugLog.logErrorWithThrowable(LOG_TAG, "::checkUpdate Unable to parse data.", e);
    }

    // Example: a force version of 120 against an installed 115 sets forceUpdate to true; a force
    // version of 115 sets it to false.
    forceUpdate = (remoteConfig.getForceUpdateVersion() > localVersionCode);
    DebugLog.logInfo(LOG_TAG, "::checkUpdate  isForce : " + forceUpdate
      + " ForceUpdateVer:" + remoteConfig.getForceUpdateVersion() + " this.LOCAL_APK_VERSION:" + localVersionCode);

    hasModelMarket = remoteConfig.hasModelMarket();
    DebugLog.logInfo(LOG_TAG, "::checkUpdate  hasModelMarket : " + hasModelMarket);

    // The two lists are exclusive: when model markets are configured, the global list is never
    // probed, and globalMarketUpdateAvailable stays false.
    if (hasModelMarket) {
      modelMarketUpdateAvailable = checkModelMarkets(appContext);
    } else {
      globalMarketUpdateAvailable = checkGlobalMarkets(appContext);
    }

    // The broadcast goes out for any available update, whether forced or not; hasPendingUpdate is
    // what separates the forced case.
    if (modelMarketUpdateAvailable || globalMarketUpdateAvailable) {
      DebugLog.logInfo(LOG_TAG, "::checkUpdate  sendBroadcast(UpgradeManager.BROADCAST_PLATFORM_UPGRADE_AVAIL)");
      final ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
      app.sendBroadcast(new Intent(BROADCAST_PLATFORM_UPGRADE_AVAIL));
    } else {
      DebugLog.logInfo(LOG_TAG, "::checkUpdate  -- no update");
    }
  }

  /**
   * Returns at the first market that reports an update. Markets after that one are not probed, and
   * their flags keep their earlier values. Names other than "SamsungApps" and "GooglePlay" are
   * skipped.
   */
  private boolean checkModelMarkets(final Context context) {
    final Enumeration<String> markets = remoteConfig.getModelMarkets();
    while (markets.hasMoreElements()) {
      String market = markets.nextElement();

      DebugLog.logInfo(LOG_TAG, "::updateFromModelMarket MARKET : " + market);

      if ("SamsungApps".equals(market)) {
        samsungAppsUpdateAvailable = checkSamsungAppsUpdate(context);
        if (samsungAppsUpdateAvailable) {
          DebugLog.logInfo(LOG_TAG, "succeed to update through samsung apps!");
          return true;
        }
      } else if ("GooglePlay".equals(market)) {
        googlePlayUpdateAvailable = isGooglePlayUpdateAvailable();
        if (googlePlayUpdateAvailable) {
          DebugLog.logInfo(LOG_TAG, "succeed to update through google play!");
          return true;
        }
      }
    }

    DebugLog.logDebug(LOG_TAG, "::updateFromModelMarket fail to update!!");
    return false;
  }

  /**
   * Same probing as checkModelMarkets, applied to the global market list.
   */
  private boolean checkGlobalMarkets(final Context context) {
    final Enumeration<String> markets = remoteConfig.getGlobalMarkets();
    while (markets.hasMoreElements()) {
      String market = markets.nextElement();

      DebugLog.logInfo(LOG_TAG, "::isAvailableUpdateFromGlobalMarket MARKET : " + market);

      if ("SamsungApps".equals(market)) {
        samsungAppsUpdateAvailable = checkSamsungAppsUpdate(context);
        if (samsungAppsUpdateAvailable) {
          DebugLog.logDebug(LOG_TAG, "succeed to update through samsung apps!");
          return true;
        }
      } else if ("GooglePlay".equals(market)) {
        googlePlayUpdateAvailable = isGooglePlayUpdateAvailable();
        if (googlePlayUpdateAvailable) {
          DebugLog.logDebug(LOG_TAG, "succeed to update through google play!");
          return true;
        }
      }
    }

    DebugLog.logDebug(LOG_TAG, "::isAvailableUpdateFromGlobalMarket Update is unavailable!!");
    return false;
  }

  /**
   * Launch counterpart of checkGlobalMarkets. Each market is skipped unless its app is installed
   * and its flag from the last check is set.
   */
  private void updateFromGlobalMarket(final Context context) {
    final Enumeration<String> markets = remoteConfig.getGlobalMarkets();

    while (markets.hasMoreElements()) {
      String market = markets.nextElement();
      DebugLog.logInfo(LOG_TAG, "::updateFromGlobalMarket MARKET : " + market);

      if ("SamsungApps".equals(market)) {
        if (isSamsungAppsInstalled(context) && samsungAppsUpdateAvailable) {
          if (canUpdateThroughSamsungApps()) {
            DebugLog.logDebug(LOG_TAG, "succeed to update through samsung apps!");
            break;
          }
        }
      } else if ("GooglePlay".equals(market)) {
        if (isGooglePlayInstalled() && googlePlayUpdateAvailable) {
          if (openGooglePlayStore(context)) {
            DebugLog.logDebug(LOG_TAG, "succeed to update through google play!");
            break;
          }
        }
      }
    }

    DebugLog.logDebug(LOG_TAG, "::updateFromGlobalMarket Update is unavailable!!");
  }

  /**
   * Google Play itself is not queried. The latest version comes from the remote configuration.
   * Example: local 115 and a configured 118 give true; local 118 gives false.
   */
  private boolean isGooglePlayUpdateAvailable() {
    DebugLog.logDebug(LOG_TAG, "::isAvailableUpdateFromGooglePlay");

    if (!isGooglePlayInstalled()) {
      DebugLog.logError(LOG_TAG, "::isAvailableUpdateFromGooglePlay   GooglePlay is not installed!!");
      return false;
    }

    int googlePlayLatestVersion = getGooglePlayLastestVersion();

    if (localVersionCode < googlePlayLatestVersion) {
      DebugLog.logDebug(LOG_TAG, "::isAvailableUpdateFromGooglePlay:: new version exist!! : "
        + googlePlayLatestVersion);
      return true;
    } else {
      DebugLog.logDebug(LOG_TAG, "::isAvailableUpdateFromGooglePlay:: lastest version already installed ");
      DebugLog.logDebug(LOG_TAG, "::isAvailableUpdateFromGooglePlay:: GooglePlay version : " + googlePlayLatestVersion);
      DebugLog.logDebug(LOG_TAG, "::isAvailableUpdateFromGooglePlay:: Local APK  version : " + localVersionCode);
    }
    return false;
  }

  // Uses the first configured version code; -1 marks an entry as not set
  private int getGooglePlayLastestVersion() {
    int result = 0;
    final int ver1 = remoteConfig.getFallbackVersionCode();
    final int ver2 = remoteConfig.getAlternateVersionCode();
    final int ver3 = remoteConfig.getPreferredVersionCode();

    if (ver3 != -1) {
      result = ver3;
    } else if (ver2 != -1) {
      result = ver2;
    } else if (ver1 != -1) {
      result = ver1;
    } else {
      DebugLog.logError("hwang", "::getGooglePlayLastestVersion :: never happen!!");
    }

    return result;
  }

  /**
   * Decides from a cached Samsung Apps response, and fetches a new one over the network only when
   * the condition below holds. It returns true only for a matching package with a higher version
   * code.
   */
  private boolean checkSamsungAppsUpdate(final Context context) {
    if (!isSamsungAppsInstalled(context)) {
      DebugLog.logError(LOG_TAG, "::isAvailableUpdateFromSamsungApps   SamsungApps is not installed!!");
      return false;
    }

    final String packageName = appContext.getPackageName();
    final UpdateInfo info;
    UpdateInfo downloadedUpdateInfo = readCachedUpdateInfo();

    final URL updateUrl;
    try {
      updateUrl = OperatorInfo.getSamsungAppsUpdateUrl(appContext, packageName);
    } catch (MalformedURLException exception) {
      exception.printStackTrace();
      return false;
    }

    final SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    final long lastCheck = prefs.getLong(PREF_LAST_REMOTE_SAMSUNG_APPS_UPDATE_CHECK, 0L);
    // Elapsed realtime restarts at boot, which is why a stored value larger than the current one
    // is treated as stale.
    final long currentTime = SystemClock.elapsedRealtime();

    // A refetch happens when there is no cache, when the cached URL differs from the current one,
    // when the stored time is later than the elapsed time since boot,
    // or when more than 43,200,000 ms have passed since the stored check. For example, a stored
    // time of 0 with an elapsed time of 50,000,000 refetches.
    if (updateUrl != null && (downloadedUpdateInfo == null
      || downloadedUpdateInfo != null && !StringUtils.equals(downloadedUpdateInfo.getUrl(), updateUrl.toString())
      || lastCheck > currentTime
      || (lastCheck + UPDATE_FROM_MARKET_CHECK_INTERVAL < currentTime))) {

      // A failed fetch or parse comes back with result code -1. Such a response is not written to
      // the cache, yet it is still used for the decision below, which then returns false.
      downloadedUpdateInfo = UpdateParser.fetchUpdateInfo(updateUrl);
      if (downloadedUpdateInfo.getResultCode() != -1) {

        boolean error = false;

        ObjectOutputStream out = null;
        try {
          // Serializes the whole UpdateInfo, including its URL, so the next call can compare that
          // URL with the current update URL.
          out = new ObjectOutputStream(new FileOutputStream(updateInfoFile));
          out.writeObject(downloadedUpdateInfo);
        } catch (IOException e) {
          error = true;
          DebugLog.logErrorWithThrowable(LOG_TAG, "Failed to write downloaded update info to file: " + updateInfoFile.getAbsolutePath(), e);
        } finally {
          IOUtils.closeQuietly(out);
        }

        // A file left after a failed write is removed, so readCachedUpdateInfo never reads a
        // truncated object.
        if (error && updateInfoFile.exists()) {
          updateInfoFile.delete();
        }

      }

      // The check time is stamped even after a failed fetch. Without a cache file, the null check
      // above still forces a refetch on the next call.
      prefs.edit().putLong(PREF_LAST_REMOTE_SAMSUNG_APPS_UPDATE_CHECK, currentTime).commit();
    }

    info = downloadedUpdateInfo;

    DebugLog.logDebug(LOG_TAG, "## Samsung Apps Update Info ## : " + info);

    // resultCode 2 일 경우 업데이트가 필요한 경우임
    if ((info != null) && (info.getResultCode() == 2) &&
      (info.getVersionCode() > localVersionCode) &&
      (packageName != null) && packageName.equals(info.getAppId())) {
      return true;
    }
    return false;
  }

  /**
   * Returns null when the file is absent, unreadable or of an incompatible class. The caller
   * treats null as no cache and refetches.
   */
  private UpdateInfo readCachedUpdateInfo() {
    UpdateInfo info = null;

    ObjectInputStream in = null;
    try {
      if (updateInfoFile.exists()) {
        in = new ObjectInputStream(new FileInputStream(updateInfoFile));
        info = (UpdateInfo) in.readObject();
      }
    } catch (IOException e) {
      DebugLog.logErrorWithThrowable(LOG_TAG, "Failed to read downloaded update info from file: " + updateInfoFile.getAbsolutePath(), e);
    } catch (ClassNotFoundException e) {
      DebugLog.logErrorWithThrowable(LOG_TAG, "Failed to read downloaded update info from file: " + updateInfoFile.getAbsolutePath(), e);
    } finally {
      IOUtils.closeQuietly(in);
    }

    return info;
  }

  /**
   * Static variant with no cache and no version-code comparison. It fetches over the network on
   * the calling thread every time, and decides from the result code and app id alone.
   */
  public static boolean isSamsungAppsUpdateAvailable(final Context context) {
    if (!isSamsungAppsInstalled(context)) {
      DebugLog.logError(LOG_TAG, "::isAvailableUpdateFromSamsungApps   SamsungApps is not installed!!");
      return false;
    }

    final String packageName = context.getPackageName();
    final UpdateInfo info;
    final URL updateUrl;

    try {
      updateUrl = OperatorInfo.getSamsungAppsUpdateUrl(context, packageName);
    } catch (MalformedURLException exception) {
      exception.printStackTrace();
      return false;
    }

    info = UpdateParser.fetchUpdateInfo(updateUrl);

    DebugLog.logDebug(LOG_TAG, "## Samsung Apps Update Info ## : " + info);

    // resultCode 가 2 일 경우 업데이트가 필요한 경우임
    if ((info.getResultCode() == 2)
      && (packageName != null)
      && packageName.equals(info.getAppId())) {
      return true;
    }

    return false;
  }

  /**
   * Samsung Apps counts as installed when at least one activity resolves for its explicit
   * main-activity intent.
   */
  private static boolean isSamsungAppsInstalled(final Context context) {
    final PackageManager pm = context.getPackageManager();
    final Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");

    intent.putExtra("directcall", true);

    final List<ResolveInfo> intentActivities = pm.queryIntentActivities(intent, 0);

    if ((intentActivities != null) && !intentActivities.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * MATCH_DEFAULT_ONLY limits the query to activities that accept CATEGORY_DEFAULT, which are the
   * ones startActivity could reach with the same intent used in openGooglePlayStore.
   */
  private boolean isGooglePlayInstalled() {
    final Context context = appContext;
    final PackageManager pm = context.getPackageManager();
    final Intent intent = new Intent(Intent.ACTION_VIEW);

    intent.setData(OperatorInfo.getGooglePlayUri(context));

    final List<ResolveInfo> intentActivities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

    if ((intentActivities != null) && !intentActivities.isEmpty()) {
      return true;
    }
    return false;
  }

  /**
   * The result is whatever OperatorInfo.launchSamsungAppsUpdate reports for this package.
   */
  private boolean canUpdateThroughSamsungApps() {
    final Context context = appContext;
    final String packageName = context.getPackageName();

    if (!OperatorInfo.launchSamsungAppsUpdate(context, packageName)) {
      return false;
    }
    return true;
  }

  /**
   * Any exception from startActivity returns false, so the caller moves on to the next market. One
   * such case is a context that is not an Activity, used without FLAG_ACTIVITY_NEW_TASK.
   */
  private boolean openGooglePlayStore(final Context context) {
    final Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(OperatorInfo.getGooglePlayUri(appContext));
    try {
      context.startActivity(intent);
    } catch (Exception exception) {
      exception.printStackTrace();
      return false;
    }
    return true;
  }

  private Uri getVersionTextUrl(final boolean fetchRemote) {
    if (!fetchRemote) {
      return null;
    }
    DebugLog.logInfo(LOG_TAG, "::getVersionTextUrl");

    Uri url = null;
    final SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    String updateCheckBase =
      prefs.getString("baseUrl", appContext.getString(R.string.base_url));

    if (!(updateCheckBase.startsWith("http"))) {
      updateCheckBase = "http://" + updateCheckBase;
    }

    String device = ASPApplication.isTablet ? "/tab" : "/web";
    String xmlUrl = updateCheckBase + device + "/version_slpf2.xml";

    DebugLog.logInfo(LOG_TAG, "::getVersionTextUrl   updateCheckBase:" + xmlUrl);
    url = Uri.parse(xmlUrl);
    return url;
  }
}
