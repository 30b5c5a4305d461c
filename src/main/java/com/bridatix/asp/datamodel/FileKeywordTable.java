/*
 * Stores the link between a file and a keyword through one shared instance: reads go through
 * FILE_KEYWORD_DETAIL and writes go to KEYWORD_MAP. Inserts take a keyword as text and turn it
 * into a keyword id through KeywordModel. They check that keyword_type and file_id are present and
 * pass only those three columns to the inherited insert.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

public class FileKeywordTable extends DupAwareDataModel {
	/** The columns required to sync an entry. */
	private static final String[] syncColumns = {
			"local_id",
			"local_data",
			"local_thumb_data",
			"local_source_media_id",
			"local_source_album_id",
			"local_caption_path",
			"local_caption_index_path"
			};
	
	/**
	 * The holder class is initialised on the first getInstance call, so the instance is built
	 * lazily and class initialisation creates it once.
	 */
	private static final class InstanceHolder {
		private static FileKeywordTable instance = new FileKeywordTable();
	}
	
	public static FileKeywordTable getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Prevents instantiation of this class from outside.
	 */
	protected FileKeywordTable() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public Uri entryUri(final long id) {
		return ContentUris.withAppendedId(ASPMediaStore.Files.Keywords.CONTENT_URI, id);
	}
	
	@Override
	public Uri deviceUri(long id) {
		return buildDeviceUri(id, "file_keywords");
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Files.Keywords.CONTENT_URI;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getWriteTable() {
		return "KEYWORD_MAP";
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.Files.Keywords.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.Files.Keywords.CONTENT_TYPE;
	}

	@Override
	public String[] getProjection(QueryContext qc) {
		return null;
	}

	@Override
	protected final String getIdColumn() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected String getTableName() {
		return "FILE_KEYWORD_DETAIL";
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getRequiredColumns() {
		return syncColumns;
	}
	
	
	
	@Override
	public long insert(QueryContext qc, final ContentValues values, ContentValues forSync) {
		final ContentValues resolved = new ContentValues();
		
		// The keyword text is resolved, which may create a keyword row, before the required-field
		// checks below run, so this step happens even when one of those checks then throws.
		if (values.containsKey("keyword")) {
			final String keyword = values.getAsString("keyword");
			resolved.put("keyword_id", KeywordModel.InstanceHolder.instance.getOrCreateKeywordId(qc, keyword));
		}
		
		if (!values.containsKey("keyword_type")) {
			throw new IllegalArgumentException("Missing required field:keyword_type");
		}

		if (!values.containsKey("file_id")) {
			throw new IllegalArgumentException("Missing required field:file_id");
		}

		// Only keyword_id, keyword_type and file_id reach the superclass; any other key in values
		// is dropped.
		resolved.put("keyword_type", values.getAsInteger("keyword_type"));
		resolved.put("file_id", values.getAsInteger("file_id"));
		
		// keyword_id is set only when the caller passed keyword, so a call with keyword_type and
		// file_id but no keyword throws here.
		if (!resolved.containsKey("keyword_id")) {
			throw new IllegalArgumentException("Missing required field:keyword_id");
		}
		return super.insert(qc, resolved, forSync);
	}

	@Override
	public boolean usesJoin() {
		return false;
	}
}
