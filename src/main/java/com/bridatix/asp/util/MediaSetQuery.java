/*
 * Runs content-resolver queries over the rows an SlinkMediaSet selects, hands each row to a
 * CursorCallback, and uses that row walk to work out which device a set belongs to. forEachRow
 * picks one of three strategies. File-list URIs are read whole and filtered in memory against the
 * set's ids. Exclude sets get one query with a NOT IN clause. Include sets are queried in blocks
 * of at most 250 ids with an IN clause. Each cursor opened here is closed in a finally block once
 * its rows are walked.
 */
package com.bridatix.asp.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Finds the device associated with a media set and runs queries over the
 * rows that a media set selects.
 */
public final class MediaSetQuery {

    /**
     * The callback must read what it needs during the call, since the cursor moves on and is
     * closed afterwards.
     */
    public interface CursorCallback {
        /**
         * Invoked once for each row of the query result.
         * @param cursor the cursor positioned on the current row
         * @return a flag for the caller; the query helpers do not use it
         */
        boolean onCursor(Cursor cursor);
    }

    public final Device resolveDevice(final ContentResolver cr, final SlinkMediaSet mediaSet, final DeviceDataModel deviceDataModel) {
        Device result;
        // Checks run in this order and the first match wins. Local file path sets, non-Slink URIs
        // and local media sets all map to the local device, and a file-list URI yields the device
        // encoded in it.
        if(mediaSet.isLocalFilePathsMediaSet()) {
            return deviceDataModel.getLocalDevice();
        }

	    if (!mediaSet.isSlinkUri()) {
		    // unknown or invalid media set
		    // we'll treat them as local
		    result = deviceDataModel.getLocalDevice();
	    } else if (isLocalMediaSet(mediaSet)) {
		    result = deviceDataModel.getLocalDevice();
	    } else if (SlinkMediaStore.FileBrowser.FileList.isFileListUri(mediaSet.getUri())) {
		    result = deviceDataModel.getDeviceById(SlinkMediaStore.FileBrowser.FileList.getDeviceIdFromUri(mediaSet.getUri()));
	    } else {
		    // Otherwise the device is found by querying the set's rows for their device ids. The
		    // Set merges repeats, which matters because include sets run one query per 250-id
		    // block and the same id can come back from several.
		    final String[] projection = new String[] { "DISTINCT device_id" };
		    final Set<Long> deviceIds = new HashSet<Long>();
		    forEachRow(cr, mediaSet, projection, new CursorCallback() {
			    @Override
			    public boolean onCursor(Cursor cursor) {
				    deviceIds.add(cursor.getLong(0));
				    return true;
			    }
		    });

		    // Exactly one distinct device gives that device; no rows, or rows from several
		    // devices, give null.
		    result = deviceIds.size() != 1 ? null : deviceDataModel
				    .getDeviceById(deviceIds.iterator().next());
	    }
        return result;
    }

	public static void forEachRow(
			final ContentResolver cr,
			final SlinkMediaSet mediaSet,
			final String[] projection,
			final CursorCallback cursorCallback) {

		// A null id list is treated as empty; for an include set this means the loop below runs
		// zero times and no query is made.
		String[] ids = mediaSet.getIds();
		if (ids == null) {
			ids = new String[0];
		}
		final Uri uri = mediaSet.getUri();
		// Ids are matched against this column, with _ID used when the set names none.
		final String idColumnName = StringUtils.defaultIfEmpty(mediaSet.getIdColumnName(), BaseColumns._ID);

		if (SlinkMediaStore.FileBrowser.FileList.isFileListUri(uri)) {
			// FileList URIs don't support WHERE clauses
			final Cursor cursor = cr.query(uri, projection, null, null, mediaSet.getSortOrder());
			if (cursor != null) {
				try {
					final int columnId = cursor.getColumnIndex(mediaSet.getIdColumnName());
					// If the id column is absent from the result or there are no rows, no row is
					// passed on.
					if (columnId >= 0 && cursor.moveToFirst()) {
						// A sorted copy is searched so the set's own array keeps its order,
						// because binarySearch needs sorted input. A row is passed on when its
						// presence among the ids equals isInclude: only listed ids in include
						// mode, only unlisted ones in exclude mode.
						final String[] idsCopy = ids.clone();
						Arrays.sort(idsCopy);
						final boolean include = mediaSet.isInclude();
						do {
							final boolean found = Arrays.binarySearch(idsCopy, cursor.getString(columnId)) >= 0;
							if (include == found) {
								cursorCallback.onCursor(cursor);
							}
						} while (cursor.moveToNext());
					}
				} finally {
					cursor.close();
				}
			}
		} else if (!mediaSet.isInclude()) {
			String selection;
			String[] selectionArgs;
			if (ids.length == 0) {
				//no ids - forward selection and selectionArgs
				selection = mediaSet.getSelection();
				selectionArgs = mediaSet.getSelectionArgs();
			} else {
				//非include 셋팅이기에 ids를 selectionArgs 셋팅하기 위해 250개가 넘으면 별도 처리 함.
				final int args = ids.length + (mediaSet.getSelectionArgs() == null ? 0 : mediaSet.getSelectionArgs().length);
				// The count covers the ids plus the set's own arguments. 240 ids and 20 arguments
				// give 260, which takes the inline-literal path and binds no extra arguments. 240
				// ids and 5 arguments give 245, which binds every id as an argument.
				if (args > 250) {
					final StringBuilder clause = new StringBuilder();
					clause.append(idColumnName).append(" NOT IN (");
					// With id column type 3, each id is written as a quoted string with embedded
					// single quotes doubled; other types go through appendIdLiteral.
					final boolean threadIds = mediaSet.getIdColumnType() == 3;
					for (int i = 0; i < ids.length; i++) {
						if (i > 0) {
							clause.append(',');
						}
						if (threadIds) {
							// Escape the ids
							clause.append('\'').append(ids[i].replace("'", "''")).append('\'');
						} else {
							appendIdLiteral(clause, ids[i]);
						}
					}
					clause.append(')');
					selection = DatabaseUtils.concatenateWhere(mediaSet.getSelection(), clause.toString());
					selectionArgs = mediaSet.getSelectionArgs();
				} else {
					// The ids are appended after the set's own arguments, matching
					// concatenateWhere, which places the NOT IN clause after the set's selection.
					final String n = buildPlaceholderClause(idColumnName, ids.length, false);
					final String[] p = copyRange(ids, 0, ids.length);
					selection = DatabaseUtils.concatenateWhere(mediaSet.getSelection(), n);
					selectionArgs = DatabaseUtils.appendSelectionArgs(mediaSet.getSelectionArgs(), p);
				}
			}
			runQuery(cr, uri, projection, selection, selectionArgs, cursorCallback);
		} else {
			// Include sets run one query per block of up to 250 ids: 600 ids give blocks of 250,
			// 250 and 100, and the callback sees the results block after block. The set's sort
			// order is not passed to these queries.
			for (int i = 0; i < ids.length; i += 250) {
				final int subsetLength = Math.min(ids.length - i, 250);
				final String placeholderClause = buildPlaceholderClause(idColumnName, subsetLength, mediaSet.isInclude());
				final String[] placeholderParams = copyRange(ids, i, subsetLength);
				final String whereClause = DatabaseUtils.concatenateWhere(mediaSet.getSelection(), placeholderClause);
				final String[] selectionArgs = DatabaseUtils.appendSelectionArgs(mediaSet.getSelectionArgs(), placeholderParams);
				runQuery(cr, uri, projection, whereClause, selectionArgs, cursorCallback);
			}
		}
	}

    /**
     * Looks up the given ids in the external Files table in blocks of 250 using only the IN
     * clause; a null or empty array makes no query.
     */
    public static void queryFilesByIds(final ContentResolver cr, final String[] ids, final String[] projection, final CursorCallback cursorCallback) {
        Uri uri = MediaStore.Files.getContentUri("external");

        final String[] allIds = ids == null ? new String[0] : ids;
        for (int i = 0; i < allIds.length; i += 250) {
            final int subsetLength = Math.min(allIds.length - i, 250);
            final String placeholderClause = buildPlaceholderClause(BaseColumns._ID, subsetLength, true);
            final String[] placeholderParams = copyRange(allIds, i, subsetLength);
            runQuery(cr, uri, projection, placeholderClause, placeholderParams, cursorCallback);
        }
    }

    private static void runQuery(final ContentResolver cr, final Uri uri, final String[] projection,
                                 final String selection, final String[] selectionParams, final CursorCallback cursorCallback) {

        // The sort order passed here is null, so rows come in whatever order the provider returns
        // them.
        final Cursor cursor = cr.query(uri, projection, selection, selectionParams, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        cursorCallback.onCursor(cursor);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * For column _id and count 3 this builds "_id IN (?,?,?)", or NOT IN when in is false.
     */
    private static String buildPlaceholderClause(final String columnName, final int count, final boolean in) {
        final StringBuilder result = new StringBuilder(100);
        result.append(columnName);
        if (in) {
            result.append(" IN (");
        } else {
            result.append(" NOT IN (");
        }
        for (int i = 0; i < count; i++) {
            if ( i > 0) {
                result.append(',');
            }
            result.append('?');
        }
        result.append(')');
        return result.toString();
    }

    /**
     * A numeric id is written bare after trimming, so " 42" becomes 42; anything that does not
     * parse as a long is written as an escaped, quoted SQL string.
     */
    private static void appendIdLiteral(final StringBuilder clause, final String id) {
        try {
            clause.append(Long.parseLong(id.trim()));
        } catch (NumberFormatException e) {
            clause.append(DatabaseUtils.sqlEscapeString(id));
        }
    }

    /**
     * Copies length elements starting at offset; callers keep offset + length within the source,
     * because Math.min caps each block.
     */
    private static String[] copyRange(final String[] source, final int offset, final int length) {
        final String[] result = new String[length];
        for (int i = offset; i < offset + length; i++) {
            result[i - offset] = source[i];
        }
        return result;
    }

	/**
	 * True only for an include set on the Slink Files URI, keyed by local_source_media_id, with at
	 * least one id; a null or empty id list returns false.
	 */
	public static boolean isLocalMediaSet(final SlinkMediaSet mediaSet) {
		return SlinkMediaStore.Files.CONTENT_URI.equals(mediaSet.getUri()) && "local_source_media_id".equals(mediaSet.getIdColumnName())
			&& mediaSet.isInclude() && mediaSet.getIds() != null && mediaSet.getIds().length > 0;
	}
}
