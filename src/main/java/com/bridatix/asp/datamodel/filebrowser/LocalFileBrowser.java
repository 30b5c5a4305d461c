/*
 * Lists the entries of one local directory for browsing, sorted and filtered, and lets them be
 * selected by index. loadDirectoryFiltered holds a lock for the whole load: it resolves the
 * directory and its parent, builds, sorts and indexes the entry list, rebuilds the selection
 * helper, and then signals waiters, so loadFile can block until a listing exists. A null parent
 * marks the root view, which lists only the storage roots. Directories are passed around as
 * URL-safe Base64 path tokens, which decodeFile keeps under the storage root. An optional
 * FileObserver reports changes in the current directory to one DataSetObserver.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.annotation.SuppressLint;
import android.database.DataSetObserver;
import android.os.Environment;
import android.os.FileObserver;
import android.os.storage.StorageVolume;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSelectionHelper;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.storage.StorageHelper;
import com.samsung.android.secretmode.SecretModeManager;
import com.sec.pcw.service.device.StorageStatus;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.ExtensionFileComparator;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.comparator.SizeFileComparator;
import org.apache.commons.lang3.StringUtils;

@SuppressLint("SdCardPath")
public final class LocalFileBrowser implements ASPFileBrowser {
	/**
	 * Controls whether the FileObserver callback writes its debug log line.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	/**
	 * Paths that isAccessible rejects by exact absolute-path match; the set is filled once, when
	 * the class loads.
	 */
	private static final Set<String> excludedPaths = new HashSet<String>();
	private static final Set<String> systemPaths = new HashSet<String>();

	static {
		excludedPaths.add("/sdcard");
		excludedPaths.add("/acct");
		excludedPaths.add("/mnt/asec");
		excludedPaths.add("/mnt/obb");
		excludedPaths.add("/mnt/secure");
		// These two paths are added only when StorageHelper reports an emulated storage target.
		if (StorageHelper.hasEmulatedStorageTarget()) {
			excludedPaths.add("/storage/emulated/legacy");
			excludedPaths.add("/storage/sdcard0");
		}
		// Class.forName probes for the secret-mode class first; if the class is absent, the
		// ClassNotFoundException is swallowed and no secret directory is excluded.
		try {
			Class.forName("com.samsung.android.secretmode.SecretModeManager");
			String secretModePath = SecretModeManager.getSecretDir(ServiceRegistry.getService(ASPApplication.class));
			// A null or empty directory from the manager adds nothing to the set.
			if (StringUtils.isNotEmpty(secretModePath)) {
				excludedPaths.add(secretModePath);
			}
		} catch (ClassNotFoundException e) {
		}

		// Exact system paths that isAccessible always rejects, in the same way as excludedPaths.
		systemPaths.add("/storage/container");
		systemPaths.add("/system");
		systemPaths.add("/sys");
		systemPaths.add("/proc");
	}

	private LocalASPFile currentDirectory;
	/**
	 * Null means root view: only the storage roots are listed, no sorting is done and no filter is
	 * kept.
	 */
	private LocalASPFile parentDirectory;
	/**
	 * Entries in display order; positions in this list are the indexes used by getFile, getFileAt
	 * and the selection helper.
	 */
	private final List<File> files = new ArrayList<File>();
	private ASPFileSelectionHelper selectionHelper;
	private ASPFileSortType sortType;
	/**
	 * False while a load runs; loadFile waits on loadedCondition until this is true.
	 */
	private boolean loaded;
	/**
	 * The filter from the last load, which the FileObserver also uses; it stays null in root view.
	 */
	private FileFilter fileFilter = null;

	/**
	 * Held for the whole of a load and by loadFile, so a waiting reader sees either no listing or
	 * a finished one.
	 */
	private final Lock lock = new ReentrantLock();
	private final Condition loadedCondition = lock.newCondition();
	private DataSetObserver dataSetObserver = null;
	private FileObserver observer;

	/**
	 * Compares names after lower-casing them with the default locale, using the default locale's
	 * Collator; reverse flips the sign, so in descending order "b.txt" comes before "A.txt".
	 */
	private static final class NameComparator implements Comparator<File> {
		private final boolean reverse;
		private final Collator collator;

		public NameComparator(final boolean reverse) {
			this.reverse = reverse;
			collator = Collator.getInstance();
		}

		@Override
		public int compare(final File lhs, final File rhs) {
			final int ret = collator.compare(lhs.getName().toLowerCase(Locale.getDefault()), rhs.getName().toLowerCase(Locale.getDefault()));
			return (reverse ? -1 * ret : ret);
		}
	}

	/**
	 * Puts directories ahead of files whatever the wrapped order, and passes pairs of the same
	 * kind to the delegate; for example, a folder "z" sorts before a file "a" even in ascending
	 * name order.
	 */
	private static final class DirectoryFirstComparator implements Comparator<File> {
		private final Comparator<File> delegate;

		public DirectoryFirstComparator(final Comparator<File> delegate) {
			this.delegate = delegate;
		}

		@Override
		public int compare(final File lhs, final File rhs) {
			if (lhs.isDirectory()) {
				if (!rhs.isDirectory()) {
					return -1;
				}
			} else if (rhs.isDirectory()) {
				return 1;
			}
			return delegate.compare(lhs, rhs);
		}
	}

	@Override
	public ASPFile getCurrentDirectory() {
		return currentDirectory;
	}

	@Override
	public ASPFile getFile(final int index) throws InterruptedException, IOException {
		return loadFile(index);
	}

	@Override
	public ASPFile getFileNonBlocking(final int index) {
		return getFileAt(index);
	}

	@Override
	public ASPFile getParentDirectory() {
		return parentDirectory;
	}

	/**
	 * Only the directory, sort type and name filter are passed on; loadDirectory always loads with
	 * filterFiles false, so fileFilter is always applied on this path.
	 */
	@Override
	public void init(final ASPFile startingDirectory, final ASPFileSortType sortType, final String nameFilter, final boolean filterFiles) throws InterruptedException, IOException {
		loadDirectory((LocalASPFile) startingDirectory, sortType, nameFilter);
	}

	/**
	 * Reverses encodePath. A null or empty id gives null, which callers treat as the default
	 * directory. The literal ROOT is accepted without the range check.
	 */
	public static LocalASPFile decodeFile(final String fileId) {
		final File file;
		if (StringUtils.isEmpty(fileId)) {
			return null;
		} else if ("ROOT".equals(fileId)) {
			// "ROOT" refers to the parent folder of the storage root
			file = StorageHelper.getStorageRoot().getParentFile();
		} else {
			// Uses the same URL-safe, no-wrap flags as encodePath; malformed Base64 makes
			// Base64.decode throw IllegalArgumentException.
			final String decoded = new String(Base64.decode(fileId, Base64.URL_SAFE | Base64.NO_WRAP));
			file = new File(decoded);
			// A decoded path that resolves outside the root, for example one that climbs out with
			// "..", is rejected before any LocalASPFile is built.
			if (!isWithinRootDirectory(file)) {
				throw new IllegalArgumentException("File is outside of the storage root: " + decoded);
			}
		}
		return new LocalASPFile(file);
	}

	/**
	 * Compares canonical paths, so links and ".." are resolved first. The separator suffix stops a
	 * sibling with a longer name from matching: with root /storage, /storage/emulated/0 passes but
	 * /storagex does not. An IOException or a null root counts as outside.
	 */
	private static boolean isWithinRootDirectory(final File file) {
		final File rootDir = getRootDirectory();
		if (rootDir == null) {
			return false;
		}
		try {
			final String rootPath = rootDir.getCanonicalPath();
			final String filePath = file.getCanonicalPath();
			final String rootPrefix = rootPath.endsWith(File.separator) ? rootPath : rootPath + File.separator;
			return filePath.equals(rootPath) || filePath.startsWith(rootPrefix);
		} catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Turns the absolute path into bytes with the platform default charset and encodes them as
	 * URL-safe Base64 without line breaks, which is the form decodeFile reads back.
	 */
	public static String encodePath(final LocalASPFile file) {
		final String filePath = file.getFile().getAbsolutePath();
		return new String(Base64.encode(filePath.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
	}

	public void loadDirectory(final LocalASPFile newDirectory, final ASPFileSortType sortType, final String nameFilter) throws InterruptedException {
		loadDirectoryFiltered(newDirectory, sortType, nameFilter, false);
	}

	/**
	 * Rebuilds the entire listing under the lock and sets loaded only at the end, so loadFile
	 * callers wait for the new list and selection helper. Being interrupted while waiting for the
	 * lock throws before any state changes.
	 */
	public void loadDirectoryFiltered(final LocalASPFile newDirectory, final ASPFileSortType sortType, final String nameFilter, final boolean filterFiles) throws InterruptedException {
		lock.lockInterruptibly();
		try {
			loaded = false;

			files.clear();

			// A null directory falls back to the app's files directory.
			final LocalASPFile newDir = newDirectory != null
					? newDirectory
					: new LocalASPFile(StorageHelper.getAppFilesDir());

			final File rootDir = StorageHelper.getStorageRoot().getParentFile();
			final File internalRootDir = Environment.getExternalStorageDirectory();
			final File externalRootDir = StorageStatus.getSdcardPath();

			final File newDirFile = newDir.getFile();

			currentDirectory = newDir;
			if (newDirFile.equals(rootDir)) {
				// set parent as null so that it's interpreted as root directory
				parentDirectory = null;
			} else if (newDirFile.equals(internalRootDir) || newDirFile.equals(externalRootDir)) {
				// special handling for internal and external storage
				if (newDirFile.equals(internalRootDir)) {
					// When the caller passed a directory, currentDirectory is that same object, so
					// the caller's LocalASPFile is marked too.
					currentDirectory.setSpecialType(ASPFileSpecialType.INTERNAL_STORAGE);
				} else {
					currentDirectory.setSpecialType(ASPFileSpecialType.EXTERNAL_STORAGE);
				}
				// set parent to root directory so that we only list the internal and external storage directories
				parentDirectory = new LocalASPFile(rootDir);
			} else {
				final File parentFile = currentDirectory.getFile().getParentFile();
				parentDirectory = new LocalASPFile(parentFile);
			}

			this.sortType = sortType;

			// always reset file list
			files.clear();
			this.fileFilter = null;

			// An inaccessible directory, such as an excluded path, leaves the list empty while
			// currentDirectory and parentDirectory still point at it and its parent.
			if (isAccessible(currentDirectory.getFile())) {
				if (this.parentDirectory == null) {
					// Root case, parentDirectory = null means currentDirectory is the root of the device;
					// only the internal and external storage directories are listed

					File dir = Environment.getExternalStorageDirectory();
					files.add(dir);
					// The SD card is added only when it is reported available and its path exists,
					// and it always comes after internal storage.
					if ((StorageStatus.isSdcardAvailable()) && (StorageStatus.getSdcardPath().exists())) {
						files.add(StorageStatus.getSdcardPath());
					}

				} else {
					if (StringUtils.isEmpty(nameFilter)) {
						this.fileFilter = new FileFilter() {
							@Override
							public boolean accept(final File pathname) {
								return (!pathname.isHidden() && isAccessible(pathname));
							}
						};
					} else {
						// With a name filter, directories are dropped and only files whose names
						// contain the filter, ignoring case, are kept; for example, filter "jpg"
						// keeps "IMG.JPG" but not a folder named "jpg".
						this.fileFilter = new FileFilter() {
							@Override
							public boolean accept(final File pathname) {
								return (!pathname.isHidden() && !pathname.isDirectory() && isAccessible(pathname) && StringUtils.containsIgnoreCase(pathname.getName(), nameFilter));
							}
						};
					}
					final File[] dirFiles;

					// With filterFiles set, every entry is listed, hidden and inaccessible ones
					// included, except in the storage roots, where needsFiltering keeps the
					// filter.
					if ((filterFiles) && (!needsFiltering(currentDirectory.getFile().getAbsolutePath()))) {
						DebugLog.logInfo("LoFileBr", "no filter applied");
						dirFiles = currentDirectory.getFile().listFiles();
					} else {
						dirFiles = currentDirectory.getFile().listFiles(fileFilter);
					}

					// listFiles returns null when the directory cannot be read, and the list then
					// stays empty.
					if (dirFiles != null) {
						for (File dirFile : dirFiles) {
							files.add(dirFile);
						}
					}
				}
			}

			if (parentDirectory != null) { // don't sort in case of root
				final Comparator<File> fertigComparator;
				// sortType must not be null here, because switching on a null enum throws
				// NullPointerException. Each non-name order breaks ties by ascending name.
				switch (sortType) {
					case NAME_ASC: {
						fertigComparator = new DirectoryFirstComparator(new NameComparator(false));
						break;
					}
					case NAME_DESC: {
						fertigComparator = new DirectoryFirstComparator(new NameComparator(true));
						break;
					}
					case DATE_MODIFIED_ASC: {
						fertigComparator = new DirectoryFirstComparator(
								new CompositeFileComparator(LastModifiedFileComparator.LASTMODIFIED_COMPARATOR, new NameComparator(false)));
						break;
					}
					case DATE_MODIFIED_DESC: {
						fertigComparator = new DirectoryFirstComparator(
								new CompositeFileComparator(LastModifiedFileComparator.LASTMODIFIED_REVERSE, new NameComparator(false)));
						break;
					}
					case SIZE_ASC: {
						fertigComparator = new DirectoryFirstComparator(
								new CompositeFileComparator(SizeFileComparator.SIZE_COMPARATOR, new NameComparator(false)));
						break;
					}
					case SIZE_DESC: {
						fertigComparator = new DirectoryFirstComparator(
								new CompositeFileComparator(SizeFileComparator.SIZE_REVERSE, new NameComparator(false)));
						break;
					}
					case TYPE_ASC: {
						fertigComparator = new DirectoryFirstComparator(
								new CompositeFileComparator(ExtensionFileComparator.EXTENSION_INSENSITIVE_COMPARATOR, new NameComparator(false)));
						break;
					}
					case TYPE_DESC: {
						fertigComparator = new DirectoryFirstComparator(
								new CompositeFileComparator(ExtensionFileComparator.EXTENSION_INSENSITIVE_REVERSE, new NameComparator(false)));
						break;
					}
					default:
						fertigComparator = new DirectoryFirstComparator(new NameComparator(false));
						break;
				}

				Collections.sort(files, fertigComparator);
			}

			// The helper is sized to the new list and told which indexes are directories, so
			// selections from the previous directory are dropped.
			selectionHelper = new ASPFileSelectionHelper(files.size());
			for (int i = 0; i < files.size(); i++) {
				final File file = files.get(i);
				if (file.isDirectory()) {
					selectionHelper.setIsDirectory(i);
				}
			}

			loaded = true;
			// Wakes every thread that is blocked in loadFile.
			loadedCondition.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * This is the same file that decodeFile returns for ROOT, and the bound that
	 * isWithinRootDirectory checks against.
	 */
	public static File getRootDirectory() {
		return StorageHelper.getStorageRoot().getParentFile();
	}

	@Override
	public void destroy() {
		// getCount then reports 0; the selection helper and any FileObserver stay until
		// unregisterDataSetObserver is called.
		files.clear();
	}

	/**
	 * Returns true for a null or empty path and for the root's parent, the internal storage root
	 * and the SD card root, checked in that order; these are the places where the filter stays on
	 * even when filterFiles is set.
	 */
	private static boolean needsFiltering(final String path) {
		if ((path == null) || (path.isEmpty())) {
			return true;
		}
		final File rootDir = StorageHelper.getStorageRoot().getParentFile();
		final File internalRootDir = Environment.getExternalStorageDirectory();
		final File externalRootDir = StorageStatus.getSdcardPath();
		try {
			if (path.equals(rootDir.getAbsolutePath())) {
				DebugLog.logInfo("LoFileBr", "checkNeedFiltering parent path true");
				return true;
			}
			if (path.equals(internalRootDir.getAbsolutePath())) {
				DebugLog.logInfo("LoFileBr", "checkNeedFiltering main path true");
				return true;
			}
			if (path.equals(externalRootDir.getAbsolutePath())) {
				DebugLog.logInfo("LoFileBr", "checkNeedFiltering ext path true");
				return true;
			}

		} catch (Exception ex) {
			// treated as not needing a filter
		}
		return false;
	}

	/**
	 * An entry passes only if it is in neither path set, if a storage volume at that path has
	 * mount state 1, and if its absolute path contains the root parent's path. With a parent of
	 * /storage, /storage/emulated/0/DCIM passes and /data does not.
	 */
	public static boolean isAccessible(final File file) {
		final String filePath = file.getAbsolutePath();
		if (systemPaths.contains(filePath) || excludedPaths.contains(filePath)) {
			return false;
		}

		final StorageVolume[] storageVolumeList = ServiceRegistry.getService(StorageHelper.class).getVolumeList();
		boolean isAllowed = false;

		for (final StorageVolume vol : storageVolumeList) {
			if (filePath.equals(vol.getPath())) {
				isAllowed = true;
				break;
			}
		}

		if (isAllowed) {
			// a storage volume must be mounted
			final int state = StorageStatus.getVolumeMountState(filePath);
			if (state != 1) {
				return false;
			}
		}

		return filePath.contains(StorageHelper.getStorageRoot().getParentFile().getAbsolutePath());
	}

	public LocalASPFile getLocalCurrentDirectory() {
		return currentDirectory;
	}

	public LocalASPFile getLocalParentDirectory() {
		return parentDirectory;
	}

	@Override
	public String getCurrentDirectoryAbsolutePath() {
		return currentDirectory == null ? "" : currentDirectory.getFile().getAbsolutePath();
	}

	@Override
	public int getCount() {
		return files.size();
	}

	/**
	 * Blocks until some load has completed and then reads under the lock; being interrupted while
	 * waiting throws InterruptedException.
	 */
	public LocalASPFile loadFile(final int index) throws InterruptedException {
		lock.lockInterruptibly();
		try {
			while (!loaded) {
				loadedCondition.await();
			}

			return getFileAt(index);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Does not take the lock or wait for loaded, which is what lets getFileNonBlocking return at
	 * once. An index at or past the end gives null, and a negative index makes the list throw
	 * IndexOutOfBoundsException. Each call wraps the entry in a new LocalASPFile.
	 */
	public LocalASPFile getFileAt(final int index) {
		if (index >= files.size()) {
			return null;
		}

		final File file = files.get(index);
		LocalASPFile result = new LocalASPFile(file);

		// In root view, the two storage entries get the same special types that
		// loadDirectoryFiltered gives them when they are opened.
		if (parentDirectory == null) {
			// detect and mark the internal and external roots
			File internalRoot = Environment.getExternalStorageDirectory();
			if (file.equals(Environment.getExternalStorageDirectory())) {
				result.setSpecialType(ASPFileSpecialType.INTERNAL_STORAGE);
			} else if (file.equals(StorageStatus.getSdcardPath())) {
				result.setSpecialType(ASPFileSpecialType.EXTERNAL_STORAGE);
			}
		}

		return result;
	}

	@Override
	public void setSelected(final int index, final boolean isSelected) {
		// Selection calls go straight to the helper from the last load, so a load has to have
		// completed first.
		selectionHelper.setSelected(index, isSelected);
	}

	@Override
	public boolean isSelected(final int index) {
		return selectionHelper.isSelected(index);
	}

	@Override
	public void selectAll() {
		selectionHelper.selectAll();
	}

	@Override
	public void deselectAll() {
		selectionHelper.deselectAll();
	}

	@Override
	public boolean isAllSelected() {
		return selectionHelper.isAllSelected();
	}

	@Override
	public Iterator<Integer> getSelectedFileIndexes() {
		// Unlike the other selection methods, this one gives an empty iterator when no load has
		// happened yet.
		return selectionHelper == null ? Collections.<Integer>emptySet().iterator() : selectionHelper.getSelectedFileIndexes();
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		// "root: true" means the root view is being shown.
		builder.append("LocalFileBrowser: ").append(getCurrentDirectoryAbsolutePath()).append(", root: ").append(parentDirectory == null).append(", files: ").append(getCount());
		return builder.toString();
	}

	@Override
	public void registerDataSetObserver(final DataSetObserver dataSetObserver) {
		if (dataSetObserver == null) {
			unregisterDataSetObserver(null);
			return;
		}

		this.dataSetObserver = dataSetObserver;

		if (this.observer != null) {
			this.observer.stopWatching();
		}

		// register FileObserver for the current directory dataSetObserver will be notified if files are added, changed or deleted
		final String observingDir = this.getCurrentDirectoryAbsolutePath();
		this.observer = new FileObserver(observingDir, FileObserver.MODIFY | FileObserver.ATTRIB | FileObserver.MOVED_FROM
				| FileObserver.MOVED_TO | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
			@Override
			public void onEvent(final int event, final String path) {
				// Event values above MOVE_SELF, the largest flag in the watch mask, are dropped.
				if (event > FileObserver.MOVE_SELF) {
					return;
				}
				// With no filter (before a load, or in root mode), events are ignored. Otherwise
				// only self events and changes to entries the filter would list notify the observer.
				if (LocalFileBrowser.this.fileFilter == null || LocalFileBrowser.this.currentDirectory == null
						|| (path != null && !LocalFileBrowser.this.fileFilter.accept(new File(LocalFileBrowser.this.currentDirectory.getFile(), path)))) {
					return;
				}
				if (logLevel.canLog(Log.DEBUG)) {
					DebugLog.logDebug("mfl_LocalFileBrowser", "FileObserver: event: " + event + ", path: " + path);
				}
				// onEvent runs on the FileObserver's own thread, so onChanged is called from that
				// thread and not from the main thread.
				if (LocalFileBrowser.this.dataSetObserver != null) {
					LocalFileBrowser.this.dataSetObserver.onChanged();
				}
			}
		};
		this.observer.startWatching();
	}

	@Override
	public void unregisterDataSetObserver(final DataSetObserver dataObserver) {
		// The argument is ignored, so any value, null included, stops the watcher and clears the
		// current registration.
		if (this.observer != null) {
			this.observer.stopWatching();
			this.observer = null;
		}
		this.dataSetObserver = null;
	}
}
