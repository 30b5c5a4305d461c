/*
 * Creates the CloudStorageSync implementation for a storage provider. It first tries a plugin jar
 * in the app's private "cloudplugins" directory, loaded with a DexClassLoader, and falls back to
 * the app's own class path. Loaders are cached per jar file behind weak references, so a loader is
 * reused only while something else still holds it. isPluginLoaded only asks that cache. Each
 * non-null result gets the application context before it is returned.
 */
package com.bridatix.asp.cloudstorage;

import android.content.Context;
import android.util.Log;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.services.StorageProviderInfo;
import com.sec.pcw.util.DebugLog;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public final class DynamicCloudStorageLoader {
	/**
	 * Keyed by the plugin file; once a loader is garbage collected, its entry stays here but get()
	 * returns null until cacheLoader overwrites it.
	 */
	private static final HashMap<File, WeakReference<DexClassLoader>> loaderCache = new HashMap<File, WeakReference<DexClassLoader>>();
    private static final String TAG = "mfl_DynamicCloudStorageLoader";
	/**
	 * Messages are written only when this level's value is at or below the android.util.Log
	 * priority of the message, e.g. errors when value() <= Log.ERROR.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CLOUD;

	public static boolean isPluginLoaded(StorageProviderInfo storageProviderInfo, Context context) {
		final String jarName = (storageProviderInfo != null) ? storageProviderInfo.getJarname() : null;
		// A null provider and a null or empty jar name both return false here without touching the
		// plugin directory.
		if (StringUtils.isEmpty(jarName)) {
			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logError(TAG, "::newInstanceOf: Cannot load plugin becuase jar name is empty");
			}
			return false;
		} else {
			// A lookup only: true just after createSync cached a loader for the same path and
			// while that loader has not been collected.
			return getCachedLoader(new File(context.getDir("cloudplugins", Context.MODE_PRIVATE), jarName)) != null;
		}
	}

	/**
	 * Null covers both a file never cached and a loader already collected; static synchronized, so
	 * it never interleaves with cacheLoader or createSync.
	 */
	private synchronized static DexClassLoader getCachedLoader(File apkFile) {
		WeakReference<DexClassLoader> loaderRef = loaderCache.get(apkFile);
		return (loaderRef != null) ? loaderRef.get() : null;
	}

	private synchronized static void cacheLoader(File apkFile, DexClassLoader loader) {
		loaderCache.put(apkFile, new WeakReference<DexClassLoader>(loader));
	}
	
	public synchronized static CloudStorageSync createSync(StorageProviderInfo storageProviderInfo, Context context) {

		if (storageProviderInfo == null) {
			return null;
		}

		final File cloudPluginDir = context.getDir("cloudplugins", Context.MODE_PRIVATE);

		CloudStorageSync storageSync = null;
		final String jarName = storageProviderInfo.getJarname();
		// Without a jar name the plugin step is skipped and only the class-path fallback runs.
		if (StringUtils.isNotEmpty(jarName)) {

			final File apkFile = new File(context.getDir("cloudplugins", Context.MODE_PRIVATE), jarName);
			if (apkFile.exists()) {

				/**
				 * Only load plugins built against this interface version.
				 */
				if (storageProviderInfo.getApiOnDevice() == CloudStorageSync.CLOUD_INTERFACE_VERSION) {

					try {
						DexClassLoader classLoader = getCachedLoader(apkFile);
						if (classLoader == null) {
							// The parent is the app's class loader, so CloudStorageSync resolves
							// to the app's own type and the cast below works.
							classLoader = new DexClassLoader(apkFile.getAbsolutePath(), cloudPluginDir.getAbsolutePath(), null, context.getClassLoader());
							// Cached before the main class is loaded, so the loader is kept even
							// when loading that class fails.
							cacheLoader(apkFile, classLoader);
						}

						//Load the main class from the plugin
						final Class<?> storageGatewayClass = classLoader.loadClass(storageProviderInfo.getMain());
						// Needs a public no-argument constructor; a missing one, or a class not
						// implementing CloudStorageSync, lands in the Throwable catch.
						storageSync = (CloudStorageSync) storageGatewayClass.newInstance();
					} catch (ClassNotFoundException cnfe) {
						// Logged at debug level only; the null result sends control to the
						// class-path fallback.
						storageSync = null;
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebug(TAG, "Plugin [" + jarName + "] not available. Will try again.");
						}
					
					} catch (Throwable e) {
						storageSync = null;
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebugWithThrowable(TAG, "Failed to load [" + jarName + "].", e);
						}
					}
				} else if (logLevel.value() <= Log.ERROR) {
					DebugLog.logError(TAG, "::newInstanceOf: Skipped dynamic plugin loading because API version does not match.");
				}
			} else {

				if (logLevel.canLog(Log.ERROR)) {
					DebugLog.logError(TAG, "::newInstanceOf: Skipped dynamic plugin loading because jar file does not exist.");
				}
			}
		}

		// Reached with no jar name, no jar file, an API version mismatch or any plugin load
		// failure.
		if (storageSync == null) {
			storageSync = loadFromClasspath(storageProviderInfo);
		}

		if (storageSync != null) {
			storageSync.setApplicationContext(context.getApplicationContext());
		}

		return storageSync;
	}

	/**
	 * Class.forName uses this class's own loader; any Exception is logged and gives null, while an
	 * Error propagates to the caller.
	 */
	private static CloudStorageSync loadFromClasspath(StorageProviderInfo storageProviderInfo) {
		CloudStorageSync storageSync = null;
		try {
			//Try to load the main class from the app's own class path
			final Class<?> storageGatewayClass = Class.forName(storageProviderInfo.getMain());
			storageSync = (CloudStorageSync) storageGatewayClass.newInstance();

			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "Loaded [" + storageProviderInfo.getMain() + "] from classpath.");
			}
		} catch (Exception e) {
			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logErrorWithThrowable(TAG, "Failed to load \"" + storageProviderInfo.getMain() + "] from class path.", e);
			}
		}
		return storageSync;
	}

}
