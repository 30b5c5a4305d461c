/*
 * Pages a remote device's directory listing from a JSON HTTP API in windows of up to 100 entries,
 * caching entries in order and re-sorting them by name on the client once the whole listing is
 * cached and sorting was enabled. loadDirectory resets all per-directory state and fetches the
 * first window under the lock, and fetchFile later fetches more windows on demand, each request
 * passing the last cached name. On one device type, the fake root is not requested; a fixed list
 * of three storage roots is built locally instead. Selection is kept by list position in a
 * selection helper, and getSelectedFiles posts a delete request for the selected names and tells
 * registered observers the outcome. A changed dirRevision between windows destroys the browser and
 * invalidates observers, while a local broadcast for a finished transfer on the same device
 * reports a change.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.DataSetObserver;
import android.support.v4.content.LocalBroadcastManager;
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
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.calls.IntegerStateCallHandler;
import com.bridatix.asp.datamodel.filebrowser.ASP10File.ASP10FileSystemType;
import com.bridatix.asp.nts.NonOkHttpResponseException;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.util.WeakReferencingBroadcastReceiver;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ASP10FileBrowserImpl implements ASPFileBrowser {
	/**
	 * Debug and verbose logging below runs only when this level's value is at or below the
	 * matching android.util.Log constant.
	 */
	private static final AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	/**
	 * Guards loading and window fetching; acquired with lockInterruptibly so a waiting caller can
	 * be interrupted, and reentrant so addFileNames can call fetchFile while getSelectedFiles
	 * already holds it.
	 */
	private final Lock lock = new ReentrantLock();
	/**
	 * Cached entries, where the list index is the position used by getFile and the selection
	 * helper; a server ".." entry is never stored here.
	 */
	private final List<ASP10File> files = new ArrayList<ASP10File>();

	private final Device device;
	private final Context context;
	/**
	 * Created and registered on the first successful load, and unregistered and cleared by
	 * destroy.
	 */
	private TransferCompleteReceiver transferReceiver;
	/**
	 * A HashSet, so registering the same observer twice notifies it once.
	 */
	private final Set<DataSetObserver> observers = new HashSet<DataSetObserver>();

	private ASP10File currentDirectory;
	private ASP10File parentDirectory;
	/**
	 * Display path built from the server's decoded path plus a PC or SPC prefix; null from the
	 * start of each load until a window has been parsed.
	 */
	private String currentDirectoryAbsolutePath;
	/**
	 * Taken from the server's totalCount on every window, then reduced by one for a leading ".."
	 * entry or, without search text, for the first entry of a window under a non-root parent.
	 */
	private int count;
	private ASPFileSortType sortType;
	/**
	 * Only when this is set does a name sort order create a collator and trigger client-side
	 * sorting; it takes effect at the next loadDirectory.
	 */
	private boolean sortRequested;
	private Collator collator;
	private String searchText;
	/**
	 * Set by destroy and cleared by loadDirectory; fetchFile checks it before each fetch and stops
	 * with InterruptedException.
	 */
	private boolean destroyed;

	/**
	 * Null until the first window or root list is built; sized to the count known at that point.
	 */
	private ASPFileSelectionHelper selectionHelper;
	/**
	 * Revision reported by the first window of a load; every later window must report the same
	 * value or the listing is dropped.
	 */
	private long dirRevision;

	/**
	 * Orders directories before files, then entries with a special type before the rest, then by
	 * collation key; a null key ranks first and two null keys compare equal. For example, a
	 * directory named "z" precedes a file named "a".
	 */
	private static final Comparator<ASP10File> nameAscComparator = new Comparator<ASP10File>() {
		public int compare(ASP10File aspFile1, ASP10File aspFile2) {
			int result = 0;
			final boolean isDirectory1 = aspFile1.isDirectory();
			final boolean isDirectory2 = aspFile2.isDirectory();
			if (isDirectory1 && !isDirectory2) {
				result = -1;
			} else if (!isDirectory1 && isDirectory2) {
				result = 1;
			} else {
				// Files of a special type are ranked before any remaining files.
				final ASPFileSpecialType specialType1 = aspFile1.getSpecialType();
				final ASPFileSpecialType specialType2 = aspFile2.getSpecialType();
				if (specialType1 != null && specialType2 == null) {
					result = -1;
				} else if (specialType1 == null && specialType2 != null) {
					result = 1;
				} else {
					CollationKey collationKey1 = aspFile1.getSortKey();
					CollationKey collationKey2 = aspFile2.getSortKey();
					if (collationKey1 != null || collationKey2 != null) {
						if (collationKey1 == null) {
							result = -1;
						} else if (collationKey2 == null) {
							result = 1;
						} else {
							result = collationKey1.compareTo(collationKey2);
						}
					}
				}
			}
			return result;
		}
	};

	/**
	 * Swaps the arguments at every tier, so the whole order is reversed: files come before
	 * directories, entries without a special type before special ones, keys descend and null keys
	 * go last.
	 */
	private static final Comparator<ASP10File> nameDescComparator = new Comparator<ASP10File>() {
		public int compare(ASP10File aspFile1, ASP10File aspFile2) {
			int result = 0;
			final boolean isDirectory1 = aspFile2.isDirectory(); // parameters are reversed to sort descending
			final boolean isDirectory2 = aspFile1.isDirectory();
			if (isDirectory1 && !isDirectory2) {
				result = -1;
			} else if (!isDirectory1 && isDirectory2) {
				result = 1;
			} else {
				// Files of a special type are ranked before any remaining files.
				final ASPFileSpecialType specialType1 = aspFile2.getSpecialType(); // parameters are reversed to sort descending
				final ASPFileSpecialType specialType2 = aspFile1.getSpecialType();
				if (specialType1 != null && specialType2 == null) {
					result = -1;
				} else if (specialType1 == null && specialType2 != null) {
					result = 1;
				} else {
					CollationKey collationKey1 = aspFile2.getSortKey(); // parameters are reversed to sort descending
					CollationKey collationKey2 = aspFile1.getSortKey();
					if (collationKey1 != null || collationKey2 != null) {
						if (collationKey1 == null) {
							result = -1;
						} else if (collationKey2 == null) {
							result = 1;
						} else {
							result = collationKey1.compareTo(collationKey2);
						}
					}
				}
			}
			return result;
		}

	};

	/**
	 * Only stores its arguments; init or loadDirectory must run before any fetch, otherwise
	 * fetchNextWindow throws IllegalStateException.
	 */
	public ASP10FileBrowserImpl(Device device, Context context) {
		this.device = device;
		this.context = context;
	}

	/**
	 * Null or empty keys give null, as does "ROOT" on an SPC device; "ROOT" elsewhere maps to the
	 * "mycomputer" path. Other keys are URL-safe Base64 decoded, and a prefix before "::" names
	 * the file system type, falling back to ASP_DEVICE if unknown. For example, a key made by
	 * encodeFileKey from a file with no type and path "X" decodes to "ASP_DEVICE::X", giving type
	 * ASP_DEVICE and path "X".
	 */
	static ASP10File parseFileKey(Device device, String fileKey) {
		ASP10File aspFile = null;
		if (!StringUtils.isEmpty(fileKey)) {
			String fileKeyNoEncode;
			if ("ROOT".equals(fileKey)) {
				if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC) {
					return null;
				}
				fileKeyNoEncode = "mycomputer";
			} else {
				// Decodes with the platform default charset, the same one encodeFileKey's getBytes
				// uses.
				fileKeyNoEncode = new String(Base64.decode(fileKey, Base64.URL_SAFE | Base64.NO_WRAP));
			}

			final int offset = fileKeyNoEncode.indexOf("::");
			aspFile = new ASP10File();
			if (offset >= 0) {
				ASP10FileSystemType type;
				try {
					type = ASP10FileSystemType.valueOf(fileKeyNoEncode.substring(0, offset));
				} catch (Exception ignored) {
					type = ASP10FileSystemType.ASP_DEVICE;
				}
				aspFile.setFileSystemType(type);
				aspFile.setPath(fileKeyNoEncode.substring(offset + 2));
			} else {
				aspFile.setPath(fileKeyNoEncode);
			}
		}
		return aspFile;
	}

	static String encodeFileKey(ASP10File aspFile) {
		final ASP10FileSystemType fsType = aspFile.getFileSystemType();
		// A null file system type is written as ASP_DEVICE, so every encoded key carries the "::"
		// separator that parseFileKey splits on.
		return Base64.encodeToString(((fsType == null ? ASP10FileSystemType.ASP_DEVICE : fsType) + "::" + aspFile.getPath()).getBytes(), Base64.NO_WRAP | Base64.URL_SAFE);
	}

	@Override
	public void init(ASPFile location, ASPFileSortType sortType, String searchTerms, boolean usePager) throws InterruptedException, IOException {
		// usePager is not used; a location of any other ASPFile class fails the cast with
		// ClassCastException.
		loadDirectory((ASP10File)location, sortType, searchTerms);
	}

	public void enableSorting() {
		sortRequested = true;
	}

	public void loadDirectory(
			ASP10File aspFile,
			ASPFileSortType sortType,
			String searchTerms
	) throws InterruptedException, IOException {
		// Acquired before the try block so the finally only unlocks a lock that was actually
		// taken.
		lock.lockInterruptibly();
		try {
			// A null location means the top level; on an SPC device it is marked as the fake root
			// so fetchNextWindow builds the root list instead of calling the server.
			if (aspFile == null) {
				aspFile = new ASP10File();
				aspFile.markDirectory();
				parentDirectory = null;
				if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC) {
					aspFile.setFileSystemType(ASP10FileSystemType.HOMESYNC_FAKE_ROOT);
				}
			} else {
				// Starting value only; a ".." entry in the server response replaces it.
				parentDirectory = aspFile.getParent();
			}
			currentDirectory = aspFile;
			this.sortType = sortType;
			searchText = searchTerms;
			// Per-load state is reset here; a null selectionHelper makes the first window create a
			// new one sized to the new count.
			files.clear();
			if (sortRequested && isSortByName()) {
				collator = Collator.getInstance(Locale.getDefault());
				// SECONDARY strength lets accent differences count while ignoring tertiary
				// differences such as case.
				collator.setStrength(Collator.SECONDARY);
			} else {
				collator = null;
			}
			currentDirectoryAbsolutePath = null;
			destroyed = false;
			selectionHelper = null;
			dirRevision = 0;

			// While set, the first window records dirRevision instead of comparing it.
			initializing = true;
			fetchNextWindow();
			initializing = false;

			// Reached only when the first fetch did not throw, so a failed load leaves no receiver
			// registered.
			if (transferReceiver == null) {
				transferReceiver = new TransferCompleteReceiver(this);
				IntentFilter intentFilter = new IntentFilter("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETED");
				LocalBroadcastManager.getInstance(context).registerReceiver(transferReceiver, intentFilter);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Builds the three roots locally, named by getTypeSuffix ("shared", "personal", "secured"),
	 * each a directory under the current one with its matching special type; the count becomes 3
	 * and there is no parent.
	 */
	private void populateRoots() {
		files.clear();
		ASP10FileSystemType[] fsTypes = {ASP10FileSystemType.ASP_DEVICE,
		                                 ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL,
		                                 ASP10FileSystemType.HOMESYNC_DEVICE_SECURED};
		ASPFileSpecialType[] specialTypes = {ASPFileSpecialType.HOMESYNC_SHARED,
		                                     ASPFileSpecialType.HOMESYNC_PERSONAL,
		                                     ASPFileSpecialType.HOMESYNC_PRIVATE};
		selectionHelper = new ASPFileSelectionHelper(fsTypes.length);
		for (int i = 0; i < fsTypes.length; i++) {
			ASP10File aspFile = new ASP10File();
			aspFile.markDirectory();
			selectionHelper.setIsDirectory(i);
			aspFile.setFileSystemType(fsTypes[i]);
			aspFile.setName(getTypeSuffix(fsTypes[i]));
			aspFile.setParent(currentDirectory);
			aspFile.setSpecialType(specialTypes[i]);
			files.add(aspFile);
		}
		parentDirectory = null;
		count = fsTypes.length;
	}

	private boolean initializing = false;

	/**
	 * Requests the next window of the current directory, updates count and the current directory
	 * from the response, appends the new entries and sorts once everything is cached.
	 */
	private void fetchNextWindow() throws InterruptedException, IOException {
		if (currentDirectory == null) {
			throw new IllegalStateException("This file browser was never initialized");
		}
		if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC
			&& currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_FAKE_ROOT) {
			populateRoots();
		} else {
			// The path here is the encoded path the server returned for this directory on an
			// earlier window; an unset path is sent as empty.
			final String dirPath = StringUtils.defaultString(currentDirectory.getPath());
			final String sortOrder = StringUtils.defaultString(SortOrderMapper.getInstance().getName(sortType));

			String encodedSearchText = StringUtils.defaultString(searchText);
			if (encodedSearchText.length() > 0) {
				try {
					// UTF-8 is a charset every Java platform supports, so the catch block does not
					// run.
					encodedSearchText = URLEncoder.encode(encodedSearchText, "UTF-8");
				} catch (UnsupportedEncodingException ignored) {

				}
			}

			final String apiPath;
			// Secured storage uses its own endpoint; every other type uses the shared files
			// endpoint.
			switch (currentDirectory.getFileSystemType()) {
			case HOMESYNC_DEVICE_SECURED:
				apiPath = "/api/pCloud/device/secured/";
				break;
			default:
				apiPath = "/api/pCloud/device/files/";
				break;
			}

			// The millisecond timestamp gives each request a distinct query string, and maxItems
			// 100 matches the window size fetchFile assumes.
			String dirUrl = apiPath + dirPath
			                + "?_=" + System.currentTimeMillis()
			                + "&sort=" + sortOrder
			                + (StringUtils.isEmpty(encodedSearchText) ? "" : "&search=" + encodedSearchText)
			                + "&maxItems=" + 100
			                + "&isPersonal=" + Boolean.toString(currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL);

			final ASP10File asp10File;
			// After the first window, the name of the last cached entry is sent as fileName to
			// request the following entries.
			if (!files.isEmpty()) {
				asp10File = files.get(files.size() - 1);
			} else {
				asp10File = null;
			}
			if (asp10File != null) {
				try {
					dirUrl = dirUrl + "&fileName=" + URLEncoder.encode(asp10File.getName(), "UTF-8");
				} catch (UnsupportedEncodingException ignored) {

				}
			}

			try {
				NtsUtils nts = NtsUtils.getInstance();
				JSONObject json = nts.get(device, dirUrl);

				if (logLevel.value() <= Log.VERBOSE) DebugLog.logVerbose("mfl_ASP10FileBrowser", "Got json response: " + json);
				// A missing or negative totalCount is an error: checkResult raises
				// ASPFileException for known codes, otherwise the IOException here is rewrapped by
				// the generic catch below.
				final int totalCount = json.optInt("totalCount", -1);
				if (totalCount >= 0) {
					count = totalCount;
				} else {
					checkResult(json);
					throw new IOException("getNextWindow: result: " + json.optString("result", ""));
				}

				final long newDirRevision = json.optLong("dirRevision", 0);
				// On a mismatch the browser is destroyed and observers invalidated without
				// appending anything, so fetchFile's next loop pass throws InterruptedException.
				if (initializing) {
					dirRevision = newDirRevision;
				} else if (newDirRevision != dirRevision) {
					// the directory changed on the host; invalidate our listing.
					if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug("mfl_ASP10FileBrowser", "::getNextWindow:Got json response: dirRevision: " + newDirRevision + " != " + dirRevision);
					destroy();
					for (DataSetObserver observer : observers) {
						observer.onInvalidated();
					}
					return;
				}

				// Created once per load, sized to the first window's count.
				if (selectionHelper == null) {
					selectionHelper = new ASPFileSelectionHelper(count);
				}
				final String encodedDirPath = json.getString("path");
				// "mycomputer" marks the top level and gives an empty path; any other value is
				// URL-safe Base64 holding UTF-8 text.
				if (!StringUtils.equals("mycomputer", encodedDirPath)) {
					currentDirectoryAbsolutePath = new String(Base64.decode(encodedDirPath, Base64.URL_SAFE), "UTF-8");
				} else {
					currentDirectoryAbsolutePath = "";
				}

				currentDirectory.setPath(encodedDirPath);
				// The name is the last path segment; if that is empty, the full path without its
				// end separator is used, with a remaining trailing backslash removed.
				currentDirectory.setName(FilenameUtils.getName(currentDirectoryAbsolutePath));
				if (StringUtils.isEmpty(currentDirectory.getName())) {
					currentDirectory.setName(FilenameUtils.getFullPathNoEndSeparator(currentDirectoryAbsolutePath));
					currentDirectory.setName(StringUtils.removeEnd(currentDirectory.getName(), "\\"));
				}
				// An unknown special type name is ignored and leaves the type null.
				final String specialTypeName = json.optString("special");
				ASPFileSpecialType specialType = null;
				if (StringUtils.isNotEmpty(specialTypeName)) {
					try {
						specialType = ASPFileSpecialType.valueOf(specialTypeName);
					} catch (Exception ignored) {

					}
				}
				currentDirectory.setSpecialType(specialType);

				// On PC the display path gets the localized computer name and a backslash in
				// front. On SPC it gets the type label: with secured storage, "/docs" and "docs"
				// both become "secured/docs".
				if (device.getPhysicalType() == SlinkDevicePhysicalType.PC) {
					currentDirectoryAbsolutePath = getMyComputerName() + "\\" + currentDirectoryAbsolutePath;
					if (StringUtils.isEmpty(currentDirectory.getName())) {
						currentDirectory.setName(getMyComputerName());
					}
				} else if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC) {
					String typeSuffix = getTypeSuffix(currentDirectory.getFileSystemType());
					String separator = "/";
					if (StringUtils.startsWith(currentDirectoryAbsolutePath, "/")) {
						separator = "";
					}
					if (StringUtils.isNotEmpty(typeSuffix)) {
						currentDirectoryAbsolutePath = typeSuffix + separator + currentDirectoryAbsolutePath;
					}
				}
				final JSONArray filesArray = json.optJSONArray("files");
				// Accepts either "files" or "file"; if neither exists the array is null and the
				// loop throws, which the generic catch turns into an IOException.
				final JSONArray jsonArray = filesArray != null ? filesArray : json.optJSONArray("file");
				final int lastSize = files.size();
				for (int i = 0; i < jsonArray.length(); i++) {
					final JSONObject entry = jsonArray.getJSONObject(i);
					final String entryFilePath = entry.optString("name");
					final String entryUri = entry.optString("uri");
					final String entrySpecialTypeName = entry.optString("special");
					ASPFileSpecialType entrySpecialType = null;
					if (StringUtils.isNotEmpty(entrySpecialTypeName)) {
						try {
							entrySpecialType = ASPFileSpecialType.valueOf(entrySpecialTypeName);
						} catch (Exception ignored) {

						}
					}

					// A ".." entry is recognized only at the start of a window and becomes the
					// parent; on PC, a parent whose uri equals the current path is redirected to
					// the "mycomputer" top level. The helper is rebuilt with the reduced count,
					// which drops any selection made so far.
					if (i == 0 && "..".equals(entryFilePath)) {
						parentDirectory = new ASP10File();
						parentDirectory.markDirectory();
						parentDirectory.setPath(entryUri);
						parentDirectory.setName(entryFilePath);
						parentDirectory.setSpecialType(entrySpecialType);
						if (device.getPhysicalType() == SlinkDevicePhysicalType.PC && StringUtils.equals(entryUri, currentDirectory.getPath())) {
							parentDirectory.setPath("mycomputer");
							parentDirectory.setName(getMyComputerName());
						}
						parentDirectory.setFileSystemType(currentDirectory.getFileSystemType());
						count--;   // the ".." entry is not counted as a file
						selectionHelper = new ASPFileSelectionHelper(count);
					} else {
						// For the first entry of a window, without search text and under a parent
						// that is not the fake root, the count is reduced by one.
						if (i == 0 && StringUtils.isEmpty(searchText) && parentDirectory != null &&
							!ASP10FileSystemType.HOMESYNC_FAKE_ROOT.equals(parentDirectory.getFileSystemType())
						) {
							count--;
						}
						ASP10File newFile = new ASP10File();
						newFile.setFileSystemType(currentDirectory.getFileSystemType());
						// Entries default to plain files; the server's modified value is in
						// seconds and is stored in milliseconds, so 60 becomes 60000.
						if (entry.optBoolean("isDirectory", false)) {
							newFile.markDirectory();
						}
						newFile.setParent(currentDirectory);
						newFile.setLength(entry.optLong("fileSize", 0));
						newFile.setName(entryFilePath);
						// Sort keys are only built when a collator exists, that is when name
						// sorting was enabled for this load.
						if (collator != null) {
							newFile.setSortKey(collator.getCollationKey(entryFilePath));
						}
						newFile.setPath(entryUri);
						newFile.setLastModified(entry.optLong("modified", 0) * 1000);
						newFile.setSpecialType(entrySpecialType);
						files.add(newFile);
						// Marks directories by their list position, the same index used by
						// setSelected and isSelected.
						if (newFile.isDirectory()) {
							selectionHelper.setIsDirectory(files.size() - 1);
						}
					}
				}
				// An SPC directory without a server parent gets the fake root as parent, so going
				// up leads back to the root list.
				if (device.getPhysicalType() == SlinkDevicePhysicalType.SPC && parentDirectory == null) {
					parentDirectory = new ASP10File();
					parentDirectory.setFileSystemType(ASP10FileSystemType.HOMESYNC_FAKE_ROOT);
					parentDirectory.markDirectory();
				}
				currentDirectory.setParent(parentDirectory);
				if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug("mfl_ASP10FileBrowser", "getNextWindow: " + lastSize + "-" + files.size() + " of " + count + ", dir: " + currentDirectory
				                                                                      + ", parent: " + parentDirectory + ", sort: " + sortOrder
				                                                                      + (asp10File != null ? ", from: " + asp10File.getName() : ""));
				// Sorting waits until every entry is cached because positions are list indexes.
				// The old selection is carried over through an identity map: if server order is
				// [a, b] and sorted order is [b, a], a selected index 0 (a) becomes index 1.
				if (files.size() == getCount() && sortRequested && isSortByName()) {
					Comparator<ASP10File> comparator = (sortType == ASPFileSortType.NAME_ASC) ? nameAscComparator : nameDescComparator;
					final List<ASP10File> serverOrder = new ArrayList<ASP10File>(files);
					Collections.sort(files, comparator);
					final ASPFileSelectionHelper oldHelper = selectionHelper;
					selectionHelper = new ASPFileSelectionHelper(count);
					final IdentityHashMap<ASP10File, Integer> sortedPositions = new IdentityHashMap<ASP10File, Integer>();
					for (int i = 0; i < files.size(); i++) {
						sortedPositions.put(files.get(i), i);
						if (files.get(i).isDirectory()) {
							selectionHelper.setIsDirectory(i);
						}
					}
					if (oldHelper.isAllSelected()) {
						selectionHelper.selectAll();
					} else {
						for (Iterator<Integer> it = oldHelper.getSelectedFileIndexes(); it.hasNext(); ) {
							selectionHelper.setSelected(sortedPositions.get(serverOrder.get(it.next())), true);
						}
					}
				}
			} catch (InterruptedIOException e) {
				// Restores the thread's interrupt flag before converting the timeout-style
				// interruption into InterruptedException.
				Thread.currentThread().interrupt();
				throw new InterruptedException(e.getMessage());
			} catch (NonOkHttpResponseException e) {
				// For 400 and 404 responses the body is checked for known result codes so
				// checkResult can raise ASPFileException; an unparsable body is ignored and the
				// original exception is rethrown.
				if (e.getResponseStatusCode() == HttpStatus.SC_BAD_REQUEST || (e.getResponseStatusCode() == HttpStatus.SC_NOT_FOUND)) {
					try {
						JSONObject json = new JSONObject(e.getResponseBody());
						checkResult(json);
					} catch (JSONException ignored) {

					}
				}
				throw e;
			} catch (ASPFileException e) {
				// Rethrown as-is so the generic catch below does not wrap it.
				throw e;
			} catch (Exception e) {
				throw new IOException("Trouble fetching next ASP10 window", e);
			}
			// Reached only after a window was fully processed; a revision mismatch returns before
			// it and any failure throws past it.
			IntegerStateCallHandler.reset();
		}
	}

	/**
	 * resultDetail is checked before result; a matching code stores 1 or 2 in
	 * IntegerStateCallHandler and throws ASPFileException with the same number, while any other
	 * code returns normally.
	 */
	private static void checkResult(JSONObject json) throws ASPFileException {
		String result = json.optString("result", "");
		String resultDetail = json.optString("resultDetail", "");

		// the storage space error is checked first
		if (StringUtils.isNotEmpty(resultDetail) && resultDetail.equals("-705343")) {
			IntegerStateCallHandler.setValue(2);
			throw new ASPFileException("getNextWindow: result: " + resultDetail, 2);
		} else if (result.equals("-705342")
		           || result.equals("-405343")
		           || result.equals("-405344")) {
			IntegerStateCallHandler.setValue(1);
			throw new ASPFileException("getNextWindow: result: " + result, 1);
		}

	}

	private static String getMyComputerName() {
		// Fetches the localized name from the application's resources through the service
		// registry.
		return ServiceRegistry.getService(ASPApplication.class).getResources().getString(R.string.mycomputer);
	}

	/**
	 * These labels serve both as the root names in populateRoots and as the SPC path prefix; null
	 * and all other types give an empty string.
	 */
	private static String getTypeSuffix(ASP10FileSystemType fsType) {
		String typeSuffix = "";
		if (fsType == null) {
			typeSuffix = "";
		} else {
			switch (fsType){
			case ASP_DEVICE:
				typeSuffix = "shared";
				break;
			case HOMESYNC_DEVICE_PERSONAL:
				typeSuffix = "personal";
				break;
			case HOMESYNC_DEVICE_SECURED:
				typeSuffix = "secured";
				break;
			default:
				typeSuffix = "";
			}
		}
		return typeSuffix;
	}

	@Override
	public void destroy() {
		// Cached files are kept; a later loadDirectory clears the flag and registers a new
		// receiver.
		destroyed = true;
		if (transferReceiver != null) {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(transferReceiver);
			transferReceiver = null;
		}
	}

	@Override
	public ASPFile getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public ASPFile getParentDirectory() {
		return parentDirectory;
	}

	@Override
	public String getCurrentDirectoryAbsolutePath() {
		return currentDirectoryAbsolutePath;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public ASPFile getFile(int position) throws InterruptedException, IOException {
		return fetchFile(position);
	}

	public ASP10File fetchFile(int position) throws InterruptedException, IOException {
		// Positions at or past the count give null, and cached positions are returned before the
		// lock is taken.
		if (position >= getCount()) {
			return null;
		}

		if (position < files.size()) {
			return files.get(position);
		}

		lock.lockInterruptibly();
		// Number of 100-entry windows expected to reach the position: with 100 cached and position
		// 250, (250 - 100) / 100 + 1 = 2.
		final int windows = (position - files.size()) / 100 + 1;
		try {
			if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug("mfl_ASP10FileBrowser", "::getFile: not in cache: " + position + ", " + files.size() + "/"
			                                                                      + count + ", windows: " + windows);

			// Fetches until the position is cached, giving up with null after windows + 1 fetches;
			// in the example above two fetches reach 300 entries and end the loop.
			for (int i = 0; position >= files.size(); i++) {
				if (destroyed) {
					throw new InterruptedException("ASP10FileBrowser destroyed");
				}
				fetchNextWindow();
				if (i >= windows) {
					if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug("mfl_ASP10FileBrowser", "::getFile: file doesn't exist! " + position + ", " + files.size()
					                                                                      + "/" + count);
					return null;
				}
			}

			return files.get(position);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public ASPFile getFileNonBlocking(int position) {
		return getCachedFile(position);
	}

	private boolean isSortByName() {
		return (sortType == ASPFileSortType.NAME_ASC || sortType == ASPFileSortType.NAME_DESC);
	}

	private ASP10File getCachedFile(int position) {
		return (position < files.size()) ? files.get(position) : null;
	}

	@Override
	public void setSelected(int position, boolean selected) {
		// Needs a completed load, because selectionHelper stays null until the first window or
		// root list exists.
		selectionHelper.setSelected(position, selected);
	}

	@Override
	public boolean isSelected(int position) {
		return selectionHelper.isSelected(position);
	}

	@Override
	public void selectAll() {
		// Before the first load these calls do nothing.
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
		return selectionHelper != null && selectionHelper.isAllSelected();
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Null observers and ones already registered are ignored.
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
		return "ASP10FileBrowser: curDir: " + currentDirectory + ", parent: " + parentDirectory + ", full path: " + getCurrentDirectoryAbsolutePath();
	}

	@Override
	public Iterator<Integer> getSelectedFileIndexes() {
		// With no helper yet, an empty iterator is returned; otherwise a wrapper forwards next,
		// hasNext and remove to the helper's iterator.
		if (selectionHelper == null) {
			return Collections.<Integer>emptySet().iterator();
		} else {
			final Iterator<Integer> selected = selectionHelper.getSelectedFileIndexes();
			return new Iterator<Integer>() {
				@Override
				public Integer next() {
					return selected.next();
				}

				@Override
				public boolean hasNext() {
					return selected.hasNext();
				}

				@Override
				public void remove() {
					selected.remove();
				}
			};
		}
	}

	/**
	 * Collects the selected indexes in ascending order, which addFileNames needs for its inverted
	 * walk, and passes them to deleteFiles; returns null when no helper exists.
	 */
	public ArrayList<ASP10File> getSelectedFiles() throws InterruptedException {
		lock.lockInterruptibly();
		try {
			if (selectionHelper == null) {
				return null;
			}
			ArrayList<Integer> selected = new ArrayList<Integer>(50);
			for (Iterator<Integer> it = selectionHelper.getSelectedFileIndexes(); it.hasNext(); ) {
				selected.add(it.next());
			}
			Collections.sort(selected);

			return deleteFiles(selected);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Posts one delete request and returns null on success or when there is nothing to report,
	 * otherwise the cached selected files. An empty selection sends nothing and notifies no
	 * observer.
	 */
	private ArrayList<ASP10File> deleteFiles(ArrayList<Integer> selected) {
		ArrayList<ASP10File> deleted = null;
		int successCount = -1;
		boolean success = false;

		if (selected.size() != 0) {
			JSONObject jObj = null;
			try {
				jObj = new JSONObject();
				// More than half selected sends the unselected names under EXCLUDE: with a count
				// of 10, six selected gives 6 > 5 and sends four names, while five selected stays
				// INCLUDE.
				final boolean sendInverted = selected.size() > getCount() / 2;
				jObj.put("status", sendInverted ? "EXCLUDE" : "INCLUDE");
				JSONArray jArr = new JSONArray();
				addFileNames(jArr, selected, sendInverted);
				jObj.put("items", jArr);
				jObj.put("path", currentDirectory.getPath());
				jObj.put("isPersonal", currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_DEVICE_PERSONAL);
				if (device.hasPhysicalType(SlinkDevicePhysicalType.PC)) {
					jObj.put("inRecycleBin", true);
				}
			} catch (Exception ignored) {
				jObj = null;
			}
			if (jObj == null) {
				success = false;
			} else {
				try {
					NtsUtils nts = NtsUtils.getInstance();
					String url = "";
					if (currentDirectory.getFileSystemType() == ASP10FileSystemType.HOMESYNC_DEVICE_SECURED) {
						url = "/api/pCloud/device/secured/delete";
					} else {
						url = "/api/pCloud/device/files/delete";
					}

					final JSONObject json = nts.post(device, url, jObj);

					if (logLevel.value() <= Log.VERBOSE) DebugLog.logVerbose("mfl_ASP10FileBrowser", "::sendDeleteRequest: Got json response: " + json);
					// A missing result counts as success, and "FAIL" is matched without regard to
					// case.
					if ("FAIL".equalsIgnoreCase(json.optString("result", "OK"))) {
						success = false;
						successCount = json.optInt("numOfUndeleted", -1);
					} else {
						success = true;
					}
				} catch (Exception e) {
					DebugLog.logErrorWithThrowable("mfl_ASP10FileBrowser", "Error deleting files.", e);
					success = false;
				}
			}

			if (!success) {
				deleted = new ArrayList<ASP10File>(selected.size());
				for (int i = 0; i < selected.size(); i++) {
					// With numOfUndeleted = 2, only the files at the first two selected positions
					// in ascending order are returned; without that field all cached selected
					// files are.
					if (successCount >= 0 && i >= successCount) {
						// only the first "numOfUndeleted" entries are reported
						break;
					}
					ASP10File file = getCachedFile(selected.get(i));
					if (file != null) {
						deleted.add(file);
					}
				}
			} else {
				deleted = null;
			}

			if (deleted != null && deleted.size() == 0) {
				deleted = null;
			}
			// Observers get onChanged after a success, or when nothing is left to report, and
			// onInvalidated when files remain.
			for (DataSetObserver observer : observers) {
				if (deleted == null) {
					observer.onChanged();
				} else {
					observer.onInvalidated();
				}
			}
		}
		return deleted;
	}

	// adds the names of the selected files, or of all other files when inverted,
	// in reverse order of their positions
	private void addFileNames(JSONArray jArr, ArrayList<Integer> selected, boolean sendInverted) throws InterruptedException, IOException {
		// The inverted list walks positions 0 to count - 1 alongside the ascending selection; with
		// a count of 5 and selection [1, 3] it sends [0, 2, 4].
		if (sendInverted) {
			ArrayList<Integer> toSend = new ArrayList<Integer>(getCount() - selected.size());
			int i = 0;
			for (int j = 0; i < getCount() && j < selected.size(); i++) {
				if (i == selected.get(j)) {
					j++; /* skip selected */
				} else {
					toSend.add(i);
				}
			}
			for (; i < getCount(); i++) {
				toSend.add(i);
			}
			selected = toSend;
		}

		for (int i = selected.size() - 1; i >= 0; i--) {
			// fetchFile may load more windows here; positions past the count give null and are
			// skipped.
			ASP10File file = fetchFile(selected.get(i));
			if (file != null) {
				jArr.put(file.getName());
			}
		}
	}

	/**
	 * Notifies the browser's observers with onChanged when a completed transfer's device id extra,
	 * defaulting to 0, equals the browser's device id.
	 */
	private static final class
	TransferCompleteReceiver extends WeakReferencingBroadcastReceiver {

		public TransferCompleteReceiver(ASP10FileBrowserImpl fileBrowser) {
			super(fileBrowser);
		}

		@Override
		protected void dispatchReceive(Intent intent, Object referent) {
			ASP10FileBrowserImpl browser = (ASP10FileBrowserImpl)referent;
			if (intent.getAction().equals("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETED")
			    && intent.getIntExtra("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETE_DEVICE_ID", 0) == browser.device.getId()) {
				for (DataSetObserver observer : browser.observers) {
					observer.onChanged();
				}
			}
		}

	}

}
