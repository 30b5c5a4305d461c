/*
 * Document media rows are queried from DOCUMENTS and written to FILES, with URIs built using the
 * "document" segment and URI and MIME types from ASPMediaStore.Documents.Media. findDupId places a
 * document in a duplicate group: rows of equal size that match by display name or file digest
 * share that group's dup_id. The single instance comes from getInstance, and the constructor is
 * protected.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentsMediaTable extends MediaTableBase {
	private static Logger logger = LoggerFactory.getLogger(DocumentsMediaTable.class);

	private static final class InstanceHolder {
		private static DocumentsMediaTable instance = new DocumentsMediaTable();
	}

	public static DocumentsMediaTable getInstance() {
		return InstanceHolder.instance;
	}

	protected DocumentsMediaTable() {
	}

	@Override
	public Uri entryUri(final long id) {
		return buildEntryUri(id, "document");
	}

	@Override
	public Uri deviceUri(final long deviceId) {
		return buildDeviceUri(deviceId, "document");
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Documents.Media.CONTENT_URI;
	}

	@Override
	protected String getTableName() {
		return "DOCUMENTS";
	}

	@Override
	public String getWriteTable() {
		return "FILES";
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.Documents.Media.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.Documents.Media.CONTENT_TYPE;
	}

	@Override
	protected int getMediaType() {
		return 15;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	@Override
	protected long findDupId(final QueryContext queryContext, final ContentValues values, final long curDupId, final boolean createNew) {
		final String fileDigest = values.getAsString("file_digest");
		final Long size = values.getAsLong("_size");
		final String displayName = values.getAsString("_display_name");
		final long dupId;
		// No lookup happens when the size is missing or zero, or when both digest and name are
		// empty. The result is then curDupId if createNew is set, else 0.
		if ((size == null) || (size == 0) || ((StringUtils.isEmpty(fileDigest) && StringUtils.isEmpty(displayName)))) {
			dupId = createNew ? curDupId : 0;
		} else {
			final StringBuilder where = new StringBuilder();
			final ArrayList<String> selectionArgs = new ArrayList<String>();
			where.append("_id!=? AND dup_id IS NOT NULL AND _size=? AND (");
			selectionArgs.add(Long.toString(curDupId));
			selectionArgs.add(size.toString());

			if (StringUtils.isNotEmpty(displayName)) {
				where.append('(').append("_display_name=?");
				selectionArgs.add(displayName);

				// When a digest is known, a name match counts only against rows that have no
				// digest, so rows with a digest must match by digest.
				if (StringUtils.isNotEmpty(fileDigest)) {
					where.append(" AND file_digest IS NULL");
				}

				where.append(')');
			}

			if (StringUtils.isNotEmpty(fileDigest)) {
				if (StringUtils.isNotEmpty(displayName)) {
					where.append(" OR ");
				}

				where.append("file_digest=?");
				selectionArgs.add(fileDigest);
			}
			where.append(')');
			final Cursor cursor = queryContext.database.query("DOCUMENTS",
					new String[]{"dup_id"},
					where.toString(),
					selectionArgs.toArray(new String[selectionArgs.size()]),
					null, null, null);
			if (cursor != null) {
				// The first matching row's dup_id is used. No match, or a null cursor, keeps
				// curDupId whatever createNew is.
				dupId = cursor.moveToFirst() ? cursor.getLong(0) : curDupId;
				cursor.close();
			} else {
				dupId = curDupId;
			}
		}
		return dupId;
	}
}
