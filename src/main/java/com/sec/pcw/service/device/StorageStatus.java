/*
 * Measures the used and total bytes of the primary external storage and of a removable card with
 * StatFs, and reports them as numbers or as JSON objects with "used" and "total". Each public
 * figure is recomputed on every call from private helpers that read block counts and block sizes.
 * Those helpers use the long-valued StatFs methods on Jelly Bean MR2 and later and the int-valued
 * ones before. A volume that is unmounted, missing or unusable contributes 0, so sums simply leave
 * it out. appContext comes from ServiceRegistry when the class loads and is used only to list
 * storage volumes.
 */
package com.sec.pcw.service.device;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageVolume;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.storage.MflEnvironment;
import com.bridatix.storage.StorageHelper;
import com.sec.pcw.util.DebugLog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class StorageStatus {
    /**
     * Set once at class load; the volume lookups in getSdcardPath and getVolumeMountState build a
     * StorageHelper from it.
     */
    private static final Context appContext;
    private static AspLogLevels.LogLevel logLevel;

    static {
        logLevel = AspLogLevels.LOGLEVEL_GENERAL;
        appContext = (Context) ServiceRegistry.getService(ASPApplication.class);
    }

    /**
     * Compares with "mounted", the value of Environment.MEDIA_MOUNTED; read-only or removed
     * storage counts as not mounted, and every figure for it is 0.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals("mounted");
    }

    /**
     * Multiplies available blocks by the block size as longs. Example: 1,000,000 free blocks of
     * 4096 bytes give 4,096,000,000 bytes, a value beyond int range. Any exception is printed and
     * yields 0.
     */
    private static long getExternalAvailableBytes() {
        long size = 0L;
        try {
            if (isExternalStorageMounted()) {
                File f = Environment.getExternalStorageDirectory();
                StatFs sf = new StatFs(f.getPath());
                long blockSize = 0;
                if (UiUtils.isJellyBeanMr2OrLater()) {
                    blockSize = sf.getBlockSizeLong();
                    size = sf.getAvailableBlocksLong();
                } else {
                    blockSize = (long) sf.getBlockSize();
                    size = (long) sf.getAvailableBlocks();
                }
                size *= blockSize;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Same calculation as the available-bytes helper but over the total block count; only
     * IllegalArgumentException from StatFs is caught here, and it leaves the result at 0.
     */
    private static long getExternalTotalBytes() {
        long size = 0L;
        if (isExternalStorageMounted()) {
            File f = Environment.getExternalStorageDirectory();
            try {
                StatFs sf = new StatFs(f.getPath());
                long blockSize = 0;
                if (UiUtils.isJellyBeanMr2OrLater()) {
                    blockSize = sf.getBlockSizeLong();
                    size = sf.getBlockCountLong();
                } else {
                    blockSize = (long) sf.getBlockSize();
                    size = (long) sf.getBlockCount();
                }
                size *= blockSize;
            } catch (IllegalArgumentException e) {
            }
        }
        return size;
    }

    /**
     * Returns 0 when no separate card is usable; the int block count is widened to long before
     * multiplying so large cards do not overflow.
     */
    private static long getSdcardAvailableBytes() {
        StatFs sf = getSdcardStatFs();
        if (sf == null) {
            return 0L;
        }
        long blockSize;
        if (UiUtils.isJellyBeanMr2OrLater()) {
            long availableBlocks = sf.getAvailableBlocksLong();
            blockSize = sf.getBlockSizeLong();
            return availableBlocks * blockSize;
        }
        int availableBlocks2 = sf.getAvailableBlocks();
        blockSize = (long) sf.getBlockSize();
        return ((long) availableBlocks2) * blockSize;
    }

    /**
     * Returns null unless primary storage is mounted and the card path exists, is writable and
     * differs from the primary storage directory, so storage that is both primary and removable is
     * not counted twice. A StatFs failure also yields null, which isSdcardAvailable depends on.
     */
    private static StatFs getSdcardStatFs() {
        StatFs stat = null;
        if (isExternalStorageMounted()) {
            File sdcard = getSdcardPath();
            if (sdcard.exists() && sdcard.canWrite() && !sdcard.equals(Environment.getExternalStorageDirectory())) {
                try {
                    stat = new StatFs(sdcard.getPath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return stat;
    }

    /**
     * Returns 0 when no separate card is usable; the total is block count times block size,
     * widened to long.
     */
    private static long getSdcardTotalBytes() {
        StatFs sf = getSdcardStatFs();
        if (sf == null) {
            return 0L;
        }
        long blockSize;
        if (UiUtils.isJellyBeanMr2OrLater()) {
            long blockCount = sf.getBlockCountLong();
            blockSize = sf.getBlockSizeLong();
            return blockCount * blockSize;
        }
        int blockCount2 = sf.getBlockCount();
        blockSize = (long) sf.getBlockSize();
        return ((long) blockCount2) * blockSize;
    }

    /**
     * Never returns null: takes the first removable volume (stock volumes name no "sd" subsystem),
     * otherwise a fixed mount path that may not exist.
     */
    public static File getSdcardPath() {
        File sdcard = null;
        try {
            // Above Gingerbread MR1 the first removable volume from StorageHelper is used; older
            // releases ask MflEnvironment. A NoSuchMethodError from either path is logged and
            // falls through to the fixed default below.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                for (StorageVolume volume : new StorageHelper(appContext).getVolumeList()) {
                    if (volume.isRemovable()) {
                        sdcard = new File(volume.getPath());
                        break;
                    }
                }
            } else {
                sdcard = MflEnvironment.getExternalStorageSdDirectory();
            }
        } catch (NoSuchMethodError e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_StorageStatus", "::getSDCardMemeryPath:", e);
            }
        }
        if (sdcard == null) {
            sdcard = new File(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 ? "/mnt/extSdCard" : "/mnt/sdcard/external_sd");
        }
        return sdcard;
    }

    /**
     * "used" is total minus available. Example: total 32,000,000,000 and available 12,000,000,000
     * give used 20,000,000,000. Unmounted storage gives 0 for both fields.
     */
    public static JSONObject getExternalMemoryStatus() {
        JSONObject external = new JSONObject();
        long availableBytes = getExternalAvailableBytes();
        long totalBytes = getExternalTotalBytes();
        try {
            external.put("used", totalBytes - availableBytes);
            external.put("total", totalBytes);
        } catch (JSONException ex) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_StorageStatus", "::getExternalMemoryStatus:" + ex.getLocalizedMessage());
            }
        }
        return external;
    }

    /**
     * Same used/total shape for the removable card; when getSdcardStatFs finds no usable card,
     * both fields are 0.
     */
    public static JSONObject getSdcardMemoryStatus() {
        JSONObject sdcard = new JSONObject();
        long availableBytes = getSdcardAvailableBytes();
        long totalBytes = getSdcardTotalBytes();
        try {
            sdcard.put("used", totalBytes - availableBytes);
            sdcard.put("total", totalBytes);
        } catch (JSONException ex) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_StorageStatus", "::getSdcardMemoryStatus:" + ex.getLocalizedMessage());
            }
        }
        return sdcard;
    }

    /**
     * Sums the primary-storage and card figures: used is each volume's total minus its available
     * bytes, added together, and total is the two totals added.
     */
    public static JSONObject getTotalMemoryStatus() {
        JSONObject total = new JSONObject();
        long externalAvailableBytes = getExternalAvailableBytes();
        long externalTotalBytes = getExternalTotalBytes();
        long sdcardAvailableBytes = getSdcardAvailableBytes();
        long sdcardTotalBytes = getSdcardTotalBytes();
        try {
            total.put("used", (externalTotalBytes - externalAvailableBytes) + (sdcardTotalBytes - sdcardAvailableBytes));
            total.put("total", externalTotalBytes + sdcardTotalBytes);
        } catch (JSONException ex) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_StorageStatus", "::getTotalMemoryStatus:" + ex.getLocalizedMessage());
            }
        }
        return total;
    }

    /**
     * Numeric form of the "used" field of getTotalMemoryStatus, computed from fresh StatFs
     * readings.
     */
    public static long getTotalUsedBytes() {
        long externalAvailableBytes = getExternalAvailableBytes();
        long externalTotalBytes = getExternalTotalBytes();
        long sdcardAvailableBytes = getSdcardAvailableBytes();
        long sdcardTotalBytes = getSdcardTotalBytes();
        return (externalTotalBytes - externalAvailableBytes) + (sdcardTotalBytes - sdcardAvailableBytes);
    }

    public static long getTotalCapacityBytes() {
        return getExternalTotalBytes() + getSdcardTotalBytes();
    }

    /**
     * True exactly when getSdcardStatFs can open a separate, writable, mounted card path.
     */
    public static boolean isSdcardAvailable() {
        return getSdcardStatFs() != null;
    }

    /**
     * Returns 1 if the volume at the given path is mounted, 0 if it is known but not mounted,
     * and -1 if it could not be found.
     */
    public static int getVolumeMountState(String volumePath) {
        try {
            // On Gingerbread MR1 and earlier the search is skipped and -1 is returned. The path
            // match ignores case, and the state query passes the caller's string rather than the
            // volume's own path.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                StorageHelper storageManager = new StorageHelper(appContext);
                for (StorageVolume volume : storageManager.getVolumeList()) {
                    if (volume.getPath().equalsIgnoreCase(volumePath)) {
                        return "mounted".equals(storageManager.getVolumeState(volumePath)) ? 1 : 0;
                    }
                }
            }
        } catch (NoSuchMethodError e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_StorageStatus", "::isVolumeMounted:", e);
            }
        }
        return -1;
    }
}
