/*
 * Journal table for documents. It reads and writes DOCUMENTS_JOURNAL and exposes the
 * Documents.Journal content URI and MIME types. It gives JournalTable one shared column
 * description through getJournalColumns, and the single instance comes from getInstance.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class DocumentsJournalTable extends JournalTable {
	/**
	 * Created once and returned on every getJournalColumns call.
	 */
	private static final ASPMediaStore.JournalColumns journalColumns = new ASPMediaStore.Documents.Journal();

	private static final class InstanceHolder {
		private static DocumentsJournalTable instance = new DocumentsJournalTable();
	}

	public static DocumentsJournalTable getInstance() {
		return InstanceHolder.instance;
	}

	private DocumentsJournalTable() {
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Documents.Journal.CONTENT_URI;
	}

	@Override
	public String getQueryTable() {
		return "DOCUMENTS_JOURNAL";
	}

	@Override
	public String getWriteTable() {
		return "DOCUMENTS_JOURNAL";
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.Documents.Journal.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.Documents.Journal.CONTENT_TYPE;
	}

	@Override
	protected ASPMediaStore.JournalColumns getJournalColumns() {
		return journalColumns;
	}

}
