/*
 * Binds JournalTable to audio. AUDIO_JOURNAL serves both reads and writes, and the column names,
 * content URI and MIME types come from ASPMediaStore.Audio.Journal.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class AudioJournal extends JournalTable {

    /**
     * Created once when the class loads and returned from every getJournalColumns call, so all
     * callers share one instance.
     */
    private static final ASPMediaStore.JournalColumns JOURNAL_COLUMNS = new ASPMediaStore.Audio.Journal();

    public static AudioJournal getInstance() {
        return Holder.INSTANCE;
    }

    private AudioJournal() {
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.Audio.Journal.CONTENT_URI;
    }

    @Override
    public final String getQueryTable() {
        return "AUDIO_JOURNAL";
    }

    @Override
    public final String getWriteTable() {
        return "AUDIO_JOURNAL";
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.Audio.Journal.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.Audio.Journal.CONTENT_TYPE;
    }

    @Override
    protected final ASPMediaStore.JournalColumns getJournalColumns() {
        return JOURNAL_COLUMNS;
    }

    private static final class Holder {
        private static AudioJournal INSTANCE = new AudioJournal();
    }
}
