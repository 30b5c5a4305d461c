/*
 * Serves the media database: route turns a URI into a table model plus a row, device or grouping
 * restriction, which is folded into the caller's selection. The model then runs the SQL on the
 * single database from getDatabase. Writes inside applyBatch or bulkInsert share one transaction
 * per thread, a write token from pendingIds and a TransientStore, and their change notifications
 * are held until the outermost batch commits. Outside a batch, notifications wait while any query
 * opened with beginQuery is running, and the endQuery that closes the last one sends them.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.BaseDataModel.QueryContext;
import com.bridatix.asp.datamodel.calls.ActiveTransferCallHandler;
import com.bridatix.asp.datamodel.calls.AllowDmrIpCommand;
import com.bridatix.asp.datamodel.calls.AppStoreAvailabilityCall;
import com.bridatix.asp.datamodel.calls.AuthInfoCall;
import com.bridatix.asp.datamodel.calls.AudioUriInfoCallHandler;
import com.bridatix.asp.datamodel.calls.CallHandler;
import com.bridatix.asp.datamodel.calls.ClearDmrIpCommand;
import com.bridatix.asp.datamodel.calls.CloudStorageAccountInfoCallHandler;
import com.bridatix.asp.datamodel.calls.DeleteFileCallHandler;
import com.bridatix.asp.datamodel.calls.DeregisterDeviceCallHandler;
import com.bridatix.asp.datamodel.calls.DeviceInfoCallHandler;
import com.bridatix.asp.datamodel.calls.DeviceInfoReportCommand;
import com.bridatix.asp.datamodel.calls.DeviceNameCallHandler;
import com.bridatix.asp.datamodel.calls.DeviceReachableCallHandler;
import com.bridatix.asp.datamodel.calls.FileTransferSessionCallHandler;
import com.bridatix.asp.datamodel.calls.ImageUriCall;
import com.bridatix.asp.datamodel.calls.InitializedCall;
import com.bridatix.asp.datamodel.calls.IntegerStateCallHandler;
import com.bridatix.asp.datamodel.calls.MediaTypeCommand;
import com.bridatix.asp.datamodel.calls.NetworkLockCommand;
import com.bridatix.asp.datamodel.calls.NetworkRefreshCommand;
import com.bridatix.asp.datamodel.calls.PermissionsGrantedCall;
import com.bridatix.asp.datamodel.calls.RemoteFolderCallHandler;
import com.bridatix.asp.datamodel.calls.ScsConfigCall;
import com.bridatix.asp.datamodel.calls.SetSettingCommand;
import com.bridatix.asp.datamodel.calls.SettingCall;
import com.bridatix.asp.datamodel.calls.SignInCommand;
import com.bridatix.asp.datamodel.calls.SignInIntentCall;
import com.bridatix.asp.datamodel.calls.SignInStatusCall;
import com.bridatix.asp.datamodel.calls.StorageEmailCall;
import com.bridatix.asp.datamodel.calls.StorageSignOutCommand;
import com.bridatix.asp.datamodel.calls.SyncPriorityCommand;
import com.bridatix.asp.datamodel.calls.ThreeBoxSupportCall;
import com.bridatix.asp.datamodel.calls.TurnOnDeviceCallHandler;
import com.bridatix.asp.datamodel.calls.UpgradeAvailableCall;
import com.bridatix.asp.datamodel.calls.VideoUriInfoCallHandler;
import com.bridatix.asp.datamodel.calls.WakeupPushCommand;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.util.BackgroundExecutor;
import com.bridatix.asp.util.lock.ReentrantTokenReadWriteLock;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The media provider (authority com.samsung.android.sdk.samsunglink.provider.SLinkMedia). Each
 * first path segment names a table model; the rest of the path picks the rows:
 * /entry/<id> (or /<id>), /device/<id>, /cleanup/<deviceId> (delete orphans),
 * /group_by/<column>, /group_by_best_device/<column> and /file_id_grouping. call() hands each
 * CallMethods NAME to its handler, with the call's arg as the handler's method parameter.
 */
public class ASPMediaStoreProvider extends ContentProvider {
	private static final Logger logger = LoggerFactory.getLogger(ASPMediaStoreProvider.class);

	/**
	 * Modes set by route: MODE_CONTENT for the whole table and the grouping paths, MODE_ENTRY for
	 * one row by _id, and MODE_DEVICE for the rows of one device. MODE_CLEANUP is the one delete
	 * turns into deleteOrphans.
	 */
	private static final int MODE_CONTENT = 1;
	private static final int MODE_ENTRY = 2;
	private static final int MODE_DEVICE = 3;
	private static final int MODE_CLEANUP = 4;

	/** rules of SearchSuggestCursor */
	private static final int SEARCH_KEYWORD = 12;
	private static final int SEARCH_TAG_EXPRESSION = 13;
	private static final int SEARCH_DEVICE = 22;

	/**
	 * Per-call state of the models during one batch (applyBatch or bulkInsert). Each model keeps
	 * its state under itself as the key; once the batch is committed the state is handed back to
	 * the model through restoreState, and a failed batch drops it.
	 */
	public static final class TransientStore {
		private final HashMap<Object, Object> states = new HashMap<Object, Object>();

		public Object getState(final Object key) {
			return states.get(key);
		}

		public void putState(final Object key, final Object value) {
			states.put(key, value);
		}

		/**
		 * Called by endBatch only after the outermost batch committed. Every key stored here must
		 * be a BaseDataModel, since this casts it, and models are restored in the map's
		 * unspecified order.
		 */
		void restore(final ASPMediaStoreProvider provider, final SQLiteDatabase db) {
			for (final Map.Entry<Object, Object> entry : states.entrySet()) {
				((BaseDataModel) entry.getKey()).restoreState(provider, db, entry.getValue());
			}
		}
	}

	/**
	 * What route read from a URI. id is the row id, the device id or the cleanup device id, as
	 * mode says; groupBy is set for group_by, group_by_best_device and file_id_grouping, and
	 * bestDevice only for group_by_best_device.
	 */
	private static final class Route {
		String path;
		BaseDataModel model;
		int mode = MODE_CONTENT;
		long id;
		String groupBy;
		boolean bestDevice;
	}

	/**
	 * Maps the first path segment to its model; filled in onCreate and only read afterwards.
	 */
	private final HashMap<String, BaseDataModel> models = new HashMap<String, BaseDataModel>();
	/**
	 * Maps a call method name to its handler; one handler may be registered under several names.
	 */
	private final HashMap<String, CallHandler> handlers = new HashMap<String, CallHandler>();

	/**
	 * One counter feeds both the pendingIds tokens and the beginQuery ids, so the two never hand
	 * out the same number.
	 */
	private final AtomicLong tokens = new AtomicLong();
	/**
	 * Each token it creates is the next counter value; batches hold its write side for their whole
	 * transaction, and every QueryContext gets it.
	 */
	private final ReentrantTokenReadWriteLock<Long> pendingIds = new ReentrantTokenReadWriteLock<Long>() {
		@Override
		protected Long createValue() {
			return tokens.incrementAndGet();
		}
	};

	/**
	 * Non-null exactly while this thread is inside a batch; beginBatch uses it to tell the
	 * outermost batch from a nested one.
	 */
	private final ThreadLocal<TransientStore> batchStore = new ThreadLocal<TransientStore>();
	/**
	 * Change URIs of the thread's running batch, each kept once in first-seen order.
	 */
	private final ThreadLocal<LinkedHashSet<Uri>> batchNotifications = new ThreadLocal<LinkedHashSet<Uri>>();
	/**
	 * Per-thread depth of enterCall, starting at 0; a one-element array so it can be changed in
	 * place.
	 */
	private final ThreadLocal<int[]> callDepth = new ThreadLocal<int[]>() {
		@Override
		protected int[] initialValue() {
			return new int[1];
		}
	};

	/** open read-lock queries; change notifications wait until the last one ends */
	private final HashSet<Long> activeQueries = new HashSet<Long>();
	/**
	 * Holds each URI once, in first-seen order, however many changes it had while queries were
	 * open.
	 */
	private final LinkedHashSet<Uri> deferredNotifications = new LinkedHashSet<Uri>();

	private MediaStoreDatabaseHelper databaseHelper;

	@Override
	public boolean onCreate() {
		// Only the helper is built here; the database opens on the first getDatabase call.
		databaseHelper = new MediaStoreDatabaseHelper(getContext(), MediaStoreDatabaseHelper.DATABASE_NAME);

		// Keys are the first URI segments; a segment missing here makes route throw
		// IllegalArgumentException.
		models.put("device", DeviceTable.InstanceHolder.instance);
		models.put("device_icon", DeviceIconTable.getInstance());
		models.put("files", FilesTable.getInstance());
		models.put("artist", Artists.getInstance());
		models.put("album", Albums.getInstance());
		models.put("genre", GenreTable.getInstance());
		models.put("genre_members", GenreMemberTable.getInstance());
		models.put("genre_members_sync", GenreMemberSyncTable.getSyncInstance());
		models.put("audio", AudioTable.getInstance());
		models.put("audio_cross_device", CrossDeviceAudio.getCrossDeviceAudioInstance());
		models.put("image", ImageTable.getInstance());
		models.put("image_cross_device", CrossDeviceImages.getCrossDeviceImagesInstance());
		models.put("image_burst_shot", BurstShotImages.getBurstShotImagesInstance());
		models.put("video", VideoMedia.getInstance());
		models.put("document", DocumentsMediaTable.getInstance());
		models.put("document_cross_device", CrossDeviceDocuments.getCrossDeviceDocumentsInstance());
		models.put("all", AllMedia.getInstance());
		models.put("file_keywords", FileKeywordTable.getInstance());
		models.put("keywords", KeywordModel.getInstance());
		models.put("audio_keywords", AudioKeywordDetail.getInstance());
		models.put("image_keywords", ImageKeywordDetailTable.getImageKeywordInstance());
		models.put("video_keywords", VideoKeywordDetail.getInstance());
		models.put("document_keywords", DocumentKeywordDetailTable.getInstance());
		models.put("audio_journal", AudioJournal.getInstance());
		models.put("image_journal", ImagesJournalTable.getInstance());
		models.put("video_journal", VideoJournal.getInstance());
		models.put("document_journal", DocumentsJournalTable.getInstance());
		models.put("db_integrity", DbIntegrityTable.getInstance());
		models.put("geolocation", GeoLocationTable.getInstance());
		models.put("fileTransferSessions", FileTransferSessionsTable.FileTransferSessionsHolder.INSTANCE);
		models.put("archivedMedia", ArchivedMedia.Holder.INSTANCE);
		models.put("album_art", AlbumArtDetail.getInstance());
		models.put("image_thumbnails", ImageThumbnailTable.getInstance());
		models.put("video_thumbnails", VideoThumbnails.getInstance());

		handlers.put(SlinkMediaStore.CallMethods.GetImageUriInfo.NAME, new ImageUriCall());
		handlers.put(SlinkMediaStore.CallMethods.GetAudioUriInfo.NAME, new AudioUriInfoCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.GetVideoUriInfo.NAME, new VideoUriInfoCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.GetCloudStorageAccountInfo.NAME, new CloudStorageAccountInfoCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.RequestNetworkRefresh.NAME, new NetworkRefreshCommand());
		handlers.put(SlinkMediaStore.CallMethods.SetSyncMediaTypePriority.NAME, new SyncPriorityCommand());
		handlers.put(SlinkMediaStore.CallMethods.GetSetting.NAME, new SettingCall());
		handlers.put(SlinkMediaStore.CallMethods.SetSetting.NAME, new SetSettingCommand());
		handlers.put(SlinkMediaStore.CallMethods.SignIn.NAME, new SignInCommand());
		handlers.put(SlinkMediaStore.CallMethods.GetSamsungAccountSignInIntent.NAME, new SignInIntentCall());
		handlers.put(SlinkMediaStore.CallMethods.GetDeviceInfo.NAME, new DeviceInfoCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.GetVersatileInformation.NAME, new StorageEmailCall());
		handlers.put(SlinkMediaStore.CallMethods.DeregisterDevice.NAME, new DeregisterDeviceCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.FileTransferSessionInfo.NAME, new FileTransferSessionCallHandler());
		// The same instance answers both method names.
		final CallHandler activeTransfer = new ActiveTransferCallHandler();
		handlers.put(SlinkMediaStore.CallMethods.IsFileTransferInProgress.NAME, activeTransfer);
		handlers.put(SlinkMediaStore.CallMethods.IsAutoUploadInProgress.NAME, activeTransfer);
		handlers.put(SlinkMediaStore.CallMethods.GetScsCoreConfig.NAME, new ScsConfigCall());
		handlers.put(SlinkMediaStore.CallMethods.GetASP10FileBrowserErrorCode.NAME, new IntegerStateCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.MRRControl.NAME, new RemoteFolderCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.SendUsageStat.NAME, new MediaTypeCommand());
		handlers.put(SlinkMediaStore.CallMethods.DeleteFile.NAME, new DeleteFileCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.IsDeviceReachable.NAME, new DeviceReachableCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.IsInitialized.NAME, new InitializedCall());
		handlers.put(SlinkMediaStore.CallMethods.NetworkLockRequested.NAME, new NetworkLockCommand());
		handlers.put(SlinkMediaStore.CallMethods.IsUpgradeAvailable.NAME, new UpgradeAvailableCall());
		handlers.put(SlinkMediaStore.CallMethods.IsPlatformPermissionsGranted.NAME, new PermissionsGrantedCall());
		handlers.put(SlinkMediaStore.CallMethods.GetAuthInfo.NAME, new AuthInfoCall());
		handlers.put(SlinkMediaStore.CallMethods.SendWakeupPushInBackground.NAME, new WakeupPushCommand());
		handlers.put(SlinkMediaStore.CallMethods.SetDeviceInfo.NAME, new DeviceInfoReportCommand());
		handlers.put(SlinkMediaStore.CallMethods.TurnOnDevice.NAME, new TurnOnDeviceCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.UpdateUserDeviceName.NAME, new DeviceNameCallHandler());
		handlers.put(SlinkMediaStore.CallMethods.SignOutOfStorageService.NAME, new StorageSignOutCommand());
		handlers.put(SlinkMediaStore.CallMethods.SetAllowedDMRIP.NAME, new AllowDmrIpCommand());
		handlers.put(SlinkMediaStore.CallMethods.ClearDMRIP.NAME, new ClearDmrIpCommand());
		// the SDK sends these three under the older SamsungLinkMediaStore names
		handlers.put("com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetSignInStatus.NAME", new SignInStatusCall());
		handlers.put("com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetUIAppAvailabilityInSamsungAppStore.NAME", new AppStoreAvailabilityCall());
		handlers.put("com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.Is3boxSupported.NAME", new ThreeBoxSupportCall());
		// Reports success without opening the database.
		return true;
	}

	/** the database, opened on first use */
	final SQLiteDatabase getDatabase() {
		// Used for reads as well; getWritableDatabase creates or upgrades the file on its first
		// call.
		return databaseHelper.getWritableDatabase();
	}

	/**
	 * Worked through with audio: /audio gives MODE_CONTENT, and /audio/12 and /audio/entry/12 give
	 * MODE_ENTRY with id 12. /audio/device/3 gives MODE_DEVICE with id 3, /audio/group_by/album_id
	 * sets groupBy, and /audio/file_id_grouping groups by file_id. Segments after the third are
	 * ignored, and /audio/foo throws IllegalArgumentException. A non-numeric id after entry,
	 * device or cleanup throws NumberFormatException from parseLong.
	 */
	private Route route(final Uri uri) {
		final List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		final Route route = new Route();
		route.path = segments.get(0);
		route.model = models.get(route.path);
		if (route.model == null) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (segments.size() >= 2) {
			final String kind = segments.get(1);
			// Checked first, and valid with two segments only.
			if ("file_id_grouping".equals(kind)) {
				route.groupBy = "file_id";
			} else if (StringUtils.isNumeric(kind)) {
				route.mode = MODE_ENTRY;
				route.id = Long.parseLong(kind);
			} else if (segments.size() >= 3) {
				final String arg = segments.get(2);
				if ("entry".equals(kind)) {
					route.mode = MODE_ENTRY;
					route.id = Long.parseLong(arg);
				} else if ("device".equals(kind)) {
					route.mode = MODE_DEVICE;
					route.id = Long.parseLong(arg);
				} else if ("cleanup".equals(kind)) {
					route.mode = MODE_CLEANUP;
					route.id = Long.parseLong(arg);
					if ("file_keywords".equals(route.path)) {
						// the orphans of the keyword map are the keywords no file uses any more
						route.model = KeywordModel.getInstance();
					}
				} else if ("group_by".equals(kind) || "group_by_best_device".equals(kind)) {
					route.groupBy = arg;
					route.bestDevice = "group_by_best_device".equals(kind);
				} else {
					throw new IllegalArgumentException("Unknown URI " + uri);
				}
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
		}
		return route;
	}

	/**
	 * Inside a batch, the context takes the batch's TransientStore in place of the mode, so models
	 * keep their per-batch state there.
	 */
	private QueryContext newContext(final Uri uri, final int mode) {
		final TransientStore store = batchStore.get();
		if (store != null) {
			return new QueryContext(this, getDatabase(), uri, store, pendingIds);
		}
		return new QueryContext(this, getDatabase(), uri, mode, pendingIds);
	}

	/**
	 * Example: the selection title LIKE ? on /audio/device/3 becomes (title LIKE ?) AND
	 * device_id=?, and withRowArgs appends 3. The parentheses keep an OR in the caller's selection
	 * from escaping the restriction. MODE_CONTENT and MODE_CLEANUP leave the selection as it is.
	 */
	private static String withRowSelection(final Route route, final String selection) {
		String column = route.mode == MODE_ENTRY ? "_id" : route.mode == MODE_DEVICE ? "device_id" : null;
		if (route.mode == MODE_DEVICE && route.model instanceof DeviceTable) {
			// a device row's own id is its device id
			column = "_id";
		}
		if (column == null) {
			return selection;
		}
		return StringUtils.isEmpty(selection) ? column + "=?" : "(" + selection + ") AND " + column + "=?";
	}

	private static String[] withRowArgs(final Route route, final String[] selectionArgs) {
		if (route.mode != MODE_ENTRY && route.mode != MODE_DEVICE) {
			return selectionArgs;
		}
		// The id goes last, to match the ? that withRowSelection appends last; a null array
		// becomes a one-element one.
		return ArrayUtils.add(selectionArgs, Long.toString(route.id));
	}

	/**
	 * The media tables share FILES as their write table; a model's group (its media type) keeps
	 * its writes to its own rows.
	 */
	private static String withGroupSelection(final Route route, final String selection) {
		// Applied after the row restriction in both update and delete. The clause therefore ends
		// ((selection) AND _id=?) AND media_type=?, and the arguments end with the id and then the
		// group.
		if (route.model.getGroupBy() == null) {
			return selection;
		}
		return StringUtils.isEmpty(selection) ? "media_type=?" : "(" + selection + ") AND media_type=?";
	}

	private static String[] withGroupArgs(final Route route, final String[] selectionArgs) {
		final String group = route.model.getGroupBy();
		return group == null ? selectionArgs : ArrayUtils.add(selectionArgs, group);
	}

	/**
	 * Reads get only the row restriction; the media_type restriction is added only for update and
	 * delete.
	 */
	@Override
	public Cursor query(final Uri uri, String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		final List<String> segments = uri.getPathSegments();
		final String path = segments.isEmpty() ? "" : segments.get(0);
		final Cursor cursor;
		// Returns before setNotificationUri, so this cursor is never told of changes.
		if (ASPMediaStore.ReadLock.PATH.equals(path)) {
			return new EmptyIdCursor(this);
		} else if (segments.contains("search_suggest_query")) {
			cursor = new SearchSuggestCursor(uri, this, SEARCH_KEYWORD);
		} else if (segments.contains("search_suggest_tag_query")) {
			cursor = new SearchSuggestCursor(uri, this, SEARCH_TAG_EXPRESSION);
		} else if (segments.contains("search_suggest_device_query")) {
			cursor = new SearchSuggestCursor(uri, this, SEARCH_DEVICE);
		} else if (segments.contains("search_suggest_tag")) {
			cursor = new SearchSuggestTagCursor(uri, this);
		} else if (SlinkMediaStore.FileBrowser.FileList.isFileListUri(uri)
				|| SlinkMediaStore.FileBrowser.DirectoryInfo.PATH.equals(path)) {
			cursor = queryFileBrowser(uri, path, projection, sortOrder);
		} else {
			final Route route = route(uri);
			String groupBy = route.groupBy;
			// Example: group_by_best_device/file_id with a null projection queries * plus
			// MIN(device_priority) grouped by file_id, giving one row per file, taken from its
			// device with the lowest device_priority.
			if (route.bestDevice) {
				// SQLite takes the bare columns of each group from the row holding the MIN
				projection = ArrayUtils.add(projection == null ? new String[] { "*" } : projection, "MIN(device_priority)");
			}
			// limit comes from the limit query parameter and may be null; route.id is 0 unless the
			// path carried one.
			cursor = route.model.query(newContext(uri, route.mode), projection, withRowSelection(route, selection),
					withRowArgs(route, selectionArgs), sortOrder, groupBy, null, uri.getQueryParameter("limit"), route.id);
		}
		if (cursor != null) {
			// Observers of the cursor listen on the requested URI; a null cursor from file
			// browsing is returned as it is.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;
	}

	/**
	 * The second segment must be a numeric device id; the third, when present, is the directory
	 * id, otherwise null. Interruption or I/O trouble is logged and gives a null cursor.
	 */
	private Cursor queryFileBrowser(final Uri uri, final String path, final String[] projection, final String sortOrder) {
		final List<String> segments = uri.getPathSegments();
		final long deviceId = Long.parseLong(segments.get(1));
		final String directoryId = segments.size() > 2 ? segments.get(2) : null;
		try {
			if (SlinkMediaStore.FileBrowser.DirectoryInfo.PATH.equals(path)) {
				return new ASPFileBrowserDirectoryCrossProcessCursor(getContext(), deviceId, directoryId, projection, sortOrder);
			}
			return new ASPFileBrowserCrossProcessCursor(getContext(), deviceId, directoryId, projection, sortOrder);
		} catch (InterruptedException e) {
			// Restores the interrupt flag before giving up.
			Thread.currentThread().interrupt();
			logger.warn("Interrupted while browsing {}", uri, e);
		} catch (IOException e) {
			logger.warn("Trouble browsing {}", uri, e);
		}
		return null;
	}

	@Override
	public String getType(final Uri uri) {
		try {
			final Route route = route(uri);
			// Only an UnsupportedOperationException from the model becomes null; an unknown URI
			// still throws IllegalArgumentException from route.
			return route.mode == MODE_ENTRY ? route.model.getEntryMimeType() : route.model.getMimeType();
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		final Route route = route(uri);
		final long id = insert(uri, route, values);
		// An id of 0 or less counts as failure: no notification and a null result.
		if (id <= 0) {
			return null;
		}
		notifyChange(route);
		Uri entryUri;
		try {
			entryUri = route.model.entryUri(id);
		} catch (UnsupportedOperationException e) {
			entryUri = null;
		}
		// Without an entry URI from the model, the result is the path's content URI with the id
		// appended.
		return entryUri != null ? entryUri : ContentUris.withAppendedId(SlinkMediaStore.buildContentUri(route.path), id);
	}

	private long insert(final Uri uri, final Route route, final ContentValues values) {
		return route.model.insert(newContext(uri, route.mode), values, values);
	}

	@Override
	public int bulkInsert(final Uri uri, final ContentValues[] values) {
		final Route route = route(uri);
		// A row whose insert gives 0 or less is skipped without ending the batch; count holds only
		// the others.
		int count = 0;
		boolean success = false;
		final boolean outer = beginBatch();
		try {
			for (final ContentValues cv : values) {
				if (insert(uri, route, cv) > 0) {
					count++;
				}
			}
			// Reached only without an exception; otherwise success stays false and endBatch rolls
			// back every row inserted.
			getDatabase().setTransactionSuccessful();
			success = true;
		} finally {
			endBatch(outer, success);
		}
		// Sent after endBatch. From an outermost batch it goes out directly or is deferred, and
		// inside an applyBatch it joins that batch's set.
		if (count > 0) {
			notifyChange(route);
		}
		return count;
	}

	@Override
	public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		boolean success = false;
		final boolean outer = beginBatch();
		try {
			// The default applyBatch runs each operation through this provider's insert, update
			// and delete on this thread, so they join the batch's transaction and notification
			// set.
			final ContentProviderResult[] results = super.applyBatch(operations);
			getDatabase().setTransactionSuccessful();
			success = true;
			return results;
		} finally {
			endBatch(outer, success);
		}
	}

	/**
	 * Starts a transaction; the outermost batch of a thread also takes the write lock and a
	 * TransientStore. Returns whether this call is the outermost one.
	 */
	private boolean beginBatch() {
		final boolean outer = batchStore.get() == null;
		final SQLiteDatabase db = getDatabase();
		if (outer) {
			// The write token is taken before the transaction begins and released after it ends,
			// so it covers the whole transaction.
			final Long token = pendingIds.acquireWrite();
			db.beginTransaction();
			batchStore.set(new TransientStore());
			batchNotifications.set(new LinkedHashSet<Uri>());
			writeTokens.set(token);
		} else {
			// A nested batch only opens a nested transaction and shares the outer batch's store,
			// token and notification set.
			db.beginTransaction();
		}
		return outer;
	}

	/**
	 * Write token of this thread's outermost batch, kept from beginBatch for endBatch.
	 */
	private final ThreadLocal<Long> writeTokens = new ThreadLocal<Long>();

	/**
	 * Ends the transaction of beginBatch. After the outermost batch commits, the models get their
	 * transient state back and the collected change notifications go out.
	 */
	private void endBatch(final boolean outer, final boolean success) {
		final SQLiteDatabase db = getDatabase();
		if (!outer) {
			// A nested failure still undoes the work: on Android, a nested transaction ended
			// without setTransactionSuccessful makes the whole outer transaction roll back.
			db.endTransaction();
			return;
		}
		final TransientStore store = batchStore.get();
		final LinkedHashSet<Uri> notifications = batchNotifications.get();
		// Cleared before the notifications are sent, so notifyChange sends or defers them instead
		// of adding them back to the batch set.
		batchStore.remove();
		batchNotifications.remove();
		try {
			db.endTransaction();
		} finally {
			// In finally, so the write token is released even when endTransaction throws.
			pendingIds.releaseWrite(writeTokens.get());
			writeTokens.remove();
		}
		// A failed batch drops the transient state and its notifications together.
		if (success) {
			store.restore(this, db);
			for (final Uri uri : notifications) {
				notifyChange(uri);
			}
		}
	}

	@Override
	public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
		final Route route = route(uri);
		// The model gets the row id only for an entry URI and 0 otherwise; the group restriction
		// keeps a write through a media table to its own media type.
		final int count = route.model.update(newContext(uri, route.mode), values, withGroupSelection(route, withRowSelection(route, selection)),
				withGroupArgs(route, withRowArgs(route, selectionArgs)), route.mode == MODE_ENTRY ? route.id : 0, values);
		if (count > 0) {
			notifyChange(route);
		}
		return count;
	}

	@Override
	public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
		final Route route = route(uri);
		final QueryContext qc = newContext(uri, route.mode);
		final int count;
		if (route.mode == MODE_CLEANUP) {
			// Cleanup takes the caller's selection as it is, with no row or group restriction, and
			// the device id narrowed to int. The change notice still uses the URI's path even when
			// the model was switched.
			count = route.model.deleteOrphans(qc, selection, selectionArgs, (int) route.id);
		} else {
			count = route.model.delete(qc, withGroupSelection(route, withRowSelection(route, selection)),
					withGroupArgs(route, withRowArgs(route, selectionArgs)));
		}
		if (count > 0) {
			notifyChange(route);
		}
		return count;
	}

	@Override
	public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
		final List<String> segments = uri.getPathSegments();
		final String path = segments.isEmpty() ? "" : segments.get(0);
		// Temporary files and cached thumbnails are served before routing, read-only whatever mode
		// is asked for.
		if (ASPMediaStore.TemporaryFiles.PATH.equals(path)) {
			return ParcelFileDescriptor.open(ASPMediaStore.TemporaryFiles.getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		if (ASPMediaStore.ThumbnailCache.PATH.equals(path) && segments.size() == 2) {
			final File file = new File(ThumbnailCache.getInstance(getContext()).getCacheDir(), uri.getLastPathSegment());
			// The segment must be the file's own name: a segment such as ../x, whose File name is
			// x, is refused.
			if (!file.getName().equals(uri.getLastPathSegment())) {
				throw new FileNotFoundException("Invalid thumbnail " + uri);
			}
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		final Route route;
		try {
			route = route(uri);
		} catch (IllegalArgumentException e) {
			// An unknown URI becomes FileNotFoundException, the only checked exception openFile
			// may throw.
			throw new FileNotFoundException(e.getMessage());
		}
		// Only entry URIs name a file; route.id is the row to open.
		if (route.mode != MODE_ENTRY) {
			throw new FileNotFoundException("Not an entry URI: " + uri);
		}
		try {
			return route.model.openFile(newContext(uri, route.mode), route.id);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new FileNotFoundException("Interrupted opening " + uri);
		}
	}

	@Override
	public Bundle call(final String method, final String arg, final Bundle extras) {
		if (StringUtils.isEmpty(method)) {
			// a call without a method only brings the provider up (ASPApplication does that)
			return null;
		}
		// An unknown method throws IllegalArgumentException.
		final CallHandler handler = handlers.get(method);
		if (handler == null) {
			throw new IllegalArgumentException("Unknown method " + method);
		}
		// An async handler runs on the background executor and the caller gets null at once; its
		// RuntimeExceptions are logged, not passed back. A synchronous handler's Bundle and
		// exceptions reach the caller.
		if (handler.isAsync()) {
			BackgroundExecutor.getExecutor().execute(new Runnable() {
				@Override
				public void run() {
					try {
						handler.call(getContext(), arg, extras);
					} catch (RuntimeException e) {
						logger.warn("Call {} failed", method, e);
					}
				}
			});
			return null;
		}
		return handler.call(getContext(), arg, extras);
	}

	private void notifyChange(final Route route) {
		notifyChange(SlinkMediaStore.buildContentUri(route.path));
		// Changes through a MediaFileTable model also reach observers of the files URI and the
		// all-media search URI.
		if (route.model instanceof MediaFileTable) {
			notifyChange(ASPMediaStore.Files.CONTENT_URI);
			notifyChange(ASPMediaStore.AllMediaSearch.CONTENT_URI);
		}
	}

	private void notifyChange(final Uri uri) {
		// A change inside a batch is collected, one made while queries are open is deferred, and
		// any other is sent now; the batch check comes first.
		final LinkedHashSet<Uri> batch = batchNotifications.get();
		if (batch != null) {
			batch.add(uri);
			return;
		}
		synchronized (activeQueries) {
			if (!activeQueries.isEmpty()) {
				deferredNotifications.add(uri);
				return;
			}
		}
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Registers an open read-lock query. Until it ends, change notifications are held back so that
	 * a reader sees no change in the middle of its read.
	 */
	public final Long beginQuery() {
		// Ids come from the same counter as the write tokens.
		final Long id = tokens.incrementAndGet();
		synchronized (activeQueries) {
			activeQueries.add(id);
		}
		return id;
	}

	public final void endQuery(final Long queryId) {
		final ArrayList<Uri> pending;
		synchronized (activeQueries) {
			// An unknown id, or other queries still open, sends nothing. With queries 5 and 7
			// open, endQuery(5) returns here and endQuery(7) sends the deferred URIs.
			if (!activeQueries.remove(queryId) || !activeQueries.isEmpty()) {
				return;
			}
			pending = new ArrayList<Uri>(deferredNotifications);
			deferredNotifications.clear();
		}
		// Sent outside the monitor, so the resolver call does not block threads that are starting
		// or ending queries.
		for (final Uri uri : pending) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	/** Marks the current thread as inside a call the provider makes on its own behalf. */
	public final void enterCall() {
		// Pair each call with exitCall, in a finally, on the same thread.
		callDepth.get()[0]++;
	}

	public final void exitCall() {
		callDepth.get()[0]--;
	}

	/** true inside enterCall/exitCall and for calls from this app's own process */
	public final boolean isInternalCall() {
		// Binder.getCallingUid gives this process's own uid outside an incoming binder call, so
		// direct calls within the process count as internal too.
		return callDepth.get()[0] > 0 || Binder.getCallingUid() == Process.myUid();
	}

	public final boolean isStatsEnabled() {
		return true;
	}

	/** true for a caller from another app */
	public final boolean isRestricted() {
		// False outside an incoming binder call, since the calling uid is then the process's own.
		return Binder.getCallingUid() != Process.myUid();
	}

	/** true for a caller holding the private access permission */
	public final boolean hasFullAccess() {
		// checkCallingOrSelfPermission also grants when the call comes from this process and the
		// app itself holds the permission.
		return getContext().checkCallingOrSelfPermission("com.samsung.android.sdk.samsunglink.permission.PRIVATE_ACCESS")
				== PackageManager.PERMISSION_GRANTED;
	}

	public final boolean usesReducedProjection() {
		// Same answer as isRestricted.
		return isRestricted();
	}

	public final boolean needsFullProjection() {
		// Same answer as hasFullAccess.
		return hasFullAccess();
	}
}
