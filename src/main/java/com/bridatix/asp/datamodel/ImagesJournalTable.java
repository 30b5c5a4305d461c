/*
 * Journal model for image changes that reads and writes the IMAGES_JOURNAL table through one
 * shared instance and gives JournalTable its column set.
 */
package com.bridatix.asp.datamodel;

import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public final class ImagesJournalTable extends JournalTable {
	private static final class InstanceHolder {
		private static ImagesJournalTable instance = new ImagesJournalTable();
	}
	
	public static ImagesJournalTable getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * One Images.Journal column descriptor is created for the class and returned by every
	 * getJournalColumns call. JournalHelper keys its synced-id cache by the class name of such
	 * descriptors.
	 */
	private static final ASPMediaStore.JournalColumns journalColumns = new ASPMediaStore.Images.Journal();

	/**
	 * Prevents instantiation of this class from outside.
	 */
	private ImagesJournalTable() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Images.Journal.CONTENT_URI;
	}

	/** {@inheritDoc} */
	@Override
	public String getQueryTable() {
		return "IMAGES_JOURNAL";
	}

	/** {@inheritDoc} */
	@Override
	public String getWriteTable() {
		return "IMAGES_JOURNAL";
	}
	
	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.Images.Journal.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.Images.Journal.CONTENT_TYPE;
	}

	@Override
	protected ASPMediaStore.JournalColumns getJournalColumns() {
		return journalColumns;
	}
	
}
