/*
 * Chooses where media, cache, files and document folders live, depending on whether the local
 * device syncs to storage other than internal. It also wraps two StorageManager calls through
 * reflection. The folder getters build on resolveStorageRoot, which takes the SD card path from
 * StorageStatus when local sync applies, and otherwise the external storage directory, optionally
 * remapped to a fixed primary path. isLocalSyncEnabled throws IllegalStateException when no local
 * device exists, and resolveStorageRoot calls it every time.
 */
package com.bridatix.storage;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.sec.pcw.service.device.StorageStatus;
import com.sec.pcw.util.DebugLog;

import java.io.File;

/**
 * Aggregates storage manager calls in a single place, reaching hidden
 * Android SDK methods through reflection.
 */
public class StorageHelper {
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	private final static File primaryStorageDir = new File("/storage/sdcard0");
	private final static File emulatedStorageDir = new File("/storage/emulated");

	private final StorageManager storageManager;

	public StorageHelper(final Context context) {
		final Object objectStorageManager = context.getSystemService(Context.STORAGE_SERVICE);
		this.storageManager = (StorageManager) objectStorageManager;
	}

	/**
	 * A failed lookup or invocation is logged and surfaces as NoSuchMethodError. getVolumeState
	 * follows the same pattern.
	 */
	public final StorageVolume[] getVolumeList() {
		try {
			return (StorageVolume[]) StorageManager.class.getMethod("getVolumeList").invoke(this.storageManager);
		} catch (Exception e) {
			if (logLevel.value() <= Log.WARN) {
				DebugLog.logWarningWithThrowable("mfl_MFLStorageManager",  "::getVolumeList:"
						+ "failed to invoke method android.os.storage.StorageManager.getVolumeList", e);
			}
		}
		throw new NoSuchMethodError("android.os.storage.StorageManager.getVolumeList");

	}

	public final String getVolumeState(final String path) {
		try {
			return (String) StorageManager.class.getMethod("getVolumeState", String.class).invoke(this.storageManager, path);
		} catch (Exception e) {
			if (logLevel.value() <= Log.WARN) {
				DebugLog.logWarningWithThrowable("mfl_MFLStorageManager",  "::getVolumeState:"
						+ "failed to invoke method android.os.storage.StorageManager.getVolumeState", e);
			}
		}
		throw new NoSuchMethodError("android.os.storage.StorageManager.getVolumeState");
	}

	/**
	 * True only when sync is enabled and internal storage is not used. For example, sync on with
	 * internal storage gives false.
	 */
	public static boolean isLocalSyncEnabled() {
		final Device localDevice = DeviceDataModel.getInstance().getLocalDevice();
		if (localDevice == null) {
			throw new IllegalStateException("no local device");
		}
		final boolean useInternalStorage = localDevice.isUseInternalStorage();
		return localDevice.isSyncEnabled() && !useInternalStorage;
	}

	public static File getStorageRoot() {
		return resolveStorageRoot(true);
	}

	private static File resolveStorageRoot(final boolean external) {
		File storageRoot;
		if (isLocalSyncEnabled()) {
			// This will get the external sdcard
			storageRoot = StorageStatus.getSdcardPath();
		} else {
			storageRoot = Environment.getExternalStorageDirectory();
			// Emulated storage case, map it to the real storage location.
			if (external && storageRoot.getParentFile().equals(emulatedStorageDir) && primaryStorageDir.exists() && primaryStorageDir.isDirectory()) {
				storageRoot = primaryStorageDir;
			}
		}
		return storageRoot;
	}

	/**
	 * Returns the second external cache dir when local sync is enabled and it exists,
	 * otherwise the first one, falling back to a fixed path when none is available.
	 */
	public static File getCacheDir(Context context) {

		// Entries can be null for volumes that are not available. isLocalSyncEnabled is evaluated
		// last, so it is consulted, and can throw, only when a second directory exists.
		File[] cacheDirs = ContextCompat.getExternalCacheDirs(context);
		File cacheDir;

		if (cacheDirs.length >= 2 && cacheDirs[1] != null && isLocalSyncEnabled()) {
			cacheDir = cacheDirs[1]; // external sdcard (extSdCard)
		} else {
			cacheDir = cacheDirs[0]; // internal sdcard (storage/emulated/0 or sdcard)
		}

		// The fixed fallback path is returned without being created.
		if (cacheDir == null) {
			DebugLog.logDebug("mfl_MFLStorageManager", "WTF!!::getCacheDir:cacheDir is null");
			cacheDir = new File("/sdcard/Android/data/com.samsung.android.sdk.samsunglink/cache");
		}

		if (logLevel.value() <= Log.DEBUG) {
			DebugLog.logDebug("mfl_MFLStorageManager",  "::getCacheDir:"
					+ cacheDir.getAbsolutePath() + "  cacheDirs.length : " + cacheDirs.length);
		}

		return cacheDir;
	}

	public static File getMusicDir() {
		return getMusicDir(true);
	}

	/**
	 * external chooses whether emulated storage is remapped. For example, with sync off and root
	 * /storage/emulated/0, getMusicDir(true) can give /storage/sdcard0/Music while
	 * getMusicDir(false) gives /storage/emulated/0/Music.
	 */
	public static File getMusicDir(final boolean external) {
		return new File(resolveStorageRoot(external), "Music");
	}

	public static File getPhotoDir() {
		return getPhotoDir(true);
	}

	public static File getPhotoDir(final boolean external) {
		return new File(new File(resolveStorageRoot(external), "DCIM"), "Photo");
	}

	public static File getVideoDir(final boolean external) {
		return new File(new File(resolveStorageRoot(external), "DCIM"), "Video");
	}

	public static File getVideoDir() {
		return getVideoDir(true);
	}

	/**
	 * Returns the files dir on the unmapped storage root, creating it if it is missing.
	 */
	public static File getAppFilesDir() {
		// mkdir creates only this last folder level and does nothing if it already exists.
		final File retval = new File(resolveStorageRoot(false), "files");
		retval.mkdir();
		return retval;

	}

	public static File getDocumentsDir() {
		// Uses the unmapped root, as getAppFilesDir does, but does not create the folder.
		return new File(resolveStorageRoot(false), "Documents");
	}

	public static boolean hasEmulatedStorageTarget() {
		final String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
		// An unset variable and a zero-length value both give false.
		return emulatedStorageTarget != null && emulatedStorageTarget.length() > 0;
	}
}
