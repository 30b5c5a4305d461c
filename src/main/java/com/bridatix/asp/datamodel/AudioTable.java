/*
 * Singleton table model for audio rows that reads through AUDIO_DETAILS and writes into the shared
 * FILES table. Before an insert or update, it copies the caller's values and recomputes title_key.
 * It then replaces the album and artist names with album_id and artist_id, which come from the
 * Albums and Artists lookups, and passes the result to MediaTableBase. It also overrides two
 * hooks. The keyword hook builds a keyword set from title, album and artist. The duplicate hook
 * finds another FILES row with the same album, artist and title and reuses its dup_id.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioTable extends MediaTableBase {
    /**
     * One logger shared by every instance and returned through getLogger.
     */
    private static Logger logger = LoggerFactory.getLogger(AudioTable.class);

    /**
     * The JVM initializes this holder only on the first getInstance call, so the singleton is
     * created lazily and exactly once without explicit locking.
     */
    private static final class InstanceHolder {
        private static AudioTable INSTANCE = new AudioTable();
    }

    public static AudioTable getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Protected, so code outside the package and subclasses gets the table only through
     * getInstance.
     */
    protected AudioTable() {
    }

    @Override
    public final Uri entryUri(long audioId) {
        return buildEntryUri(audioId, "audio");
    }

    @Override
    public final Uri deviceUri(long deviceId) {
        return buildDeviceUri(deviceId, "audio");
    }

    @Override
    protected final int getMediaType() {
        return 2;
    }

    @Override
    protected String getTableName() {
        return "AUDIO_DETAILS";
    }

    @Override
    protected final Logger getLogger() {
        return logger;
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.Audio.Media.CONTENT_URI;
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.Audio.Media.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.Audio.Media.CONTENT_TYPE;
    }

    @Override
    public final String getWriteTable() {
        return "FILES";
    }

    /**
     * Consumes the album name and returns it, or null when the condition below fails. album_key is
     * always dropped. If album is present but neither artist nor album_artist is, album stays in
     * the values untouched. Example: album "X", album_artist "", artist "A" gives artist name "A",
     * and album_id becomes the id for ("X", "A"). This runs before prepareArtistValues because it
     * reads artist, which that method removes.
     */
    static String prepareAlbumValues(QueryContext queryContext, ContentValues values) {
        String albumName = null;
        values.remove("album_key");
        if (values.containsKey("album") &&
                (values.containsKey("artist") || values.containsKey("album_artist"))) {
            albumName = values.getAsString("album");
            values.remove("album");
            final String albumArtistName = values.getAsString("album_artist");
            values.remove("album_artist");
            // An empty or missing album_artist falls back to artist. artist is read but not
            // removed here, so prepareArtistValues can still turn it into artist_id.
            final String artistName = StringUtils.isEmpty(albumArtistName) ? values.getAsString("artist") : albumArtistName;
            // A caller-supplied album_id wins and no lookup is made, although the album and
            // album_artist names have already been stripped.
            if (!values.containsKey("album_id")) {
                final long albumId = Albums.getInstance().getOrInsertAlbumId(queryContext, albumName, artistName);
                values.put("album_id", albumId);
            }
        }
        return albumName;
    }

    /**
     * Same pattern for artists: artist_key is always dropped, and artist is replaced by artist_id
     * unless an id was given. Returns null when no artist is present.
     */
    static String prepareArtistValues(QueryContext queryContext, ContentValues values) {
        String artistName = null;
        values.remove("artist_key");
        if (values.containsKey("artist")) {
            artistName = values.getAsString("artist");
            values.remove("artist");
            if (!values.containsKey("artist_id")) {
                final long artistId = Artists.getInstance().getOrInsertArtistId(queryContext, artistName);
                values.put("artist_id", artistId);
            }
        }
        return artistName;
    }

    @Override
    public final long insert(QueryContext queryContext, ContentValues values, ContentValues mediaDetailsValues) {
        final Integer deviceId = values.getAsInteger("device_id");
        final String remoteId = values.getAsString("source_media_id");

        // Both keys must be usable before anything is written. An empty source_media_id, or a
        // device_id that is missing, zero or negative, throws IllegalArgumentException.
        if (StringUtils.isEmpty(remoteId) || deviceId == null || deviceId.intValue() <= 0) {
            throw new IllegalArgumentException("Required values missing on insert");
        }

        // Audio needs to compute some columns (album_id, artist_id).
        final ContentValues audioValues = new ContentValues(values);

        // A caller's title_key is never kept. It is rebuilt from title using Locale.US, so the key
        // does not depend on the device locale, and it stays absent when there is no title.
        audioValues.remove("title_key");
        if (audioValues.containsKey("title")) {
            audioValues.put("title_key", audioValues.getAsString("title").toLowerCase(Locale.US));
        }

        // Album must be prepared before artist, because prepareArtistValues removes the artist
        // value that album resolution falls back on.
        prepareAlbumValues(queryContext, audioValues);

        prepareArtistValues(queryContext, audioValues);

        // Play counters default to 0 only when absent, so explicit caller values survive.
        if (!audioValues.containsKey("recently_played")) {
            audioValues.put("recently_played", 0L);
        }

        if (!audioValues.containsKey("most_played")) {
            audioValues.put("most_played", 0);
        }

        return super.insert(queryContext, audioValues, mediaDetailsValues);
    }

    @Override
    protected final void updateDisplayNameKeywords(QueryContext queryContext, ContentValues values, long id, boolean writeNotPartial) {
        // Keywords change only when all three fields are present in this write. Empty values and
        // "<unknown>" are skipped, and each remaining value is lowercased. A title equal to the
        // display name, ignoring case, loses its extension: title "Song.MP3" with _display_name
        // "song.mp3" yields "song". The set merges identical words before they are passed to
        // updateKeywords as keyword type 1.
        if (values.containsKey("title") && values.containsKey("artist") && values.containsKey("album")) {
            final Set<String> nameSet = new HashSet<String>();

            final String[] fields = new String[]{"title", "album", "artist"};
            for (int i = 0; i < fields.length; ++i) {
                final String oneVal = values.getAsString(fields[i]);
                if (StringUtils.isNotEmpty(oneVal) && !"<unknown>".equals(oneVal)) {
                    String expanded = oneVal.toLowerCase(Locale.US);
                    if ("title".equals(fields[i])) {
                        final String displayName = values.getAsString("_display_name");
                        if (displayName != null && expanded.equals(displayName.toLowerCase(Locale.US))) {
                            expanded = FilenameUtils.removeExtension(expanded);
                        }
                    }
                    if (StringUtils.isNotEmpty(expanded)) {
                        nameSet.add(expanded);
                    }
                }
            }

            final String[] nameArray = nameSet.toArray(new String[nameSet.size()]);
            updateKeywords(queryContext, nameArray, 1, id, writeNotPartial);
        }
    }

    @Override
    public final int update(QueryContext queryContext, ContentValues values, String selection, String[] selectionArgs, long mediaId, ContentValues mediaDetailsValues) {
        final Integer deviceId = values.getAsInteger("device_id");

        // Audio needs to compute some columns (album_id, artist_id).
        final ContentValues audioValues = new ContentValues(values);

        audioValues.remove("title_key");
        if (audioValues.containsKey("title")) {
            audioValues.put("title_key", audioValues.getAsString("title").toLowerCase(Locale.US));
        }

        prepareAlbumValues(queryContext, audioValues);

        prepareArtistValues(queryContext, audioValues);

        return super.update(queryContext, audioValues, selection, selectionArgs, mediaId, mediaDetailsValues);
    }

    /**
     * Returns the _id of the first AUDIO row with this source id and device, or null when none
     * matches. deviceId must be non-null because it is converted with toString.
     */
    protected static Long findIdBySourceAndDevice(SQLiteDatabase db, Integer deviceId, String remoteId) {
        Long result = null;
        final String[] projection = new String[]{
                "_id",
        };
        final String[] selectionArgs = new String[]{remoteId, deviceId.toString()};
        final Cursor cursor = db.query("AUDIO", projection, "source_media_id=? AND device_id=?", selectionArgs, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Local columns reported through getRequiredColumns. The list extends the MediaFileTable one
     * with local_source_album_id.
     */
    private static final String[] localColumns = new String[]{
            "local_id",
            "local_data",
            "local_thumb_data",
            "local_source_media_id",
            "local_source_album_id",
    };

    @Override
    protected final String[] getRequiredColumns() {
        return localColumns;
    }

    @Override
    protected final long findDupId(QueryContext queryContext, ContentValues values, long id, boolean writeNotPartial) {
        final Long albumId = values.getAsLong("album_id");
        final Long artistId = values.getAsLong("artist_id");
        final String title = values.getAsString("title");
        if (albumId != null && artistId != null && title != null &&
                albumId.longValue() != 0 && artistId.longValue() != 0 && !StringUtils.isEmpty(title)) {
            final String table = "FILES";
            final String selection =
                    "_id!=? AND " +
                            "dup_id IS NOT NULL AND " +
                            "album_id=? AND " +
                            "artist_id=? AND " +
                            "title=?";

            final String[] selectionArgs = new String[]{
                    Long.toString(id),
                    albumId.toString(),
                    artistId.toString(),
                    title
            };

            final String[] columns = {"dup_id"};
            Cursor dupCursor = queryContext.database.query(table, columns, selection, selectionArgs, null, null, null);
            if (dupCursor != null) {
                if (dupCursor.moveToFirst()) {
                    id = dupCursor.getLong(0);
                }
                dupCursor.close();
            }
        } else if (!writeNotPartial) {
            id = 0;
        }

        return id;
    }
}
