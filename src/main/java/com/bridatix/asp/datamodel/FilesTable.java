/*
 * Describes the files table: reads go through FILES_DEVICES with a join, writes go to FILES, and
 * entry and device URIs use the "files" path segment. A single instance is created lazily through
 * a holder class and returned by getInstance.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class FilesTable extends MediaFileTable {

    /**
     * Local columns that this table reports as required through getRequiredColumns.
     */
    private static final String[] COLUMN_NAMES = {
        "local_id",
        "local_data",
        "local_thumb_data",
        "local_source_media_id",
        "local_source_album_id",
        "local_caption_path",
        "local_caption_index_path",
    };

    private static final class FilesHolder {

        /**
         * Created when FilesHolder is first loaded, which happens on the first getInstance call.
         */
        private static FilesTable INSTANCE = new FilesTable();
    }

    public static FilesTable getInstance() {
        return FilesHolder.INSTANCE;
    }

    private FilesTable() {
        // singleton
    }

    @Override
    public final Uri entryUri(final long id) {
        return buildEntryUri(id, "files");
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.Files.CONTENT_URI;
    }

    @Override
    public final Uri deviceUri(final long deviceId) {
        return buildDeviceUri(deviceId, "files");
    }

    @Override
    protected final String getTableName() {
        // Read side of the table; writes go to the table named by getWriteTable instead.
        return "FILES_DEVICES";
    }

    @Override
    public final String getWriteTable() {
        return "FILES";
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.Files.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.Files.CONTENT_TYPE;
    }

    @Override
    public final boolean usesJoin() {
        return true;
    }

    @Override
    protected final String[] getRequiredColumns() {
        return COLUMN_NAMES;
    }
}
