/*
 * Keeps the device's list of cloud storage plugins in step with a remote catalog, and mirrors the
 * signed-in providers into the device data model. On a received intent, doSync2 first checks the
 * time since the last stored sync. It then refreshes providers, copies catalog metadata into the
 * provider database, downloads and checks outdated plugin jars, refreshes cached icons and
 * reconciles web-storage devices, in that order. When a replaced jar belongs to a plugin that is
 * already loaded, checkDoUpgrade kills the process if the app is in the background, or else defers
 * the restart through upgradePending. A timer started on the first sync requests a new sync every
 * twelve hours while the app is not in the foreground.
 */
package com.bridatix.asp.sync;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.cloudstorage.DynamicCloudStorageLoader;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.services.StorageGatewayManager;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.bridatix.asp.ui.StorageSignInOutHelper;
import com.bridatix.asp.ui.StorageTypeHelper;
import com.bridatix.asp.util.AspCommonUtils;
import com.bridatix.asp.util.DigestFormatter;
import com.bridatix.asp.util.HttpCookieManager;
import com.bridatix.asp.util.PluginPreloadChecker;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class CloudStorageTypeListSyncManager extends AbstractSyncManager {

	static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CLOUD;
	private static final String TAG = "mfl_CloudStorageTypeListSyncManager";
	/**
	 * Twelve hours, used as the normal throttle window in doSync2 and, through
	 * upgradePollInterval, as the timer period.
	 */
	private static final long syncInterval = TimeUnit.HOURS.toMillis(12);
	private static final long cloudSyncInterval = syncInterval;
	private static final long upgradePollInterval = syncInterval;
	/**
	 * Set by checkDoUpgrade just before the process is killed and cleared after each completed
	 * sync; while it is true, refreshIcons passes a reset flag for every icon.
	 */
	private boolean restartPending = false;
	private static final String PREVIOUS_SYNC_TIME = "com.bridatix.asp.sync.CloudStorageTypeListSyncManager.PREVIOUS_SYNC_TIME";
	/**
	 * Epoch milliseconds of the last completed sync; 0 means not yet known and makes doSync2 read
	 * the persisted value.
	 */
	private long previousSyncTime = 0;
	/**
	 * Set when a restart was needed while the app was in the foreground; doSync2 checks it at the
	 * end of the next completed sync.
	 */
	private boolean upgradePending = false;
	/**
	 * Created once by startUpgradeMonitor and cancelled in onStop; null means no periodic sync
	 * request is scheduled.
	 */
	private Timer upgradeTimer = null;

    public CloudStorageTypeListSyncManager(Context context) {
        super(context);
    }

    @Override
    protected final boolean bypassesActionCheck() {
    	return true;
    }

	@Override
    protected final Collection<IntentFilter> getIntentFilters2() {

		// Extends the base filters so that refresh-all, go-home, sign-out and new-account
		// broadcasts are also received.
		final Collection<IntentFilter> filters = super.getIntentFilters2();
        filters.add(new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL"));
        filters.add(new IntentFilter(ASPApplication.goHomeAction));
        filters.add(new IntentFilter(StorageSignInOutHelper.SIGNOUT_BROADCAST_ACTION));
        filters.add(new IntentFilter("com.bridatix.asp.AccessManager.BROADCAST_NEW_ACCOUNT"));

        return filters;
    }

    @Override
    protected final void doSync2(final Intent intent) {
    	// Without the UI app nothing is synced, and the periodic timer is not started either.
    	if (!AspCommonUtils.isSlinkUIAppInstalled2()) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "::doSync() - No sync as SLINK UI App is not installed");
			}
			return;
    	}

    	// start timer to request periodic syncs
    	if (upgradeTimer == null) {
        	startUpgradeMonitor();
    	}
    	
		// Only runs while the field is 0, for example after construction or resetPreviousSyncTime;
		// a missing key yields 0, so sinceLastSync equals the current time and the sync goes
		// ahead.
		if (previousSyncTime == 0) {
			previousSyncTime = getSyncPreferences().getLong(PREVIOUS_SYNC_TIME, 0);
		}
    	
		final long sinceLastSync = System.currentTimeMillis() - previousSyncTime;
		// The extra defaults to -1 when absent, as on timer intents, which keeps the twelve-hour
		// window.
		final int reason = intent.getIntExtra("REFRESH_FROM_KEY", -1);
		long timeoutMillis = syncInterval;
		// Example: a timer intent 2 hours after the last sync gives 7,200,000 ms < 43,200,000 ms
		// and is dropped, while a refresh-all 45 seconds after it passes because 45,000 ≥ 30,000.
		if ("com.bridatix.asp.DataModel.REFRESH_ALL".equals(intent.getAction())
			|| reason == 5
			|| reason == 6
			|| reason == 7
			|| reason == 8) {
			// Refresh-all and these refresh reasons use a short timeout.
			timeoutMillis = TimeUnit.SECONDS.toMillis(30);
		}
		
		// A skipped sync leaves previousSyncTime unchanged, so the window always counts from the
		// last completed sync.
		if (sinceLastSync < timeoutMillis) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "::doSync: trying to sync too soon. Canceling sync. " +
						"reason: " + reason + ", sinceLastSync: " + sinceLastSync + ", timeout: " + timeoutMillis);
			}
		} else {
	        final long start = System.currentTimeMillis();
	        if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo(TAG, "::doSync: start sync. Reason: " + reason);
	        }
	        StorageGatewayManager.getInstance(context).refreshStorageProviders();
	        DeviceDataModel.getInstance();
	        
			// Order matters: the catalog sets server versions that syncJarCache compares with
			// device versions, and syncDeviceList only adds new providers whose jar already has a
			// device version.
			syncWebStorageList();
			syncJarCache();
			refreshIcons(false);

	        // Only InterruptedException is caught here; the finally logs the duration whether or
	        // not it was thrown.
	        try {
				syncDeviceList();
			} catch (final InterruptedException e) {
				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logErrorWithThrowable(TAG, "::doSync: Failed to syncDeviceList()", e);
	    		}
			}
	            finally
	            {
	        	if (logLevel.value() <= Log.INFO) {
	        		final long finish = System.currentTimeMillis();
	        		DebugLog.logInfo(TAG, "::doSync: finish sync " + (finish - start) + " ms");
	        	}
	        }
	        // If checkDoUpgrade kills the process here, the lines below do not run, so this sync's
	        // time is not saved.
	        if (upgradePending) {
				// Process a delayed upgrade request.
				checkDoUpgrade();
	        }
	        
			// finished performing sync
			restartPending = false;
			// Stamped only after the work completes, and persisted so that a restarted process
			// keeps the same throttle.
			previousSyncTime = System.currentTimeMillis();
			savePreviousSyncTime();
		}
    }

	@Override
    protected final void onStop(final Intent intent) {
        super.onStop(intent);

    	// Cancelling stops further timer requests; resetting to null lets a later doSync2 create a
    	// new timer.
    	if (upgradeTimer != null) {
    		upgradeTimer.cancel();
    		upgradeTimer = null;
    	}
    }

	/**
	 * Fetches the catalog JSON and copies each listed plugin's fields into its existing database
	 * row; entries without a matching row are skipped, so no provider is ever added. A failure to
	 * fetch or parse the catalog is logged and leaves the database unchanged.
	 */
	private void syncWebStorageList() {

		try {
			JSONObject json = null;
			final StorageProviderDatabase db = StorageProviderDatabase.getInstance(context);
			final String catalogLocation = db.getMeta("CatalogHost", "https://catalog.example");

			// A file URL is read from its local path as the whole catalog; any other host gets the
			// fixed plugin-list path appended.
			if (!catalogLocation.startsWith("file")) {
				final URL url = new URL(catalogLocation + "/jar_collection/android/plugins/v43/cloudPlugins_ui18.lst");
				json = HttpCookieManager.getInstance().fetchJson(url);
			} else {
				final URL url = new URL(catalogLocation);
	    		final FileInputStream is = new FileInputStream(url.getPath());
	    		final String out = IOUtils.toString(is);
	    		json = new JSONObject(out);
			}

			final JSONArray items = json.getJSONArray("Items");
			for (int i = 0; i < items.length(); i++) {
				// The per-item try means an entry missing a required key is logged and the
				// remaining items are still processed.
				try {
					final JSONObject jsonItem = items.getJSONObject(i);
					final String nameKey = jsonItem.getString("SpName");
					if (StringUtils.isEmpty(nameKey)) {
						if (logLevel.value() <= Log.ERROR) {
							DebugLog.logError(TAG, "::syncStorageList:Did not expect an empty provider here.");
						}
						continue;
					}

					final StorageProviderInfo info = db.findBySpName(nameKey);
					if (info == null) {
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebug(TAG, "::syncStorageList:Will not load: " + nameKey);
						}
						continue;
					}

					// The fixed API level matches the v43 catalog path; syncJarCache compares it
					// with the API level recorded on the device.
					info.setApiOnServer(43);
					info.setMain(jsonItem.getString("mainClass"));
					info.setLocation(jsonItem.getString("download"));
					info.setJarname(jsonItem.getString("jarName"));
					info.setVersionOnServer(jsonItem.getString("ver"));
					info.setMd5sum(jsonItem.getString("md5sum"));
					// The size is optional, and when absent the stored size is kept; a size of 0
					// turns off the size check in downloadAndVerifyJar.
					long filesize = jsonItem.optLong("filesize", info.getFilesize());
					info.setFilesize(filesize);
					info.setSmallIcon(jsonItem.getString("iconSmall"));
					info.setSmallIconWhiteTheme(jsonItem.getString("iconSmallWhiteTheme"));
					info.setSmallIconBlackTheme(jsonItem.getString("iconSmallBlackTheme"));
					info.setMiddleIcon(jsonItem.getString("iconMed"));
					info.setLargeIcon(jsonItem.getString("iconLarge"));
					info.setLogoIcon(jsonItem.getString("logo"));
					info.setSupportsSignup(false);

					// Each item is saved on its own, so items processed before a failing one stay
					// saved.
					db.saveProvider(info);
				} catch (final Exception e) {
					if (logLevel.value() <= Log.ERROR) {
						DebugLog.logErrorWithThrowable(TAG, "::syncStorageList:Failed up update plugin information because: " + e.getMessage()
								+ " json(" + json.toString() + ")", e);
					}
				}
			}
		} catch (final Exception e) {
			DebugLog.logError(TAG, "Trouble syncing web storage list because " + e.getMessage());
		}
	}

	/**
	 * Goes through every provider that has server version data and downloads its jar when it is
	 * stale; on success the server version and API level become the device values. A restart is
	 * needed only if an older version existed and that plugin is currently loaded.
	 */
	private void syncJarCache() {
		final StorageProviderDatabase db = StorageProviderDatabase.getInstance(context);
		final ASPApplication appContext = ServiceRegistry.getService(ASPApplication.class);
		boolean restartNeeded = false;

		for (final StorageProviderInfo info : db.findAllProviders()) {
			// Download when the jar is missing, the server version is "0" or differs from the
			// version on device, or the API level changed.
			if (!StringUtils.isEmpty(info.getVersionOnServer()) && info.getApiOnServer() != 0) {
				final File pluginDir = appContext.getDir("cloudplugins", Context.MODE_PRIVATE);
				final File jar = new File(pluginDir, info.getJarname());
				// Short-circuit: the download runs only if a condition holds. Example: server
				// "2.1", device "2.0", jar present gives differing versions and a download; a
				// server version of "0" re-downloads on every sync.
				if ((!jar.exists() || "0".equals(info.getVersionOnServer())
						|| !info.getVersionOnServer().equals(info.getVersionOnDevice())
						|| info.getApiOnServer() != info.getApiOnDevice())
						&& downloadAndVerifyJar(info)) {
					if (logLevel.value() <= Log.INFO) {
						DebugLog.logInfo(TAG, "::syncJarCache: upgraded " + info.getNameKey() + " from " + info.getVersionOnDevice() + " to " + info.getVersionOnServer());
					}
					// If an older version of this plugin is already loaded, the process has to
					// be restarted to pick up the new jar.
					if (StringUtils.isNotEmpty(info.getVersionOnDevice())) {
						// The |= keeps the flag true once any single plugin needs a restart.
						restartNeeded |= DynamicCloudStorageLoader.isPluginLoaded(info, appContext);
					}
					// Device values change only after a verified download, so a failed download is
					// retried on the next sync.
					info.setVersionOnDevice(info.getVersionOnServer());
					info.setApiOnDevice(info.getApiOnServer());
					db.saveProvider(info);
				}
			} else {
				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logError(TAG, "::syncJarCache: error provider had no version information from server." + info);
				}
			}
		}

		// Don't restart the cloud plugins if we're using preloaded plugins
		restartNeeded &= !PluginPreloadChecker.isPluginPreloaded();
		if (restartNeeded) {
			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo(TAG, "::syncJarCache:Storage Plugin Upgraded. Restarting SyncManger.");
			}
			checkDoUpgrade();
		}
	}
	
	/**
	 * Runs first after one second and then every twelve hours. Each run posts an intent without a
	 * refresh reason, so doSync2 still applies the twelve-hour throttle to it.
	 */
	private void startUpgradeMonitor() {

		if (logLevel.value() <= Log.INFO) {
			DebugLog.logInfo(TAG, "::startUpgradeMonitor: " + " init cloud upgrade timer");
		}

		if (upgradeTimer == null) {
			upgradeTimer = new Timer();
            final TimerTask cloudUpgradeTask = new TimerTask() {
            	
                @Override
                public void run() {
                	
                    // An uncaught exception in a TimerTask would cancel the whole Timer, so every
                    // exception is caught and logged here.
                    try {
                		// no timed sync while the app is in the foreground
                		if (!isAppInForeground()) {
		            		requestSync2(new Intent("SYNC_ON_TIMER_INTENT"));
                		}
                    }
                    catch (final Exception e) {
                    	if (logLevel.value() <= Log.DEBUG) {
                    		DebugLog.logDebugWithThrowable(TAG, "::run:" + e, e);
                    	}
                    }
                }
            };

            upgradeTimer.schedule(cloudUpgradeTask, 1 * 1000, upgradePollInterval);
		}
	}

	/**
	 * In the background it marks a restart as pending, resets every icon and kills its own process
	 * so the new jars load on the next start; in the foreground it only sets upgradePending.
	 */
	private void checkDoUpgrade() {
		if (!isAppInForeground()) {
			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo(TAG, "::checkDoUpgrade:");
			}
			restartPending = true;
			refreshIcons(true);
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			upgradePending = true;
		}
	}
	
	/**
	 * Returns true only if the jar downloaded into a temporary directory, matched the expected
	 * size (when known) and MD5, and replaced the jar in the plugin directory. With preloaded
	 * plugins nothing is downloaded, and the result is whether the loader builds a sync object.
	 */
	private static boolean downloadAndVerifyJar(final StorageProviderInfo info) {

		// Preloaded plugins are not downloaded; the loader creates them directly.
		if (PluginPreloadChecker.isPluginPreloaded()) {
			return DynamicCloudStorageLoader.createSync(info, ServiceRegistry.getService(ASPApplication.class)) != null;
		}

		boolean retVal = false;
		final ASPApplication appContext = ServiceRegistry.getService(ASPApplication.class);
		// A separate download directory leaves the live jar untouched until every check has
		// passed.
		final File dir = appContext.getDir("cloudplugins_dl", Context.MODE_PRIVATE);
		final File jar = new File(dir, info.getJarname());

		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		try {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "Loading remote jar: [" + info.getMain() + "]");
			}
			final URL downloadLocation = new URL(info.getLocation());
			in = new BufferedInputStream(downloadLocation.openStream());
			out = new BufferedOutputStream(new FileOutputStream(jar));

			final byte buf[] = new byte[8192];
			int len;
			long totalRead = 0;
			MessageDigest md = MessageDigest.getInstance("MD5");
			// Each chunk is written and hashed in the same pass, so the digest covers exactly the
			// bytes stored; the loop stops when read returns -1.
			while ((len = in.read(buf, 0, buf.length)) > 0) {
				out.write(buf, 0, len);
				md.update(buf, 0, len);
				totalRead += len;
			}
			// Closing before the checks flushes the buffer so the file is complete before it is
			// moved; closeQuietly in the finally covers early failures.
			out.close();
			in.close();
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "Stored Temp Cloud plugin: " + jar.getAbsolutePath());
			}

			// Downloaded filesize is not the same as the expected filesize.
			if (totalRead != info.getFilesize() && info.getFilesize() != 0) {
				throw new Exception("Downloaded filesize does not match. Downloaded: " + totalRead
						+ " expected:" + info.getFilesize());
			}

			final String md5Stored = DigestFormatter.toHexString(md.digest());
			// The case-insensitive compare accepts catalog sums in upper- or lower-case hex.
			if (!StringUtils.equalsIgnoreCase(md5Stored, info.getMd5sum())) {
				throw new Exception("MD5 checksum for downloaded JAR is invalid. downloaded:"
						+ md5Stored + " expected:" + info.getMd5sum());
			}

			// Finally move the file from the tmp directory to the permanent directory
			final File realJar = new File(appContext.getDir("cloudplugins", Context.MODE_PRIVATE), info.getJarname());
			// Commons IO moveFile refuses an existing destination, so the old jar is deleted
			// first.
			if (realJar.exists()) {
				if (!realJar.delete()) {
					throw new Exception("Could not delete file to move temp file over. File:"
							+ realJar.getAbsolutePath());
				}
			}

			FileUtils.moveFile(jar, realJar);

			// Finally return success
			retVal = true;
		} catch (final Exception e) {
			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logErrorWithThrowable(TAG, "Failed to download [" + info.getMain() + "] ", e);
			}
			retVal = false;
		} finally {
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}

		// remove the temporary download if it is still there
		if (jar.exists()) {
			jar.delete();
		}

		return retVal;
	}

	/**
	 * Reconciles web-storage devices with logged-in providers. Existing devices are mapped by
	 * storage type, and each logged-in provider removes its key and has its device created or
	 * updated, then saved. Devices left in the map are signed out unless a login is pending.
	 */
	private void syncDeviceList() throws InterruptedException {

        final DeviceDataModel deviceModel = DeviceDataModel.getInstance();

        final Map<String, Device> currentCloudDevices = new HashMap<String, Device>();
        for (Device device : deviceModel.getDevicesByTransport(SlinkDeviceTransportType.WEB_STORAGE)) {
        	// The map is keyed by storage type, so for two devices with the same type only the
        	// last one is kept.
        	currentCloudDevices.put(device.getWebStorageType(), device);
        }

        final StorageProviderDatabase db = StorageProviderDatabase.getInstance(context);
        final List<StorageProviderInfo> loggedInStorageProviders = db.findLoggedInProviders();
        if (logLevel.value() <= Log.DEBUG) {
        	DebugLog.logDebug(TAG, "::syncDeviceList: Found " + loggedInStorageProviders.size() + " logged in cloud services.");
        }

        for (final StorageProviderInfo storageProvider : loggedInStorageProviders) {
        	Device webStorageDevice = deviceModel.getDeviceByAddress(storageProvider.getSpName());
        	currentCloudDevices.remove(storageProvider.getSpName());

        	if (webStorageDevice == null) {
        		webStorageDevice = new Device(context);
        		webStorageDevice.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);

        		// An empty name is only logged; the device is still built if a device version
        		// exists.
        		if (StringUtils.isEmpty(storageProvider.getSpName())) {
        			if (logLevel.value() <= Log.ERROR) {
        				DebugLog.logError(TAG, "::syncDeviceList:Storage type should not be null here.");
        			}
        		}

        		if (StringUtils.isEmpty(storageProvider.getVersionOnDevice())) {
        			// Storage providers with no version on device haven't been downloaded
        			// yet. Leave them out of the list.
        			continue;
        		}

        		webStorageDevice.setWebStorageType(storageProvider.getSpName());
        		webStorageDevice.setAliasName(storageProvider.getNameKey());
        	}

        	// Also runs for existing devices, so a changed provider name key reaches their alias.
        	webStorageDevice.setAliasName(storageProvider.getNameKey());

        	// Only a device not yet saved (id ≤ 0) is marked signed in; saved devices keep their
        	// sign-in state.
        	if (!webStorageDevice.isWebStorageSignedIn() && webStorageDevice.getId() <= 0) {
            	webStorageDevice.setWebStorageSignedIn(true);
        	}

        	webStorageDevice.setServerSortKey(storageProvider.getSortKey());

            // The state-change broadcast goes out only when save reports success.
            if (webStorageDevice.save()) {
                webStorageDevice.broadcastDeviceStateChange();
            }
        }

        for (final Device oldWebStorageDevice : currentCloudDevices.values()) {

            // A device with a pending login is kept even though no logged-in provider matches it.
            if (oldWebStorageDevice.isLoginPending()) {
            	continue;
            }

        	if (logLevel.value() <= Log.INFO) {
        		DebugLog.logInfo(TAG, " ::syncDeviceList: Removing: storage device: " + oldWebStorageDevice);
        	}
        	new StorageSignInOutHelper(context).signOutOfStorageService(oldWebStorageDevice);
        }
    }

	/**
	 * Requests six icon variants for every provider from the icon helper, passing the reset flag
	 * to each call; the flag is true when forced or when a restart is pending.
	 */
	private void refreshIcons(final boolean force) {
		final boolean resetIcons = (restartPending || force);
		final StorageProviderDatabase db = StorageProviderDatabase.getInstance(context);
		final List<StorageProviderInfo> allProviders = db.findAllProviders();
		final File cacheDir = ServiceRegistry.getService(ASPApplication.class).getCacheDir();
		for (final StorageProviderInfo sp : allProviders) {
			final StorageTypeHelper sigInOut = StorageTypeHelper.getInstance(context);
			sigInOut.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_SMALL, sp.getSpName(), resetIcons);
			sigInOut.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_SMALL_WHITE_THEME, sp.getSpName(), resetIcons);
			sigInOut.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_SMALL_BLACK_THEME, sp.getSpName(), resetIcons);
			sigInOut.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_MED, sp.getSpName(), resetIcons);
			sigInOut.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.ICON_LARGE, sp.getSpName(), resetIcons);
			sigInOut.getWebStorageIcon(cacheDir, StorageTypeHelper.ImgType.LOGO, sp.getSpName(), resetIcons);
		}
	}

	/**
	 * Looks for a running process named like the package that has foreground importance; a null
	 * process list gives false.
	 */
	static boolean isAppInForeground() {
		boolean inForeground = false;
		final Context context = ServiceRegistry.getService(ASPApplication.class);

		final android.app.ActivityManager activityManager = (android.app.ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		final List<android.app.ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
	        final String myPackageName = context.getPackageName();
	        for (final android.app.ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
	            if (appProcess.importance == android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
	            		&& appProcess.processName.equals(myPackageName)) {
					inForeground = true;
					break;
	            }
	        }
        }

		return inForeground;
	}

	/**
	 * Clears the field and the stored key, so the next doSync2 reads 0 and runs whatever its
	 * reason.
	 */
	public final void resetPreviousSyncTime() {
		previousSyncTime = 0;
		savePreviousSyncTime();
	}

	private void savePreviousSyncTime() {
		// commit writes synchronously, so the value is stored when this method returns; a value of
		// 0 removes the key instead of storing it.
		final SharedPreferences.Editor rendererTypePrefsEditor = getSyncPreferences().edit();
		if (previousSyncTime == 0) {
			rendererTypePrefsEditor.remove(PREVIOUS_SYNC_TIME);
		} else {
			rendererTypePrefsEditor.putLong(PREVIOUS_SYNC_TIME, previousSyncTime);
		}
		rendererTypePrefsEditor.commit();
	}

	private SharedPreferences getSyncPreferences() {
		// The preferences file is named after the class's fully qualified name.
		return ServiceRegistry.getService(ASPApplication.class).getSharedPreferences(getClass().getName(), Context.MODE_PRIVATE);
	}

}
