/*
 * Static helpers for change journals. They build ContentProviderOperations that add or mark
 * journal rows, store each device's last synced journal id in the device table, and purge deleted
 * journal entries. Purging removes is_delete rows that are older than 90 days or below the lowest
 * id synced by any device, and records the highest purged id as the journal's dropped id.
 * setSyncedJournalId keeps an only-increasing synced id per journal in DatabaseIntegrity, with an
 * in-memory copy.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

public final class JournalHelper {
	/**
	 * 90 days, which is 7,776,000,000 ms.
	 */
	private static final long PURGE_AGE_MILLIS = TimeUnit.DAYS.toMillis(90);
	private static final AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_SYNC;
	
	public static ContentProviderOperation createInsertOperation(final ASPMediaStore.JournalColumns jc, final String mediaId) {
		return buildOperation(jc, mediaId, true, false);
	}
	
	public static ContentProviderOperation createUpdateOperation(final ASPMediaStore.JournalColumns jc, final String mediaId) {
		return buildOperation(jc, mediaId, false, false);
	}

	public static ContentProviderOperation createDeleteOperation(final ASPMediaStore.JournalColumns jc, final String mediaId) {
		return buildOperation(jc, mediaId, false, true);
	}
	
	/**
	 * Insert builds newInsert, while update and delete both build newUpdate. Delete differs only
	 * by is_delete=1 and a current timestamp, so a deletion is recorded by marking the row rather
	 * than removing it.
	 */
	private static ContentProviderOperation buildOperation(final ASPMediaStore.JournalColumns jc, final String mediaId, final boolean forInsert, final boolean forDelete) {
		ContentValues values = new ContentValues();
		values.put("is_delete", forDelete ? 1 : 0);
		values.put("media_id", mediaId);
		
		if (forDelete) {
			values.put("timestamp", System.currentTimeMillis());
		}
		
		final ContentProviderOperation.Builder builder;
		if (forInsert) {
			builder = ContentProviderOperation.newInsert(jc.getContentUri());
		}
		else {
			builder = ContentProviderOperation.newUpdate(jc.getContentUri());
		}
		builder.withValues(values);
		return builder.build();
	}
	
	public static void updateDeviceSyncedJournal(final ContentResolver cr, final ASPMediaStore.JournalColumns jc, final int deviceId, final long journalId) {
		final Long lastSynced;
		// A journal id of 0 or less stores null, which clears the device's synced position.
		if (journalId > 0) {
			lastSynced = Long.valueOf(journalId);
		}
		else {
			lastSynced = null;
		}
		ContentValues values = new ContentValues();
		values.put(jc.getDeviceSyncedJournalColumn(), lastSynced);
		cr.update(ASPMediaStore.Device.CONTENT_URI, values, "_id=?", new String[] { Integer.toString(deviceId) });
	}
	
	public static void purgeDeletedEntries(final ContentResolver cr, final ASPMediaStore.JournalColumns jc) {
		long minMaxJournalId = Long.MAX_VALUE;
		
		// Get the minimum synced journal id over all devices
		Cursor cursor = cr.query(ASPMediaStore.Device.CONTENT_URI, new String[] { "MIN(" + jc.getDeviceSyncedJournalColumn() + ") AS min_journal" }, null, null, null);
		
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					minMaxJournalId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		
		long maxJournalId = 0;
		StringBuilder sb = new StringBuilder();

		String[] selectionArgs = new String[] { Long.toString(System.currentTimeMillis() - PURGE_AGE_MILLIS) };
		sb.append("timestamp" + "<?");
		
		// When a minimum is known, the selection becomes (timestamp<? OR _id<?) with args [cutoff,
		// minId]; otherwise only the age test applies.
		if (minMaxJournalId != Long.MAX_VALUE) {
			// Adds the minimum journal id as an OR condition to the timestamp if it is available
			sb.setLength(0);
			sb.append('(').append("timestamp").append("<?")
					.append(" OR ").append("_id").append("<?)");

			selectionArgs = ArrayUtils.addAll(selectionArgs, new String[] { Long.toString(minMaxJournalId) });
		}
		
		// Calculates the maximum journal id to delete from journal table
		
        cursor = cr.query(jc.getContentUri(), new String[] { "MAX(_id) AS max_id" }, "is_delete=1 AND " + sb.toString(), selectionArgs, null);
        
		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					maxJournalId = cursor.getLong(0);
				}
			} finally {
				cursor.close();
			}
		}
		
		// Nothing is purged when no matching deleted entry exists. Otherwise the delete removes
		// every is_delete row with _id up to the found maximum, including lower ids that did not
		// meet the age or sync test.
		if (maxJournalId > 0) {
			if (LOG_LEVEL.canLog(3)) {
				DebugLog.logDebug("mfl_JournalHelper", "Purging delete entries in " + jc.getClass().getSimpleName() + " <= " + maxJournalId);
			}
			long droppedId = getDroppedJournalId(cr, jc);
			
			sb.setLength(0);
			sb.append("_id").append("<=?").append(" AND ").append("is_delete").append("=1");

			selectionArgs = new String[] { Long.toString(maxJournalId) };
			
			// The dropped marker only moves upward. For example, with a stored dropped id of 500,
			// purging up to 480 deletes rows but leaves the marker at 500.
			if (maxJournalId > droppedId) {
				ASPMediaStore.DatabaseIntegrity.setValue(cr, jc.getJournalDroppedKey(), selectionArgs[0]);
			}
			cr.delete(jc.getContentUri(), sb.toString(), selectionArgs);
		}
	}
	
	private static final String[] MAX_JOURNAL_ID_PROJECTION = new String[] {
		"MAX(_id) AS max_journal_id" 
	};
	/**
	 * Returns 0 when no dropped id is stored; a non-numeric stored value makes parseLong throw.
	 */
	public static long getDroppedJournalId(final ContentResolver cr, final ASPMediaStore.JournalColumns jc) {
		long rval = 0;
		String str = ASPMediaStore.DatabaseIntegrity.getValue(cr, jc.getJournalDroppedKey());
		if (StringUtils.isNotEmpty(str)) {
			rval = Long.parseLong(str);
		}
		return rval;
	}

	/**
	 * An in-memory copy of the synced journal id per JournalColumns class name, so repeated calls
	 * avoid reading DatabaseIntegrity.
	 */
	private static HashMap<String, Long> lastSyncedCache = new HashMap<String, Long>(3);
	public static void setSyncedJournalId(final ContentResolver cr, final ASPMediaStore.JournalColumns jc, final long journalId) {

		Long lastSynced = lastSyncedCache.get(jc.getClass().getName());
		
		if (lastSynced == null) {
			String str = ASPMediaStore.DatabaseIntegrity.getValue(cr, jc.getJournalSyncedKey());
			if (StringUtils.isNotEmpty(str)) {
				lastSynced = Long.parseLong(str);
				lastSyncedCache.put(jc.getClass().getName(), lastSynced);
			}
		}
		
		// The stored value only increases. With 40 stored, journalId 35 changes nothing, while 50
		// updates both the cache and DatabaseIntegrity to 50.
		long newLastSynced = lastSynced == null ? 0 : lastSynced.longValue();
		if (newLastSynced < journalId) {
			newLastSynced = journalId;
			lastSyncedCache.put(jc.getClass().getName(), newLastSynced);
			ASPMediaStore.DatabaseIntegrity.setValue(cr, jc.getJournalSyncedKey(), Long.toString(newLastSynced));
		}
		
	}
}
