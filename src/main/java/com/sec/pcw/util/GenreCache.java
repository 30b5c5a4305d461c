/*
 * Builds two in-memory maps from audio id, one to genre name and one to genre id, by querying the
 * media provider once at construction. It then makes every music track without a genre a member of
 * a genre named "<unknown>", creating that genre if needed. The constructor runs the genre scan
 * first so that updateUnknownGenre can tell which tracks are still unmapped. The getters return
 * the maps held by this object, so changes made through them alter the cache.
 */
package com.sec.pcw.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;

import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public final class GenreCache {

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_MEDIA_PROVIDER;


    private ContentResolver resolver = null;
    private HashMap<Integer, String> genreNames = null;
    private HashMap<Integer, Integer> audioGenreIds = null; 

    public GenreCache() {

        // All queries and provider inserts happen inside the constructor, on the calling thread.
        resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();

        genreNames = new HashMap<Integer, String>();
        audioGenreIds = new HashMap<Integer, Integer>();
        Cursor genreCursor = null;
        Cursor idCursor = null;

        try {
            /* Reading AudioGenre */
            genreCursor = resolver.query(Common.genresUri, Common.playlistColumns, null,
                    null, null);

            if (genreCursor == null) {
                DebugLog.logWarning("mfl_GenreUtil", "getGenreById - cursor is null");
            } else {

                final String[] audioIdCall = {
                    "DISTINCT _id"
                };

                int tempAudioIdPos;
                int tempGenreIdPos;

                int tempId;
                String tempGenreName;

                // For each genre row, its member tracks with is_music = 1 are read. A track in
                // several genres keeps only the genre processed last, since put replaces the
                // earlier entry.
                while (genreCursor.moveToNext()) {

                    tempGenreIdPos = genreCursor.getColumnIndex("_id");
                    tempId = genreCursor.getInt(tempGenreIdPos);
                    tempGenreName = genreCursor.getString(genreCursor
                            .getColumnIndex("name"));

                    idCursor = resolver.query(
                            MediaStore.Audio.Genres.Members.getContentUri("external", tempId),
                            audioIdCall, "is_music = 1", null, null);
                    // A null member cursor skips that genre, leaving its tracks for the
                    // unknown-genre pass.
                    if (idCursor == null) {
                        continue;
                    }
                    while (idCursor.moveToNext()) {

                        /* AudioGenre column gotten from Members table */
                        tempAudioIdPos = idCursor.getColumnIndex(BaseColumns._ID);
                        int audioId = idCursor.getInt(tempAudioIdPos);

                        genreNames.put(audioId, tempGenreName);

                        audioGenreIds.put(audioId, tempId);
                    }

                    /* close */
                    idCursor.close();
                    // Cleared after closing so the finally block does not close it a second time.
                    idCursor = null;
                }
            }
        } finally {
            if (genreCursor != null) {
                genreCursor.close();
            }
            if (idCursor != null) {
                idCursor.close();
            }
        }

        // Must follow the scan, because it treats any track missing from genreNames as having no
        // genre.
        updateUnknownGenre();
    }

    /**
     * Returns null for any audio id not mapped by either pass.
     */
    public String getGenreName(int audioId) {
        return genreNames.get(audioId);
    }

    public HashMap<Integer, Integer> getAudioGenreIds() {
        return audioGenreIds;
    }

    public HashMap<Integer, String> getGenreNames() {
        return genreNames;
    }

    /**
     * Each music track absent from the maps is added as a member of the unknown genre and recorded
     * as "<unknown>". The genre id is looked up again for every such track. An exception at any
     * step, such as a null insert result reaching getPath, ends the whole pass and leaves later
     * tracks unmapped.
     */
    private void updateUnknownGenre() {

        Cursor c = null;

        try {
            String[] audioIdCall = {
                BaseColumns._ID
            };
            c = resolver.query(Common.audioUri, audioIdCall, "is_music = 1",
                    null, null);
            if (c == null) {
                return;
            }

            int tempId;

            while (c.moveToNext()) {
                tempId = c.getInt(c.getColumnIndex(BaseColumns._ID));

                String name = getGenreName(tempId);
                if (name == null) {

                    int unknownGenreId = getUnknownGenreId();
                    // getUnknownGenreId returns -1 on failure; only positive ids are used.
                    if (unknownGenreId > 0) {

                        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", unknownGenreId);

                        ContentValues v = new ContentValues();
                        v.put(MediaStore.Audio.Genres.Members.AUDIO_ID, tempId);

                        final Uri resultUri = resolver.insert(uri, v);

                        DebugLog.logInfo("mfl_GenreUtil", resultUri.getPath());

                        genreNames.put(tempId, "<unknown>");

                        audioGenreIds.put(tempId, unknownGenreId);
                    }
                }
            }

        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR
                    ) {
                DebugLog.logErrorWithThrowable("mfl_GenreUtil", "::updateUnknownGenre:", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Returns the id of the first genre whose name contains "<unknown>" as a substring. Otherwise
     * it inserts a new genre with that name and parses the id from the returned URI's last path
     * segment. The result stays -1 if the query or insert throws.
     */
    private int getUnknownGenreId() {

        Cursor c = null;
        int id = -1;

        try {

            c = resolver.query(Common.genresUri, Common.playlistColumns, null,
                    null, null);
            if (c != null) {
                while (c.moveToNext()) {

                    String name = c.getString(c.getColumnIndex("name"));
                    if (name.contains("<unknown>")) {
                        id = c.getInt(c.getColumnIndex(BaseColumns._ID));
                        break;
                    }
                }
            }

            if (id == -1) {
                ContentValues v = new ContentValues();
                v.put("name", "<unknown>");
                id = Integer.parseInt(resolver.insert(Common.genresUri, v).getLastPathSegment());
            }

        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR
                    ) {
                DebugLog.logErrorWithThrowable("mfl_GenreUtil", "::getUnknownGenreId:", e);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }

        return id;
    }
}
