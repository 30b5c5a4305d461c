/*
 * Abstract base for media tables whose rows can be opened as files. openFile holds a read token on
 * pendingIds while it looks up the row's device, media type, source id and path. It builds a
 * MediaItemKey from them and opens the media with a local, remote or cloud getter chosen by the
 * device's transport type. This all happens between the provider's enterCall and exitCall. insert
 * fills date_added, date_modified and mime_type defaults before the base insert, and getProjection
 * reports the MIME type of the queried URI.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.media.MediaItemKey;
import com.bridatix.asp.media.pipe.CloudMediaGetter;
import com.bridatix.asp.media.pipe.LocalMediaGetter;
import com.bridatix.asp.media.pipe.MediaOpener;
import com.bridatix.asp.media.pipe.RemoteMediaGetter;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;

public abstract class MediaFileTable extends DupAwareDataModel {
    @Override
    public final String[] getProjection(QueryContext queryContext) {
        Cursor cursor = null;
        String mimeType = null;
        final String[] mimeColumn = {"mime_type"};
        try {
            cursor = queryContext.provider.query(queryContext.uri, mimeColumn, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                mimeType = cursor.getString(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mimeType != null ? new String[]{mimeType} : null;
    }

    /**
     * Returns null when the row does not exist or its device is unknown. Local devices take their
     * path from _data, and other transports from full_uri.
     */
    private MediaItemKey getMediaRecord(QueryContext queryContext, long rowId) {
        Cursor attachedFileCursor = null;
        MediaItemKey key = null;

        final String[] attachSource = {
                "device_id",
                "source_media_id",
                "media_type",
                "full_uri",
                "_data"
        };
        final String[] attachSelectionArgs = {Long.toString(rowId)};
        // The read token on pendingIds is released in the finally block, so an exception during
        // the query still releases it.
        final Long pendingId = queryContext.pendingIds.acquireRead();
        try {
            attachedFileCursor = queryContext.database.query(getQueryTable(),
                    attachSource, "_id=?", attachSelectionArgs, null, null, null);
            if (attachedFileCursor != null) {
                final int remoteIdColumn = attachedFileCursor.getColumnIndex("source_media_id");
                final int deviceIdColumn = attachedFileCursor.getColumnIndex("device_id");
                final int mediaTypeColumn = attachedFileCursor.getColumnIndex("media_type");

                if (attachedFileCursor.moveToFirst()) {
                    // Create a media item key with all the info we need...
                    final String remoteId = attachedFileCursor.getString(remoteIdColumn);
                    final int deviceId = attachedFileCursor.getInt(deviceIdColumn);
                    final Device device = DeviceDataModel.getInstance().getDeviceById(deviceId);
                    if (device != null) {
                        final int dataColumnIndex;
                        if (device.getTransportType() == SlinkDeviceTransportType.LOCAL) {
                            dataColumnIndex = attachedFileCursor.getColumnIndex("_data");
                        } else {
                            dataColumnIndex = attachedFileCursor.getColumnIndex("full_uri");
                        }
                        final int mediaType = attachedFileCursor.getInt(mediaTypeColumn);
                        final String fullUri = attachedFileCursor.getString(dataColumnIndex);
                        key = new MediaItemKey(rowId, device, mediaType, remoteId, queryContext.uri, fullUri);
                    }
                }
            }
        } finally {
            queryContext.pendingIds.releaseRead(pendingId);

            if (attachedFileCursor != null) {
                attachedFileCursor.close();
            }
        }

        return key;
    }

    @Override
    public final ParcelFileDescriptor openFile(QueryContext queryContext, long rowId) throws FileNotFoundException, InterruptedException {
        queryContext.provider.enterCall();

        MediaOpener mediaGetter = null;

        try {
            final MediaItemKey key = getMediaRecord(queryContext, rowId);
            if (key == null) {
                throw new FileNotFoundException("Record does not exist for Uri: " + queryContext.uri);
            }

            final Device device = key.getDevice();
            // Transport types other than these three leave mediaGetter null, which ends in
            // FileNotFoundException below.
            switch (device.getTransportType()) {
                case LOCAL:
                    mediaGetter = new LocalMediaGetter(key, queryContext.provider);
                    break;
                case SLINK:
                    mediaGetter = new RemoteMediaGetter(key, queryContext.provider);
                    break;
                case WEB_STORAGE:
                    mediaGetter = new CloudMediaGetter(key, queryContext.provider);
                    break;
            }

            if (mediaGetter != null) {
                return mediaGetter.openMedia();
            } else {
                throw new FileNotFoundException("No ImageMediaGetter has been implemented.");
            }
        } finally {
            queryContext.provider.exitCall();
        }
    }

    @Override
    public long insert(QueryContext queryContext, ContentValues values, ContentValues mediaDetailsValues) {
        if (!values.containsKey("date_added")) {
            // Set DATE_ADDED and DATE_MODIFIED if DATE_ADDED is not specified.
            Long dateInSeconds = System.currentTimeMillis() / 1000L;
            if (values.containsKey("date_modified")) {
                dateInSeconds = values.getAsLong("date_modified");
            } else {
                values.put("date_modified", dateInSeconds);
            }
            values.put("date_added", dateInSeconds);
        } else if (!values.containsKey("date_modified")) {
            values.put("date_modified", values.getAsLong("date_added"));
        }

        // Derive the mime type from the display name when none is given
        final String mimeString = values.getAsString("mime_type");
        // The MIME type is derived from _display_name only when none is given. If the helper also
        // yields nothing, the column stays absent.
        if (StringUtils.isEmpty(mimeString)) {
            final String determinedType = FileTypeHelper.getMimeTypeForFile(values.getAsString("_display_name"), null);
            if (StringUtils.isNotEmpty(determinedType)) {
                values.put("mime_type", determinedType);
            }
        }

        return super.insert(queryContext, values, mediaDetailsValues);
    }

    /**
     * Local columns reported by getRequiredColumns. AudioTable keeps its own longer list.
     */
    protected static final String[] localColumns = new String[]{
            "local_id",
            "local_data",
            "local_thumb_data",
            "local_source_media_id"
    };

    @Override
    protected String[] getRequiredColumns() {
        return localColumns;
    }

}
