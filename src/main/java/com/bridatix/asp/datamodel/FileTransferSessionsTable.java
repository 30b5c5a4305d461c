/*
 * Describes the file transfer sessions table to the data model: its content URI and MIME types,
 * the entry URI path, and the fact that reads and writes both go to FILE_TRANSFER_SESSIONS. One
 * instance is held in a nested holder class and is created when that class is first loaded.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class FileTransferSessionsTable extends BaseDataModel {

    static final class FileTransferSessionsHolder {
        static FileTransferSessionsTable INSTANCE = new FileTransferSessionsTable();
    }
    
    private FileTransferSessionsTable() {
        // singleton
    }

    @Override
    public final Uri entryUri(final long id) {
        return buildEntryUri(id, "fileTransferSessions");
    }

    @Override
    public final Uri deviceUri(final long deviceId) {
        // Sessions are not tied to a device, so any request for a device-scoped URI fails.
        throw new UnsupportedOperationException("No per-device filtering for file transfer.");
    }

    @Override
    public final String[] getProjection(final QueryContext ctxt) {
        // No table-specific projection is supplied.
        return null;
    }

    @Override
    protected final String getIdColumn() {
        // No table-specific id column is supplied.
        return null;
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.FileTransferSessions.CONTENT_URI;
    }

    @Override
    public final String getQueryTable() {
        return "FILE_TRANSFER_SESSIONS";
    }

    @Override
    public final String getWriteTable() {
        return "FILE_TRANSFER_SESSIONS";
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.FileTransferSessions.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.FileTransferSessions.CONTENT_TYPE;
    }
}
