/*
 * Abstract journal table that keeps one row per media id. An update deletes the existing row for
 * that media id and inserts a fresh one, carrying forward the id of the first row in the chain as
 * orig_journal_id. A delete is not recorded when its chain starts beyond the last journal id
 * synced, which is stored in DbIntegrityTable under the subclass's key. Subclasses choose the
 * journal through getJournalColumns. Entry URIs append the id to the content URI, and per-device
 * URIs throw.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JournalTable extends BaseDataModel {
    private static final Logger logger = LoggerFactory.getLogger(JournalTable.class);
    /**
     * Read by position in update: index 0 is the row id and index 1 is the original journal id.
     */
    private static final String[] journalColumns = new String[]{
            "_id",
            "orig_journal_id"
    };

    @Override
    public final Uri entryUri(long id) {
        return ContentUris.withAppendedId(getContentUri(), id);
    }

    @Override
    public final Uri deviceUri(long deviceId) {
        // Journals are not filtered by device.
        throw new UnsupportedOperationException("No per-device filtering for journal.");
    }

    @Override
    public final String[] getProjection(QueryContext queryContext) {
        return null;
    }

    @Override
    protected final String getIdColumn() {
        return null;
    }

    @Override
    public final long insert(final QueryContext queryContext, final ContentValues values, final ContentValues mediaDetailsValues) {
        logger.trace("Recording insert into {}. media_id: {}", getJournalColumns().getClass().getName(), values.getAsString("media_id"));

        return super.insert(queryContext, values, mediaDetailsValues);
    }

    @Override
    public final int update(QueryContext queryContext, ContentValues values, String selection, String[] selectionArgs, long rowId, ContentValues mediaDetailValues) {
        // Existing records are not updated: the previous entry for the media id is deleted and a new one is inserted.
        final String contentId = values.getAsString("media_id");
        // Only an is_delete of exactly 1 counts as a delete. A missing or other value records an
        // update.
        final boolean isDelete = Integer.valueOf(1).equals(values.getAsInteger("is_delete"));

        final ASPMediaStore.JournalColumns journalColumnsObject = getJournalColumns();

        // Nothing is written without a media id, nor for a delete of an entry we haven't synced
        boolean shouldWrite = StringUtils.isNotEmpty(contentId);

        long dupId = 0;
        Long origJournalId = null;
        if (StringUtils.isNotEmpty(contentId)) {
            final String selection1 = "media_id=?";
            final String[] selectionArgs1 = {contentId};
            final Cursor cursor = queryContext.database.query(getWriteTable(), journalColumns, selection1, selectionArgs1, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dupId = cursor.getLong(0);
                    // This keeps the chain's first id. The first update inserts row 5 with no
                    // original. The next finds 5, so the new row 6 gets 5. The one after finds 6
                    // with original 5 and keeps 5.
                    if (!cursor.isNull(1)) {
                        origJournalId = Long.valueOf(cursor.getLong(1));
                    } else {
                        origJournalId = Long.valueOf(dupId); // Without an original id, the entry's own id is used
                    }
                }
                cursor.close();
            }

            // The old row is deleted before the sync check, so even a skipped delete removes the
            // previous entry.
            if (dupId != 0) {
                final String idSelection = "_id=?";
                final String[] idSelectionArgs = {Long.toString(dupId)};
                queryContext.database.delete(getWriteTable(), idSelection, idSelectionArgs);
            }

            if (isDelete && origJournalId != null) {
                // For a delete with an original journal id, check whether that record has been synced yet.
                final Long lastSyncedJournalId;
                // A missing synced value becomes Long.MAX_VALUE, so nothing is skipped. With last
                // synced 10, an original id of 12 is skipped and 8 is written.
                final String lastSyncedJournalIdString = DbIntegrityTable.getInstance().getValue(queryContext, journalColumnsObject.getJournalSyncedKey());
                if (StringUtils.isNotEmpty(lastSyncedJournalIdString)) {
                    lastSyncedJournalId = Long.parseLong(lastSyncedJournalIdString);
                } else {
                    lastSyncedJournalId = Long.MAX_VALUE;
                }
                if (lastSyncedJournalId < origJournalId) {
                    // We haven't synced this far yet
                    shouldWrite = false;
                    logger.trace("Skipped recording delete in {} for media_id: {}", journalColumnsObject.getClass().getName(), contentId);
                }
            }
        }

        if (shouldWrite) {
            logger.trace("Recording {} in {} for media_id: {}", isDelete ? "delete" : "update", journalColumnsObject.getClass().getName(), contentId);

            // Copied so that adding orig_journal_id, which is null for a first entry, does not
            // alter the caller's values.
            values = new ContentValues(values);

            values.put("orig_journal_id", origJournalId);

            // A failed insert returns -1 from SQLiteDatabase.insert, which is passed through.
            final int id = (int) queryContext.database.insert(getWriteTable(), null, values);

            return id;
        } else {
            return 0;
        }
    }

    protected abstract ASPMediaStore.JournalColumns getJournalColumns();
}
