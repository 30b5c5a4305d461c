package com.bridatix.asp.media;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.media.thumbnail.ThumbnailCacheEntry;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public final class ThumbnailCache {

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_CACHE;

	private static ThumbnailCache instance = null;
	public static boolean debugEnabled = false;

	private File cacheDir;

	public int maxCacheSize = 200 * 1000 * 1000;
	public int normalCacheSize = 100 * 1000 * 1000;

	private volatile long lastCleanTime = 0;

	/**
	 * Holds either a bare ImageInfo, which reserves the slot while a download runs, or a file
	 * entry once stored. attachFile turns the first into the second.
	 */
	private final class CacheEntry {
		public ThumbnailCacheEntry file;
		public ImageInfo info;

		public CacheEntry(ImageInfo info) {
			file = null;
			this.info = info;
		}

		public CacheEntry(ThumbnailCacheEntry info) {
			file = info;
			this.info = null;
		}

		public final void attachFile(File file) {
			this.file = new ThumbnailCacheEntry(info, file);
			info = null;
		}
	}

	private final ReentrantLock lock = new ReentrantLock();
	private final HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>(1000);

	/**
	 * These replace the field initializers: max is 150 * 1024 * 1024 = 157,286,400 bytes, and
	 * normal is 104,857,600.
	 */
	private ThumbnailCache() {
		maxCacheSize = 150 * 1024 * 1024;
		normalCacheSize = 100 * 1024 * 1024;
	}

	public static synchronized ThumbnailCache getInstance(Context context) {
		if (instance == null) {
			instance = new ThumbnailCache();
			instance.cacheDir = context.getDir("thumb_cache", Context.MODE_PRIVATE);
		}

		return instance;
	}

	public final File getCacheDir() {
		return cacheDir;
	}

	private CacheEntry getEntry(String key) {
		return entries.get(key);
	}

	/**
	 * A reserved slot has no file yet and returns null without looking at disk. A stored entry
	 * whose jpg has vanished is dropped. On a miss in memory, both the .jpg and the .info file
	 * must exist to reload it.
	 */
	private ThumbnailCacheEntry getFileLocked(String key) {
		lock.lock();
		try {
			CacheEntry entry = getEntry(key);
			if (entry != null) {
				ThumbnailCacheEntry file = entry.file;
				if (file != null && (file.getFile() == null || !file.getFile().exists())){
					DebugLog.logError("mfl_AspThumbnailCache", "lckGetFileImageInfo: no jpg file => delete item " + key);
					entries.remove(key);
					file = null;
				}
				return file;
			} else {
				// we don't have the entry in memory, but we may have it on disk.
				File file = getImageFile(key);
				File infoFile = getInfoFile(key);

				if (file.exists() && infoFile.exists()) {
					ThumbnailCacheEntry ce = new ThumbnailCacheEntry(infoFile, file);
					CacheEntry newEntry = new CacheEntry(ce);
					entries.put(key, newEntry);
					return ce;
				}

				return null;
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A reserved slot counts as present, not absent.
	 */
	private boolean isAbsent(String key) {
		lock.lock();
		try {
			CacheEntry entry = getEntry(key);
			if (entry == null) {
				return true;
			} else {
				return false;
			}
		} finally {
			lock.unlock();
		}
	}

	private boolean reserveEntry(String key, ImageInfo info) {
		// An entry needs to be reserved when something is about to be stored
		// in that slot. Once something is reserved, someone else cannot reserve
		// the same slot until it is cleared using removeEntry.
		lock.lock();
		try {
			CacheEntry entry = getEntry(key);
			if (entry != null) {
				return false;
			}
			entry = new CacheEntry(info);
			entries.put(key, entry);
		} finally {
			lock.unlock();
		}
		return true;
	}

	private ThumbnailCacheEntry peekFile(String key) {
		lock.lock();
		try {
			CacheEntry entry = getEntry(key);
			if (entry != null && entry.file != null) {
				return entry.file;
			}
			return null;
		} finally {
			lock.unlock();
		}
	}

	private ThumbnailCacheEntry storeFile(String key, ImageInfo info, File file) {
		lock.lock();
		try {
			CacheEntry e = getEntry(key);
			if (e != null) {
				e.info = info;
				e.attachFile(file);
			} else {
				e = new CacheEntry(info);
				e.attachFile(file);
				entries.put(key, e);
			}
			return e.file;
		} finally {
			lock.unlock();
		}
	}

	private void removeEntry(String key) {
		lock.lock();
		try {
			entries.remove(key);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The jpg is deleted only when the .info file exists.
	 */
	private void deleteFiles(String key) {
		File infoFile = getInfoFile(key);
		if (infoFile != null && infoFile.exists()) {
			File jpegFile = getImageFile(key);
			try {
				infoFile.delete();
				jpegFile.delete();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static void initialize() {

	}

	public final void removeByDevice(int device_id_to_remove) {
		if (entries != null && !entries.isEmpty()) {
			lock.lock();
			try {
				// For each entry in the cache, determine the device
				// associated with the thumbnail. If that device is
				// the one we are removing, delete the entry from the cache.
				Iterator<Map.Entry<String, CacheEntry>> it = entries.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, CacheEntry> entry = it.next();
					String key = entry.getKey();
					CacheEntry cacheEntry = entry.getValue();
					// Reserved slots have no file and are skipped here.
					if (cacheEntry != null && cacheEntry.file != null) {
						ImageInfo info = cacheEntry.file.getInfo();
						if (info != null && info.getDeviceId() == device_id_to_remove) {
							deleteFiles(key);
							it.remove();
						}
					}
				}
			} finally {
				lock.unlock();
			}
		}
	}

	public final ThumbnailCacheEntry getFile(ImageInfo info) {
		return getFileByKey(keyFor(info));
	}

	public final ThumbnailCacheEntry getFileById(long contentId, int mediaType) {
		return getFileByKey(makeKey(contentId, mediaType));
	}

	/**
	 * Touching lastModified keeps recently used thumbnails last in the oldest-first order used by
	 * cleanOversizeCache.
	 */
	private ThumbnailCacheEntry getFileByKey(String key) {
		ThumbnailCacheEntry result = getFileLocked(key);
		if (result == null || result.getInfo() == null || result.getFile() == null || !result.getFile().exists()) {
			result = null;
		} else {
			// Touch the file when it is accessed from the cache.
			result.getFile().setLastModified(System.currentTimeMillis());

			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_AspThumbnailCache", "::getFile:File cache hit for key" + key);
			}
		}
		return result;
	}

	public final ThumbnailCacheEntry putFile(ImageInfo info, InputStream is, long contentLength) {
		ThumbnailCacheEntry result = null;
		String key = keyFor(info);

		// Check to see if the entry exists already.
		// If it does not, we are the first one here. Go ahead and store
		// this entry we received. That way we will allow other threads that
		// hit this lock afterwards to check the cache for the result of our work.
		if (!reserveEntry(key, info)) {
			// This entry is already reserved. Wait a while watching
			// for this key to appear in the file cache. If it does
			// appear, our work is done. If it disappears, the work we were
			// waiting on has failed and we need to try to download the
			// same thumbnail again.
			boolean success = false;
			DebugLog.logInfo("mfl_AspThumbnailCache", "::putFile wait for previous work on " + key);
			// Polls up to 10 times, 500 ms apart, so about 5 s. If the slot is still reserved by
			// someone else after that, this thread downloads anyway. An interrupted sleep gives up
			// with null.
			int sleepTimeMS = 500;
			int retries = 10;
			int i = 0;
			while (i < retries) {
				result = peekFile(key);
				if (result != null) {
					DebugLog.logInfo("mfl_AspThumbnailCache", "::putFile done previous work on " + key);
					success = true;
					break;
				} else if (isAbsent(key)) {
					// See if we can reserve the entry.
					// If not, someone else has beat us to it and that's
					// ok. If we can, we can try to download it.
					if (reserveEntry(key, info)) {
						DebugLog.logInfo("mfl_AspThumbnailCache", "::putFile previous work deleted and redownload "
								+ key);
						result = null;
						break;
					} else {
						DebugLog.logInfo("mfl_AspThumbnailCache", "::putFile previous work deleted but can't redownload "
								+ key);
						return null;
					}
				}

				try {
					Thread.sleep(sleepTimeMS);
					++i;
				} catch (Exception e) {
					return null;
				}
			}

			if (success)
				return result;
		}

		// Ok, we were the first one here for this key.. store it.
		File tempFile = getImageFile("temp" + Thread.currentThread().getId());
		File finalFile = getImageFile(key);
		boolean error = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(tempFile);
			try {
				int n = 0;
				byte[] data = new byte[4096];
				long totallen = 0;
				// A negative contentLength reads to end of stream. Otherwise reading stops once
				// contentLength bytes have arrived. A contentLength of 0 reads nothing, and the
				// empty file then fails decoding below.
				while (n >= 0 && (totallen < contentLength || contentLength < 0)) {
					n = is.read(data);
					if (n > 0) {
						totallen += n;
						fos.write(data, 0, n);
					}
				}

				// A stream that ends before a positive contentLength is treated as a failed
				// download.
				if (totallen < contentLength && contentLength > 0) {
					throw new IOException("Invalid length read from input stream.");
				}
			} catch (IOException e) {
				error = true;
				if (logLevel.canLog(Log.ERROR)) {
					DebugLog.logErrorWithThrowable("mfl_AspThumbnailCache", "::putFile Error reading from stream for "
							+ info, e);
				}
			}
		} catch (IOException e) {
			error = true;
			if (logLevel.canLog(Log.ERROR)) {
				DebugLog.logErrorWithThrowable("mfl_AspThumbnailCache", "::putFile Error reading from stream for "
						+ info, e);
			}
			// If this fails, we'll clean up the temp file below.
		} finally {
			IOUtils.closeQuietly(fos);
		}

		// Decode the bounds of this bitmap in order to fill out the height
		// and width in the ImageInfo.
		if (!error) {
			// WARNING! Need a new image info here since we're modifying
			// what comes in. The ImageInfo that comes in could be modified
			// elsewhere.
			ImageInfo infoWithDimensions = new ImageInfo(info);
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				// inJustDecodeBounds reads only the dimensions, without allocating the bitmap.
				// Anything that is not a decodable image is treated as an error and never cached.
				BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
				if (options.outWidth > 0 && options.outHeight > 0) {
					infoWithDimensions.setThumbWidth(options.outWidth);
					infoWithDimensions.setThumbHeight(options.outHeight);
					info = infoWithDimensions;
				} else {
					throw new IOException("Unable to decode bounds from newly downloaded image.");
				}
			}catch (Exception e) {
				if (logLevel.canLog(Log.ERROR)) {
					DebugLog.logErrorWithThrowable("mfl_AspThumbnailCache", "::putFile Error for " + infoWithDimensions, e);
				}
				error = true;
			}
		}

		if (!error) {
			// Any older copy must be removed first. If it cannot be deleted, the new file is
			// discarded.
			if (!finalFile.exists() || finalFile.delete()) {
				try {
					FileUtils.moveFile(tempFile, finalFile);
				} catch (IOException e) {
					DebugLog.logErrorWithThrowable("mfl_AspThumbnailCache",
							"::putFile Error moving temp file for " + info, e);
					error = true;
				}
			} else {
				error = true;
			}
		}

		if (error) {
			if (tempFile != null && tempFile.exists())
				tempFile.delete();

			// A stored entry is kept when an earlier good copy is on disk, so a failed refresh
			// leaves an existing thumbnail reachable.
			if (!finalFile.exists() || peekFile(key) == null) {
				removeEntry(key);
			}
		} else {
			ObjectOutputStream os = null;
			FileOutputStream fs = null;
			try {
				// Write the ThumbnailCacheEntry's ImageInfo to disk.
				fs = new FileOutputStream(getInfoFile(key));
				os = new ObjectOutputStream(fs);
				os.writeObject(info);
			}
			catch (Exception e)
			{
				/* keep the memory entry */
			}
			finally {
				IOUtils.closeQuietly(os);
				IOUtils.closeQuietly(fs);
			}

			// Now add this to the file cache.
			if (finalFile != null) {
				if (logLevel.value() <= Log.VERBOSE) {
					DebugLog.logVerbose("mfl_AspThumbnailCache", "::putFile:Adding to fileCache for " + info);
				}
				result = storeFile(key, info, finalFile);
			}
		}

		return result;
	}

	private File getInfoFile(String key) {
		// Keys look like mediaType_contentId, e.g. "1_42" maps to 1_42.info and 1_42.jpg in
		// cacheDir.
		return new File(cacheDir, key + ".info");
	}

	private File getImageFile(String key) {
		return new File(cacheDir, key + ".jpg");
	}

	public final void remove(ImageInfo info) {
		String key = keyFor(info);
		deleteFiles(key);
		removeEntry(key);
	}

	public final void clear() {
		try {
			lock.lock();
			try {
				entries.clear();
			} finally {
				lock.unlock();
			}
			FileUtils.cleanDirectory(cacheDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String keyFor(ImageInfo info) {
		return makeKey(info.getContentId(), info.getMediaType());
	}

	private static String makeKey(long contentId, int mediaType) {
		return mediaType + "_" + contentId;
	}

	/**
	 * Counts only regular files directly in cacheDir. If listing throws, the sum so far is
	 * returned.
	 */
	private long getDataSize() {
		final String path = cacheDir.getAbsolutePath();

		long totalFileSize = 0;
		try {
			File[] files = new File(path).listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						continue;
					}
					totalFileSize += file.length();
					continue;
				}
			}
		} catch (Exception e) {
			DebugLog.logError("mfl_AspThumbnailCache", "error during getThumbnailCacheDataSize e=" + e);
			return totalFileSize;
		}

		return totalFileSize;
	}

	/**
	 * Runs cleanup at most once per five minutes. It returns true when cleanup ran, not when the
	 * cache was oversize.
	 */
	public final boolean isOversizeCheckDue() {
		final long nFiveMinutes = 5 * 60 * 1000;
		final long nCurTime = System.currentTimeMillis();

		DebugLog.logInfo("INFO", "checkOversizeCacheInterval nCurTime=" + nCurTime);

		if (lastCleanTime + nFiveMinutes < nCurTime) {
			cleanOversizeCache();
			return true;
		}
		return false;
	}

	private synchronized boolean cleanOversizeCache() {
		final long start = System.currentTimeMillis();
		// Set before the size check, so even a cleanup that finds nothing to do pushes the next
		// one back five minutes.
		lastCleanTime = start;

		long nTotalFileSize = getDataSize();
		// Nothing is deleted below maxCacheSize. Once over, files are removed until the total
		// falls to normalCacheSize.
		if (nTotalFileSize < maxCacheSize) {
			DebugLog.logInfo("mfl_AspThumbnailCache", "cleanOversizeCache: no need to delete cache files nTotalSize="
					+ nTotalFileSize);
			return true;
		}

		DebugLog.logInfo("INFO", "cleanOversizeCache: start job nTotalSize=" + nTotalFileSize + ", normalSize="
				+ normalCacheSize);

		final String path = cacheDir.getAbsolutePath();
		int nLoopCount = 0;
		try {
			File[] files = new File(path).listFiles();

			if (files == null) {
				DebugLog.logInfo("mfl_AspThumbnailCache", "cleanOversizeCache: no thumbnail cache files return without clean");
				return true;
			}

			// Sorted oldest lastModified first, so least recently touched thumbnails go first.
			// Temp files are counted and may be deleted too.
			Arrays.sort(files, new Comparator() {
				public final int compare(Object o1, Object o2) {
					File f1 = (File) o1;
					File f2 = (File) o2;
					Long f1Modified = f1.lastModified();
					Long f2Modified = f2.lastModified();
					return (f1Modified.compareTo(f2Modified));
				}
			});
			for (final File file : files) {
				if (!file.isDirectory()) {
					String fileName = file.getName();
					nTotalFileSize -= file.length();

					file.delete();

					// Only deleting a .info file drops the memory entry. A deleted .jpg leaves its
					// entry, which getFileLocked removes on the next lookup because the file is
					// missing.
					int infoIndex = fileName.indexOf(".info");
					if (infoIndex > 0) {
						String infoKey = fileName.substring(0, infoIndex);
						removeEntry(infoKey);
					}
				}
				nLoopCount++;

				final long nowTime = System.currentTimeMillis();
				// Deletion stops at normal size, or after 10 s from the start even if the cache is
				// still oversize.
				if (nTotalFileSize > normalCacheSize && nowTime <= start + 10000)
					continue;
				break;
			}
		} catch (Exception e) {
			DebugLog.logError("mfl_AspThumbnailCache", "error during CheckCacheBackgroudJob e=" + e);
		}

		DebugLog.logInfo("INFO", "cleanOversizeCache reducing job done nLoopCount=" + nLoopCount + ", Size="
				+ nTotalFileSize);
		return true;
	}

}
