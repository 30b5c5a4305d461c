/*
 * Maps artist names to rows of the ARTISTS table and serves artist listings from ARTISTS_DETAIL,
 * handling artists the way Albums handles albums but with a plain String key. getOrInsertArtistId
 * resolves a name through an LRU cache, then the table, then an insert. deleteOrphans evicts
 * cached keys for orphan artists before deleting those rows. insert and update keep only the
 * artist name and the values derived from it, and listings group by _id with a column set chosen
 * by the caller's access.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.sec.pcw.util.LanguageUtil;


import org.apache.commons.lang3.StringUtils;

public final class Artists extends LruCachedTable<String> {

    /**
     * Full column set. Grouped by _id, the counts give the albums, tracks and duplicate-reduced
     * tracks for each group.
     */
    public static final String[] ARTIST_COLUMNS_FULL = new String[]{
            "_id",
            "artist",
            "artist_index_char",
            "artist_key",
            "COUNT(DISTINCT album_id) AS number_of_albums",
            "COUNT(*) AS number_of_tracks",
            "COUNT(DISTINCT dup_id) AS num_dup_reduced_tracks",
            "album_id",
            "source_media_id",
            "thumbnail_uri",
            "source_album_id",
            "device_id",
            "media_type",
            "local_source_album_id",
            "local_thumb_data",
    };

    /**
     * The full set without source_media_id, thumbnail_uri and source_album_id; used for restricted
     * callers.
     */
    public static final String[] ARTIST_COLUMNS_BASIC = new String[]{
            "_id",
            "artist",
            "artist_index_char",
            "artist_key",
            "COUNT(DISTINCT album_id) AS number_of_albums",
            "COUNT(*) AS number_of_tracks",
            "COUNT(DISTINCT dup_id) AS num_dup_reduced_tracks",
            "album_id",
            "device_id",
            "media_type",
            "local_source_album_id",
            "local_thumb_data",
    };

    public static Artists getInstance() {
        return Holder.INSTANCE;
    }

    private Artists() {
    }

    @Override
    protected final int getCacheCapacity() {
        // Capacity of the LRU cache of artist keys, larger than the 100 used for albums.
        return 150;
    }

    @Override
    public final Uri entryUri(long id) {
        return buildEntryUri(id, "artist");
    }

    @Override
    public final Uri deviceUri(long id) {
        return buildDeviceUri(id, "artist");
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.Audio.Artists.CONTENT_URI;
    }

    @Override
    protected final String getTableName() {
        return "ARTISTS_DETAIL";
    }

    @Override
    public final String getWriteTable() {
        return "ARTISTS";
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.Audio.Artists.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.Audio.Artists.CONTENT_TYPE;
    }

    @Override
    public final String[] getProjection(QueryContext qc) {
        return null;
    }

    protected final Integer getOrInsertArtistId(QueryContext qc, String artist0) {
        Integer result = null;

        // Null, empty and "<unknown>" names all become "<unknown>", so they share one row.
        String artist = StringUtils.isEmpty(artist0) || "<unknown>".equals(artist0) ? "<unknown>" : artist0;

        // The keyFor value is both the cache key and the artist_key value matched below, so the
        // cache and the table agree on identity.
        String key = MediaStore.Audio.keyFor(artist);

        // A cache hit skips the database entirely, so a cached key must be evicted once its row is
        // deleted.
        result = getCachedId(qc, key);
        if (result == null) {
            // check the database for the key
            Cursor cursor = qc.database.query(getWriteTable(),
                    new String[]{"_id"},
                    "artist_key=?",
                    new String[]{key},
                    null,
                    null,
                    null);

            // read the artist id from the query
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // If several rows share the key, the first one returned is used.
                        result = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }

            if (result == null) {
                ContentValues cv = new ContentValues();
                cv.put("artist", artist);
                cv.put("artist_key", key);
                cv.put("artist_index_char", Character.toString(LanguageUtil.getIndexLetter(artist)));
                // The new row id is narrowed to int before it is cached.
                result = (int) qc.database.insert(getWriteTable(), null, cv);
            }

            // save the id
            putCachedId(qc, key, result);
        }

        return result;
    }

    /**
     * Both the key query on ARTIST_ORPHANS and the delete on ARTISTS apply the caller's selection
     * with the same selectionArgs.
     */
    @Override
    public final int deleteOrphans(QueryContext qc, String selection, String[] selectionArgs, int flags) {
        // delete from the cache of artist keys
        if (cacheSize() > 0) {
            // query the set of artist keys to delete from the cache
            Cursor cursor = qc.database.query("ARTIST_ORPHANS",
                    new String[]{"artist_key"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );
            // Each orphan's artist_key is evicted, so later lookups query the table again instead
            // of returning the id of a row that is about to be removed.
            if (cursor != null) {
                // delete them from the cache
                String key;
                while (cursor.moveToNext()) {
                    key = cursor.getString(0);
                    evict(key);
                }

                // close the cursor
                cursor.close();
            }
        }

        // Builds _id IN (SELECT _id FROM ARTIST_ORPHANS), followed by AND (selection) when a
        // selection is given. For example, "artist_key=?" yields the subquery AND (artist_key=?).
        final StringBuilder w = new StringBuilder(100);
        w.append("_id")
                .append(" IN (")
                .append("SELECT ").append("_id")
                .append(" FROM ").append("ARTIST_ORPHANS")
                .append(')');
        if (StringUtils.isNotEmpty(selection)) {
            w.append(" AND (").append(selection).append(')');
        }

        return qc.database.delete(getWriteTable(), w.toString(), selectionArgs);
    }

    /**
     * Returns null when cv has no "artist" entry. Otherwise returns a new set holding only the
     * normalised name, its key and its index letter.
     */
    private static ContentValues toArtistValues(ContentValues cv) {
        ContentValues result = null;
        if (cv.containsKey("artist")) {
            String artist = cv.getAsString("artist");
            if (StringUtils.isEmpty(artist) || "<unknown>".equals(artist)) {
                artist = "<unknown>";
            }

            result = new ContentValues();
            result.put("artist", artist);
            // The key is the same keyFor value that getOrInsertArtistId looks up.
            result.put("artist_key", MediaStore.Audio.keyFor(artist));
            result.put("artist_index_char", Character.toString(LanguageUtil.getIndexLetter(artist)));
        }
        return result;
    }

    @Override
    protected final String getDefaultGroupBy() {
        // Detail rows are grouped by _id, giving one output row per _id for the COUNT aggregates.
        return "_id";
    }

    @Override
    protected final String[] getProjection2(QueryContext qc) {
        // Restricted callers without full access get the basic set; all others get the full set.
        return (qc.provider.isRestricted() && !qc.provider.hasFullAccess())
                ? ARTIST_COLUMNS_BASIC
                : ARTIST_COLUMNS_FULL;
    }

    @Override
    public final long insert(QueryContext qc, ContentValues cv, ContentValues allowedValues) {
        cv = toArtistValues(cv);
        // -1 means nothing was inserted because no artist name was given. update likewise returns
        // 0 in that case.
        return (cv == null) ? -1 : super.insert(qc, cv, allowedValues);
    }

    @Override
    public final int update(QueryContext qc, ContentValues cv, String selection, String[] selectionArgs, long callingUid, ContentValues allowedValues) {
        cv = toArtistValues(cv);
        return (cv == null) ? 0 : super.update(qc, cv, selection, selectionArgs, callingUid, allowedValues);
    }

    @Override
    public final boolean usesJoin() {
        return true;
    }

    private static final class Holder {
        private static Artists INSTANCE = new Artists();
    }
}
