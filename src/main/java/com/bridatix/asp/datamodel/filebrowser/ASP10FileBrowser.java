/*
 * Pages one remote directory listing into memory in windows of up to 100 entries, requested as
 * JSON from a device files API and optionally read from and written to a local response cache
 * keyed by request path and parameters. loadDirectory resets state and fetches the first window;
 * fetchFile and checkNextWindow pull further windows on demand, each request carrying the name of
 * the last loaded entry. loadDirectory, checkNextWindow and fetchFile take a reentrant lock before
 * calling fetchNextWindow, which parses entries into files, updates count, the parent and the
 * current directory, and compares revision numbers to detect remote changes. Media ids the server
 * leaves undecided are looked up in a local media content provider by device, mime type, size and
 * name.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.SortOrderMapper;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileException;
import com.bridatix.asp.common.datamodel.ASPFileSelectionHelper;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.calls.IntegerStateCallHandler;
import com.bridatix.asp.datamodel.filebrowser.ASP10File.ASP10FileSystemType;
import com.bridatix.asp.nts.NonOkHttpResponseException;
import com.bridatix.asp.nts.NtsUtils;
import com.samsung.android.sdk.samsung.CacheManager;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.sec.pcw.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one directory at a time; calling loadDirectory again replaces the listing, counts,
 * selection helper and revision state.
 */
public class ASP10FileBrowser implements ASPFileBrowser {

	/**
	 * Compared with android.util.Log priority constants to gate the verbose and debug logging
	 * below.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Sent as maxItems on each request; fetchFile also divides by it to estimate how many windows
	 * it needs.
	 */
	private static final int BASIC_SERVER_WINDOW_SIZE = 100;

	// results of fetchNextWindow
	private static final int RET_CACHE_MISS = 0;
	/**
	 * Only this value makes loadDirectory keep pulling cached windows, and checkNextWindow later
	 * runs a revision check.
	 */
	private static final int RET_CACHE_HIT = 1;
	/**
	 * Returned when the synthetic device roots were built instead of sending a request.
	 */
	private static final int RET_DEVICE_ROOT = 2;
	/**
	 * Shares value 0 with RET_CACHE_MISS, as does the next constant, so callers comparing against
	 * RET_CACHE_HIT treat all three alike.
	 */
	private static final int RET_FILE_LIST_CHANGED = 0;
	private static final int RET_DIR_LIST_DIRTY_DETECTED = 0;

	/**
	 * Default for a missing "mediaId" key; any entry ending with this value is looked up locally
	 * by guessMediaIdLocally.
	 */
	private static final long MEDIA_ID_NOT_DECIDED = -10L;

	private final Device device;
	/**
	 * Mutated by fetchNextWindow, which rewrites its path, name, special type and parent from each
	 * response.
	 */
	private ASP10File currentDirectory;
	private ASP10File parentDirectory;

	private ASPFileSortType sortType;
	private String searchQuery;

	/**
	 * Revision taken from the first window while the cache is disabled; later windows must report
	 * the same value.
	 */
	private long dirRevision;
	/**
	 * Revision of the cache entry last read, or of the last response stored; zero means no usable
	 * cache entry.
	 */
	private long cachedRevision;

	/**
	 * Readable path decoded from the response's base64 "path" and prefixed with the computer or
	 * device name.
	 */
	private String currentPath;

	/**
	 * Total entries reported as "totalCount", reduced by one for a parent entry; exceeds
	 * files.size() until every window is loaded.
	 */
	private int count;

	/**
	 * Loaded entries in response order, or reordered by sortFiles; positions match those used by
	 * selectionHelper.
	 */
	private final List<ASP10File> files = new ArrayList<ASP10File>();

	/**
	 * Checked by fetchFile's loop; set by destroy() and on a revision mismatch, cleared by
	 * loadDirectory.
	 */
	private boolean destroyed;

	private final Lock lock = new ReentrantLock();

	private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>();

	/**
	 * Created on the first successful window, sized to count; replaced when a ".." entry lowers
	 * count, which drops marks made on the earlier helper.
	 */
	private ASPFileSelectionHelper selectionHelper;

	/**
	 * True only inside loadDirectory, so the first window records its revision instead of
	 * comparing it.
	 */
	private boolean initializing = false;

	private boolean nameSortEnabled;
	/**
	 * Non-null only when name sorting is enabled and the sort type is by name; SECONDARY strength
	 * ignores case differences but not accents.
	 */
	private Collator collator;

	/**
	 * Incremented by every failed fetch and reset to zero by a successful one.
	 */
	private int failureCount = 0;

	/**
	 * Orders directories before files, then entries with a special type before those without, then
	 * by collation key, with a null key first; two special-typed entries compare equal so the
	 * stable Collections.sort keeps their order.
	 */
	private static final Comparator<ASP10File> ascComparator = new Comparator<ASP10File>() {
		@Override
		public int compare(ASP10File lhs, ASP10File rhs) {
			// Stays -1 when the left entry has a special type and the right has none, or when both
			// sort keys are null.
			int retVal = -1;

			final boolean leftIsDir = lhs.isDirectory();
			final boolean rightIsDir = rhs.isDirectory();

			if (leftIsDir && !rightIsDir) {
				retVal = -1;
			} else if (!leftIsDir && rightIsDir) {
				retVal = 1;
			} else {
				final ASPFileSpecialType leftSpecialType = lhs.getSpecialType();
				final ASPFileSpecialType rightSpecialType = rhs.getSpecialType();

				if (leftSpecialType == null) {
					if (rightSpecialType != null) {
						retVal = 1;
					} else {
						final CollationKey l_CollationKey = lhs.getSortKey();
						final CollationKey r_CollationKey = rhs.getSortKey();

						if (l_CollationKey != null || r_CollationKey != null) {
							if (l_CollationKey == null) {
								retVal = -1;
							}
							else if (r_CollationKey == null) {
								retVal = 1;
							}
							else {
								retVal = l_CollationKey.compareTo(r_CollationKey);
							}
						}
					}
				} else if (rightSpecialType != null) {
					retVal = 0;
				}
			}

			return retVal;
		}
	};

	/**
	 * Uses the ascending rules with lhs and rhs swapped everywhere, so every level reverses: files
	 * before directories, plain entries before special ones, names descending. Example:
	 * directories "a" and "b" plus file "c" sort a, b, c ascending and c, b, a here.
	 */
	private static final Comparator<ASP10File> descComparator = new Comparator<ASP10File>() {
		@Override
		public int compare(ASP10File lhs, ASP10File rhs) {
			int retVal = -1;

			final boolean leftIsDir = rhs.isDirectory();
			final boolean rightIsDir = lhs.isDirectory();

			if (leftIsDir && !rightIsDir) {
				retVal = -1;
			} else if (!leftIsDir && rightIsDir) {
				retVal = 1;
			} else {
				final ASPFileSpecialType leftSpecialType = rhs.getSpecialType();
				final ASPFileSpecialType rightSpecialType = lhs.getSpecialType();

				if (leftSpecialType == null) {
					if (rightSpecialType != null) {
						retVal = 1;
					} else {
						final CollationKey l_CollationKey = rhs.getSortKey();
						final CollationKey r_CollationKey = lhs.getSortKey();

						if (l_CollationKey != null || r_CollationKey != null) {
							if (l_CollationKey == null) {
								retVal = -1;
							}
							else if (r_CollationKey == null) {
								retVal = 1;
							}
							else {
								retVal = l_CollationKey.compareTo(r_CollationKey);
							}
						}
					}
				} else if (rightSpecialType != null) {
					retVal = 0;
				}
			}

			return retVal;
		}
	};

	@Override
	public ASPFile getCurrentDirectory() {
		return currentDirectory;
	}

	/**
	 * Blocking access: may fetch further windows under the lock until index is loaded.
	 */
	@Override
	public ASPFile getFile(int index) throws InterruptedException, IOException {
		return fetchFile(index);
	}

	@Override
	public ASPFile getFileNonBlocking(int index) {
		return (index < files.size() ? files.get(index) : null);
	}

	@Override
	public ASPFile getParentDirectory() {
		return parentDirectory;
	}

	@Override
	public void init(ASPFile startingDirectory, ASPFileSortType sortType, String searchText, boolean useSearchCache) throws InterruptedException, IOException {
		loadDirectory((ASP10File) startingDirectory, sortType, searchText);
	}

	/**
	 * cacheEnabled is static, so once any instance finds a file at the fixed path the cache stays
	 * on for every later instance; nothing here turns it off again.
	 */
	public ASP10FileBrowser(Device device, Context context) {
		this.device = device;
		this.context = context;
		if (!cacheEnabled) {
			File f = new File("/mnt/sdcard/SL_FILE");
			if (f.exists())
				cacheEnabled = true;
		}
	}

	/**
	 * Note: Call this only if this file browser will be used for displaying an alphabetically sorted file browser. See
	 * the code to see what impact this has, but generally it's a bad idea to call it unless you need it.
	 */
	public final void enableNameSorting() {
		nameSortEnabled = true;
	}

	public static boolean cacheEnabled = false;
	/**
	 * Compared with CacheManager.getCheckTime during a revision check; a smaller value skips the
	 * request and reports a cache hit.
	 */
	public static long lmtCheckThreshold = 30;

	private Context context = null;

	/**
	 * Runs under the lock; the three check flags are reset first so stale results from a previous
	 * directory don't leak into checkNextWindow.
	 */
	public final void loadDirectory(ASP10File dir, ASPFileSortType sortType, String searchText)
			throws InterruptedException, IOException {
		int nReturnValue = 0;
		lock.lockInterruptibly();
		this.windowResult = 0;
		this.remoteDirChanged = false;
		this.lmtCheckPending = false;
		try {
			// A null directory means the device root; on an SPC device it is marked
			// HOMESYNC_FAKE_ROOT so fetchNextWindow builds the three device roots without a
			// request.
			if (dir == null) {
				dir = new ASP10File();
				dir.markDirectory();
				parentDirectory = null;
				if (this.device.getPhysicalType() == SlinkDevicePhysicalType.SPC) {
					dir.setFileSystemType(ASP10FileSystemType.HOMESYNC_FAKE_ROOT);
				}
			} else {
				parentDirectory = dir.getParent();
			}

			currentDirectory = dir;
			this.sortType = sortType;
			searchQuery = searchText;

			files.clear();

			// The collator must exist before fetching because sort keys are computed while entries
			// are parsed.
			if (nameSortEnabled && isNameSort()) {
				collator = Collator.getInstance(Locale.getDefault());
				collator.setStrength(Collator.SECONDARY);
			}
			else {
				collator = null;
			}

			currentPath = null;
			destroyed = false;
			selectionHelper = null;
			dirRevision = 0;

			initializing = true;

			DebugLog.logInfo("INFO", "directory.getUri()=" + dir.getPath());
			if (dir.getPath() != null) {
				if (this.device != null) {
					if (this.device.getPhysicalType() == SlinkDevicePhysicalType.PC && dir.getPath().equals("ROOT")) {
						DebugLog.logInfo("INFO", "its' PC!!!");
					}
				}
			}

			// If the first fetch fails with an IOException, this restarts from an empty path and,
			// each time the response names a parent, climbs to it and fetches again until a window
			// reports no parent.
			if ("mycomputer".equals(dir.getPath())) {
				try {
					nReturnValue = fetchNextWindow(false, false);
				} catch (IOException ie) {
					currentDirectory = new ASP10File();
					currentDirectory.markDirectory();

					parentDirectory = null;
					boolean b_done = false;
					while (!b_done) {
						nReturnValue = fetchNextWindow(false, false);
						if (parentDirectory == null) {
							b_done = true;
						} else {
							currentDirectory = parentDirectory;
							files.clear();
							parentDirectory = null;
						}
					}
				}
			} else {
				nReturnValue = fetchNextWindow(false, false);
			}

			// While windows come from cache and entries remain, keeps reading cached windows;
			// useCache=true makes a miss return RET_CACHE_MISS instead of going to the network,
			// which ends the loop.
			while (RET_CACHE_HIT == nReturnValue && getCount() > getCurrentSize2()) {
				nReturnValue = fetchNextWindow(false, true);
			}

			initializing = false;
		} finally {
			lock.unlock();
		}
		 DebugLog.logInfo("INFO", "ASP20FileBrowser Init");
		// Stored after the lock is released; checkNextWindow and checkNeedBackgroundJob read it to
		// decide on a revision check.
		this.windowResult = nReturnValue;
	}

	/**
	 * Builds one synthetic root per file system type, pairing it by index with the matching
	 * special type, and reports exactly three entries with no parent.
	 */
	private void initDeviceRoots() {
		files.clear();
		ASP10FileSystemType fileSystemType[] = { ASP10FileSystemType.ASP_DEVICE, ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL,
				ASP10FileSystemType.HOMESYNC_DEVICE_SECURED };
		ASPFileSpecialType specialType[] = { ASPFileSpecialType.HOMESYNC_SHARED, ASPFileSpecialType.HOMESYNC_PERSONAL,
				ASPFileSpecialType.HOMESYNC_PRIVATE };

		for (int i = 0; i < fileSystemType.length; i++) {
			ASP10File root = new ASP10File();
			root.markDirectory();
			root.setFileSystemType(fileSystemType[i]);
			root.setName(fileSystemTypeName(fileSystemType[i]));
			root.setParent(currentDirectory);
			root.setSpecialType(specialType[i]);

			files.add(root);
		}
		this.parentDirectory = null;
		this.count = fileSystemType.length;
	}

	public final int getFailureCount() {
		return failureCount;
	}

	/**
	 * Reorders only the loaded entries, and only when name sorting is enabled and the sort is by
	 * name.
	 */
	public final void sortFiles() {
		if (nameSortEnabled && isNameSort()) {
			final Comparator<ASP10File> comparator = (sortType == ASPFileSortType.NAME_ASC) ? ascComparator : descComparator;

			Collections.sort(files, comparator);
		}
	}

	/**
	 * Number of loaded entries; compared against getCount() to tell whether more windows remain.
	 */
	public final int getCurrentSize2() {
		return this.files != null ? this.files.size() : 0;
	}

	public final void notifyObservers() {
		for (final DataSetObserver observer : observers) {
			observer.onInvalidated();
		}
	}

	/**
	 * If entries remain, fetches the next window; otherwise, if the last window came from cache,
	 * runs a revision check whose return value is discarded. Returns true when all entries are
	 * loaded or the check found the remote directory changed.
	 */
	public final boolean checkNextWindow() throws InterruptedException, IOException {
		boolean bIsFull = false;
		lock.lockInterruptibly();
		try {
			if (getCount() > getCurrentSize2()) {
				windowResult = fetchNextWindow(false, false);
				DebugLog.logInfo("URLINFO", "checkNextWindow getCount() > getCurrentSize() cache=" + windowResult);
			} else if (windowResult == RET_CACHE_HIT) {
				lmtCheckPending = true;
				fetchNextWindow(true, false);
				DebugLog.logInfo("URLINFO", "checkNextWindow isDuringLMTCheck=true isRemoteDirChanged=" + remoteDirChanged
						+ ",getCount=" + getCount() + ",getCurrentSize=" + getCurrentSize2());
			}
		} finally {
			lock.unlock();
		}

		// Read after the lock is released, so it reflects whatever the fetch above set.
		if (remoteDirChanged) {
			DebugLog.logInfo("URLINFO", "checkNextWindow isRemoteDirChanged=" + remoteDirChanged);
			bIsFull = true;
		}
		if (!(getCount() > getCurrentSize2())) {
			bIsFull = true;
			DebugLog.logInfo("URLINFO", "checkNextWindow full true");
		}

		return bIsFull;
	}

	/**
	 * True while entries remain or while the last window came from cache and has not yet been
	 * checked against the server.
	 */
	public final boolean checkNeedBackgroundJob() {
		boolean bRet = true;
		if ((getCount() > getCurrentSize2())) {
			DebugLog.logInfo("URLINFO", "checkNeedBackgroundJobInCursor currentsize not enough");
		} else if (windowResult == RET_CACHE_HIT) {
			DebugLog.logInfo("URLINFO", "checkNeedBackgroundJobInCursor nLastGetWindowResult == RET_CACHE_HIT");
		} else {
			bRet = false;
			DebugLog.logInfo("URLINFO", "checkNeedBackgroundJobInCursor bRet = false");
		}

		return bRet;
	}

	/**
	 * Returns false only once after a revision check that found no change, clearing the pending
	 * flag; every other call returns true.
	 */
	public final boolean checkNeedUpdateCursor() {
		boolean bRst = true;
		if (lmtCheckPending && (!remoteDirChanged)) {
			DebugLog.logInfo("URLINFO", "checkNeedUpdateCursor false");
			lmtCheckPending = false;
			bRst = false;
		} else {
			DebugLog.logInfo("URLINFO", "checkNeedUpdateCursor true");
			bRst = true;
		}
		return bRst;

	}

	// result of the last window fetch
	private int windowResult = 0;
	// set when the remote directory no longer matches the cached listing
	private boolean remoteDirChanged = false;
	/**
	 * Set by checkNextWindow before a revision check and cleared by checkNeedUpdateCursor.
	 */
	private boolean lmtCheckPending = false;

	/**
	 * isDuringLMTCheck asks only whether the remote revision still matches the cache, without
	 * adding entries; useCache forbids network requests when the cache misses. Throws
	 * InterruptedException, ASPFileException or IOException and counts each failure.
	 */
	private int fetchNextWindow(boolean isDuringLMTCheck, boolean useCache) throws InterruptedException, IOException {
		if (currentDirectory == null) {
			throw new IllegalStateException("This file browser was never initialized");
		}
		// On an SPC device the fake root has no server listing, so its children are built locally.
		if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC
				&& currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_FAKE_ROOT) {
			initDeviceRoots();
			return RET_DEVICE_ROOT;
		}

		// The directory path goes into the URL as is; a null path becomes an empty segment.
		final String url = StringUtils.defaultString(currentDirectory.getPath());

		final String order = StringUtils.defaultString(SortOrderMapper.getInstance().getName(sortType));

		/**
		 * Encode the search
		 */
		String search = StringUtils.defaultString(searchQuery);
		// Encoding is skipped for an empty query, which then adds no search parameter.
		if (search.length() > 0) {
			try {
				search = URLEncoder.encode(search, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// ignore this; shouldn't occur ever
			}
		}

		StringBuilder request = new StringBuilder();
		String root = "";
		// Secured directories use their own endpoint; every other file system type, including
		// unknown ones, uses the files endpoint.
		switch (currentDirectory.getFileSystemType()) {
		case HOMESYNC_DEVICE_SECURED:
			root = "/api/pCloud/device/secured/";
			break;
		case ASP_DEVICE:
		case HOMESYNC_DEVICE_PERSONAL:
		case HOMESYNC_FAKE_ROOT:
		default:
			root = "/api/pCloud/device/files/";
			break;
		}
		request.append(root);

		request.append(url);
		final String requestUrlPlusParam = request.toString();
		// Example: sort, maxItems=100 and isPersonal=true for a personal directory, plus search
		// when a query is set. These parameters and the path form the cache key; the "_" timestamp
		// added below is not part of it.
		String requestParam = "&sort=" + order + (StringUtils.isEmpty(search) ? "" : ("&search=" + search)) + "&maxItems=" + BASIC_SERVER_WINDOW_SIZE
				+ "&isPersonal=" + Boolean.toString(ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL.equals(currentDirectory.getFileSystemType()));
		ASP10File fileLast = null;
		// A revision check leaves out the last name so it requests the first window, the one the
		// cache stored.
		if (!this.files.isEmpty() && !isDuringLMTCheck) {
			fileLast = this.files.get(this.files.size() - 1);
		}
		// The last loaded name tells the server where the next window should continue.
		if (null != fileLast) {
			try {
				requestParam += ("&fileName=" + URLEncoder.encode(fileLast.getName(), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// ignore
			}
		}
		final String requestUrl = requestUrlPlusParam + "?_=" + System.currentTimeMillis() + requestParam;
		DebugLog.logInfo("INFO", "file20 request = " + requestUrl);

		try {
			final NtsUtils ntsUtils = NtsUtils.getInstance();
			String strUrl = ntsUtils.buildUrl(requestUrl);
			HttpGet httpGet = new HttpGet(strUrl);

			JSONObject json_response = null;

			boolean b_cache_hit = false;

			// step 1, check HTTP cache
			if (!cacheEnabled || isDuringLMTCheck) {
				if (cacheEnabled && isDuringLMTCheck) {
					long lastCheckTimeTemp = CacheManager.getInstance(context).getCheckTime(requestUrlPlusParam, requestParam, device.getId());
					if (lastCheckTimeTemp < lmtCheckThreshold) {
						DebugLog.logInfo("INFO", "ASP20FileBrowser no need check LMT updated before " + lastCheckTimeTemp + "sec");
						return RET_CACHE_HIT;
					}
				}

			} else {
				// if user refresh dir or it's the first time, always try to get
				// from cache
				ByteArrayOutputStream cachedOS = new ByteArrayOutputStream();
				cachedRevision = CacheManager.getInstance(context).getCachedFile(
						requestUrlPlusParam,
						requestParam,
						device.getId(),
						cachedOS);
				// A positive stored revision marks a hit, and the cached bytes are parsed as the
				// response.
				if (cachedRevision > 0) {
					b_cache_hit = true;
					json_response = new JSONObject(new String(cachedOS.toByteArray()));
					DebugLog.logInfo("INFO", "ASP20FileBrowser Cache Hit! directory=" + currentDirectory);
				}
			}

			if (!b_cache_hit) {
				// Returning here leaves files and count untouched, which ends loadDirectory's
				// cache loop.
				if (useCache) {
					return RET_CACHE_MISS;
				}
				final NtsUtils ntsUtils_2 = NtsUtils.getInstance();
				json_response = ntsUtils_2.executeRequest(httpGet, device, null, Integer.valueOf(20), true);
			}

			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_ASP20FileBrowser", "Got json response: " + json_response);
			}

			// A missing "totalCount" yields -1, which is treated as an error: known server codes
			// become ASPFileException, anything else an IOException carrying "result".
			int count = json_response.optInt("totalCount", -1);

			if (count < 0) {
				checkServerError(json_response);
				throw new IOException("getNextWindow: result: " + json_response.optString("result", ""));
			}

			long remoteRevision = 0;

			// Without the cache, a revision change after loading started invalidates the browser:
			// destroy() makes fetchFile's loop throw, and observers are told the data is invalid.
			if (!cacheEnabled) {
				final long currentRevision = json_response.optLong("dirRevision", 0);
				if (initializing) {
					dirRevision = currentRevision;
				} else {
					if (currentRevision != dirRevision) {
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebug("mfl_ASP20FileBrowser", "::getNextWindow:Got json response: dirRevision: " + currentRevision + " != "
									+ dirRevision);
						}
						destroy();

						for (DataSetObserver observer : observers) {
							observer.onInvalidated();
						}

						return RET_FILE_LIST_CHANGED;
					}
				}
			} else {
				remoteRevision = json_response.optLong("dirRevision", 0);
				// Both revisions must be positive and differ. Example: cached 5, remote 7 deletes
				// the entry, flags remoteDirChanged, stores this response under revision 7 and
				// returns without adding entries.
				if (remoteRevision > 0 && cachedRevision > 0 && remoteRevision != cachedRevision) {
					// the remote directory changed since it was cached: drop the
					// cache and store the new response instead
					DebugLog.logInfo("INFO", "dirty cache detected dir=" + currentDirectory + ", old lmt=" + cachedRevision + ", new lmt="
							+ remoteRevision);
					CacheManager.getInstance(context).deleteCache(requestUrlPlusParam, device.getId());
					remoteDirChanged = true;
					destroy();
					ByteArrayOutputStream cacheOS = new ByteArrayOutputStream();
					cacheOS.write(json_response.toString().getBytes());
					CacheManager.getInstance(context).saveCache(requestUrlPlusParam, requestParam, device.getId(), remoteRevision, cacheOS,
							"application/json");
					return RET_DIR_LIST_DIRTY_DETECTED;
				}
			}

			// A revision check that found no change only records the check time, which the
			// threshold test above later reads.
			if (isDuringLMTCheck) {
				CacheManager.getInstance(context).setCheckTime(requestUrlPlusParam, requestParam, device.getId());
				return RET_CACHE_HIT;
			}

			if (count >= 0) {
				this.count = count;
			}
			// Only the first window creates the helper; later windows reuse it and mark their
			// directories in it.
			if (selectionHelper == null) {
				selectionHelper = new ASPFileSelectionHelper(this.count);
			}

			// "path" is required; without it getString throws and the generic handler turns that
			// into an IOException. Any value other than "mycomputer" is decoded as URL-safe base64
			// UTF-8.
			String strPath = json_response.getString("path");
			if (StringUtils.equals("mycomputer", strPath)) {
				currentPath = "";
			} else {
				currentPath = new String(Base64.decode(strPath, Base64.URL_SAFE), "UTF-8");
			}

			currentDirectory.setPath(strPath);
			currentDirectory.setName(FilenameUtils.getName(currentPath));
			// For a root such as a drive, the last segment is empty, so the full path minus its
			// end separator and a trailing backslash is used as the name.
			if (StringUtils.isEmpty(currentDirectory.getName())) {
				currentDirectory.setName(FilenameUtils.getFullPathNoEndSeparator(currentPath));
				currentDirectory.setName(StringUtils.removeEnd(currentDirectory.getName(), "\\"));
			}

			ASPFileSpecialType currentDirectorySpecialType = null;
			// Unknown special names are ignored, leaving the directory without a special type.
			String currentDirectorySpecialTypeString = json_response.optString("special");
			if (StringUtils.isNotEmpty(currentDirectorySpecialTypeString)) {
				try {
					currentDirectorySpecialType = ASPFileSpecialType.valueOf(currentDirectorySpecialTypeString);
				} catch (Exception ex) {
					// do nothing - we're catching a broad exception to deal with bugs in the server
				}
			}
			currentDirectory.setSpecialType(currentDirectorySpecialType);

			// PC paths get the localized computer name and a backslash in front; an SPC path gets
			// the file system name, with "/" inserted only when missing. Example: "personal" and
			// "docs" give "personal/docs"; "personal" and "/docs" give the same.
			if (device.getPhysicalType() == SlinkDevicePhysicalType.PC) {
				currentPath = getMyComputerName() + "\\" + currentPath;
				if (StringUtils.isEmpty(currentDirectory.getName())) {
					currentDirectory.setName(getMyComputerName());
				}
			} else if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC) {
				String deviceName = fileSystemTypeName(currentDirectory.getFileSystemType());
				String slash = "/";
				if (StringUtils.startsWith(currentPath, "/")) {
					slash = "";
				}
				if (StringUtils.isNotEmpty(deviceName)) {
					currentPath = deviceName + slash + currentPath;
				}
			}

			// Accepts either "files" or "file"; if both are absent the loop below fails and the
			// generic handler reports an IOException.
			JSONArray localFiles = json_response.optJSONArray("files");

			if (localFiles == null) {
				localFiles = json_response.optJSONArray("file");
			}

			// Used only in the debug log of the loaded range.
			int startIndex = files.size();

			// Process the files
			int i = 0;
			boolean mediaIdGuessedLocally = false;
			for (i = 0; i < localFiles.length(); i++) {
				JSONObject fileJson = localFiles.getJSONObject(i);
				String strName = fileJson.optString("name");
				String strUri = fileJson.optString("uri");

				ASPFileSpecialType special = null;
				String specialString = fileJson.optString("special");
				if (StringUtils.isNotEmpty(specialString)) {
					try {
						special = ASPFileSpecialType.valueOf(specialString);
					} catch (Exception ex) {
						// do nothing - we're catching a broad exception to deal with bugs in the server
					}
				}

				// A ".." first entry becomes the parent rather than a listed file, lowers count by
				// one and replaces the selection helper with one of the new size.
				if (i == 0 && "..".equals(strName)) {
					parentDirectory = new ASP10File();
					parentDirectory.markDirectory();
					parentDirectory.setPath(strUri);
					parentDirectory.setName(strName);
					parentDirectory.setSpecialType(special);
					if (device.getPhysicalType() == SlinkDevicePhysicalType.PC) {
						// On a PC, a parent pointing at the current directory means the top level,
						// so the parent becomes the "mycomputer" pseudo-directory.
						if (StringUtils.equals(strUri, currentDirectory.getPath())) {
							parentDirectory.setPath("mycomputer");
							parentDirectory.setName(getMyComputerName());
						}
					}
					parentDirectory.setFileSystemType(currentDirectory.getFileSystemType());
					this.count--;

					selectionHelper = new ASPFileSelectionHelper(this.count);
					continue; // the ".." entry is not listed as a file
				} else if (i == 0 && StringUtils.isEmpty(searchQuery)) {
					if (parentDirectory != null
							&& !ASP10FileSystemType.HOMESYNC_FAKE_ROOT.equals(parentDirectory.getFileSystemType())) {
						this.count--;
						DebugLog.logInfo("INFO", "ASP10 server will only return .. " + strName + ", count=" + this.count);
					}
				}

				ASP10File file = new ASP10File();
				file.setFileSystemType(currentDirectory.getFileSystemType());

				if (fileJson.optBoolean("isDirectory", false)) {
					file.markDirectory();
				}
				file.setParent(currentDirectory);
				file.setLength(fileJson.optLong("fileSize", 0));
				file.setName(strName);
				if (collator != null) {
					file.setSortKey(collator.getCollationKey(strName));
				}

				file.setPath(strUri);
				// The server sends seconds; the file keeps milliseconds.
				file.setLastModified(fileJson.optLong("modified", 0) * 1000);
				file.setSpecialType(special);

				// A missing id, or -1 on a name whose guessed type is image, video or audio, sends
				// the entry to the local lookup; any other value is used as is.
				long lGuessedMediaId = fileJson.optLong("mediaId", MEDIA_ID_NOT_DECIDED);
				if (lGuessedMediaId == -1) {
					// a media file reported without an id is looked up locally
					try {
						String strMimeType = URLConnection.guessContentTypeFromName(file.getName());
						if (strMimeType != null) {
							if (strMimeType.indexOf("image/") >= 0 || strMimeType.indexOf("video/") >= 0 || strMimeType.indexOf("audio/") >= 0) {
								lGuessedMediaId = MEDIA_ID_NOT_DECIDED;
								DebugLog.logInfo("INFO", "check asp_id again for " + file.getName());
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (lGuessedMediaId == MEDIA_ID_NOT_DECIDED) {
					DebugLog.logInfo("INFO", "meidiaID is not decided!");
					lGuessedMediaId = guessMediaIdLocally(file, fileJson);
					mediaIdGuessedLocally = true;
				}
				// The media id is narrowed to int and kept as the file's index.
				file.setIndex((int) lGuessedMediaId);

				try {
					// Extras are attached only for positive ids; their values come from the
					// response or were written into fileJson by guessMediaIdLocally.
					if (lGuessedMediaId > 0) {
						Bundle bMetaInfo = new Bundle();
						int nMediaType = fileJson.optInt("asp_mediaType", 0);
						int nOrientation = fileJson.optInt("asp_orientation", 0);
						int nWidth = fileJson.optInt("asp_width", 0);
						int nHeight = fileJson.optInt("asp_height", 0);
						long lAlbumId = fileJson.optLong("asp_albumId", 0);
						int nDeviceId = fileJson.optInt("asp_deviceId", 0);

						bMetaInfo.putInt("asp_mediaType", nMediaType);
						bMetaInfo.putInt("asp_orientation", nOrientation);
						bMetaInfo.putInt("asp_width", nWidth);
						bMetaInfo.putInt("asp_height", nHeight);
						bMetaInfo.putLong("asp_albumId", lAlbumId);
						bMetaInfo.putInt("asp_deviceId", nDeviceId);

						file.setExtras(bMetaInfo);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				files.add(file);

				if (file.isDirectory()) {
					// The mark uses the entry's position in files, matching the position used for
					// selection.
					selectionHelper.setIsDirectory(files.size() - 1);
				}
			}

			currentDirectory.setParent(parentDirectory);

			// On an SPC device a missing parent becomes the fake root, so going up returns to the
			// three device roots.
			if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC && parentDirectory == null) {
				parentDirectory = new ASP10File();
				parentDirectory.setFileSystemType(ASP10FileSystemType.HOMESYNC_FAKE_ROOT);
				parentDirectory.markDirectory();
			}
			currentDirectory.setParent(parentDirectory);

			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_ASP20FileBrowser", "getNextWindow: " + startIndex + "-" + files.size() + " of " + this.count + ", dir: "
						+ currentDirectory + ", parent: " + parentDirectory + ", sort: " + order + (fileLast != null ? ", from: " + fileLast.getName() : ""));
			}
			// if new request or cache expired, let's fill HTTP cache
			cachedRevision = remoteRevision;
			if (cacheEnabled) {
				// store the response unless it came unchanged from the cache
				if (!b_cache_hit || mediaIdGuessedLocally) {
					ByteArrayOutputStream cacheOS = new ByteArrayOutputStream();
					cacheOS.write(json_response.toString().getBytes());
					CacheManager.getInstance(context).saveCache(requestUrlPlusParam, requestParam, device.getId(), remoteRevision, cacheOS,
							"application/json");
				}
			}
			failureCount = 0;
			// Success clears both the failure counter and the state recorded by checkServerError.
			IntegerStateCallHandler.reset();
			return b_cache_hit ? RET_CACHE_HIT : RET_CACHE_MISS;
		} catch (InterruptedIOException ioe) {
			// handle as interruption
			failureCount++;
			// The interrupt flag is restored so callers see the same interruption as a lock wait
			// would give.
			Thread.currentThread().interrupt();
			throw new InterruptedException(ioe.getMessage());
		} catch (NonOkHttpResponseException e) {
			failureCount++;
			// Only 400 and 404 bodies are checked for server codes; a body that is not JSON leaves
			// the original exception to be rethrown.
			if (e.getResponseStatusCode() == HttpStatus.SC_BAD_REQUEST || e.getResponseStatusCode() == HttpStatus.SC_NOT_FOUND) {
				try {
					checkServerError(new JSONObject(e.getResponseBody()));
				} catch (JSONException e2) {
					// throw the original exception
				}
			}
			throw e;
		} catch (ASPFileException e) {
			failureCount++;
			throw e;
		} catch (Exception e1) {
			failureCount++;
			throw new IOException("Trouble fetching next ASP10 window", e1);
		}
	}

	/**
	 * Checks the error code. Throws an {@code ASPFileException} for known server error codes.
	 */
	private static void checkServerError(JSONObject json_response) throws ASPFileException {
		String result = json_response.optString("result", "");
		String resultDetail = json_response.optString("resultDetail", "");
		if (StringUtils.isNotEmpty(resultDetail)) {
			if (resultDetail.equals("-705343")) {
				IntegerStateCallHandler.setValue(2);
				throw new ASPFileException("getNextWindow: result: " + resultDetail, 2);
			}
		}

		if (result.equals("-705342") || result.equals("-405343") || result.equals("-405344")) {
			IntegerStateCallHandler.setValue(1);
			throw new ASPFileException("getNextWindow: result: " + result, 1);
		}
	}

	/**
	 * Localized display name taken from the application's resources.
	 */
	private static String getMyComputerName() {
		return ServiceRegistry.getService(ASPApplication.class).getResources().getString(R.string.mycomputer);
	}

	/**
	 * Null and any type without a name give an empty string, which callers treat as no prefix.
	 */
	private static String fileSystemTypeName(ASP10FileSystemType fileSystemType) {
		if (fileSystemType == null) {
			return "";
		}

		String deviceName = "";
		switch (fileSystemType) {
		case ASP_DEVICE:
			deviceName = "shared";
			break;
		case HOMESYNC_DEVICE_PERSONAL:
			deviceName = "personal";
			break;
		case HOMESYNC_DEVICE_SECURED:
			deviceName = "secured";
			break;
		default:
			deviceName = "";
			break;
		}
		return deviceName;
	}

	@Override
	public void destroy() {
		destroyed = true;
	}

	@Override
	public String getCurrentDirectoryAbsolutePath() {
		return currentPath;
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * Already loaded entries are returned without the lock. Example: 100 loaded, i=250 gives
	 * windowsNeeded 150/100+1=2; the loop body runs up to three times: fetch (200 loaded), fetch
	 * (300), then return entry 250. Indexes at or past count, or not reached by those fetches,
	 * give null.
	 */
	private ASP10File fetchFile(int i) throws InterruptedException, IOException {
		ASP10File file = null;

		if (i < getCount()) {
			if (i < files.size()) {
				file = files.get(i);
			} else {
				lock.lockInterruptibly();
				int tries = 1;

				int windowsNeeded = (i - files.size()) / BASIC_SERVER_WINDOW_SIZE + 1;

				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_ASP20FileBrowser", "::getFile: not in cache: " + i + ", " + files.size() + "/" + this.count
							+ ", windows: " + windowsNeeded);
				}

				try {
					do {
						if (i < files.size()) {
							return files.get(i);
						} else if (destroyed) {
							throw new InterruptedException("ASP10FileBrowser destroyed");
						} else {
							fetchNextWindow(false, false);
						}
					} while (tries++ <= windowsNeeded);

					if (logLevel.value() <= Log.DEBUG) {
						DebugLog.logDebug("mfl_ASP20FileBrowser", "::getFile: file doesn't exist! " + i + ", " + files.size() + "/" + this.count);
					}
				} finally {
					lock.unlock();
				}
			}
		}

		return file;
	}

	private boolean isNameSort() {
		return (sortType == ASPFileSortType.NAME_ASC) || (sortType == ASPFileSortType.NAME_DESC);
	}

	@Override
	public void setSelected(int position, boolean isSelected) {
		selectionHelper.setSelected(position, isSelected);
	}

	@Override
	public boolean isSelected(int position) {
		return selectionHelper.isSelected(position);
	}

	@Override
	public void selectAll() {
		if (selectionHelper != null) {
			selectionHelper.selectAll();
		}
	}

	@Override
	public void deselectAll() {
		if (selectionHelper != null) {
			selectionHelper.deselectAll();
		}
	}

	@Override
	public boolean isAllSelected() {
		return selectionHelper != null ? selectionHelper.isAllSelected() : false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observer != null && !observers.contains(observer)) {
			observers.add(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		observers.remove(observer);
	}

	@Override
	public String toString() {
		return "ASP10FileBrowser: curDir: " + currentDirectory + ", parent: " + parentDirectory + ", full path: "
				+ getCurrentDirectoryAbsolutePath();
	}

	@Override
	public Iterator<Integer> getSelectedFileIndexes() {
		Iterator<Integer> ret;
		if (selectionHelper == null) {
			ret = Collections.<Integer> emptySet().iterator();
		} else {
			final Iterator<Integer> const_iter = selectionHelper.getSelectedFileIndexes();
			// Wraps the helper's iterator, so remove() acts on the helper's selection.
			ret = new Iterator<Integer>() {

				@Override
				public Integer next() {
					return const_iter.next();
				}

				@Override
				public boolean hasNext() {
					return const_iter.hasNext();
				}

				@Override
				public void remove() {
					const_iter.remove();
				}
			};
		}

		return ret;
	}

	/**
	 * Searches the local media provider for a row with this device id, mime type, size and display
	 * name; on a match returns its _id and copies media fields into fileJson under asp_ keys. The
	 * id, or -1, is always written back as "mediaId" so a cached response keeps it.
	 */
	private int guessMediaIdLocally(ASPFile file, JSONObject fileJson) {
		int nMediaId = -1;

		String strMimeType = null;

		if (file.isDirectory()) {
			// Directories get a mime type that matches none of the media prefixes, so they always
			// end at -1.
			strMimeType = "vnd.android.document/directory";
		} else {
			// Uses FileTypeHelper here, while the caller guessed with URLConnection, so the two
			// checks can disagree on a name.
			strMimeType = FileTypeHelper.getMimeTypeForFile(file.getName(), null);
		}

		boolean b_found = false;
		if (strMimeType != null && !strMimeType.isEmpty()) {
			if (strMimeType.indexOf("video/") >= 0 || strMimeType.indexOf("image/") >= 0 || strMimeType.indexOf("music/") >= 0
					|| strMimeType.indexOf("audio/") >= 0) {
				b_found = true;
			}
		}

		if (b_found) {
			Cursor cur = null;
			try {
				String strSize = "" + file.length();
				String strDisplayName = file.getName();
				DebugLog.logInfo("INFO", "guessMetaDataLocally strDisplayName=" + strDisplayName + ",strSize=" + strSize);
				if (context != null) {
					cur = context.getContentResolver()
							.query(ASPMediaStore.Files.CONTENT_URI,
									null,
									"device_id=? AND mime_type=? AND _size=? AND _display_name=?",
									new String[] {
											"" + device.getId(),
											strMimeType,
											strSize,
											strDisplayName },
									null);
				}
				if (cur != null && cur.getCount() > 0) {

					cur.moveToFirst();
					nMediaId = (int) CursorUtils.getLong(cur, "_id");
					DebugLog.logInfo("INFO", "fnd and set nMediaId=" + nMediaId);

					int nMediaType = cur.getInt(cur
							.getColumnIndexOrThrow("media_type"));
					int nOrientation = cur.getInt(cur
							.getColumnIndexOrThrow("orientation"));
					int nWidth = cur.getInt(cur.getColumnIndex("width"));
					int nHeight = cur.getInt(cur.getColumnIndex("height"));
					long lAlbumId = cur
							.getLong(cur.getColumnIndexOrThrow("album_id"));
					long lDeviceId = cur.getInt(cur
							.getColumnIndexOrThrow("device_id"));

					fileJson.put("asp_mediaType", nMediaType);
					fileJson.put("asp_orientation", nOrientation);
					fileJson.put("asp_width", nWidth);
					fileJson.put("asp_height", nHeight);
					fileJson.put("asp_albumId", lAlbumId);
					fileJson.put("asp_deviceId", lDeviceId);

				} else {
					nMediaId = -1;
				}
			} catch (Exception e) {
				DebugLog.logError("Err", "FileBrowser.MEDIA_ID Exception=" + e);
			} finally {
				if (null != cur) {
					cur.close();
				}
			}
		} else {
			nMediaId = -1;
		}
		try {
			fileJson.put("mediaId", nMediaId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return nMediaId;
	}
}
