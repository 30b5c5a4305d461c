/*
 * Mirrors one remote device's image, video and song metadata into the local media provider.
 * syncDevice returns early if the device is offline, may clear a stored sync key on request, and
 * then calls syncMedia for images, videos and songs in that order. Once one type asks for a retry,
 * the later types are skipped. syncMedia compares the stored sync key with the remote revision;
 * when they differ it pages through the remote items, queues inserts and updates, deletes local
 * rows that were not seen, and stores the new revision as the sync key. Per-type callbacks map
 * JSON fields to columns, and for songs they write genre membership after each applied page.
 */
package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.AudioTable;
import com.bridatix.asp.datamodel.BaseDataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.ImageTable;
import com.bridatix.asp.datamodel.VideoMedia;
import com.bridatix.asp.nts.NtsUtils;
import com.sec.pcw.util.DebugLog;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance is bound to the one device and resolver given at construction. The sync methods
 * read and write that device's sync keys directly and persist the device when a media type
 * finishes.
 */
public final class DeviceMetadataSync {

    /**
     * Shared gate for all logging here. Some checks call canLog(Log.ERROR). Others compare value()
     * against the android.util.Log priorities, where VERBOSE < DEBUG < ERROR.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_SYNC;

    private final Device device;
    private final ContentResolver resolver;

    public DeviceMetadataSync(Device target, ContentResolver contentResolver) {
        this.device = target;
        this.resolver = contentResolver;
    }

    /**
     * Returns true when the caller should schedule another attempt. An offline device returns
     * false, so no retry is asked for. A RemoteException or OperationApplicationException from any
     * media type stops the remaining types and also returns false.
     */
    public final boolean syncDevice(Intent intent) {

        if (!device.isOnline()) {
            return false;
        }

        boolean shouldReschedule = false;
        final DeviceDataModel ddm = DeviceDataModel.getInstance();
        final Device localDevice = ddm.getLocalDevice();
        final SlinkNetworkMode localNetworkMode = localDevice.getNetworkMode();
        final SlinkNetworkMode deviceNetworkMode = device.getNetworkMode();

        // The REFRESH_FROM_KEY extra is honoured only when both the local and the remote device
        // are on Wi-Fi. Clearing a key makes syncMedia skip its revision check and export that
        // whole media type. For example, an extra of 2 clears the audio key. Any other value,
        // including the default -1, leaves all keys as they are.
        if ((localNetworkMode == SlinkNetworkMode.WIFI) && (deviceNetworkMode == SlinkNetworkMode.WIFI)) {
            final int refreshFromKey = intent.getIntExtra("REFRESH_FROM_KEY", -1);
            switch (refreshFromKey) {
                case 1:
                    device.setSyncKey(Device.SyncedMediaType.IMAGES, null);
                    break;
                case 2:
                    device.setSyncKey(Device.SyncedMediaType.AUDIO, null);
                    break;
                case 3:
                    device.setSyncKey(Device.SyncedMediaType.VIDEOS, null);
                    break;
            }
        }

        try {
            // Images go first. Since shouldReschedule starts false, the |= here acts as a plain
            // assignment.
            shouldReschedule |= syncMedia("/api/pCloud/device/media/photo/images",
                                            "images",
                                            ImageTable.getInstance(),
                                            "photoRevision",
                                            Device.SyncedMediaType.IMAGES,
                                            new MediaSyncCallback() {
                                                @Override
                                                public final void fillValues(ContentValues values, JSONObject node) {
                                                    // Only datetaken is scaled: a recordedDate of 1500
                                                    // is stored as 1500000. createdDate and mtime are
                                                    // stored unchanged.
                                                    values.put("date_added", node.optLong("createdDate"));
                                                    values.put("date_modified", node.optLong("mtime"));
                                                    values.put("datetaken", node.optLong("recordedDate") * 1000);
                                                    values.put("title", node.optString("title"));
                                                    values.put("_display_name", node.optString("fileName"));
                                                    values.put("mime_type", node.optString("mimeType"));
                                                    values.put("_size", node.optLong("size"));
                                                    values.put("orientation", node.optInt("orientation"));
                                                    values.put("thumbnail_uri", node.optString("thumbnailUri"));
                                                    values.put("full_uri", node.optString("uri"));
                                                    // Width and height go in as strings via optString,
                                                    // so a missing field is stored as an empty string
                                                    // rather than a number.
                                                    values.put("width", node.optString("width"));
                                                    values.put("height", node.optString("height"));
                                                }

                                                // Images have no genre table, so storeGenres and
                                                // flushBatch do nothing. The page's inserts and
                                                // updates are already applied by syncMedia before
                                                // flushBatch runs.
                                                @Override
                                                public void storeGenres(String mediaId, JSONObject node) {
                                                    // no genres for images
                                                }

                                                @Override
                                                public void flushBatch(ContentResolver contentResolver, ArrayList<ContentProviderOperation> ops, int deviceId) {
                                                    // no genres for images
                                                }
                                            });

            // Videos are attempted only if the image pass did not ask for a retry.
            if (!shouldReschedule) {
                shouldReschedule |= syncMedia("/api/pCloud/device/media/video/clips",
                                                "clips",
                                                VideoMedia.getInstance(),
                                                "videoRevision",
                                                Device.SyncedMediaType.VIDEOS,
                                                new MediaSyncCallback() {
                                                    @Override
                                                    public final void fillValues(ContentValues values, JSONObject node) {
                                                        values.put("date_added", node.optLong("createdDate"));
                                                        values.put("date_modified", node.optLong("mtime"));
                                                        values.put("datetaken", node.optLong("recordedDate") * 1000);
                                                        values.put("title", node.optString("title"));
                                                        // The JSON displayName fills both _display_name and
                                                        // description. syncMedia may later replace
                                                        // _display_name with fileName for Blu-ray devices.
                                                        values.put("_display_name", node.optString("displayName"));
                                                        values.put("_size", node.optLong("size"));
                                                        values.put("thumbnail_uri", node.optString("thumbnailUri"));
                                                        values.put("full_uri", node.optString("uri"));
                                                        values.put("bookmark", node.optInt("bookmark"));
                                                        values.put("description", node.optString("displayName"));
                                                        values.put("duration", node.optInt("playingTime"));
                                                        values.put("resolution", node.optString("resolution"));
                                                        values.put("mime_type", node.optString("mimeType"));
                                                        // All three caption columns are always put, so an
                                                        // update without captionInfo writes null over
                                                        // existing caption values. The type and URL are
                                                        // stored independently, but the index URL is read
                                                        // only when both are non-empty. For example, a type
                                                        // with no captionURL gives a stored type, a null uri
                                                        // and a null index uri.
                                                        JSONObject captionInfo = node.optJSONObject("captionInfo");
                                                        String captionType = null;
                                                        String captionUri = null;
                                                        String captionIndexUri = null;
                                                        if (captionInfo != null) {
                                                            captionType = captionInfo.optString("captionType", null);
                                                            captionUri = captionInfo.optString("captionURL", null);
                                                            if (StringUtils.isNotEmpty(captionType) && StringUtils.isNotEmpty(captionUri)) {
                                                                captionIndexUri = captionInfo.optString("captionSubIdxURL", null);
                                                            }
                                                        }
                                                        values.put("caption_type", captionType);
                                                        values.put("caption_uri", captionUri);
                                                        values.put("caption_index_uri", captionIndexUri);
                                                    }

                                                    @Override
                                                    public void storeGenres(String mediaId, JSONObject node) {
                                                        // no genres for video
                                                    }

                                                    @Override
                                                    public void flushBatch(ContentResolver contentResolver, ArrayList<ContentProviderOperation> ops, int deviceId) {
                                                        // no genres for video
                                                    }
                                                });
            }

            // Songs run last, and only when neither images nor videos asked for a retry.
            if (!shouldReschedule) {
                shouldReschedule |= syncMedia("/api/pCloud/device/media/music/songs",
                                                "songs",
                                                AudioTable.getInstance(),
                                                "musicRevision",
                                                Device.SyncedMediaType.AUDIO,
                                                new MediaSyncCallback() {
                                                    // Holds the genres of the songs queued since the
                                                    // last flush, keyed by source media id. If an id
                                                    // repeats within a page, the later genre replaces
                                                    // the earlier one.
                                                    private final HashMap<String, String[]> genresByMediaId = new HashMap<String, String[]>();

                                                    @Override
                                                    public final void fillValues(ContentValues values, JSONObject node) {
                                                        values.put("album", node.optString("albumTitle"));
                                                        values.put("artist", node.optString("artist"));
                                                        values.put("duration", node.optInt("playingTime"));
                                                        // Every synced song row is flagged as music and not
                                                        // as a podcast, whatever the JSON says.
                                                        values.put("is_music", 1);
                                                        values.put("is_podcast", 0);
                                                        values.put("track", node.optInt("trackNo"));
                                                        values.put("year", node.optInt("year"));
                                                        // date_added and date_modified both come from mtime,
                                                        // so both change whenever the remote file changes.
                                                        values.put("date_added", node.optLong("mtime"));
                                                        values.put("date_modified", node.optLong("mtime"));
                                                        values.put("_display_name", node.optString("displayName"));
                                                        values.put("mime_type", node.optString("mimeType"));
                                                        values.put("_size", node.optLong("size"));
                                                        values.put("title", node.optString("songTitle"));
                                                        values.put("full_uri", node.optString("uri"));
                                                        values.put("thumbnail_uri", node.optString("albumArt"));
                                                    }

                                                    @Override
                                                    public void storeGenres(String mediaId, JSONObject node) {
                                                        final String genre = node.optString("genre");
                                                        // A missing or empty genre field becomes the single
                                                        // genre "<unknown>", so every stored song gets at
                                                        // least one genre entry.
                                                        final String[] currentMediaGenres = StringUtils.isEmpty(genre) ? new String[]{"<unknown>"} : new String[]{genre};
                                                        genresByMediaId.put(mediaId, currentMediaGenres);
                                                    }

                                                    @Override
                                                    public void flushBatch(ContentResolver contentResolver, ArrayList<ContentProviderOperation> ops, int deviceId) throws RemoteException, OperationApplicationException {
                                                        // Any ops still pending are applied first, so the
                                                        // rows for this page are in the provider before
                                                        // genre membership is set by their source media id.
                                                        // When called from syncMedia the list is already
                                                        // empty, because the page batch was applied and
                                                        // cleared beforehand.
                                                        if (ops.size() > 0) {
                                                            try {
                                                                contentResolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", ops);
                                                            }
                                                            finally {
                                                                // The list is emptied even when applyBatch throws,
                                                                // so failed operations are not replayed by a later
                                                                // batch.
                                                                ops.clear();
                                                            }
                                                        }

                                                        // genres
                                                        final Iterator<Map.Entry<String, String[]>> it = genresByMediaId.entrySet().iterator();
                                                        while (it.hasNext()) {
                                                            final Map.Entry<String, String[]> entry = it.next();
                                                            ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(contentResolver, ops, entry.getValue(), deviceId, entry.getKey());
                                                        }
                                                        genresByMediaId.clear();
                                                    }
                                                });
            }
        }
        catch (RemoteException e) {
            // Provider failures are logged and end the whole device sync without a retry. The sync
            // key of the failing type stays unchanged, so the next run repeats that type.
            if (logLevel.canLog(Log.ERROR)) {
                DebugLog.logErrorWithThrowable("mfl_ASP10DeviceMetadataSyncManager", "::doSync RemoteException thrown", e);
            }
            shouldReschedule = false;
        }
        catch (OperationApplicationException e) {
            if (logLevel.canLog(Log.ERROR)) {
                DebugLog.logErrorWithThrowable("mfl_ASP10DeviceMetadataSyncManager", "::doSync OperationApplicationThrown thrown", e);
            }
            shouldReschedule = false;
        }
        return shouldReschedule;
    }

    /**
     * Syncs one media type and returns true only when a retry should be scheduled: a failed
     * revision probe or an IOException while paging. Success, an interrupted thread, a deleted
     * device and unexpected errors all return false. RemoteException and
     * OperationApplicationException from the provider propagate to syncDevice.
     */
    private boolean syncMedia(final String pCloudMethod,
                                final String pCloudGroup,
                                final BaseDataModel dataModel,
                                final String pCloudRevisionName,
                                final Device.SyncedMediaType syncedMediaType,
                                final MediaSyncCallback callback) throws RemoteException, OperationApplicationException {
        final String revision;

        // Check to see if we should sync ...
        if (StringUtils.isNotEmpty(device.getSyncKey(syncedMediaType))) {
            final JSONObject response;
            try {
                // The probe asks for a single item just to read the current revision. The
                // millisecond timestamp in "_" makes each request URL distinct.
                response = NtsUtils.getInstance().get(device,
                                                        new StringBuilder(pCloudMethod)
                                                                .append("?_=").append(System.currentTimeMillis())
                                                                .append("&sort=RECENT&maxItems=1&queue=clear&forceRefresh=TRUE")
                                                                .toString());
            }
            catch (Exception e) {
                // Any failure of the probe, of any kind, is treated as transient and asks for a
                // retry.
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebugWithThrowable("mfl_ASP10DeviceMetadataSyncManager", new StringBuilder("::syncHelper:Trouble syncing ").append(syncedMediaType).toString(), e);
                }

                // an exception means we should reschedule
                return true;
            }
            // The device counts as up to date only when the stored key equals the response's
            // revision. optString returns an empty string for a missing field, and that never
            // matches the non-empty key checked above, so a missing revision forces a full export.
            if (StringUtils.equals(device.getSyncKey(syncedMediaType), response.optString(pCloudRevisionName))) {
                // sync key matches - we are up to date
                return false; // shouldRescheduleRetry = false
            }
        }

        // Export all media of this type from the device into the local media store

        final Set<Long> existingMediaIds = queryExistingIds(dataModel);
        // existingMediaIds starts with every local row id for this device and type. Each id
        // matched while paging is removed, so whatever remains after the last page is deleted.
        // Inserts and updates are queued in ops and applied once per page.
        final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        try {
            // An empty token requests the first page. After each item the token becomes that
            // item's id, so the next request continues after the last item seen. For example,
            // after a page of 100 items, the 100th id is sent.
            String queueToken = "";
            String previousRevision = null;

            // The loop leaves only through the last-page break, a return, or an exception. A
            // revision change between pages resets it to the first page.
            for (;;) {
                final JSONObject response = NtsUtils.getInstance().get(device,
                                                                    new StringBuilder(pCloudMethod)
                                                                            .append("?_=").append(System.currentTimeMillis())
                                                                            .append("&sort=RECENT&maxItems=100&queue=clear&forceRefresh=TRUE&id=")
                                                                            .append(queueToken)
                                                                            .toString());
                // A response without the group array throws a JSONException. The generic catch
                // below handles it, returning false without a retry.
                final JSONArray items = response.getJSONArray(pCloudGroup);

                for (int i = 0; i < items.length(); ++i) {
                    // Checked before every item. Pages already applied stay in the provider, but
                    // the sync key is not updated, so the next run repeats this type.
                    if (Thread.currentThread().isInterrupted()) {
                        if (logLevel.value() <= Log.DEBUG) {
                            DebugLog.logDebug("mfl_ASP10DeviceMetadataSyncManager", "::syncHelper:Aborting sync because thread is interrupted");
                        }

                        // interrupted, don't reschedule retry
                        return false;
                    }
                    // The device's read lock is held per item, so the deleted check and the
                    // queuing of that item see a consistent device state. A deletion found here
                    // ends the sync without a retry.
                    device.getReadLock().lock();
                    try {
                        if (device.isDeleted()) {
                            DebugLog.logInfo("mfl_ASP10DeviceMetadataSyncManager", new StringBuilder().append(device).append(" deleted during sync").toString());

                            // device deleted - don't reschedule retry
                            return false;
                        }

                        final JSONObject node = items.getJSONObject(i);
                        // The item id serves both as the paging token and as the source_media_id
                        // that links the local row to the remote item. A missing id throws and
                        // ends the sync without a retry.
                        queueToken = node.getString("id");

                        // Each item is looked up by its source media id within this device's rows.
                        // If a row exists, its local _id is kept for the update and removed from
                        // the deletion set. Only the first matching row is used.
                        final Cursor cursor = resolver.query(dataModel.deviceUri(device.getId()), new String[]{"_id"}, "source_media_id = ?", new String[]{queueToken}, null );
                        final boolean newItem = cursor.getCount() == 0;
                        final long mediaId;
                        if (!newItem) {
                             cursor.moveToFirst();
                             mediaId = cursor.getLong(0);
                             existingMediaIds.remove(mediaId);
                        }
                        else {
                             // A placeholder: new items are inserted by content URI and never use
                             // mediaId.
                             mediaId = 0;
                        }
                        cursor.close();

                        if (newItem) {
                             final ContentValues values = new ContentValues();
                             values.put("device_id", device.getId());
                             values.put("source_media_id", queueToken);
                             callback.fillValues(values, node);

                             // On Blu-ray devices a non-empty fileName overrides the display name
                             // set by the callback. For example, displayName "A" and fileName
                             // "a.mkv" yield _display_name "a.mkv".
                             final String displayName = node.optString("fileName");
                             if (StringUtils.isNotEmpty(displayName) && device .hasPhysicalType(SlinkDevicePhysicalType.BLURAY)) {
                                 values.put("_display_name", displayName);
                             }

                             if (logLevel.value() <= Log.VERBOSE) {
                                 DebugLog.logVerbose("mfl_ASP10DeviceMetadataSyncManager", new StringBuilder("::syncHelper:(").append(device.getName()).append(") Inserting media: ").append(values.get("_display_name")).toString());
                             }

                             // The insert is only queued here. It reaches the provider when the
                             // page's batch is applied after the item loop.
                             ops.add(ContentProviderOperation.newInsert(dataModel.getContentUri()).withValues(values).build());
                             callback.storeGenres(queueToken, node);
                        }
                        else {
                             final ContentValues values = new ContentValues();
                             values.put("device_id", device.getId());
                             values.put("source_media_id", queueToken);
                             // Updates carry the full value set from the callback, so fields
                             // missing from the JSON overwrite stored values with
                             // optString/optInt/optLong defaults such as "" or 0.
                             callback.fillValues(values, node);

                             final String displayName = node.optString("fileName");
                             if (StringUtils.isNotEmpty(displayName) && device.hasPhysicalType(SlinkDevicePhysicalType.BLURAY)) {
                                 values.put("_display_name", displayName);
                             }

                             if (logLevel.value() <= Log.VERBOSE) {
                                 DebugLog.logVerbose("mfl_ASP10DeviceMetadataSyncManager", new StringBuilder("::syncHelper:(").append(device.getName()).append(") Updating media: ").append(values.get("_display_name")).toString());
                             }

                             // The update targets the existing row by its local _id rather than by
                             // source media id.
                             ops.add(ContentProviderOperation.newUpdate(dataModel.entryUri(mediaId)).withValues(values).build());
                             callback.storeGenres(queueToken, node);
                         }
                    }
                    finally {
                        device.getReadLock().unlock();
                    }
                }

                // Each page is applied as one batch. Clearing the list afterwards means flushBatch
                // and the next page start with an empty list.
                if (ops.size() > 0) {
                    resolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", ops);
                    ops.clear();
                }
                // Runs after the page batch so the callback can act on rows that now exist, such
                // as the genres of newly inserted songs.
                callback.flushBatch(resolver, ops, device.getId());

                final String newRevision = response.optString(pCloudRevisionName);

                // previousRevision is null on the first page, so that page never triggers a
                // restart. If page 1 reports revision "7" and page 2 reports "8", the token resets
                // and paging starts over from the first page. Rows applied so far are matched and
                // updated again.
                if (previousRevision != null && !StringUtils.equals(previousRevision, newRevision)) {
                    // Sync while sync is happening - go back to beginning
                    if (logLevel.value() <= Log.DEBUG) {
                        DebugLog.logDebug("mfl_ASP10DeviceMetadataSyncManager", "::syncHelper:mediaRevision changed during the sync - starting the sync over");
                    }
                    queueToken = "";
                    previousRevision = null;
                    continue;
                }

                // Paging stops when the device flags the last page or returns no items. The
                // revision from that final page becomes the new sync key.
                if (response.optBoolean("isLastpage", false) || items.length() == 0) {
                    revision = newRevision;
                    break;
                }
                else {
                    // Kept only for comparison with the next page's revision.
                    previousRevision = newRevision;
                }
            }
        }
        catch (IOException e) {
            // Network-level failures ask for a retry. The sync key is untouched, and ops built for
            // an unfinished page are not applied.
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebugWithThrowable("mfl_ASP10DeviceMetadataSyncManager", new StringBuilder("::syncHelper:Trouble syncing ").append(syncedMediaType).toString(), e);
            }

            // Failed to sync, so schedule another attempt
            return true; // shouldRescheduleRetry = true
        }
        catch (Exception e) {
            // Other failures, including malformed JSON, end this type without a retry and leave
            // its sync key unchanged.
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebugWithThrowable("mfl_ASP10DeviceMetadataSyncManager", new StringBuilder("::syncHelper:Trouble syncing ").append(syncedMediaType).toString(), e);
            }

            // don't reschedule retry on unexpected exceptions
            return false; // shouldRescheduleRetry = false;
        }

        // Remove entries that are no longer on the device
        for (final Long mId : existingMediaIds) {
            // Ids still in the set were not reported by the device during a full pass, so their
            // local rows are removed.
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_ASP10DeviceMetadataSyncManager", new StringBuilder("::syncHelper:(").append(device.getName()).append(") Deleting media: ").append(mId).toString());
            }
            ops.add(ContentProviderOperation.newDelete(dataModel.entryUri(mId)).build());
        }
        // All deletions go in one batch after paging has finished successfully.
        if (ops.size() > 0) {
            resolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", ops);
        }

        // Update the sync key
        device.setSyncKey(syncedMediaType, revision);

        // Update the device
        final DeviceDataModel ddm = DeviceDataModel.getInstance();
        // The sync key is set only after every page and the deletions have been applied. A failure
        // at any earlier step leaves the old key, so the next run exports this type again.
        // updateDevice persists the device with its new key.
        ddm.updateDevice(device);

        // success - don't reschedule retry
        return false; // shouldRescheduleRetry = false
    }

    /**
     * Collects the local _id of every row held for this device in the given table. A null cursor
     * yields an empty set, which means nothing is deleted later.
     */
    private Set<Long> queryExistingIds(BaseDataModel dataModel) {
        final Set<Long> ret = new HashSet<Long>();
        final Cursor currentValues = resolver.query(dataModel.deviceUri(device.getId()), new String[]{ "_id" }, null, null, null );
        try {
            while (currentValues != null && currentValues.moveToNext()) {
                ret.add(currentValues.getLong(0));
            }
        }
        finally {
            if (currentValues != null) {
                currentValues.close();
            }
        }
        return ret;
    }

    /**
     * fillValues is called once per item to build its insert or update values. storeGenres follows
     * for the same item. flushBatch runs once per page, after that page's batch has been applied.
     */
    private interface MediaSyncCallback {
        void fillValues(ContentValues values, JSONObject node);
        void storeGenres(String mediaId, JSONObject node);
        void flushBatch(ContentResolver contentResolver, ArrayList<ContentProviderOperation> ops, int deviceId) throws RemoteException, OperationApplicationException;
    }
}
