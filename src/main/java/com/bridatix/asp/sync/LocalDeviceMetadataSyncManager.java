/*
 * Keeps this device's media tables in step with the platform MediaStore for images, videos, audio
 * and documents. onStart registers content observers that call requestSync2 with a fixed intent
 * for each type. performSync receives that intent, checks heat and CPU load, and runs the matching
 * sync methods. Each sync method builds query parameters and a MediaSyncCallback and passes them
 * to syncHelper, whose inner method walks the app rows and the MediaStore rows together in
 * ascending id order and queues inserts, updates, deletes and journal entries. The queued
 * operations sit in the shared pendingOperations list and are applied in batches, and a reported
 * change triggers a refresh through DeviceNotificationManager.
 */
package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.webkit.MimeTypeMap;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.common.util.IntVector;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.JournalHelper;
import com.bridatix.asp.dws.MediaUrls;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.util.AspCommonUtils;
import com.bridatix.asp.util.StopWatch;
import com.bridatix.asp.util.MediaUris;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.samsung.android.sdk.samsung.HeatManager;
import com.samsung.android.secretmode.SecretModeManager;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class LocalDeviceMetadataSyncManager extends DeviceSyncManager {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_SYNC;
    /**
     * Written by syncHelperInner with the MediaStore row count each time the image type is synced,
     * and stays -1 until then. It is public and static, so every instance shares one value.
     */
    public static int imageCount = -1;
    /**
     * One LIKE pattern per document extension, "%." followed by the extension. These are the
     * selection arguments for the placeholders in documentSelection, in the same order and the
     * same number.
     */
    private static final String[] documentExtensionPatterns;
    private static final String documentSelection;
    /**
     * Path prefix of files that the insert step skips. It is null when SecretModeManager could not
     * be loaded or returned a blank directory, and then no file is skipped for this reason.
     */
    private static final String secretDirectory;
    /**
     * Fixed instances that the observers post and that performSync matches. android.content.Intent
     * does not override equals, so performSync matches one of its branches only when it receives
     * one of these exact objects.
     */
    private static final Intent syncImagesIntent;
    private static final Intent syncVideosIntent;
    private static final Intent syncAudioIntent;
    private static final Intent syncDocumentsIntent;
    /**
     * Queue of provider operations shared by every sync method in this class. flushOperations and
     * syncHelperInner apply it in batches and clear it, and the genre pass and performSync add
     * their own cleanup operations to it.
     */
    private final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<>();
    /**
     * Observers registered in onStart, kept so that onStop can unregister each one.
     */
    private final Set<ContentObserver> contentObservers = new HashSet<>();
    /**
     * Asked for a refresh when performSync finds that some media type changed.
     */
    private final DeviceNotificationManager syncScheduler = ServiceRegistry.getService(DeviceNotificationManager.class);
    private Context callerContext = null;
    private final ContentResolver contentResolver;

    /**
     * Arguments for one ContentResolver.query call. Fields left null are passed as null, so with
     * no projection every column is returned and with no selection every row is returned.
     */
    private static final class QueryParams {
        public Uri mediaUri;
        public String[] projection;
        public String selection;
        public String[] selectionArgs;
        /**
         * Also names the id column that syncHelperInner reads for the merge, through
         * getColumnIndexOrThrow, so it must be one plain column name. The merge also depends on
         * the rows coming back in ascending order of that column.
         */
        public String sortOrder = "_id";

        private QueryParams() {
        }
    }

    /**
     * Logic for one media type that syncHelperInner plugs into its merge. compareRecords receives
     * the app row, the MediaStore row and the matching thumbnail row or null, and any nonzero
     * result makes the merge rebuild the row with fillValues and queue an update. fillValues
     * copies MediaStore columns into values that already hold device_id and source_media_id.
     */
    private interface MediaSyncCallback {
        int compareRecords(Cursor cursor, Cursor cursor2, Cursor cursor3);

        void fillValues(ContentValues contentValues, Cursor cursor, Cursor cursor2);
    }

    private final class EmptyHelper {
    }

    static {
        // Builds the document filter once, when the class loads: each extension from
        // FileTypeHelper adds one "_data LIKE ?" clause and one "%.<ext>" argument. With the
        // extensions pdf and txt, documentSelection is "_data LIKE ? OR _data LIKE ?" and the
        // arguments are "%.pdf" and "%.txt".
        Collection<String> aspDocumentExtensions = FileTypeHelper.getAspDocumentExtensions();
        ArrayList<String> extensionPatterns = new ArrayList<>(aspDocumentExtensions.size());
        for (String documentExtension : aspDocumentExtensions) {
            extensionPatterns.add("%." + documentExtension);
        }
        documentExtensionPatterns = extensionPatterns.toArray(new String[extensionPatterns.size()]);
        documentSelection = StringUtils.repeat("_data LIKE ?", " OR ", aspDocumentExtensions.size());
        String secretDir;
        try {
            // If SecretModeManager is missing, the class lookup throws here, and the catch turns
            // any exception from this block into a null directory, so class loading still
            // succeeds.
            Class.forName("com.samsung.android.secretmode.SecretModeManager");
            secretDir = StringUtils.trimToNull(SecretModeManager.getSecretDir(ServiceRegistry.getService(ASPApplication.class)));
        } catch (Exception e) {
            if (logLevel.canLog(5)) {
                DebugLog.logWarningWithThrowable("mfl_LocalDeviceMetadataSyncManager", "SecretModeManager not available", e);
            }
            secretDir = null;
        }
        secretDirectory = secretDir;
        syncImagesIntent = new Intent("SYNC_IMAGES");
        syncVideosIntent = new Intent("SYNC_VIDEOS");
        syncAudioIntent = new Intent("SYNC_AUDIO");
        syncDocumentsIntent = new Intent("SYNC_DOCUMENTS");
    }

    public LocalDeviceMetadataSyncManager(Context context, Device device) {
        super(context, device);
        this.contentResolver = context.getContentResolver();
        this.callerContext = context;
    }

    @Override
    protected final Collection<IntentFilter> getIntentFilters2() {
        // Adds to the parent's filters, so the refresh-all broadcast, the go-home action, this
        // device's refresh broadcast and the reverse-geo start action also reach this manager.
        Collection<IntentFilter> intentFilters = super.getIntentFilters2();
        intentFilters.add(new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL"));
        intentFilters.add(new IntentFilter(ASPApplication.goHomeAction));
        intentFilters.add(device.buildDeviceIntentFilterForAction("com.bridatix.asp.datamodel.Device.BROADCAST_DEVICE_REFRESH"));
        intentFilters.add(new IntentFilter(ASPApplication.startReverseGeoServiceAction));
        return intentFilters;
    }

    @Override
    public final synchronized void requestSync2(Intent intent) {
        // The method is synchronized, so observers and broadcasts that request a sync at the same
        // time are scheduled one after another. Without the required permission the request is
        // dropped with a log entry. Otherwise it goes to the parent's scheduleSync with a 500 ms
        // delay.
        if (!AspCommonUtils.isRequiredPermissionAvailable()) {
            DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "::sync() : exit as isRequiredPermissionAvailable is false");
        } else {
            scheduleSync(intent, 500L);
        }
    }

    @Override
    protected final void onStart(Intent intent) {
        super.onStart(intent);
        DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "::doStart() with intent:" + intent);
        // Four observers run on the base handler, each registered with descendant notifications
        // turned on, so a change under any child URI also fires. Images and videos always request
        // a sync. Documents and audio request one only while SlinkSignInUtils reports a signed-in
        // user, the same check performSync uses for the full sync.
        ContentObserver documentsObserver = new ContentObserver(getHandler()) {
            @Override
            public final void onChange(boolean selfChange) {
                if (LocalDeviceMetadataSyncManager.logLevel.canLog(2)) {
                    DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "Received change notification for Documents.");
                }
                if (SlinkSignInUtils.getInstance(callerContext).isSignedIn()) {
                    requestSync2(syncDocumentsIntent);
                }
            }
        };
        this.contentResolver.registerContentObserver(MediaUris.FILES_URI, true, documentsObserver);
        this.contentObservers.add(documentsObserver);
        ContentObserver MediaImagesObserver = new ContentObserver(getHandler()) {
            @Override
            public final void onChange(boolean selfChange) {
                if (LocalDeviceMetadataSyncManager.logLevel.canLog(2)) {
                    DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "Received change notification for Images.");
                }
                requestSync2(syncImagesIntent);
            }
        };
        contentResolver.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, MediaImagesObserver);
        contentObservers.add(MediaImagesObserver);
        ContentObserver mediaVideosObserver = new ContentObserver(getHandler()) {
            @Override
            public final void onChange(boolean selfChange) {
                if (LocalDeviceMetadataSyncManager.logLevel.canLog(2)) {
                    DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "Received change notification for Video.");
                }
                requestSync2(syncVideosIntent);
            }
        };
        contentResolver.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaVideosObserver);
        contentObservers.add(mediaVideosObserver);
        ContentObserver audioObserver = new ContentObserver(getHandler()) {
            @Override
            public final void onChange(boolean selfChange) {
                if (LocalDeviceMetadataSyncManager.logLevel.canLog(2)) {
                    DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "Received change notification for Audio.");
                }
                if (SlinkSignInUtils.getInstance(callerContext).isSignedIn()) {
                    requestSync2(LocalDeviceMetadataSyncManager.syncAudioIntent);
                }
            }
        };
        contentResolver.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, audioObserver);
        contentObservers.add(audioObserver);
    }

    @Override
    protected final void onStop(Intent intent) {
        // Unregisters every observer added in onStart and empties the set, so a later onStart does
        // not leave duplicate registrations behind.
        for (ContentObserver contentObserver : contentObservers) {
            this.contentResolver.unregisterContentObserver(contentObserver);
        }
        contentObservers.clear();
        super.onStop(intent);
    }

    @Override
    protected final boolean shouldSync(Intent intent) {
        // Accepts every intent; performSync decides which media types to sync.
        return true;
    }

    @Override
    protected final void performSync(Intent intent) {
        // The load checks come first. While heat throttling is active, the same intent is
        // rescheduled one minute later. A positive CPU reading reschedules it that many seconds
        // later, so a reading of 3 gives a delay of 3000 ms. Only when both checks pass is any
        // media synced in this call.
        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug("mfl_LocalDeviceMetadataSyncManager", "Syncing local device metadata");
        }
        HeatManager heatManager = HeatManager.getInstance(callerContext);
        int cpuUse = HeatManager.getCpuUsage();
        if (heatManager.shouldThrottle()) {
            DebugLog.logInfo("mfl_LocalDeviceMetadataSyncManager", "device siop level = " + heatManager.getSiopLevel());
            scheduleSync(intent, TimeUnit.MINUTES.toMillis(1L));
        } else if (cpuUse > 0) {
            DebugLog.logInfo("INFO", "High CPU usage, delay sync after " + cpuUse + "sec");
            scheduleSync(intent, TimeUnit.SECONDS.toMillis((long) cpuUse));
        } else {
            ThumbnailCache.getInstance(callerContext).clear();
            boolean result = false;
            try {
                if (syncImagesIntent.equals(intent)) {
                    result = syncImages() | false;
                } else if (syncVideosIntent.equals(intent)) {
                    result = syncVideos() | false;
                } else if (syncAudioIntent.equals(intent)) {
                    result = syncAudio() | false;
                } else if (syncDocumentsIntent.equals(intent)) {
                    result = syncDocuments() | false;
                } else {
                    // Any other intent, such as the refresh and go-home broadcasts, syncs images
                    // and videos, and also audio and documents when the user is signed in. The
                    // results are ORed, so a change in a single type is enough to request the
                    // refresh.
                    result = syncImages() | false;
                    result |= syncVideos();
                    if (SlinkSignInUtils.getInstance(callerContext).isSignedIn()) {
                        DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "::doStart() isSignedIn is true -> Starting Audio and Document Synching");
                        result |= syncAudio();
                        result = syncDocuments() | result;
                    }
                }
                // Queued after the type syncs, so the orphan keyword cleanup for this device goes
                // into the final batch, which flushOperations applies together with anything still
                // queued.
                pendingOperations.add(ContentProviderOperation.newDelete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(device.getId())).build());
                flushOperations();
            } catch (RemoteException e) {
                // Both failures are only logged. result keeps only the values assigned before the
                // exception, so a failure inside a type sync can leave it false even if earlier
                // types changed.
                if (logLevel.canLog(6)) {
                    DebugLog.logErrorWithThrowable("mfl_LocalDeviceMetadataSyncManager", "RemoteException thrown during sync.", e);
                }
            } catch (OperationApplicationException e2) {
                if (logLevel.canLog(6)) {
                    DebugLog.logErrorWithThrowable("mfl_LocalDeviceMetadataSyncManager", "OperationApplicationException thrown during sync.", e2);
                }
            }
            // Cleared in every case, so a run that failed part way leaves no half-built batch for
            // the next run.
            pendingOperations.clear();
            // result is true when some type queued an insert or an update, or when a journal
            // delete in one of its batches affected a row; see syncHelperInner.
            if (result) {
                syncScheduler.scheduleRefresh();
            }
        }
    }

    private boolean syncDocuments() throws RemoteException, OperationApplicationException {
        // Documents come from the files URI, filtered by the extension selection. There is no
        // thumbnail query, so fillValues always gets a null thumbnail cursor, and compareRecords
        // checks only date_modified and _data.
        QueryParams queryParams = new QueryParams();
        queryParams.mediaUri = MediaUris.FILES_URI;
        queryParams.selection = documentSelection;
        queryParams.selectionArgs = documentExtensionPatterns;
        return syncHelper(new ASPMediaStore.Documents.Media(), queryParams, 15, new MediaSyncCallback() {
            @Override
            public final void fillValues(ContentValues values, Cursor mediaStoreCursor, Cursor thumbnailCursor) {
                String data = LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_data");
                String title = LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_display_name");
                // Uses the last path segment when the display name is empty, so
                // "/sdcard/Docs/report.pdf" with no display name is stored as "report.pdf".
                String displayName = TextUtils.isEmpty(title) ? FilenameUtils.getName(data) : title;
                values.put("date_added", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "date_added"));
                values.put("date_modified", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "date_modified"));
                values.put("_display_name", displayName);
                values.put("mime_type", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "mime_type"));
                values.put("_size", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "_size"));
                values.put("title", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "title"));
                values.put("full_uri", MediaUrls.toDownloadPath(data));
                values.put("_data", data);
                String bucketName = null;
                // The name of the parent folder is stored as the bucket: the same path gives
                // "Docs". An empty path, or a path without a parent, leaves the bucket null.
                if (StringUtils.isNotEmpty(data)) {
                    File imageFile = new File(data);
                    if (imageFile.getParentFile() != null) {
                        bucketName = imageFile.getParentFile().getName();
                    }
                }
                values.put("bucket_display_name", bucketName);
            }

            @Override
            public final int compareRecords(Cursor dbCursor, Cursor mediaStoreCursor, Cursor thumbnailCursor) {
                return LocalDeviceMetadataSyncManager.dateAndDataEqual(dbCursor, mediaStoreCursor) ? 0 : -1;
            }
        }, "_display_name", new ASPMediaStore.Documents.Journal(), null);
    }

    private boolean syncImages() throws RemoteException, OperationApplicationException {
        // The thumbnail query is sorted by image_id, so findMatchingCursor can move it forward in
        // step with the MediaStore cursor, which is sorted by _id. Its projection keeps only the
        // id, path and size columns that fillValues and compareRecords read.
        QueryParams queryParams2 = new QueryParams();
        queryParams2.mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        QueryParams queryParams3 = new QueryParams();
        queryParams3.mediaUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
        queryParams3.sortOrder = "image_id";
        queryParams3.projection = new String[]{"image_id", "_data", "width", "height"};
        return syncHelper(new ASPMediaStore.Images.Media(), queryParams2, 1, new MediaSyncCallback() {
            // Column indexes cached on the first compareRecords call. syncImages creates a new
            // callback on each call, so the cache lasts for one run, including syncHelper's retry,
            // which uses the same callback.
            private int aspDateModified;
            private int mediaDateModified;
            private int aspData;
            private int mediaData;
            private int aspOrientation;
            private int aspLongitude;
            private int aspLatitude;
            private int mediaOrientation;
            private int mediaLongitude;
            private int mediaLatitude;
            private int thumbData;
            private int thumbWidth;
            private int thumbHeight;
            private boolean columnsResolved = false;
            // Reused for every file. inJustDecodeBounds makes decodeFile fill only outWidth and
            // outHeight without allocating pixels, and inTempStorage gives the decoder a 16 KB
            // scratch buffer.
            private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

            {
                decodeOptions.inTempStorage = new byte[16384];
                decodeOptions.inJustDecodeBounds = true;
            }

            @Override
            public final void fillValues(ContentValues values, Cursor mediaStoreCursor, Cursor thumbnailCursor) {
                values.put("bucket_display_name", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "bucket_display_name"));
                values.put("bucket_id", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "bucket_id"));
                values.put("datetaken", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "datetaken"));
                values.put("description", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "description"));
                values.put("isprivate", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "isprivate"));
                values.put("latitude", LocalDeviceMetadataSyncManager.getDoubleColumn(mediaStoreCursor, "latitude"));
                values.put("longitude", LocalDeviceMetadataSyncManager.getDoubleColumn(mediaStoreCursor, "longitude"));
                values.put("orientation", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "orientation"));
                values.put("orientation", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "orientation"));
                values.put("picasa_id", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "picasa_id"));
                values.put("date_added", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "date_added"));
                values.put("date_modified", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "date_modified"));
                values.put("_display_name", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_display_name"));
                values.put("mime_type", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "mime_type"));
                values.put("_size", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "_size"));
                values.put("title", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "title"));
                values.put("full_uri", MediaUrls.toDownloadPath(LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_data")));
                values.put("_data", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_data"));
                Integer thumbHeight = null;
                Integer thumbWidth;
                String thumbPath;
                // Without a matching thumbnail row, the thumbnail path, width and height are all
                // written as null.
                if (thumbnailCursor != null) {
                    thumbPath = LocalDeviceMetadataSyncManager.getStringColumn(thumbnailCursor, "_data");
                    thumbWidth = LocalDeviceMetadataSyncManager.getIntegerColumn(thumbnailCursor, "width");
                    thumbHeight = LocalDeviceMetadataSyncManager.getIntegerColumn(thumbnailCursor, "height");
                } else {
                    thumbWidth = null;
                    thumbPath = null;
                }
                values.put("thumb_data", thumbPath);
                values.put("thumb_width", thumbWidth);
                values.put("thumb_height", thumbHeight);
                // With no thumbnail file, the thumbnail URI is built from the MediaStore _id
                // instead, so id 42 gives "v1/images/thumbnail/42".
                if (StringUtils.isNotEmpty(thumbPath)) {
                    values.put("thumbnail_uri", MediaUrls.toDownloadPath(thumbPath));
                } else {
                    values.put("thumbnail_uri", "v1/images/thumbnail/" + String.valueOf(LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "_id")));
                }
                int width = 0;
                int height = 0;
                // On Jelly Bean and later, the MediaStore width and height columns are read. If
                // both are 0, or on an older version, the file header is decoded for its size.
                if (UiUtils.isJellyBeanOrLater()) {
                    width = CursorUtils.getInt(mediaStoreCursor, "width");
                    height = CursorUtils.getInt(mediaStoreCursor, "height");
                }
                if (width == 0 && height == 0) {
                    BitmapFactory.decodeFile(LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_data"), decodeOptions);
                    width = decodeOptions.outWidth;
                    height = decodeOptions.outHeight;
                }
                values.put("width", Integer.valueOf(width));
                values.put("height", Integer.valueOf(height));
                values.put("group_id", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "group_id"));
            }

            @Override
            public final int compareRecords(Cursor dbCursor, Cursor mediaStoreCursor, Cursor thumbnailCursor) {
                // Returns 0 only when modified date, path, orientation, longitude, latitude and
                // the thumbnail path and size all match, and -1 otherwise. Because the column
                // indexes are looked up only once, every cursor passed in later must have the same
                // column layout as the first.
                if (!columnsResolved) {
                    aspDateModified = dbCursor.getColumnIndex("date_modified");
                    mediaDateModified = mediaStoreCursor.getColumnIndex("date_modified");
                    aspData = dbCursor.getColumnIndex("_data");
                    mediaData = mediaStoreCursor.getColumnIndex("_data");
                    aspOrientation = dbCursor.getColumnIndex("orientation");
                    mediaOrientation = mediaStoreCursor.getColumnIndex("orientation");
                    aspLongitude = dbCursor.getColumnIndex("longitude");
                    mediaLongitude = mediaStoreCursor.getColumnIndex("longitude");
                    aspLatitude = dbCursor.getColumnIndex("latitude");
                    mediaLatitude = mediaStoreCursor.getColumnIndex("latitude");
                    thumbData = dbCursor.getColumnIndex("thumb_data");
                    thumbWidth = dbCursor.getColumnIndex("thumb_width");
                    thumbHeight = dbCursor.getColumnIndex("thumb_height");
                    columnsResolved = true;
                }
                int compareResult = 0;
                // The coordinates are compared as doubles with ==, so a coordinate counts as
                // unchanged only when the stored value and the MediaStore value are exactly equal.
                boolean mediaFieldsEqual = dbCursor.getLong(aspDateModified) == mediaStoreCursor.getLong(mediaDateModified)
                        && StringUtils.equals(dbCursor.getString(aspData), mediaStoreCursor.getString(mediaData))
                        && dbCursor.getInt(aspOrientation) == mediaStoreCursor.getInt(mediaOrientation)
                        && dbCursor.getDouble(aspLongitude) == mediaStoreCursor.getDouble(mediaLongitude)
                        && dbCursor.getDouble(aspLatitude) == mediaStoreCursor.getDouble(mediaLatitude);
                if (mediaFieldsEqual) {
                    String thumbData = dbCursor.getString(this.thumbData);
                    int thumbWidth = dbCursor.getInt(this.thumbWidth);
                    int thumbHeight = dbCursor.getInt(this.thumbHeight);
                    String path = null;
                    int width = 0;
                    int height = 0;
                    // A missing thumbnail row compares as a null path with width and height 0, and
                    // these are checked against the stored thumb_data, thumb_width and
                    // thumb_height.
                    if (thumbnailCursor != null) {
                        path = LocalDeviceMetadataSyncManager.getStringColumn(thumbnailCursor, "_data");
                        width = CursorUtils.getInt(thumbnailCursor, "width");
                        height = CursorUtils.getInt(thumbnailCursor, "height");
                    }
                    mediaFieldsEqual = StringUtils.equals(path, thumbData) && width == thumbWidth && height == thumbHeight;
                }
                if (!mediaFieldsEqual) {
                    compareResult = -1;
                }
                return compareResult;
            }
        }, "_display_name", new ASPMediaStore.Images.Journal(), queryParams3);
    }

    private boolean syncVideos() throws RemoteException, OperationApplicationException {
        // Same setup as syncImages, but the thumbnail query is keyed and sorted by video_id.
        QueryParams queryParams2 = new QueryParams();
        queryParams2.mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        QueryParams queryParams3 = new QueryParams();
        queryParams3.mediaUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
        queryParams3.sortOrder = "video_id";
        queryParams3.projection = new String[]{"video_id", "_data", "width", "height"};
        return syncHelper(new ASPMediaStore.Video.Media(), queryParams2, 3, new MediaSyncCallback() {
            @Override
            public final void fillValues(ContentValues values, Cursor mediaStoreCursor, Cursor thumbnailCursor) {
                // height is declared up front because both the retriever branch and the resolution
                // fallback below assign it.
                Integer height = null;
                String resolution = LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "resolution");
                String data = LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_data");
                values.put("album", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "album"));
                values.put("artist", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "artist"));
                values.put("bookmark", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "bookmark"));
                values.put("bucket_display_name", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "bucket_display_name"));
                values.put("bucket_id", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "bucket_id"));
                values.put("category", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "category"));
                values.put("datetaken", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "datetaken"));
                values.put("description", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "description"));
                values.put("duration", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "duration"));
                values.put("isprivate", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "isprivate"));
                values.put("language", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "language"));
                values.put("latitude", LocalDeviceMetadataSyncManager.getDoubleColumn(mediaStoreCursor, "latitude"));
                values.put("longitude", LocalDeviceMetadataSyncManager.getDoubleColumn(mediaStoreCursor, "longitude"));
                values.put("resolution", resolution);
                values.put("tags", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "tags"));
                values.put("date_added", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "date_added"));
                values.put("date_modified", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "date_modified"));
                values.put("_display_name", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_display_name"));
                values.put("mime_type", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "mime_type"));
                values.put("_size", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "_size"));
                values.put("title", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "title"));
                values.put("full_uri", MediaUrls.toDownloadPath(data));
                values.put("_data", data);
                String thumbnailData;
                Integer thumbnailWidth;
                Integer thumbnailHeight;
                if (thumbnailCursor != null) {
                    thumbnailData = LocalDeviceMetadataSyncManager.getStringColumn(thumbnailCursor, "_data");
                    thumbnailWidth = LocalDeviceMetadataSyncManager.getIntegerColumn(thumbnailCursor, "width");
                    thumbnailHeight = LocalDeviceMetadataSyncManager.getIntegerColumn(thumbnailCursor, "height");
                } else {
                    thumbnailHeight = null;
                    thumbnailWidth = null;
                    thumbnailData = null;
                }
                values.put("thumb_data", thumbnailData);
                values.put("thumb_width", thumbnailWidth);
                values.put("thumb_height", thumbnailHeight);
                if (StringUtils.isNotEmpty(thumbnailData)) {
                    values.put("thumbnail_uri", MediaUrls.toDownloadPath(thumbnailData));
                } else {
                    values.put("thumbnail_uri", "v1/video/thumbnail/" + String.valueOf(LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "_id")));
                }
                Integer width = null;
                try {
                    // On Jelly Bean and later, the video file itself is opened to read its
                    // rotation and frame size. Width and height are taken only when both values
                    // are present, and a rotation that is present is written as orientation.
                    if (UiUtils.isJellyBeanOrLater()) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        retriever.setDataSource(data);
                        // 24: rotation, 18: video width, 19: video height
                        String o = retriever.extractMetadata(24);
                        String w = retriever.extractMetadata(18);
                        String h = retriever.extractMetadata(19);
                        if (StringUtils.isNotEmpty(w) && StringUtils.isNotEmpty(h)) {
                            width = Integer.parseInt(w);
                            height = Integer.parseInt(h);
                        } else {
                            width = null;
                        }
                        if (StringUtils.isNotEmpty(o)) {
                            values.put("orientation", Integer.valueOf(Integer.parseInt(o)));
                        }
                        retriever.release();
                    } else {
                        width = null;
                    }
                } catch (IllegalArgumentException | java.io.IOException e) {
                    if (LocalDeviceMetadataSyncManager.logLevel.value() <= Log.ERROR) {
                        DebugLog.logErrorWithThrowable("mfl_LocalDeviceMetadataSyncManager", "syncVideos:: Exception occurred when using MediaMetadataRetriever", e);
                        DebugLog.logError("mfl_LocalDeviceMetadataSyncManager", "syncVideos:: Data File path " + data);
                        DebugLog.logError("mfl_LocalDeviceMetadataSyncManager", "syncVideos:: Data File path exist : " + new File(data).exists());
                    }
                }
                // The resolution column is used only when the retriever gave no usable size.
                // "1920x1080", or "1920X1080" after lowercasing with Locale.US, gives width 1920
                // and height 1080. A value that does not split into exactly two parts leaves width
                // and height as they were. A part that is not a number throws
                // NumberFormatException, which syncHelper treats as a failed attempt.
                if (StringUtils.isNotEmpty(resolution) && (width == null || width.intValue() == 0)
                        && (height == null || height.intValue() == 0)) {
                    String[] splits = StringUtils.split(resolution.toLowerCase(Locale.US), 'x');
                    if (splits.length == 2) {
                        width = Integer.parseInt(splits[0]);
                        height = Integer.parseInt(splits[1]);
                    }
                }
                values.put("width", width);
                values.put("height", height);
                // The caption fields come from files next to the video on disk, not from
                // MediaStore; see findCaptionFiles.
                String[] subtitle = LocalDeviceMetadataSyncManager.findCaptionFiles(data);
                values.put("caption_type", subtitle[0]);
                values.put("caption_uri", subtitle[1]);
                values.put("caption_index_uri", subtitle[2]);
                if (mediaStoreCursor.getColumnIndex("isPlayed") >= 0) {
                    values.put("isPlayed", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "isPlayed"));
                }
            }

            @Override
            public final int compareRecords(Cursor dbCursor, Cursor mediaStoreCursor, Cursor thumbnailCursor) {
                // Returns -1 as soon as a group of fields differs: date and path, then coordinates
                // (null equals null), then thumbnail path and size, then isPlayed when MediaStore
                // has that column, and last the caption files. The caption check reads the file
                // system and runs only when every other check matched.
                int compareResult = 0;
                boolean mediaFieldsEqual = LocalDeviceMetadataSyncManager.dateAndDataEqual(dbCursor, mediaStoreCursor);
                mediaFieldsEqual &= LocalDeviceMetadataSyncManager.doubleColumnsEqual(dbCursor, "longitude", mediaStoreCursor, "longitude");
                mediaFieldsEqual &= LocalDeviceMetadataSyncManager.doubleColumnsEqual(dbCursor, "latitude", mediaStoreCursor, "latitude");
                if (mediaFieldsEqual) {
                    String thumbnailData = LocalDeviceMetadataSyncManager.getStringColumn(dbCursor, "thumb_data");
                    int thumbnailWidth = CursorUtils.getInt(dbCursor, "thumb_width");
                    int thumbnailHeight = CursorUtils.getInt(dbCursor, "thumb_height");
                    String cursorThumbnailData;
                    int cursorThumbnailWidth;
                    int cursorThumbnailHeight;
                    if (thumbnailCursor != null) {
                        cursorThumbnailData = LocalDeviceMetadataSyncManager.getStringColumn(thumbnailCursor, "_data");
                        cursorThumbnailWidth = CursorUtils.getInt(thumbnailCursor, "width");
                        cursorThumbnailHeight = CursorUtils.getInt(thumbnailCursor, "height");
                    } else {
                        cursorThumbnailData = null;
                        cursorThumbnailWidth = 0;
                        cursorThumbnailHeight = 0;
                    }
                    mediaFieldsEqual = StringUtils.equals(cursorThumbnailData, thumbnailData) && cursorThumbnailWidth == thumbnailWidth && cursorThumbnailHeight == thumbnailHeight;
                }
                if (mediaFieldsEqual && mediaStoreCursor.getColumnIndex("isPlayed") >= 0) {
                    mediaFieldsEqual &= LocalDeviceMetadataSyncManager.longColumnsEqual(dbCursor, "isPlayed", mediaStoreCursor, "isPlayed");
                }
                if (mediaFieldsEqual) {
                    String mediaStoreData = LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_data");
                    String[] subtitle = LocalDeviceMetadataSyncManager.findCaptionFiles(mediaStoreData);
                    String[] existingSubtitle = new String[3];
                    existingSubtitle[0] = LocalDeviceMetadataSyncManager.getStringColumn(dbCursor, "caption_type");
                    existingSubtitle[1] = LocalDeviceMetadataSyncManager.getStringColumn(dbCursor, "caption_uri");
                    existingSubtitle[2] = LocalDeviceMetadataSyncManager.getStringColumn(dbCursor, "caption_index_uri");

                    // Nulls on either side are turned into empty strings first, so a stored null
                    // and an empty value count as equal.
                    for (int i = 0; i < 3; i++) {
                        if (existingSubtitle[i] == null) {
                            existingSubtitle[i] = "";
                        }
                        if (subtitle[i] == null) {
                            subtitle[i] = "";
                        }

                        if (!existingSubtitle[i].equals(subtitle[i])) {
                            mediaFieldsEqual = false;
                            break;
                        }
                    }
                }

                if (!mediaFieldsEqual) {
                    compareResult = -1;
                }
                return compareResult;
            }
        }, "_display_name", new ASPMediaStore.Video.Journal(), queryParams3);
    }

    private boolean syncAudio() throws RemoteException, OperationApplicationException {
        // Only rows flagged as music or podcast are synced. There is no thumbnail query; instead
        // album art is looked up for each row in fillValues.
        QueryParams queryParams = new QueryParams();
        queryParams.mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        queryParams.selection = "is_music=? OR is_podcast=?";
        queryParams.selectionArgs = new String[]{"1", "1"};
        boolean isAudioSynced = syncHelper(new ASPMediaStore.Audio.Media(), queryParams, 2, new MediaSyncCallback() {
            @Override
            public final void fillValues(ContentValues values, Cursor mediaStoreCursor, Cursor thumbnailCursor) {
                values.put("album", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "album"));
                values.put("artist", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "artist"));
                values.put("bookmark", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "bookmark"));
                values.put("composer", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "composer"));
                values.put("duration", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "duration"));
                values.put("is_music", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "is_music"));
                values.put("is_podcast", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "is_podcast"));
                // Keeps only the value modulo 1000, so 2005 becomes 5 and 12 stays 12.
                values.put("track", Integer.valueOf(LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "track").intValue() % 1000));
                values.put("year", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "year"));
                values.put("date_added", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "date_added"));
                values.put("date_modified", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "date_modified"));
                values.put("_display_name", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_display_name"));
                values.put("mime_type", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "mime_type"));
                values.put("_size", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "_size"));
                values.put("title", LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "title"));
                // When getAlbumArt returns empty (no cursor, no album row or no art path), both
                // thumbnail columns are written as null.
                String thumbnailData = getAlbumArt(LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "album_id"));
                if (StringUtils.isNotEmpty(thumbnailData)) {
                    values.put("thumbnail_uri", MediaUrls.toDownloadPath(thumbnailData));
                    values.put("thumb_data", thumbnailData);
                } else {
                    values.put("thumbnail_uri", (String) null);
                    values.put("thumb_data", (String) null);
                }
                String origData = LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "_data");
                values.put("full_uri", MediaUrls.toDownloadPath(origData));
                values.put("_data", origData);
                values.put("source_album_id", LocalDeviceMetadataSyncManager.getIntegerColumn(mediaStoreCursor, "album_id").toString());
                // album_artist falls back to artist when it is empty, so a track with only an
                // artist value stores that value as its album artist as well.
                String artist = LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "album_artist");
                if (StringUtils.isEmpty(artist)) {
                    artist = LocalDeviceMetadataSyncManager.getStringColumn(mediaStoreCursor, "artist");
                }
                values.put("album_artist", artist);
                if (mediaStoreCursor.getColumnIndex("recently_played") >= 0) {
                    values.put("recently_played", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "recently_played"));
                }
                if (mediaStoreCursor.getColumnIndex("most_played") >= 0) {
                    values.put("most_played", LocalDeviceMetadataSyncManager.getLongColumn(mediaStoreCursor, "most_played"));
                }
                File musicFile;
                String bucketName;
                // As for documents, the bucket is the name of the parent folder of _data.
                if (StringUtils.isNotEmpty(origData) && (musicFile = new File(origData)).getParentFile() != null) {
                    bucketName = musicFile.getParentFile().getName();
                } else {
                    bucketName = null;
                }
                values.put("bucket_display_name", bucketName);
            }

            // Runs its own query for each call, so every audio row that is inserted or updated
            // costs one more query. Returns an empty string when there is no cursor or no row;
            // otherwise returns the album_art value, which may be null.
            private String getAlbumArt(Integer albumId) {
                Cursor cursor = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[]{"album_art"}, "_id=?", new String[]{String.valueOf(albumId)}, null);
                if (cursor == null) {
                    return "";
                }
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(cursor.getColumnIndex("album_art"));
                    }
                    return "";
                } finally {
                    cursor.close();
                }
            }

            @Override
            public final int compareRecords(Cursor dbCursor, Cursor mediaStoreCursor, Cursor thumbnailCursor) {
                // A row counts as changed only when date_modified or the path differs, or, when
                // MediaStore has those columns, recently_played or most_played differs. Other
                // audio fields are not compared.
                boolean mediaFieldsEqual = LocalDeviceMetadataSyncManager.dateAndDataEqual(dbCursor, mediaStoreCursor);
                if (mediaFieldsEqual && mediaStoreCursor.getColumnIndex("recently_played") >= 0) {
                    mediaFieldsEqual = LocalDeviceMetadataSyncManager.longColumnsEqual(dbCursor, "recently_played", mediaStoreCursor, "recently_played");
                }
                if (mediaFieldsEqual && mediaStoreCursor.getColumnIndex("most_played") >= 0) {
                    mediaFieldsEqual = LocalDeviceMetadataSyncManager.integerColumnsEqual(dbCursor, "most_played", mediaStoreCursor, "most_played");
                }
                return mediaFieldsEqual ? 0 : -1;
            }
        }, "_display_name", new ASPMediaStore.Audio.Journal(), null);
        // The orphan artist and album cleanups are queued whatever the sync result. They are
        // applied by the genre pass's flushes or by the flushOperations at the end of this method.
        pendingOperations.add(ContentProviderOperation.newDelete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(getDevice().getId())).build());
        pendingOperations.add(ContentProviderOperation.newDelete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(getDevice().getId())).build());
        if (isAudioSynced) {
            // The genre pass runs only when the media sync reported a change. allGenres maps
            // MediaStore genre ids to genre names, and the member walk below looks names up in it.
            SparseArray<String> allGenres = new SparseArray<>(50);
            Cursor genresCursor = contentResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[]{"name", "_id"}, null, null, "_id");
            if (genresCursor != null) {
                while (genresCursor.moveToNext()) {
                    String genreName = genresCursor.getString(0);
                    allGenres.put(genresCursor.getInt(1), genreName);
                }
                genresCursor.close();
                Uri.Builder membersUriBuilder = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI.buildUpon();
                membersUriBuilder.appendPath("all").appendPath("members");
                // All genre members, one row per audio and genre pair, sorted by audio_id. Column
                // 0 is compared with the stored source_media_id values, and column 1 is the genre
                // id looked up in allGenres.
                Cursor fromMembers = contentResolver.query(membersUriBuilder.build(), new String[]{"_id", "genre_id"}, null, null, "audio_id");
                if (fromMembers != null) {
                    // The app's stored genre memberships for this device, sorted numerically by
                    // source_media_id so they line up with the MediaStore list.
                    Cursor toMembers = contentResolver.query(ASPMediaStore.Audio.Genres.Members.getSyncingUriForDevice(getDevice().getId()), new String[]{"genre_key", "audio_id", "source_media_id"}, null, null, "CAST (source_media_id as integer)");
                    if (toMembers != null) {
                        List<String> toGenreNames_id = new ArrayList<>(5);
                        Set<String> toGenreKeys = new HashSet<>(5);
                        boolean fromDone = !fromMembers.moveToFirst();
                        boolean toDone = !toMembers.moveToFirst();
                        // Walk both member lists, which are sorted by audio id, side by side
                        while (!toDone || !fromDone) {
                            boolean isSelectFrom = false;
                            boolean isSelectTo = false;
                            // Each pass of the loop handles one audio id. The name list starts
                            // with the single placeholder "<unknown>", which stays in place when
                            // the id has rows only on the app side.
                            toGenreNames_id.clear();
                            toGenreNames_id.add("<unknown>");
                            toGenreKeys.clear();
                            int toAudioId = -1;
                            int fromAudioId = -1;
                            // Picks the side to read. An id present on both sides reads both
                            // groups. A smaller MediaStore id reads only its genres, and a smaller
                            // app id reads only the stored keys. With MediaStore ids 3, 3, 5 and
                            // stored ids 3, 4, the passes read id 3 on both sides, then stored id
                            // 4 alone, then MediaStore id 5 alone.
                            if (toDone) {
                                isSelectFrom = true;
                                fromAudioId = fromMembers.getInt(0);
                            } else if (fromDone) {
                                isSelectTo = true;
                                toAudioId = CursorUtils.getInt(toMembers, "source_media_id");
                            } else if (!fromDone && !toDone) {
                                toAudioId = CursorUtils.getInt(toMembers, "source_media_id");
                                fromAudioId = fromMembers.getInt(0);
                                if (fromAudioId == toAudioId) {
                                    isSelectTo = true;
                                    isSelectFrom = true;
                                } else if (fromAudioId > toAudioId) {
                                    isSelectTo = true;
                                } else if (fromAudioId < toAudioId) {
                                    // Reset, so the update below is aimed at fromAudioId.
                                    toAudioId = -1;
                                    isSelectFrom = true;
                                }
                            }
                            if (isSelectFrom) {
                                toGenreNames_id.clear();
                                // Consumes every consecutive member row with this audio id. Genre
                                // ids that are missing from allGenres are skipped.
                                while (!fromDone && fromAudioId == fromMembers.getInt(0)) {
                                    String genreName = allGenres.get(fromMembers.getInt(1));
                                    if (genreName != null) {
                                        toGenreNames_id.add(genreName);
                                    }
                                    fromDone = !fromMembers.moveToNext();
                                }
                            }
                            if (isSelectTo) {
                                while (!toDone && toAudioId == toMembers.getInt(2)) {
                                    String key = toMembers.getString(0);
                                    if (StringUtils.isNotEmpty(key)) {
                                        toGenreKeys.add(key);
                                    }
                                    toDone = !toMembers.moveToNext();
                                }
                            }
                            int nGenreFrom = toGenreNames_id.size();
                            // Each name whose key is already stored removes that key and lowers
                            // the count. A name left over is a genre to add, and a key left over
                            // is a genre to drop. Either one rewrites the whole genre list for
                            // this audio. MediaStore genres Rock and Pop with a stored key for
                            // Rock leave one name, so both genres are written again.
                            for (int i = nGenreFrom - 1; i >= 0; i--) {
                                String from_key = ASPMediaStore.Audio.Genres.keyFor(toGenreNames_id.get(i));
                                if (toGenreKeys.contains(from_key)) {
                                    toGenreKeys.remove(from_key);
                                    nGenreFrom--;
                                }
                            }
                            if (nGenreFrom > 0 || toGenreKeys.size() > 0) {
                                // The id passed is toAudioId when it is positive, otherwise
                                // fromAudioId. The operations go into the shared queue, which is
                                // flushed once it holds 500 or more.
                                ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(contentResolver, pendingOperations, toGenreNames_id.toArray(new String[toGenreNames_id.size()]), getDevice().getId(), Integer.toString(toAudioId > 0 ? toAudioId : fromAudioId));
                                if (pendingOperations.size() >= 500) {
                                    flushOperations();
                                }
                            }
                        }
                        fromMembers.close();
                        toMembers.close();
                        // The orphan genre cleanup is queued after the walk, so genres that lost
                        // their last member are removed in the same flush.
                        pendingOperations.add(ContentProviderOperation.newDelete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(getDevice().getId())).build());
                        flushOperations();
                    } else {
                        fromMembers.close();
                    }
                }
            }
        }
        // Applies the artist and album cleanups and anything else still queued, including when the
        // genre pass did not run.
        flushOperations();
        return isAudioSynced;
    }

    /**
     * Applies the whole queue as one batch to the media provider and clears it in finally, so the
     * queue is empty afterwards whether the batch succeeded or threw. Does nothing when the queue
     * is empty.
     */
    private void flushOperations() throws RemoteException, OperationApplicationException {
        if (pendingOperations.size() > 0) {
            try {
                contentResolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", pendingOperations);
            } finally {
                pendingOperations.clear();
            }
        }
    }

    /**
     * Retries syncHelperInner once on an unexpected exception. RemoteException and
     * OperationApplicationException on the first attempt propagate at once without a retry. On the
     * retry, every exception, those two included, is logged and the method returns false.
     */
    private boolean syncHelper(ASPMediaStore.UriProvider uriProvider, QueryParams queryParams, int mediaType, MediaSyncCallback callback, String displayNameKey, ASPMediaStore.JournalColumns journal, QueryParams queryParams2) throws RemoteException, OperationApplicationException {
        boolean needThumbnailCheck;
        try {
            needThumbnailCheck = syncHelperInner(uriProvider, queryParams, mediaType, callback, displayNameKey, journal, queryParams2);
        } catch (RemoteException e) {
            throw e;
        } catch (OperationApplicationException e2) {
            throw e2;
        } catch (Exception e3) {
            if (logLevel.canLog(5)) {
                DebugLog.logWarningWithThrowable("mfl_LocalDeviceMetadataSyncManager", "Trouble syncing - trying one more time", e3);
            }
            try {
                needThumbnailCheck = syncHelperInner(uriProvider, queryParams, mediaType, callback, displayNameKey, journal, queryParams2);
            } catch (Exception e4) {
                if (logLevel.canLog(5)) {
                    DebugLog.logWarningWithThrowable("mfl_LocalDeviceMetadataSyncManager", "Trouble syncing - giving up", e4);
                }
                needThumbnailCheck = false;
            }
        }
        // false covers both a null cursor inside syncHelperInner and a second failure, so in both
        // cases the caller sees no change for this type.
        return needThumbnailCheck;
    }

    private boolean syncHelperInner(ASPMediaStore.UriProvider uriProvider, QueryParams queryParams, int mediaType, MediaSyncCallback callback, String displayNameKey, ASPMediaStore.JournalColumns journal, QueryParams queryParams2) throws RemoteException, OperationApplicationException {
        // Merges two lists sorted by id: the app rows for this device ordered by source_media_id,
        // and the MediaStore rows ordered by the id column. Each step compares the two current
        // rows, queues an insert, a compare-and-update or a delete, and advances one or both
        // cursors. Returns true when an insert or update was queued, or when a journal delete in
        // an applied batch affected a row.
        DebugLog.logInfo("mfl_LocalDeviceMetadataSyncManager", "Syncing " + uriProvider.instanceGetContentUri().getLastPathSegment());
        int deviceId = getDevice().getId();
        String secretDir = secretDirectory;
        BatchMediaProcessingService.BatchIntentSender locationSender;
        // The reverse-geocoding sender is created only when the service should start, and every
        // later use is guarded by the same call.
        if (AspCommonUtils.shouldStartReverseGeoLocationService2()) {
            locationSender = new BatchMediaProcessingService.BatchIntentSender(callerContext, device.getId(), mediaType, "com.bridatix.asp.sync.LocalMediaReverseGeolocationService.REVERSE_LOOKUP", LocalMediaReverseGeolocationService.class.getName());
        } else {
            locationSender = null;
        }
        // Inserted and changed files are sent to have their digest computed.
        BatchMediaProcessingService.BatchIntentSender digestSender = new BatchMediaProcessingService.BatchIntentSender(callerContext, device.getId(), mediaType, "com.bridatix.asp.sync.LocalMediaDigestService.DIGEST", LocalMediaDigestService.class.getName());
        // Positions, within the current batch, of the journal delete operations; their results are
        // checked after each applyBatch. The list is emptied after each batch applied inside the
        // loop.
        IntVector pendingOpsTocheckForDeletion = new IntVector(500, 50, false, false);
        StopWatch timer = new StopWatch("mfl_LocalDeviceMetadataSyncManager");
        timer.start(uriProvider.instanceGetContentUri().getLastPathSegment() + " Local Media Sync");
        Cursor dbCursor = null;
        Cursor mediaStoreCursor = null;
        Cursor thumbnailCursor = null;
        boolean needThumbnailCheck = false;
        int deleteCount = 0;
        int updateCount = 0;
        int insertCount = 0;
        try {
            // When only geotagged media count, the app rows are filtered the same way as the
            // MediaStore rows below, so untagged items are neither inserted nor deleted.
            String selection = shouldConsiderOnlyTagged(mediaType) ? "latitude IS NOT NULL AND longitude IS NOT NULL" : null;
            Uri aspUri = uriProvider.instanceGetContentUriForDevice(deviceId);
            // The cast makes the ids sort as numbers. A text sort would put "10" before "9" and
            // break the ascending order the merge relies on.
            dbCursor = contentResolver.query(aspUri, null, selection, null, "CAST (source_media_id as integer)");
            if (shouldConsiderOnlyTagged(mediaType)) {
                if (queryParams.selection == null) {
                    queryParams.selection = "latitude IS NOT NULL AND longitude IS NOT NULL";
                } else {
                    // The existing selection is wrapped in parentheses, so an OR inside it cannot
                    // split the added AND condition.
                    queryParams.selection = "(" + queryParams.selection + ") AND latitude IS NOT NULL AND longitude IS NOT NULL";
                }
            }
            if (dbCursor == null) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logError("mfl_LocalDeviceMetadataSyncManager", "::syncHelper:Did not expect dbCursor to be NULL");
                }
                return false;
            }
            // moveToFirst puts each cursor on its first row. On an empty result the cursor is
            // after the last row, which the loop reads as a finished side.
            dbCursor.moveToFirst();
            mediaStoreCursor = contentResolver.query(queryParams.mediaUri, queryParams.projection, queryParams.selection, queryParams.selectionArgs, queryParams.sortOrder);
            if (mediaStoreCursor == null) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logError("mfl_LocalDeviceMetadataSyncManager", "::syncHelper:Did not expect mediaStoreCursor to be null");
                }
                return false;
            }
            DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "Total " + uriProvider.instanceGetContentUri().getLastPathSegment() + " count : " + mediaStoreCursor.getCount());
            if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
                imageCount = mediaStoreCursor.getCount();
            }
            mediaStoreCursor.moveToFirst();
            int aspSourceMediaIdIndex = dbCursor.getColumnIndexOrThrow("source_media_id");
            int mediaStoreIdIndex = mediaStoreCursor.getColumnIndexOrThrow(queryParams.sortOrder);
            // The thumbnail cursor stays before its first row, and findMatchingCursor moves it
            // forward as needed.
            if (queryParams2 != null) {
                thumbnailCursor = contentResolver.query(queryParams2.mediaUri, queryParams2.projection, queryParams2.selection, queryParams2.selectionArgs, queryParams2.sortOrder);
            }
            int thumbIdIndex;
            if (thumbnailCursor != null) {
                thumbIdIndex = thumbnailCursor.getColumnIndexOrThrow(queryParams2.sortOrder);
            } else {
                thumbIdIndex = -1;
            }
            // Reverse geocoding is considered only when the app table has a geo_loc_locale column.
            // The default locale is read once for the whole run.
            boolean hasAspGeoLocale = dbCursor.getColumnIndex("geo_loc_locale") >= 0;
            Locale defLocale = Locale.getDefault();
            DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "mediaStoreUri:" + queryParams.mediaUri + " MediaStore Record Count:" + mediaStoreCursor.getCount());
            DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "aspStoreUri:" + uriProvider.instanceGetContentUriForDevice(deviceId) + " ASP Record Count:" + dbCursor.getCount());
            while (true) {
                // Each flag turns false once its cursor has moved past its last row, or from the
                // start when that cursor was empty.
                boolean hasAspRow = !dbCursor.isBeforeFirst() && !dbCursor.isAfterLast();
                boolean hasMediaStoreRow = !mediaStoreCursor.isBeforeFirst() && !mediaStoreCursor.isAfterLast();
                int sourceMediaId2;
                // 0: insert, 1: update, 2: delete
                int method;
                if (hasAspRow) {
                    int aspSourceMediaId = dbCursor.getInt(aspSourceMediaIdIndex);
                    if (hasMediaStoreRow) {
                        sourceMediaId2 = mediaStoreCursor.getInt(mediaStoreIdIndex);
                        if (aspSourceMediaId == sourceMediaId2) {
                            method = 1;
                        } else if (aspSourceMediaId >= sourceMediaId2) {
                            method = 0;
                        } else {
                            method = 2;
                            sourceMediaId2 = aspSourceMediaId;
                        }
                    } else {
                        method = 2;
                        sourceMediaId2 = aspSourceMediaId;
                    }
                } else {
                    if (!hasMediaStoreRow) {
                        break;
                    }
                    method = 0;
                    sourceMediaId2 = mediaStoreCursor.getInt(mediaStoreIdIndex);
                }
                String sourceMediaId = Integer.toString(sourceMediaId2);
                switch (method) {
                    case 0: {
                        // Insert step: values get the device id and the source id first, then the
                        // callback fills the rest. A missing mime type is guessed from the file
                        // when there is a path.
                        ContentValues values = new ContentValues();
                        values.put("device_id", Integer.valueOf(deviceId));
                        values.put("source_media_id", Integer.valueOf(sourceMediaId2));
                        callback.fillValues(values, mediaStoreCursor, findMatchingCursor(sourceMediaId2, thumbnailCursor, thumbIdIndex));
                        if (StringUtils.isEmpty(values.getAsString("mime_type")) && StringUtils.isNotEmpty(values.getAsString("_data"))) {
                            values.put("mime_type", FileTypeHelper.getMimeTypeForFile(new File(values.getAsString("_data"))));
                        }
                        boolean isDrmFileExtension = false;
                        String fullFileName = values.getAsString("_data");
                        // Only the file extension is checked. A video with one of these six
                        // extensions is logged as DRM and is not inserted.
                        if (mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO && StringUtils.isNotEmpty(fullFileName)) {
                            String mimeType = MimeTypeMap.getFileExtensionFromUrl(fullFileName);
                            if (mimeType != null && (mimeType.equals("dm") || mimeType.equals("dcf") || mimeType.equals("pyv") || mimeType.equals("pya") || mimeType.equals("wvm") || mimeType.equals("sm4"))) {
                                if (logLevel.value() <= Log.VERBOSE) {
                                    DebugLog.logDebug("mfl_LocalDeviceMetadataSyncManager", "mimeType : " + mimeType + " is DRM file. ignoring");
                                }
                                isDrmFileExtension = true;
                            }
                        }
                        // Files under the secret directory and those DRM videos get no insert, no
                        // journal entry, no digest and no count, but the MediaStore cursor still
                        // moves on.
                        if ((secretDir != null && values.getAsString("_data").startsWith(secretDir)) || isDrmFileExtension) {
                            if (logLevel.value() <= Log.VERBOSE) {
                                DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "(Local Device) Skipping media insert because of secure mode: " + uriProvider.instanceGetContentUri().getLastPathSegment() + ": " + values.get(displayNameKey) + " or drm video file.");
                            }
                        } else {
                            ContentProviderOperation.Builder op = ContentProviderOperation.newInsert(uriProvider.instanceGetContentUri());
                            op.withValues(values);
                            pendingOperations.add(op.build());
                            // The journal entry follows its insert in the same batch, so the two
                            // are applied together.
                            if (journal != null) {
                                pendingOperations.add(JournalHelper.createInsertOperation(journal, sourceMediaId));
                            }
                            File mediaFile = new File(getStringColumn(mediaStoreCursor, "_data"));
                            // Only files that exist and are not empty are sent for a digest.
                            if (mediaFile.exists() && mediaFile.length() > 0L) {
                                digestSender.add(sourceMediaId);
                            }
                            // Geotagged inserts are sent to reverse geocoding and counted for
                            // analytics as photos or videos; other media types are not counted.
                            if (AspCommonUtils.shouldStartReverseGeoLocationService2() && hasAspGeoLocale && hasValidCoordinates(mediaStoreCursor)) {
                                DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "::syncHelperInner() insert case : sourceMediaIdStr added to geolocationList:" + sourceMediaId);
                                locationSender.add(sourceMediaId);
                                DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "Enter logAnalyticsDataForGeotaggedFiles mediaType:" + mediaType);
                                switch (mediaType) {
                                    case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                        AnalyticsLogger.log(callerContext, AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS, AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_GEOTAGGED_PHOTOS);
                                        break;
                                    case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                        AnalyticsLogger.log(callerContext, AnalyticsLogger.AnalyticsCategory.GEO_LOCATION_USAGE_STATISTICS, AnalyticsLogger.AnalyticsItemCode.NUMBER_OF_GEOTAGGED_VIDEOS);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            needThumbnailCheck = true;
                            insertCount++;
                        }
                        // An insert consumes only the MediaStore row. The current app row is
                        // compared again on the next step.
                        mediaStoreCursor.moveToNext();
                        break;
                    }
                    case 1: {
                        // Update step: a new geo lookup is needed when the stored location string
                        // differs from the one built for the current default locale and the
                        // current coordinates. A changed locale or moved coordinates therefore
                        // send the row again.
                        boolean canGeoLocate2 = false;
                        if (hasAspGeoLocale) {
                            String geoLocLocale = CursorUtils.getString(dbCursor, "geo_loc_locale");
                            canGeoLocate2 = hasValidCoordinates(mediaStoreCursor) && ObjectUtils.notEqual(geoLocLocale, LocalMediaReverseGeolocationService.buildEncodedLocation(defLocale, getDoubleColumn(mediaStoreCursor, "latitude"), getDoubleColumn(mediaStoreCursor, "longitude")));
                        }
                        Cursor matchingCursor = findMatchingCursor(sourceMediaId2, thumbnailCursor, thumbIdIndex);
                        // The callback decides whether anything changed. If it did, the fields
                        // that fillValues writes replace those on the row found by the app's _id.
                        if (callback.compareRecords(dbCursor, mediaStoreCursor, matchingCursor) != 0) {
                            ContentValues values = new ContentValues();
                            values.put("device_id", Integer.valueOf(deviceId));
                            values.put("source_media_id", Integer.valueOf(sourceMediaId2));
                            callback.fillValues(values, mediaStoreCursor, matchingCursor);
                            if (StringUtils.isEmpty(values.getAsString("mime_type")) && StringUtils.isNotEmpty(values.getAsString("_data"))) {
                                values.put("mime_type", FileTypeHelper.getMimeTypeForFile(new File(values.getAsString("_data"))));
                            }
                            if (logLevel.value() <= Log.DEBUG) {
                                DebugLog.logDebug("mfl_LocalDeviceMetadataSyncManager", "(Local Device) Updating " + uriProvider.instanceGetContentUri().getLastPathSegment() + ": " + values.get(displayNameKey));
                            }
                            ContentProviderOperation.Builder op = ContentProviderOperation.newUpdate(uriProvider.instanceGetEntryUri(getIntegerColumn(dbCursor, "_id").intValue()));
                            op.withValues(values);
                            pendingOperations.add(op.build());
                            if (journal != null) {
                                pendingOperations.add(JournalHelper.createUpdateOperation(journal, sourceMediaId));
                            }
                            needThumbnailCheck = true;
                            File mediaFile = new File(getStringColumn(mediaStoreCursor, "_data"));
                            // After a real update, the file is sent for a digest again when its
                            // size or modification time differs from what was recorded at the last
                            // digest.
                            if (mediaFile.exists() && mediaFile.length() > 0L && (mediaFile.length() != CursorUtils.getLong(dbCursor, "file_digest_size")
                                    || mediaFile.lastModified() != CursorUtils.getLong(dbCursor, "file_digest_time"))) {
                                digestSender.add(sourceMediaId);
                            }
                            updateCount++;
                        } else {
                            File mediaFile = new File(getStringColumn(mediaStoreCursor, "_data"));
                            // A file never digested, or changed since its digest, is sent again.
                            if (mediaFile.exists() && mediaFile.length() > 0L && (StringUtils.isEmpty(CursorUtils.getString(dbCursor, "file_digest"))
                                    || mediaFile.lastModified() != CursorUtils.getLong(dbCursor, "file_digest_time"))) {
                                digestSender.add(sourceMediaId);
                            }
                        }
                        if (canGeoLocate2) {
                            // A stored geo_is_valid_map_coord of 0 blocks the new geo lookup; null
                            // or any other value allows it.
                            Integer userOptOutInteger = getIntegerColumn(dbCursor, "geo_is_valid_map_coord");
                            if (AspCommonUtils.shouldStartReverseGeoLocationService2() && (userOptOutInteger == null || userOptOutInteger.intValue() != 0)) {
                                DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "::syncHelperInner() update case : sourceMediaIdStr added to geolocationList:" + sourceMediaId);
                                locationSender.add(sourceMediaId);
                            }
                        }
                        // A compare step consumes one row from each side, whether or not an update
                        // was queued.
                        dbCursor.moveToNext();
                        mediaStoreCursor.moveToNext();
                        break;
                    }
                    case 2: {
                        // Delete step: removes the app row by its _id. It also records where the
                        // matching journal delete sits in the batch, so the applied result can
                        // show whether that delete affected any row.
                        if (logLevel.value() <= Log.DEBUG) {
                            DebugLog.logDebug("mfl_LocalDeviceMetadataSyncManager", "(Local Device) Deleting " + uriProvider.instanceGetContentUri().getLastPathSegment() + ": " + getIntegerColumn(dbCursor, "_id"));
                        }
                        ContentProviderOperation.Builder op = ContentProviderOperation.newDelete(uriProvider.instanceGetEntryUri(getIntegerColumn(dbCursor, "_id").intValue()));
                        pendingOperations.add(op.build());
                        if (journal != null) {
                            pendingOpsTocheckForDeletion.insert(pendingOperations.size());
                            pendingOperations.add(JournalHelper.createDeleteOperation(journal, sourceMediaId));
                        }
                        deleteCount++;
                        dbCursor.moveToNext();
                        break;
                    }
                    default:
                        break;
                }
                // With 500 or more queued operations, the batch is applied in the middle of the
                // walk. If no insert or update has set needThumbnailCheck yet, a journal delete
                // that affected a row sets it.
                if (pendingOperations.size() >= 500) {
                    try {
                        ContentProviderResult[] results = contentResolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", pendingOperations);
                        if (!needThumbnailCheck) {
                            for (int x = 0; x < pendingOpsTocheckForDeletion.size(); x++) {
                                if (results[pendingOpsTocheckForDeletion.elementAt(x)].count.intValue() > 0) {
                                    needThumbnailCheck = true;
                                    break;
                                }
                            }
                        }
                    } finally {
                        pendingOperations.clear();
                    }
                    pendingOpsTocheckForDeletion.removeAll();
                }
                // Heat throttling ends the walk early. Queued operations are still applied below,
                // and rows not reached are left for a later sync.
                if (HeatManager.getInstance(callerContext).shouldThrottle()) {
                    DebugLog.logInfo("INFO", "Device is overheated high SIOP level, return during sync...");
                    break;
                }
            }
        } finally {
            // The cursors are closed in finally, including on the early false returns and when an
            // exception is thrown.
            if (thumbnailCursor != null) {
                thumbnailCursor.close();
            }
            if (dbCursor != null) {
                dbCursor.close();
            }
            if (mediaStoreCursor != null) {
                mediaStoreCursor.close();
            }
        }
        // Applies the remaining operations, with the same journal-delete check as inside the loop.
        if (pendingOperations.size() > 0) {
            try {
                ContentProviderResult[] results = contentResolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", pendingOperations);
                if (!needThumbnailCheck) {
                    for (int x = 0; x < pendingOpsTocheckForDeletion.size(); x++) {
                        if (results[pendingOpsTocheckForDeletion.elementAt(x)].count.intValue() > 0) {
                            needThumbnailCheck = true;
                            break;
                        }
                    }
                }
            } finally {
                pendingOperations.clear();
            }
        }
        // The senders are flushed once, after every batch has been applied, so the ids they send
        // already have rows in the app tables.
        if (AspCommonUtils.shouldStartReverseGeoLocationService2()) {
            locationSender.flush();
        }
        digestSender.flush();
        // Runs after the journal delete operations have been applied.
        if (journal != null) {
            JournalHelper.purgeDeletedEntries(contentResolver, journal);
        }
        timer.stop();
        DebugLog.logDebug("mfl_LocalDeviceMetadataSyncManager", "insert: " + insertCount + " update: " + updateCount + " deleteCount: " + deleteCount);
        // The inserted broadcast is sent only when at least one row was inserted; updates and
        // deletes alone send none.
        if (insertCount > 0) {
            callerContext.sendBroadcast(new Intent("com.samsung.android.sdk.samsunglink.LOCAL_MEDIA_INSERTED"));
        }
        return needThumbnailCheck;
    }

    // Advances the id-sorted cursor up to sourceMediaId and returns it when positioned on that id
    private static Cursor findMatchingCursor(int sourceMediaId, Cursor c, int sourceMediaIdIndex) {
        // Works only when calls come with rising ids, because rows before sourceMediaId are
        // skipped for good. It stops at the first row whose id is at least sourceMediaId and
        // leaves the cursor there for a later call. It returns null for a null cursor, for an id
        // with no row, or when the cursor is used up. For thumbnail ids 4 and 7, calls for 5 and
        // then 7 return null and then the row for 7.
        if (c != null) {
            boolean hasRow = !c.isBeforeFirst() && !c.isAfterLast();
            Cursor matchingCursor = null;
            int thumbSourceId = -1;
            do {
                if (hasRow) {
                    thumbSourceId = c.getInt(sourceMediaIdIndex);
                    if (thumbSourceId == sourceMediaId) {
                        matchingCursor = c;
                    }
                }
                if (thumbSourceId >= sourceMediaId) {
                    return matchingCursor;
                }
                hasRow = c.moveToNext();
            } while (hasRow);
            return matchingCursor;
        }
        return null;
    }

    // Returns caption type, caption path and caption index path of a subtitle file next to the video
    private static String[] findCaptionFiles(String videoPath) {
        // Cuts the file name before its last character with code 46 and tries each
        // Common.subtitleExtensions entry in order in the video's folder. The first caption file
        // that exists ends the search. If its format also needs an index file and that file is
        // missing, all three results stay null. A null path, or a name without that character,
        // also gives nulls.
        String indexFilename = null;
        String[] subtitle = new String[3];
        if (videoPath != null) {
            File videoFile = new File(videoPath);
            String name = videoFile.getName();
            int index = name.lastIndexOf(46);
            String filename = null;
            String type = null;
            if (index >= 0) {
                String basename = name.substring(0, index);
                File path = videoFile.getParentFile();
                for (int i = 0; i < Common.subtitleExtensions.length; i++) {
                    File captionFile = new File(path, basename + Common.subtitleExtensions[i]);
                    if (captionFile.exists()) {
                        File indexFile = Common.subtitleIndexSuffixes[i] != null ? new File(path, basename + Common.subtitleIndexSuffixes[i]) : null;
                        if (indexFile == null || indexFile.exists()) {
                            filename = captionFile.getAbsolutePath();
                            type = Common.subtitleFormatNames[i];
                            if (indexFile != null) {
                                indexFilename = indexFile.getAbsolutePath();
                            }
                        }
                        break;
                    }
                }
            }
            subtitle[0] = type;
            subtitle[1] = filename;
            subtitle[2] = indexFilename;
        }
        return subtitle;
    }

    /**
     * Returns null when the column is absent or holds SQL NULL, so missing data stays separate
     * from 0. The Long and Double versions below follow the same rule.
     */
    private static Integer getIntegerColumn(Cursor c, String columnName) {
        Integer value = null;
        int columnIndex = c.getColumnIndex(columnName);
        if (!(columnIndex == -1 || c.isNull(columnIndex))) {
            value = Integer.valueOf(c.getInt(columnIndex));
        }
        return value;
    }

    private static Long getLongColumn(Cursor c, String columnName) {
        Long value = null;
        int columnIndex = c.getColumnIndex(columnName);
        if (!(columnIndex == -1 || c.isNull(columnIndex))) {
            value = Long.valueOf(c.getLong(columnIndex));
        }
        return value;
    }

    private static Double getDoubleColumn(Cursor c, String columnName) {
        Double value = null;
        int columnIndex = c.getColumnIndex(columnName);
        if (!(columnIndex == -1 || c.isNull(columnIndex))) {
            value = Double.valueOf(c.getDouble(columnIndex));
        }
        return value;
    }

    /**
     * Returns null for an absent column; a NULL value is left to Cursor.getString.
     */
    private static String getStringColumn(Cursor cursor, String columnName) {
        String value = null;
        int index = cursor.getColumnIndex(columnName);
        if (index != -1) {
            value = cursor.getString(index);
        }
        return value;
    }

    private static boolean longColumnsEqual(Cursor cursor1, String column1, Cursor cursor2, String column2) {
        // ObjectUtils.equals treats two nulls as equal and null against a value as different. The
        // Double and Integer versions below behave the same way.
        return ObjectUtils.equals(getLongColumn(cursor1, column1), getLongColumn(cursor2, column2));
    }

    private static boolean doubleColumnsEqual(Cursor cursor1, String column1, Cursor cursor2, String column2) {
        return ObjectUtils.equals(getDoubleColumn(cursor1, column1), getDoubleColumn(cursor2, column2));
    }

    private static boolean integerColumnsEqual(Cursor cursor1, String column1, Cursor cursor2, String column2) {
        return ObjectUtils.equals(getIntegerColumn(cursor1, column1), getIntegerColumn(cursor2, column2));
    }

    // Same modification date and same (or both empty) data path
    private static boolean dateAndDataEqual(Cursor cursor1, Cursor cursor2) {
        if (longColumnsEqual(cursor1, "date_modified", cursor2, "date_modified")) {
            String data1 = getStringColumn(cursor1, "_data");
            String data2 = getStringColumn(cursor2, "_data");
            // A null path and an empty path count as the same path.
            if (StringUtils.equals(data1, data2) || (StringUtils.isEmpty(data1) && StringUtils.isEmpty(data2))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected final boolean bypassesActionCheck() {
        return true;
    }

    private boolean shouldConsiderOnlyTagged(int mediaType) {
        boolean tagged = true;
        // True only for images and videos, which syncImages and syncVideos pass, and only while not
        // signed in.
        if ((mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) && !SlinkSignInUtils.getInstance(callerContext).isSignedIn()) {
            DebugLog.logVerbose("mfl_LocalDeviceMetadataSyncManager", "::considerOnlyTaggedMediaFiles true");
        } else {
            tagged = false;
        }
        return tagged;
    }

    private static boolean hasValidCoordinates(Cursor cursor) {
        boolean valid = false;
        // Valid means both columns are non-null and not both exactly 0.0. So (0.0, 12.5) passes,
        // while (0.0, 0.0) is rejected and logged.
        if (!(CursorUtils.isNull(cursor, "longitude") || CursorUtils.isNull(cursor, "latitude"))) {
            Double latitude = getDoubleColumn(cursor, "latitude");
            Double longitude = getDoubleColumn(cursor, "longitude");
            if (!latitude.equals(Double.valueOf(0.0d)) || !longitude.equals(Double.valueOf(0.0d))) {
                valid = true;
            } else {
                DebugLog.logInfo("mfl_LocalDeviceMetadataSyncManager", "isMapCoordinateValid(): return false - Invalid Map coordinates(0.0, 0.0)");
            }
        }
        return valid;
    }

}
