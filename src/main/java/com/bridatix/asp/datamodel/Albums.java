/*
 * Maps album and album-artist names to rows of the ALBUMS table and serves album listings from
 * ALBUM_DETAIL. getOrInsertAlbumId resolves a name pair through an LRU cache, then the table, then
 * an insert. deleteOrphans evicts cached keys before removing orphan rows, so cached ids do not
 * outlive their rows. insert and update pass only the album name and the values derived from it to
 * the base class. Listings group detail rows by album_id, with a column set chosen by the caller's
 * access.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.sec.pcw.util.LanguageUtil;

import org.apache.commons.lang3.StringUtils;

public final class Albums extends LruCachedTable<AlbumKey> {

    /**
     * Full column set. Over rows grouped by album_id, the aggregates give each album its year
     * range and its track counts.
     */
    public static final String[] ALBUM_COLUMNS_FULL = new String[]{
            "_id",
            "album",
            "album_index_char",
            "album_key",
            "album_id",
            "artist",
            "artist_index_char",
            "artist_id",
            "source_album_id",
            "thumbnail_uri",
            "media_type",
            "MIN(year) AS minyear",
            "MAX(year) AS maxyear",
            "COUNT(*) AS numsongs",
            "COUNT(DISTINCT dup_id) AS num_dup_reduced_songs",
            "device_id",
            "transport_type",
            "local_source_album_id",
            "local_thumb_data",
    };

    /**
     * Same as the full set but without source_album_id and thumbnail_uri; used for restricted
     * callers.
     */
    public static final String[] ALBUM_COLUMNS_BASIC = new String[]{
            "_id",
            "album",
            "album_index_char",
            "album_key",
            "album_id",
            "artist",
            "artist_index_char",
            "artist_id",
            "media_type",
            "MIN(year) AS minyear",
            "MAX(year) AS maxyear",
            "COUNT(*) AS numsongs",
            "COUNT(DISTINCT dup_id) AS num_dup_reduced_songs",
            "device_id",
            "transport_type",
            "local_source_album_id",
            "local_thumb_data",
    };

    public static Albums getInstance() {
        return Holder.INSTANCE;
    }

    private Albums() {
    }

    @Override
    public final Uri entryUri(long id) {
        return buildEntryUri(id, "album");
    }

    @Override
    public final Uri deviceUri(long id) {
        return buildDeviceUri(id, "album");
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.Audio.Albums.CONTENT_URI;
    }

    @Override
    protected final String getTableName() {
        return "ALBUM_DETAIL";
    }

    @Override
    public final String getWriteTable() {
        return "ALBUMS";
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.Audio.Albums.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.Audio.Albums.CONTENT_TYPE;
    }

    @Override
    public final String[] getProjection(QueryContext qc) {
        return null;
    }

    public final Integer getOrInsertAlbumId(QueryContext qc, String album0, String albumArtist0) {
        Integer result = null;

        // Null, empty and the literal "<unknown>" all collapse to "<unknown>", so every nameless
        // album maps to one row. For example, null and "" share one id.
        String album = StringUtils.isEmpty(album0) || "<unknown>".equals(album0) ? "<unknown>" : album0;
        String albumArtist = StringUtils.isEmpty(albumArtist0) || "<unknown>".equals(albumArtist0) ? "<unknown>" : albumArtist0;

        AlbumKey key = new AlbumKey();
        // MediaStore.Audio.keyFor builds the match key, so names that differ only in ways keyFor
        // ignores resolve to the same row.
        key.albumKey = MediaStore.Audio.keyFor(album);
        key.albumArtistKey = MediaStore.Audio.keyFor(albumArtist);

        // A cache hit returns at once without touching the database. This is why deleteOrphans
        // must evict the keys of rows it removes.
        result = getCachedId(qc, key);
        if (result == null) {
            // check the database for the key
            Cursor cursor = qc.database.query(getWriteTable(),
                    new String[]{"_id"},
                    "album_key=? AND album_artist_key=?",
                    new String[]{key.albumKey, key.albumArtistKey},
                    null,
                    null,
                    null);

            // read the album id from the query
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // If several rows share the key pair, only the first one returned is used.
                        result = cursor.getInt(0);
                    }
                } finally {
                    cursor.close();
                }
            }

            if (result == null) {
                // create it if necessary
                ContentValues cv = new ContentValues();
                cv.put("album", album);
                cv.put("album_artist", albumArtist);
                cv.put("album_key", key.albumKey);
                cv.put("album_artist_key", key.albumArtistKey);
                cv.put("album_index_char", Character.toString(LanguageUtil.getIndexLetter(album)));
                // The new row id is narrowed to int to match the Integer ids kept in the cache.
                result = (int) qc.database.insert(getWriteTable(), null, cv);
            }

            // save the id
            putCachedId(qc, key, result);
        }

        return result;
    }

    /**
     * The caller's selection filters both the ALBUM_ORPHANS key query and the delete on ALBUMS,
     * with the same selectionArgs bound in each. The result is the count returned by
     * database.delete.
     */
    @Override
    public final int deleteOrphans(QueryContext qc, String selection, String[] selectionArgs, int flags) {
        // delete from the cache of album keys
        if (cacheSize() > 0) {
            // query the set of album keys to delete from the cache
            Cursor cursor = qc.database.query("ALBUM_ORPHANS",
                    new String[]{"album_key", "album_artist_key"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );
            // Keys are read only when the cache holds entries. Each orphan's key pair is evicted
            // so that a later getOrInsertAlbumId cannot return the id of a deleted row.
            if (cursor != null) {
                // delete them from the cache
                AlbumKey key = new AlbumKey();
                while (cursor.moveToNext()) {
                    key.albumKey = cursor.getString(0);
                    key.albumArtistKey = cursor.getString(1);
                    evict(key);
                }

                // close the cursor
                cursor.close();
            }
        }

        // With no selection, the condition is just _id IN (SELECT _id FROM ALBUM_ORPHANS). For
        // selection "album_key=?" it becomes that subquery followed by AND (album_key=?).
        final StringBuilder w = new StringBuilder(100);
        w.append("_id")
                .append(" IN (")
                .append("SELECT ").append("_id")
                .append(" FROM ").append("ALBUM_ORPHANS")
                .append(')');
        if (StringUtils.isNotEmpty(selection)) {
            w.append(" AND (").append(selection).append(')');
        }

        return qc.database.delete(getWriteTable(), w.toString(), selectionArgs);
    }

    /**
     * Keeps only the album name, normalised as in getOrInsertAlbumId, plus its keyFor key and
     * index letter. Every other key in cv is dropped, and the result is null when cv has no
     * "album" entry.
     */
    private static ContentValues toAlbumValues(ContentValues cv) {
        ContentValues result = null;
        if (cv.containsKey("album")) {
            String album = cv.getAsString("album");
            if (StringUtils.isEmpty(album) || "<unknown>".equals(album)) {
                album = "<unknown>";
            }

            result = new ContentValues();
            result.put("album", album);
            result.put("album_key", MediaStore.Audio.keyFor(album));
            result.put("album_index_char", Character.toString(LanguageUtil.getIndexLetter(album)));
        }
        return result;
    }

    /** @return the default group by value for this query table */
    @Override
    protected final String getDefaultGroupBy() {
        // Grouping detail rows by album_id is what turns the MIN, MAX and COUNT columns of the
        // projections into per-album values.
        return "album_id";
    }

    @Override
    protected final String[] getProjection2(QueryContext qc) {
        // Callers that are restricted and lack full access get the basic set. Any other caller
        // gets the full set.
        return (qc.provider.isRestricted() && !qc.provider.hasFullAccess())
                ? ALBUM_COLUMNS_BASIC
                : ALBUM_COLUMNS_FULL;
    }

    @Override
    public final long insert(QueryContext qc, ContentValues cv, ContentValues allowedValues) {
        cv = toAlbumValues(cv);
        // Returns -1 without inserting anything when the values carry no album name.
        return (cv == null) ? -1 : super.insert(qc, cv, allowedValues);
    }

    @Override
    public final int update(QueryContext qc, ContentValues values, String selection, String[] selectionArgs, long callingUid, ContentValues allowedValues) {
        values = toAlbumValues(values);
        // Reports zero rows, and updates nothing, when no album name is supplied.
        return (values == null) ? 0 : super.update(qc, values, selection, selectionArgs, callingUid, allowedValues);
    }

    @Override
    protected final int getCacheCapacity() {
        // Capacity given to the LRU cache of album keys.
        return 100;
    }

    private static final class Holder {
        private static Albums INSTANCE = new Albums();
    }
}
