/*
 * Image provider for video thumbnails. It reads the listed columns from VIDEOS with media type 3,
 * names no write table, and does not override the image loading it inherits from
 * AbstractImageProvider.
 */
package com.bridatix.asp.datamodel;

import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

public final class VideoThumbnails extends AbstractImageProvider {

    /**
     * Projection returned by getProjection. For each video row it includes thumb_data,
     * thumbnail_uri, the thumbnail and full width and height columns, and the device and transport
     * ids.
     */
    private static final String[] COLUMNS = {
            "_id",
            "_data",
            "thumb_data",
            "thumb_width",
            "thumb_height",
            "media_type",
            "source_media_id",
            "full_uri",
            "_display_name",
            "thumbnail_uri",
            "device_id",
            "transport_type",
            "width",
            "height",
    };

    @Override
    protected final String[] getProjection() {
        return COLUMNS;
    }

    public static VideoThumbnails getInstance() {
        return Holder.INSTANCE;
    }

    private VideoThumbnails() {
    }

    @Override
    public final String getQueryTable() {
        return "VIDEOS";
    }

    @Override
    public final String getWriteTable() {
        return null;
    }

    @Override
    public final String getEntryMimeType() {
        return SlinkMediaStore.Video.Media.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return SlinkMediaStore.Video.Media.CONTENT_TYPE;
    }

    @Override
    protected final int getMediaType() {
        return 3;
    }

    private static final class Holder {
        private static VideoThumbnails INSTANCE = new VideoThumbnails();
    }
}
