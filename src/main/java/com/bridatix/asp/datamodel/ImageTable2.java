/*
 * Abstract base for image tables that adds a date-taken default on insert, a scored duplicate
 * search and geo-location keywords after writes. findDupId builds a parameterized selection from
 * whichever of display name, date taken and file digest are known, then scans the candidates and
 * keeps the dup_id of the best-scoring one. It also copies that candidate's positive orientation
 * into the incoming values. afterWrite turns the geo-location columns into lowercased keywords of
 * type 2.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridatix.asp.util.MediaLabels;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public abstract class ImageTable2 extends MediaTableBase {
    @Override
    public long insert(BaseDataModel.QueryContext queryContext, ContentValues values, ContentValues mediaDetailsValues) {
        // Mutates the caller's values directly, so after insert the caller sees datetaken set to
        // 0.
        if (values.getAsLong("datetaken") == null) {
            // Provide a default value for the date taken on insertions.
            values.put("datetaken", 0L);
        }

        return super.insert(queryContext, values, mediaDetailsValues);
    }

    @Override
    protected final long findDupId(QueryContext queryContext, ContentValues values, long id, boolean writeNotPartial) {
        final Long size = values.getAsLong("_size");
        final Long dateTaken = values.getAsLong("datetaken");
        final String digest = values.getAsString("file_digest");
        final String displayName = values.getAsString("_display_name");
        // FilenameUtils.getBaseName(null) returns null, so base is null whenever there is no
        // display name; the scoring checks guard against that.
        final String base = FilenameUtils.getBaseName(displayName);
        // A date of 0 counts as no date, matching the default written on insert.
        final boolean hasDate = dateTaken != null && dateTaken.longValue() != 0;

        // Needs a non-zero size plus at least one of name, date or digest. Otherwise id is
        // returned unchanged when writeNotPartial is true, and as 0 when it is false.
        if (size != null && size.longValue() != 0 && (!StringUtils.isEmpty(displayName) || hasDate || !StringUtils.isEmpty(digest))) {
            // File size must match, plus the name, the date taken within 24 hr, or the file digest

            final StringBuilder selectionBuilder = new StringBuilder();
            final List<String> selectionArgs = new ArrayList<String>();

            // Excludes the row itself and considers only rows that already carry a dup_id.
            selectionBuilder.append("_id!=? AND ");
            selectionArgs.add(Long.toString(id));
            selectionBuilder.append("dup_id IS NOT NULL AND ");

            selectionBuilder.append("_size=? AND (");
            selectionArgs.add(size.toString());
            // When a digest is known, the name and date branches match only rows without a digest,
            // so a row with a different digest cannot match by name or date. With all three known,
            // the clause is "_size=? AND ((_display_name=? AND file_digest IS NULL) OR
            // (datetaken>=? AND datetaken<=? AND file_digest IS NULL) OR file_digest=?)".
            if (StringUtils.isNotEmpty(displayName)) {
                selectionBuilder.append("(");
                selectionBuilder.append("_display_name=?");
                selectionArgs.add(displayName);
                if (StringUtils.isNotEmpty(digest)) {
                    selectionBuilder.append(" AND file_digest IS NULL");
                }
                selectionBuilder.append(")");
            }
            if (hasDate) {
                if (StringUtils.isNotEmpty(displayName)) {
                    selectionBuilder.append(" OR ");
                }
                selectionBuilder.append("(");
                selectionBuilder.append("datetaken>=? AND ");
                // 86400000 ms is 24 hours on each side. A date of 100000000 matches 13600000
                // through 186400000.
                selectionArgs.add(Long.toString(dateTaken.longValue() - 86400000L));
                selectionBuilder.append("datetaken<=?");
                selectionArgs.add(Long.toString(dateTaken.longValue() + 86400000L));
                if (StringUtils.isNotEmpty(digest)) {
                    selectionBuilder.append(" AND file_digest IS NULL");
                }
                selectionBuilder.append(")");
            }
            if (StringUtils.isNotEmpty(digest)) {
                if (hasDate || StringUtils.isNotEmpty(displayName)) {
                    selectionBuilder.append(" OR ");
                }
                selectionBuilder.append("file_digest=?");
                selectionArgs.add(digest);
            }
            selectionBuilder.append(")");

            final String[] columns = {"dup_id", "_display_name", "file_digest", "orientation"};
            final Cursor dupCursor = queryContext.database.query(getQueryTable(), columns, selectionBuilder.toString(),
                    selectionArgs.toArray(new String[selectionArgs.size()]), null, null, null);
            if (dupCursor != null) {
                try {
                    if (dupCursor.moveToFirst()) {
                        // Starting at 0 means the first candidate is always taken, since every
                        // score is at least 1. Ties keep the earlier row.
                        int bestScore = 0;
                        do {
                            // We remember the record with the best matching name
                            final String existingName = dupCursor.getString(1);
                            final String existingBase = FilenameUtils.getBaseName(existingName);

                            // Potential dup match
                            final int score;
                            final String existingDigest = dupCursor.getString(2);
                            // Example with incoming "IMG_1.jpg": an equal digest scores 5,
                            // "img_1.JPG" scores 4, "IMG_1.png" scores 3, and "IMG_1 (2).jpg"
                            // scores 2, because its base contains "IMG_1". The containment test is
                            // case-sensitive.
                            if (StringUtils.isNotEmpty(digest) && digest.equals(existingDigest)) {
                                score = 5; // Best match
                            } else if (StringUtils.isNotEmpty(displayName) && displayName.equalsIgnoreCase(existingName)) {
                                score = 4; // Match
                            } else if (StringUtils.isNotEmpty(base) && base.equalsIgnoreCase(existingBase)) {
                                score = 3; // Reasonable match
                            } else if (StringUtils.isNotEmpty(base) && StringUtils.isNotEmpty(existingBase) &&
                                    (base.contains(existingBase) || existingBase.contains(base))) {
                                score = 2; // Likely match
                            } else {
                                score = 1; // Eh, just take it to be safe.
                            }

                            if (score > bestScore) {
                                // Take the orientation value
                                final int orientationIndex = dupCursor.getColumnIndex("orientation");
                                final int orientation = dupCursor.getInt(orientationIndex);
                                if (orientation > 0) {
                                    values.put("orientation", orientation);
                                }

                                bestScore = score;
                                id = dupCursor.getLong(0);
                            }

                        } while (dupCursor.moveToNext());
                    }
                } finally {
                    // Be sure the cursor is closed, even if we throw.
                    dupCursor.close();
                }
            }
        } else if (!writeNotPartial) {
            id = 0;
        }

        return id;
    }

    @Override
    protected final void afterWrite(QueryContext queryContext, ContentValues values, long id, boolean writeNotDelete) {
        // Test for presence of all geo location columns so we know to update the keywords
        for (int i = 0; i < MediaLabels.geoLocColumns.length; ++i) {
            if (!values.containsKey(MediaLabels.geoLocColumns[i])) {
                return;
            }
        }

        // Reached only when every geo column key is present, even if its value is null. Empty
        // values are dropped, the rest are lowercased in the default locale and merged. An empty
        // array is still passed to updateKeywords.
        final Set<String> nonNullValues = new HashSet<String>();
        for (int i = 0; i < MediaLabels.geoLocColumns.length; ++i) {
            final String value = values.getAsString(MediaLabels.geoLocColumns[i]);
            if (StringUtils.isNotEmpty(value)) {
                nonNullValues.add(value.toLowerCase());
            }
        }

        final String[] array = nonNullValues.toArray(new String[nonNullValues.size()]);
        updateKeywords(queryContext, array, 2, id, writeNotDelete);
    }
}
