/*
 * Looks up album-art thumbnails as a single shared image provider. loadImageInfo reads the
 * ALBUM_DETAIL rows for an id and builds an ImageInfo from the first row that carries thumbnail
 * data. The other overrides supply the table, projection, MIME types and media type 12 that the
 * base class works with.
 */
package com.bridatix.asp.datamodel;

import android.database.Cursor;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import org.apache.commons.lang3.StringUtils;

public final class AlbumArtDetail extends AbstractImageProvider {

    /**
     * Projection for the detail query. The literal "12 AS media_type" puts the value that
     * getMediaType returns into every row, so ImageInfo.fromCursor sees a media type that is not
     * read from the table.
     */
    private static final String[] COLUMNS = new String[]{
            "_id",
            "12 AS media_type",
            "album_id",
            "album",
            "thumbnail_uri",
            "thumb_data",
            "thumb_width",
            "thumb_height",
            "device_id",
            "physical_type",
            "transport_type",
            "artist_id",
            "source_album_id",
    };

    /**
     * Holder is initialised on the first call only, so the JVM's class initialisation creates the
     * instance lazily and exactly once.
     */
    public static AlbumArtDetail getInstance() {
        return Holder.INSTANCE;
    }

    private AlbumArtDetail() {
    }

    @Override
    protected final ImageInfo loadImageInfo(QueryContext qc, long id) {
        ImageInfo result = null;

        // load the thumb data
        final Long t = qc.pendingIds.acquireRead();
        // The token from acquireRead is handed back to releaseRead in the finally block, so it is
        // released even when the query or ImageInfo.fromCursor throws.
        try {
            // Rows for the id come back in ascending device_priority order, so the first row with
            // a thumbnail wins. For example, with priority 2 (no thumbnail) and priority 5
            // (thumb_data set), the row with 5 is used.
            Cursor cursor = qc.database.query(getQueryTable(),
                    COLUMNS,
                    "_id=?",
                    new String[]{Long.toString(id)},
                    null, null,
                    "device_priority"
            );
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int albumArtCol = cursor.getColumnIndex("thumbnail_uri");
                    int thumbDataCol = cursor.getColumnIndex("thumb_data");

                    // iterate over the results until we find an entry that has a thumbnail_uri or thumb_data value to use
                    do {
                        String thumbnailUri = cursor.getString(albumArtCol);
                        String thumbData = cursor.getString(thumbDataCol);

                        if (StringUtils.isNotEmpty(thumbnailUri) || StringUtils.isNotEmpty(thumbData)) {
                            result = ImageInfo.fromCursor(cursor);
                            break;
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } finally {
            qc.pendingIds.releaseRead(t);
        }

        // Null when no row matches the id, or when no matching row has a non-empty thumbnail_uri
        // or thumb_data.
        return result;
    }

    @Override
    protected final String[] getProjection() {
        return COLUMNS;
    }

    @Override
    public final String getQueryTable() {
        return "ALBUM_DETAIL";
    }

    @Override
    public final String getWriteTable() {
        return null;
    }

    @Override
    public final String getEntryMimeType() {
        return SlinkMediaStore.Audio.AlbumArt.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return SlinkMediaStore.Audio.AlbumArt.CONTENT_TYPE;
    }

    @Override
    protected final int getMediaType() {
        return 12;
    }

    private static final class Holder {
        private static AlbumArtDetail INSTANCE = new AlbumArtDetail();
    }
}
