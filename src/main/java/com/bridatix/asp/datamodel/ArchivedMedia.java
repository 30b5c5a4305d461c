/*
 * Data model for archived media. It reads and writes the same ARCHIVED_MEDIA table and builds
 * entry and device URIs with the "archivedMedia" path segment.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

public final class ArchivedMedia extends BaseDataModel {

    private ArchivedMedia() {
    }

    @Override
    public final Uri entryUri(long id) {
        return buildEntryUri(id, "archivedMedia");
    }

    @Override
    public final Uri deviceUri(long id) {
        return buildDeviceUri(id, "archivedMedia");
    }

    @Override
    public final String[] getProjection(QueryContext qc) {
        return null;
    }

    @Override
    public final Uri getContentUri() {
        return SlinkMediaStore.ArchivedMedia.CONTENT_URI;
    }

    @Override
    public final String getQueryTable() {
        return "ARCHIVED_MEDIA";
    }

    @Override
    public final String getWriteTable() {
        return "ARCHIVED_MEDIA";
    }

    @Override
    public final String getEntryMimeType() {
        return SlinkMediaStore.ArchivedMedia.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return SlinkMediaStore.ArchivedMedia.CONTENT_TYPE;
    }

    /**
     * The single instance lives in this package-private holder and is created when the holder
     * class is first used.
     */
    static final class Holder {

        static ArchivedMedia INSTANCE = new ArchivedMedia();
    }
}
