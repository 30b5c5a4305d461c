/*
 * Binds JournalTable to video. VIDEOS_JOURNAL is the table for both queries and writes, and the
 * columns, content URI and MIME types come from ASPMediaStore.Video.Journal.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class VideoJournal extends JournalTable {

    /**
     * One shared column-name instance, built when the class loads and handed out by
     * getJournalColumns.
     */
    private static final ASPMediaStore.JournalColumns JOURNAL_COLUMNS = new ASPMediaStore.Video.Journal();

    public static VideoJournal getInstance() {
        return Holder.INSTANCE;
    }

    private VideoJournal() {
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.Video.Journal.CONTENT_URI;
    }

    @Override
    public final String getQueryTable() {
        return "VIDEOS_JOURNAL";
    }

    @Override
    public final String getWriteTable() {
        return "VIDEOS_JOURNAL";
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.Video.Journal.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.Video.Journal.CONTENT_TYPE;
    }

    @Override
    protected final ASPMediaStore.JournalColumns getJournalColumns() {
        return JOURNAL_COLUMNS;
    }

    private static final class Holder {
        private static VideoJournal INSTANCE = new VideoJournal();
    }
}
