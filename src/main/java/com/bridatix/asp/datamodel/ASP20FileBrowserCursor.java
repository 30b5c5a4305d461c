/*
 * Exposes the current directory of a file browser as an Android cursor and fills CursorWindow rows
 * on demand. The constructor maps the requested projection onto FieldValues, attaches a Bundle
 * describing the current and parent directories, and sets the notification URI. For an
 * ASP10FileBrowser that asks for it, the constructor also submits a ChangeWatcher to a background
 * executor. fillWindow reads files by position and writes one cell per mapped column, learning
 * windowRowCount from the first allocation or put failure. onMove refills when a position leaves
 * the window, and onDeactivateOrClose releases the browser once and cancels an unfinished watcher.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;
import com.bridatix.asp.datamodel.filebrowser.ASP10File;
import com.bridatix.asp.datamodel.filebrowser.ASP10FileBrowser;
import com.bridatix.asp.datamodel.filebrowser.FileBrowserManager;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.util.BackgroundExecutor;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public final class ASP20FileBrowserCursor extends FileWindowCursor {
	/**
	 * Projection used when the caller passes null; every name here has a matching branch in the
	 * constructor's column mapping.
	 */
	private static final String[] DEFAULT_COLUMNS = {
		"_id",
		"asp_media_id",
		"document_id",
		"_display_name",
		"local_data",
		"mime_type",
		"last_modified",
		"_size",
		"home_sync_flags",
		"icon",
		"media_type",
		"orientation",
		"width",
		"height",
		"album_id",
		"device_id",
	};

	/**
	 * Static, so it is shared by all cursors; each instance gets a distinct window name such as
	 * file_browser_1, then file_browser_2.
	 */
	private static AtomicInteger requestCounter = new AtomicInteger();

	private final String[] columnNames;
	/**
	 * Parallel to columnNames: entry i decides how fillWindow fills column i.
	 */
	private final FieldValues[] columnFields;
	
	private final String windowName;
	/**
	 * Number of rows one window held when a fill last ran out of space; 0 means not yet known, and
	 * fillWindow then fills up to the browser's count.
	 */
	private int windowRowCount = 0;
	
	private Future<Void> fillTask = null;
	/**
	 * Volatile because ChangeWatcher sets it on an executor thread while onDeactivateOrClose reads
	 * it on the cursor's thread.
	 */
	private volatile boolean tasksDone = false;

	public ASP20FileBrowserCursor(Context context, final long deviceId, String srcPath, String[] projection, String sortType)
			throws InterruptedException, IOException {
		super(context, deviceId, srcPath, sortType);

		if (projection == null) {
			projection = DEFAULT_COLUMNS;
		}

		columnNames = projection;
		columnFields = new FieldValues[projection.length];
		
		// An unknown column name throws, so construction fails rather than producing a column with
		// no values; a name may appear more than once and is mapped each time.
		for (int i = 0; i < projection.length; i++) {
			final String column = projection[i];
			if ("_id".equals(column)) {
				columnFields[i] = FieldValues._ID;
			} else if ("asp_media_id".equals(column)) {
				columnFields[i] = FieldValues.MEDIA_ID;
			} else if ("document_id".equals(column)) {
				columnFields[i] = FieldValues.FILE_ID;
			} else if ("local_data".equals(column)) {
				columnFields[i] = FieldValues.LOCAL_DATA;
			} else if ("_display_name".equals(column)) {
				columnFields[i] = FieldValues.DISPLAY_NAME;
			} else if ("home_sync_flags".equals(column)) {
				columnFields[i] = FieldValues.HOME_SYNC_FLAGS;
			} else if ("icon".equals(column)) {
				columnFields[i] = FieldValues.ICON_ID;
			} else if ("last_modified".equals(column)) {
				columnFields[i] = FieldValues.LAST_MODIFIED;
			} else if ("mime_type".equals(column)) {
				columnFields[i] = FieldValues.MIME_TYPE;
			} else if ("media_type".equals(column)) {
				columnFields[i] = FieldValues.MEDIA_TYPE;
			} else if ("orientation".equals(column)) {
				columnFields[i] = FieldValues.ORIENTATION;
			} else if ("width".equals(column)) {
				columnFields[i] = FieldValues.WIDTH;
			} else if ("height".equals(column)) {
				columnFields[i] = FieldValues.HEIGHT;
			} else if ("album_id".equals(column)) {
				columnFields[i] = FieldValues.ALBUM_ID;
			} else if ("device_id".equals(column)) {
				columnFields[i] = FieldValues.DEVICE_ID;
			} else if ("_size".equals(column)) {
				columnFields[i] = FieldValues.SIZE;
			} else {
				throw new IllegalArgumentException("Unsupported column: " + column);
			}
		}

		// The counter is incremented before use, so the first cursor's window is file_browser_1.
		windowName = "file_browser_" + Integer.toString(requestCounter.incrementAndGet());
		
		DebugLog.logInfo("INFO", "ASP20FileBrowserCursor created remoteFolderId=" + srcPath + ", sortType=" + sortType);
		// When fileBrowser is null the cursor gets no extras, no notification URI and no watcher,
		// and getCount reports 0.
		if (fileBrowser != null) {
			Uri rUri = SlinkMediaStore.FileBrowser.FileList.getFileListUri(deviceId, provider.getStorageGatewayFileId(fileBrowser.getBrowser().getCurrentDirectory()));
			ASPFileBrowser ab = fileBrowser.getBrowser();
			if (ab != null) {
				Bundle extras = new Bundle();
				ASPFile currentDir = ab.getCurrentDirectory();
				ASPFile parentDir = ab.getParentDirectory();
				if (currentDir != null) {
					// Any exception while gathering directory info is only logged, and the keys
					// put before the failure are still published through setExtras below.
					try {
						extras.putString("document_id", getStorageFileId(currentDir));
						extras.putString("_display_name", getDisplayName(currentDir));
						extras.putLong("home_sync_flags", getPrivacyLevel(currentDir));
						extras.putLong("file_count", ab.getCount());
						extras.putString("path", ab.getCurrentDirectoryAbsolutePath());
						if (parentDir != null) {
							extras.putString("parent_display_name",
									getDisplayName(parentDir));
							extras.putString("parent_id", getStorageFileId(parentDir));
							extras.putLong("parent_icon", getIconResource(parentDir));
						}
						extras.putLong("icon", getIconResource(currentDir));
					} catch (Exception e) {
						DebugLog.logError("INFO", "error during addDirectoryInfo, maybe ICON_ID, " + e.getCause());
						//do nothing here, it's better to proceed with error than crash
					}
					setExtras(extras);
				}
				setNotificationUri(context.getContentResolver(), rUri);
				// An exact class comparison, so a subclass of ASP10FileBrowser neither starts a
				// watcher here nor takes the ASP 1.0 branch in getCount.
				if (ab.getClass() == ASP10FileBrowser.class) {
					if (((ASP10FileBrowser) ab).checkNeedBackgroundJob()) {
						// The flag is cleared before submitting, so a close that happens before
						// the task finishes will try to cancel it.
						tasksDone = false;
						fillTask = BackgroundExecutor.getExecutor().submit(new ChangeWatcher());
					}
				}
			}
		} else {
			DebugLog.logInfo("INFO", "ASP20FileBrowserCursor fileRef is NULL!");
		}
	}

	@Override
	public final String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public final int getCount() {
		// Stays 0 when no file browser is attached.
		int result = 0;
		if (fileBrowser != null) {
			final ASPFileBrowser browser = fileBrowser.getBrowser();
			if (browser.getClass() == ASP10FileBrowser.class) {
				// ASP 1.0 count uses the browser's current size
				ASP10FileBrowser fileBrowser = (ASP10FileBrowser) browser;
				DebugLog.logInfo("INFO", "getCurrentSize()=" + fileBrowser.getCurrentSize2());
				result = fileBrowser.getCurrentSize2();
			} else {
				DebugLog.logInfo("INFO", "getCount()=" + browser.getCount() + ",class=" + browser.getClass());
				result = browser.getCount();
			}
		}
		return result;
	}

	@Override
	public final void fillWindow(int position, CursorWindow window) {
		// The window argument is not used; rows go into the inherited mWindow, which is recreated
		// or cleared under this cursor's own name on each fill.
		clearOrCreateWindow(windowName);
		mWindow.setNumColumns(columnFields.length);
		// The platform helper starts a third of a window before the requested position: with
		// position 100 and windowRowCount 60, startPos is 80 and endPos 140. With windowRowCount
		// 0, startPos is simply the position.
		final int startPos = DatabaseUtils.cursorPickFillWindowStartPosition(position, windowRowCount);
		final int endPos = startPos + windowRowCount;
		ASPFileBrowser browser = null;
		int endPosition = endPos;
		if (fileBrowser != null) {
			browser = fileBrowser.getBrowser();
			if (endPos == startPos) {
				// no window size known yet, fill up to the browser's count
				endPosition = browser.getCount();
			}
		}
		int pos = startPos;
		mWindow.setStartPosition(pos);
		if (browser != null) {
			for (pos = startPos; pos < endPosition; pos++) {
				// A full window makes allocRow fail, and the row count kept here sizes every later
				// fill.
				if (!mWindow.allocRow()) {
					// Could not allocate a row; remember how many rows fit.
					windowRowCount = mWindow.getNumRows();
					break;
				}
				// The file can be null; each column then writes a placeholder: the text "NULL" for
				// text columns, 0 for most numeric columns and a null cell for the size.
				final ASPFile file = browser.getFileNonBlocking(pos);
				
				for (int i = 0; i < columnFields.length; i++) {
					boolean success;
					try {
						// Computed per cell; only DISPLAY_NAME and ICON_ID use it.
						final ASPFileSpecialType specialType = getSpecialType(file);
						switch (columnFields[i]) {
							case _ID:
								// The id is the row position itself, so an id matches the same
								// file only while the browser's order is unchanged.
								success = mWindow.putLong(pos, pos, i);
								break;
							case MEDIA_ID: {
								// -1 marks any file whose class is not exactly ASP10File.
								int mediaId = -1;
								if (file != null && file.getClass() == ASP10File.class) {
									mediaId = ((ASP10File) file).getIndex();
								}
								success = mWindow.putLong(mediaId, pos, i);
								break;
							}
							case FILE_ID:
								if (file != null) {
									final String storageFileId = getStorageFileId(file);
									success = putStringOrNull(storageFileId, pos, i);
								} else {
									success = putStringOrNull("NULL", pos, i);
								}
								break;
							case LOCAL_DATA:
								if (file != null && file instanceof LocalASPFile) {
									final String filePath = ((LocalASPFile)file).getFile().getAbsolutePath();
									success = putStringOrNull(filePath, pos, i);
								} else {
									success = putStringOrNull("NULL", pos, i);
								}
								break;
							case DISPLAY_NAME:
								if (file != null) {
									final String name = resolveDisplayName(file, specialType);
									success = putStringOrNull(name, pos, i);
								} else {
									success = putStringOrNull("NULL", pos, i);
								}
								break;
							case HOME_SYNC_FLAGS:
								if (file != null) {
									long flags = 0;
									// Secure takes precedence: a file that is both secure and
									// personal gets 1, a personal-only file gets 2, and any other
									// file gets 0.
									if (file.isSecure()) {
										flags = 0x1;
									} else if (file.isPersonal()) {
										flags = 0x2;
									}
									success = mWindow.putLong(flags, pos, i);
								} else {
									success = putLongOrNull(0L, pos, i);
								}
								break;
							case ICON_ID:
								if (file != null) {
									success = putLongOrNull(getIconResourceId(file, specialType), pos, i);
								} else {
									success = putLongOrNull(0L, pos, i);
								}
								break;
							case LAST_MODIFIED:
								if (file != null) {
									success = mWindow.putLong(file.lastModified(), pos, i);
								} else {
									success = putLongOrNull(0L, pos, i);
								}
								break;
							case MIME_TYPE:
								if (file != null) {
									success = putStringOrNull(getMimeType(file), pos, i);
								} else {
									success = putStringOrNull("NULL", pos, i);
								}
								break;
							case SIZE:
								if (file != null) {
									success = mWindow.putLong(file.length(), pos, i);
								} else {
									// Typed as Long so that putLongOrNull receives a null and
									// writes a null cell.
									final Long value = null;
									success = putLongOrNull(value, pos, i);
								}
								break;
							case MEDIA_TYPE: {
								int mediaType = 0;
								if (file != null && file.getClass() == ASP10File.class) {
									// Bundle.getInt and getLong return 0 for a missing key, so
									// absent media metadata yields 0 in this column and the ones
									// below.
									Bundle mediameta = ((ASP10File) file).getExtras();
									if (mediameta != null) {
										mediaType = mediameta.getInt("asp_mediaType");
									}
								}
								success = mWindow.putLong(mediaType, pos, i);
								break;
							}
							case ORIENTATION: {
								int mediaOrientation = 0;
								if (file != null && file.getClass() == ASP10File.class) {
									Bundle mediameta = ((ASP10File) file).getExtras();
									if (mediameta != null) {
										mediaOrientation = mediameta.getInt("asp_orientation");
									}
								}
								success = mWindow.putLong(mediaOrientation, pos, i);
								break;
							}
							case WIDTH: {
								int mediaWidth = 0;
								if (file != null && file.getClass() == ASP10File.class) {
									Bundle mediameta = ((ASP10File) file).getExtras();
									if (mediameta != null) {
										mediaWidth = mediameta.getInt("asp_width");
									}
								}
								success = mWindow.putLong(mediaWidth, pos, i);
								break;
							}
							case HEIGHT: {
								int mediaHeight = 0;
								if (file != null && file.getClass() == ASP10File.class) {
									Bundle mediameta = ((ASP10File) file).getExtras();
									if (mediameta != null) {
										mediaHeight = mediameta.getInt("asp_height");
									}
								}
								success = mWindow.putLong(mediaHeight, pos, i);
								break;
							}
							case ALBUM_ID: {
								long mediaAlbum = 0;
								if (file != null && file.getClass() == ASP10File.class) {
									Bundle mediameta = ((ASP10File) file).getExtras();
									if (mediameta != null) {
										mediaAlbum = mediameta.getLong("asp_albumId");
									}
								}
								success = mWindow.putLong(mediaAlbum, pos, i);
								break;
							}
							case DEVICE_ID: {
								int mediaDevice = 0;
								if (file != null && file.getClass() == ASP10File.class) {
									Bundle mediameta = ((ASP10File) file).getExtras();
									if (mediameta != null) {
										mediaDevice = mediameta.getInt("asp_deviceId");
									}
								}
								success = mWindow.putLong(mediaDevice, pos, i);
								break;
							}
							default:
								success = false;
						}
					} catch (IOException e) {
						// fillWindow cannot throw a checked exception, so I/O failures surface as
						// the unchecked StaleDataException.
						throw new StaleDataException(e.toString());
					}

					// A failed put drops the partial row and records how many rows fit; setting
					// endPosition to pos also ends the outer loop, because pos is then incremented
					// past it.
					if (!success) {
						mWindow.freeLastRow();
						windowRowCount = mWindow.getNumRows();
						endPosition = pos;
						
						break;
					}
				}
			}
		}
	}

	@Override
	public final boolean onMove(int oldPosition, int newPosition) {
		// refill when the new position lies outside the current window
		if (mWindow == null || newPosition < mWindow.getStartPosition() || newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows())) {
			fillWindow(newPosition, mWindow);
		}
		// Always reports success; a fill that stored no rows is not detected here.
		return true;
	}

	@Override
	public final void onDeactivateOrClose() {
		super.onDeactivateOrClose();
		// The opened flag makes the release and cancel happen only once, even when both deactivate
		// and close run.
		if (opened) {
			opened = false;
			if (fileBrowser != null) {
				// The browser is handed back with the same item, path, sort and filter values, and
				// the reference is then dropped so later fills find no browser.
				FileBrowserManager.getInstance().release(fileBrowser, itemId, sourcePath, sortType, filter);
				fileBrowser = null;
			}
			
			// Only a watcher that has not set tasksDone is cancelled; cancel(true) interrupts it
			// if it is running.
			if (fillTask != null && !tasksDone) {
				try {
					fillTask.cancel(true);
				} catch (Exception e) {
					DebugLog.logError("ERR", "Error when closing cursor: exeption=" + e.getMessage());
				}
			}
		}
	}

	/**
	 * One constant per supported projection column; fillWindow switches on these to choose how a
	 * cell is produced.
	 */
	private enum FieldValues {
		_ID,
		MEDIA_ID,
		FILE_ID,
		LOCAL_DATA,
		DISPLAY_NAME,
		MIME_TYPE,
		LAST_MODIFIED,
		SIZE,
		HOME_SYNC_FLAGS,
		ICON_ID,
		MEDIA_TYPE,
		ORIENTATION,
		WIDTH,
		HEIGHT,
		ALBUM_ID,
		DEVICE_ID
	}
	
	/**
	 * Polls the ASP 1.0 browser until it reports an update or ten seconds pass. If a refreshed
	 * cursor is then needed, it sorts the files and notifies observers. It gives up after more
	 * than 20 failures.
	 */
	private final class ChangeWatcher implements Callable<Void> {
		long lastCheckTime = 0L;
		@Override
		public Void call() throws Exception {
			lastCheckTime = System.currentTimeMillis();
			// The cast holds because the constructor submits this task only when the browser's
			// class is exactly ASP10FileBrowser.
			ASP10FileBrowser browser = (ASP10FileBrowser) fileBrowser.getBrowser();
			do {
				boolean updated = browser.checkNextWindow();
				long now = System.currentTimeMillis();
				// stop after 10 seconds or once the browser reports an update
				if (now > lastCheckTime + 10000 || updated) {
					if (browser.checkNeedUpdateCursor()) {
						browser.sortFiles();
						DebugLog.logInfo("INFO",
								"send onchange for uri=" + browser.getCurrentDirectoryAbsolutePath() + ",size=" + browser.getCurrentSize2());
						browser.notifyObservers();
					}
					// Tells onDeactivateOrClose that no cancel is needed any more.
					tasksDone = true;
					lastCheckTime = now;
					return null;
				}
			} while (browser.getFailureCount() <= 20);
			DebugLog.logError("ERR", "Can't finish filebrowser2 because of many errors (" + browser.getFailureCount() + ")");
			tasksDone = true;
			return null;
		}
	}
}
