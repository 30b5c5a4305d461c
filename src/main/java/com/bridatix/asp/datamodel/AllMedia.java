/*
 * Read-only query source over ALL_MEDIA. Lookups and listings work without a join, but entry URIs,
 * device URIs and the write table all throw UnsupportedOperationException. The local_* columns are
 * named as required columns for the base class.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class AllMedia extends MediaFileTable {

    private static final String[] LOCAL_COLUMNS = new String[]{
            "local_id",
            "local_data",
            "local_source_media_id",
            "local_source_album_id",
            "local_caption_path",
            "local_caption_index_path",
    };

    public static AllMedia getInstance() {
        return Holder.INSTANCE;
    }

    private AllMedia() {
    }

    /**
     * Any call throws, as do deviceUri and getWriteTable. Code that uses this table must therefore
     * not write to it or build entry or device links from it.
     */
    @Override
    public final Uri entryUri(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Uri deviceUri(long id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.AllMediaSearch.CONTENT_URI;
    }

    @Override
    protected final String getTableName() {
        return "ALL_MEDIA";
    }

    @Override
    public final String getWriteTable() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.AllMediaSearch.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.Images.Media.CONTENT_TYPE;
    }

    @Override
    public final boolean usesJoin() {
        return false;
    }

    @Override
    protected final String[] getRequiredColumns() {
        return LOCAL_COLUMNS;
    }

    private static final class Holder {
        private static AllMedia INSTANCE = new AllMedia();
    }
}
