/*
 * Hands the parent journaling deleter the document content URI, the document journal columns and a
 * logger name; the parent drives the whole deletion.
 */
package com.bridatix.asp.media.deleter;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.util.MediaUris;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Journaling deleter for documents; media store deletes go to MediaUris.FILES_URI.
 */
public class DocumentJournalDeleter extends JournalingMediaDeleter {

	private static final Logger logger = LoggerFactory.getLogger(DocumentJournalDeleter.class);

	public DocumentJournalDeleter(Device device) {
		super(device, ASPMediaStore.Documents.Media.CONTENT_URI, new ASPMediaStore.Documents.Journal(), MediaUris.FILES_URI);
	}

	/**
	 * Lets the parent's stopwatches log under this class's logger name.
	 */
	@Override
	protected final String getLogName() {
		return logger.getName();
	}

}
