/*
 * Extends MediaFileTable so that every write also keeps derived data up to date. On insert it
 * fills in media_type, index_char and a lower-cased digest, and it can update an existing row
 * matched by device and source media id instead of adding one. It then assigns duplicate and burst
 * ids, syncs KEYWORD_MAP rows for the bucket name (type 3) and display name (type 1), and calls
 * the afterWrite hook. Subclasses supply the logger, the media type and the duplicate lookups.
 * Queries from outside callers may report usage stats. When values is the same object as
 * originalValues, it is copied before any change, so the caller's map is left as passed.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.services.StatsManager;
import com.sec.pcw.util.LanguageUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Base class for media tables: maintains keywords, duplicate ids, index characters and usage stats.
 */
public abstract class MediaTableBase extends MediaFileTable {

	/**
	 * Columns read from FILE_KEYWORD_DETAIL for the merge in updateKeywords; only keyword and
	 * keyword_map_id are read back.
	 */
	private static final String[] keywordColumns = { "keyword", "keyword_map_id", "keyword_id", "file_id" };

	protected abstract Logger getLogger();

	protected abstract int getMediaType();

	/**
	 * Groups by the media type number written as a string.
	 */
	@Override
	public final String getGroupBy() {
		return Integer.toString(getMediaType());
	}

	@Override
	public final boolean usesJoin() {
		return true;
	}

	/**
	 * Returns the id of the row this file duplicates, or 0 for none; applyDuplicateIds consults it
	 * on every insert and single-row update.
	 */
	protected abstract long findDupId(QueryContext qc, ContentValues values, long fileId, boolean isNew);

	/**
	 * The default of 0 means no burst group, so burst_dup_id falls back to the duplicate id.
	 */
	protected long findBurstDupId(QueryContext qc, ContentValues values, long fileId, boolean isNew) {
		return 0;
	}

	/**
	 * Does nothing when fileId is 0 on an update, and writes only keys whose value changes. For
	 * example, dupId 42 with no burst match gives burst_dup_id 42 and burst_id = fileId; a burst
	 * match of 7 gives burst_id 7 and burst_dup_id 7. Returns true if any key changed.
	 */
	private boolean applyDuplicateIds(QueryContext qc, ContentValues values, long fileId, boolean isNew) {
		boolean updateValues = false;
		if (fileId != 0 || isNew) {
			long dupId = findDupId(qc, values, fileId, isNew);
			if (dupId != 0 || isNew) {
				long burstDupId = findBurstDupId(qc, values, fileId, isNew);
				long burstId = fileId;
				if (burstDupId == 0) {
					burstDupId = dupId;
				} else {
					burstId = burstDupId;
				}

				if ((dupId != 0) && (values.getAsLong("dup_id") == null || values.getAsLong("dup_id") != dupId)) {
					values.put("dup_id", dupId);
					updateValues = true;
				}
				if ((burstId != 0) && (values.getAsLong("burst_id") == null || values.getAsLong("burst_id") != burstId)) {
					values.put("burst_id", burstId);
					updateValues = true;
				}
				if ((burstDupId != 0)
						&& (values.getAsLong("burst_dup_id") == null || values.getAsLong("burst_dup_id") != burstDupId)) {
					values.put("burst_dup_id", burstDupId);
					updateValues = true;
				}
			}
		}
		return updateValues;
	}

	/**
	 * A new file gets one KEYWORD_MAP row per keyword, skipping keywords for which KeywordModel
	 * gives a null id. An existing file gets a sorted merge against its current rows, so only the
	 * differences are written. rv is reused: file_id and keyword_type stay fixed and only
	 * keyword_id changes.
	 */
	protected final void updateKeywords(QueryContext qc, String[] keywordsToSet, int keywordType, long fileId, boolean isNew) {
		ContentValues rv = new ContentValues();
		rv.put("file_id", fileId);
		rv.put("keyword_type", keywordType);
		KeywordModel keywordModel = KeywordModel.getInstance();
		if (isNew) {
			for (String keyword : keywordsToSet) {
				Integer keywordId = keywordModel.getOrCreateKeywordId(qc, keyword);
				if (keywordId != null) {
					getLogger().trace("Inserting keyword: {} file id: {}", keyword, fileId);
					rv.put("keyword_id", keywordId);
					qc.database.insert("KEYWORD_MAP", null, rv);
				}
			}
		} else {
			// Sorting in place changes the caller's array. The merge needs both sides in ascending
			// order and relies on the query's ORDER BY keyword agreeing with String.compareTo.
			Arrays.sort(keywordsToSet);
			String[] whereArgs = new String[1];
			Cursor cursor = qc.database.query("FILE_KEYWORD_DETAIL", keywordColumns, "file_id=? AND keyword_type=?",
					new String[] { Long.toString(fileId), Integer.toString(keywordType) }, null, null, "keyword");
			if (cursor != null) {
				boolean moreRows = cursor.moveToFirst();
				String keyword;
				int keywordMapId;
				int i = 0;
				// Example: existing rows [a, c] and desired [b, c]. a<b deletes a, c>b inserts b,
				// and c=c advances both sides, leaving [b, c].
				while (i < keywordsToSet.length || moreRows) {
					int cmp;
					if (moreRows) {
						keyword = CursorUtils.getString(cursor, "keyword");
						keywordMapId = CursorUtils.getInt(cursor, "keyword_map_id");
						if (i >= keywordsToSet.length) {
							cmp = -1;
						} else {
							cmp = keyword.compareTo(keywordsToSet[i]);
						}
					} else {
						keyword = null;
						keywordMapId = 0;
						cmp = 1;
					}

					if (cmp == 0) {
						// the keywords are equal
						i++;
						moreRows = cursor.moveToNext();
					} else if (cmp < 0) {
						// the existing keyword is not in the list of keywords to set.
						getLogger().trace("Removing keyword: {} file id: {}", keyword, fileId);
						whereArgs[0] = Integer.toString(keywordMapId);
						qc.database.delete("KEYWORD_MAP", "_id=?", whereArgs);
						moreRows = cursor.moveToNext();
					} else {
						// the keyword is not in the list of existing keywords
						getLogger().trace("Inserting keyword: {} file id: {}", keywordsToSet[i], fileId);
						rv.put("keyword_id", keywordModel.getOrCreateKeywordId(qc, keywordsToSet[i]).intValue());
						qc.database.insert("KEYWORD_MAP", null, rv);
						i++;
					}

				}
				cursor.close();
			}
		}
	}

	/**
	 * Acts only when the key is present. An empty or null name yields no keywords, which removes
	 * every type 3 keyword from an existing file.
	 */
	private void updateBucketKeywords(QueryContext qc, ContentValues values, long id, boolean isNew) {
		if (values.containsKey("bucket_display_name")) {
			String displayName = values.getAsString("bucket_display_name");
			String[] keywords;
			if (StringUtils.isNotEmpty(displayName)) {
				keywords = new String[] { displayName.toLowerCase(Locale.US) };
			} else {
				keywords = new String[0];
			}
			updateKeywords(qc, keywords, 3, id, isNew);
		}
	}

	protected void afterWrite(QueryContext qc, ContentValues values, long id, boolean isInsert) {
	}

	/**
	 * Example: "Trip.JPG" becomes the keyword "trip". When no name is left after stripping the
	 * extension, there are no keywords, which clears the type 1 keywords of an existing file.
	 */
	protected void updateDisplayNameKeywords(QueryContext qc, ContentValues values, long id, boolean isNew) {
		if (values.containsKey("_display_name")) {
			Set<String> keywords = new HashSet<String>();
			String displayName = values.getAsString("_display_name");
			if (StringUtils.isNotEmpty(displayName)) {
				displayName = FilenameUtils.removeExtension(displayName.toLowerCase(Locale.US));
				if (StringUtils.isNotEmpty(displayName)) {
					keywords.add(displayName);
				}
			}
			updateKeywords(qc, keywords.toArray(new String[keywords.size()]), 1, id, isNew);
		}
	}

	@Override
	public long insert(QueryContext qc, ContentValues values, ContentValues originalValues) {
		if (!(values.containsKey("media_type"))) {
			values.put("media_type", getMediaType());
		}
		values = putIndexChar(values, originalValues);
		values = lowerCaseDigest(values, originalValues);

		// handle insert or update
		long result = 0L;
		// Only the exact query parameter value "true" enables insert-or-update.
		boolean insertOrUpdate = Boolean.TRUE.toString().equals(qc.uri.getQueryParameter("insert_or_update"));
		if (insertOrUpdate) {
			Long deviceId = values.getAsLong("device_id");
			String sourceMediaId = values.getAsString("source_media_id");

			// try to update
			if (deviceId != null && StringUtils.isNotEmpty(sourceMediaId)) {
				String[] args = new String[] { deviceId.toString(), sourceMediaId, Integer.toString(getMediaType()) };
				// Matches on device, source media id and this table's media type. If no row is
				// updated, result stays 0 and the row is inserted below.
				if (qc.database.update(getWriteTable(), values,
						"device_id=? AND source_media_id=? AND media_type=?", args) > 0) {
					Cursor cursor = qc.database.query(getWriteTable(), new String[] { "_id" },
							"device_id=? AND source_media_id=? AND media_type=?", args, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							result = cursor.getLong(0);
						}
						cursor.close();
					}
				}
			}
		}

		// isNew is passed as true even when an existing row was just updated, so the duplicate
		// lookup runs with that row's id.
		boolean updateValues = applyDuplicateIds(qc, values, result, true);
		boolean isNew = result == 0;

		if (result == 0) {
			result = super.insert(qc, values, originalValues);
			updateValues = true;
		} else if (updateValues) {
			qc.database.update(getWriteTable(), values, "_id=?", new String[] { Long.toString(result) });
		}

		// Rows lacking ids point to themselves. Example: a new row 100 with no duplicate gets
		// dup_id, burst_id and burst_dup_id all 100. A new row 101 with dup_id 42 and no burst_id
		// gets burst_dup_id 42 and burst_id 101.
		if (updateValues) {
			Long dupId = values.getAsLong("dup_id");
			Long burstId = values.getAsLong("burst_id");
			if (dupId == null) {
				dupId = 0l;
			}
			if (burstId == null) {
				burstId = 0l;
			}
			if (dupId == 0 || burstId == 0) {
				ContentValues idValues = new ContentValues();
				if (dupId == 0) {
					idValues.put("dup_id", result);
					dupId = result;
				}
				if (burstId == 0) {
					idValues.put("burst_dup_id", dupId);
					idValues.put("burst_id", result);
				} else {
					idValues.put("burst_dup_id", burstId);
				}
				qc.database.update(getWriteTable(), idValues, "_id=?", new String[] { Long.toString(result) });
			}
		}
		// Keyword upkeep and afterWrite read originalValues, and they run after the row exists so
		// that its id is known.
		updateBucketKeywords(qc, originalValues, result, isNew);
		updateDisplayNameKeywords(qc, originalValues, result, isNew);
		afterWrite(qc, originalValues, result, isNew);
		return result;
	}

	/**
	 * Matched as case-insensitive substrings, so a column such as "count(*) AS n" counts as an
	 * aggregate.
	 */
	private static final String[] aggregateFunctions = new String[] { "COUNT(", "MAX(", "MIN(", "SUM(", "AVG(", "TOTAL(",
			"GROUP_CONCAT(" };

	/**
	 * Stats are reported only for outside callers, only when stats are enabled and StatsManager
	 * asks for this media type, and only when no projected column contains an aggregate. The query
	 * itself is then delegated unchanged.
	 */
	@Override
	public final Cursor query(QueryContext qc, String[] projection, String selection, String[] selectionArgs, String groupBy, String having, String sortOrder,
			String limit, long rowId) {
		StatsManager stats = StatsManager.getInstance(qc.provider.getContext());
		if (!qc.provider.isInternalCall()) {
			// don't do any of this if we are internal
			if (qc.provider.isStatsEnabled()) {
				if (stats.shouldReportStats(getMediaType())) {
					boolean doReport = false;
					if (projection == null) {
						doReport = true;
					} else {
						boolean hadAggregateFunction = false;
						for (String column : projection) {
							for (String function : aggregateFunctions) {
								if (StringUtils.indexOfIgnoreCase(column, function) >= 0) {
									hadAggregateFunction = true;
									break;
								}
							}
						}
						doReport = !hadAggregateFunction;
					}
					if (doReport) {
						stats.reportStats(getMediaType(), false);
					}
				}
			}
		}

		return super.query(qc, projection, selection, selectionArgs, groupBy, having, sortOrder, limit, rowId);
	}

	/**
	 * title wins when it is non-empty, otherwise _display_name is used. values is copied before
	 * the put when it is the same object as originalValues.
	 */
	private static ContentValues putIndexChar(ContentValues values, ContentValues originalValues) {
		if (values.containsKey("title") || values.containsKey("_display_name")) {
			String name = values.getAsString("title");
			if (StringUtils.isEmpty(name)) {
				name = values.getAsString("_display_name");
			}
			if (StringUtils.isNotEmpty(name)) {
				if (values == originalValues) {
					values = new ContentValues(originalValues);
				}
				values.put("index_char", Character.toString(LanguageUtil.getIndexLetter(name)));
			}
		}
		return values;
	}

	/**
	 * Reads the digest from originalValues and writes only when lower-casing changes it: "AB12"
	 * becomes "ab12", while "ab12" leaves values untouched.
	 */
	private static ContentValues lowerCaseDigest(ContentValues values, ContentValues originalValues) {
		if (originalValues.containsKey("file_digest")) {
			final String digest = originalValues.getAsString("file_digest");
			if (StringUtils.isNotEmpty(digest)) {
				final String lcase = digest.toLowerCase(Locale.US);
				if (!digest.equals(lcase)) {
					if (values == originalValues) {
						values = new ContentValues(originalValues);
					}
					values.put("file_digest", lcase);
				}
			}
		}
		return values;
	}

	/**
	 * Only single-row updates get the extra processing; bulk updates pass their values straight
	 * through. Keywords and afterWrite run before super.update writes the row.
	 */
	@Override
	public int update(QueryContext qc, ContentValues values, String selection, String[] selectionArgs, long rowId, ContentValues originalValues) {
		ContentValues refinedValues = values;
		if (rowId != 0) {
			// updating a single record, not a bunch.
			refinedValues = putIndexChar(values, originalValues);
			refinedValues = lowerCaseDigest(refinedValues, originalValues);
			// The returned flag is ignored, because any changed ids are already in refinedValues,
			// which super.update writes.
			applyDuplicateIds(qc, refinedValues, rowId, false);
			updateBucketKeywords(qc, originalValues, rowId, false);
			updateDisplayNameKeywords(qc, originalValues, rowId, false);
			afterWrite(qc, originalValues, rowId, false);
		}
		return super.update(qc, refinedValues, selection, selectionArgs, rowId, originalValues);
	}
}
