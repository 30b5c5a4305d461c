/*
 * Turns a media type, JSON include/exclude id filters, an optional name search and a sort option
 * into a JSON array string of MediaStore row ids. queryIds picks the content URI for the type and
 * builds an SQL selection from the static builders. The GENRE builders first run their own
 * resolver queries to turn genre ids into explicit audio _id terms. The main query runs through
 * the shared ContentResolver, and collectIds appends each matching row's _id to idList in the
 * order LanguageUtil gives. idList is never cleared, so repeated calls on one instance return the
 * ids of every earlier call as well, and any failure returns the string "ERROR" instead.
 */
package com.sec.pcw.service.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContentIdList {
    /**
     * Errors are logged only while this level's value() is at or below Log.ERROR.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;
    private final ContentResolver contentResolver;
    /**
     * Holds every id collected by this instance as JSON strings; queryIds serialises it as its
     * result, so its contents carry over from call to call.
     */
    private final JSONArray idList;

    public ContentIdList() {
        // Fetched once here and reused for the main query and for every genre sub-query.
        contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
        idList = new JSONArray();
    }

    /**
     * The type is matched case-insensitively. filterString must be a JSON object with "status"
     * (INCLUDE or EXCLUDE) and integer "items". nestedFilterString must be a JSON array of such
     * objects, each with an extra "id" naming the parent album, artist or genre. Returns idList as
     * JSON, or "ERROR" for an unknown type or any exception.
     */
    public final String queryIds(String type, String filterString, String nestedFilterString, int sortOption,
            String name) {
        Cursor contentCursor = null;
        try {
            String sortOrder = null;
            String selection = null;
            JSONObject filter = null;
            JSONArray nestedFilter = null;
            // With both filter strings null nothing is queried, not even the type check, and the
            // current list is returned as is.
            if (filterString != null || nestedFilterString != null) {
                if (filterString != null) filter = new JSONObject(filterString);
                if (nestedFilterString != null) nestedFilter = new JSONArray(nestedFilterString);
                if ("SONG".equalsIgnoreCase(type)) {
                    sortOrder = Common.trackSortOrder(sortOption);
                    // SONG, IMAGE and CLIP need the flat filter; a nested filter alone returns the
                    // list without running a query.
                    if (filter == null) {
                        return idList.toString();
                    }
                    // Each optional clause is ANDed onto the music flag; a null from buildFilter
                    // (empty EXCLUDE) or buildLikeFilter (no name) adds nothing. Example: INCLUDE
                    // [3,7] with no name gives "is_music = 1 AND (_id = 3 OR _id = 7)".
                    selection = "is_music = 1";
                    String filterSelection = buildFilter(filter, "_id");
                    String nameSelection = buildLikeFilter(name, "title");
                    if (filterSelection != null) {
                        selection = selection + " AND " + filterSelection;
                    }
                    if (nameSelection != null) {
                        selection = selection + " AND " + nameSelection;
                    }
                    contentCursor = contentResolver
                            .query(Common.audioUri, Common.audioColumns, selection, null, sortOrder);
                    // Ids are read from the _id of the returned audio rows, so for every audio
                    // type the result lists track ids, not album, artist or genre ids.
                    collectIds(contentCursor, sortOrder);
                } else if ("ALBUM".equalsIgnoreCase(type)) {
                    sortOrder = Common.trackSortOrder(sortOption);
                    // Tracks are restricted by album_id here, and the name is matched against the
                    // album column, only when a flat filter exists.
                    selection = "is_music = 1";
                    if (filter != null) {
                        String filterSelection = buildFilter(filter, "album_id");
                        String nameSelection = buildLikeFilter(name, "album");
                        if (filterSelection != null) {
                            selection += " AND " + filterSelection;
                        }
                        if (nameSelection != null) {
                            selection += " AND " + nameSelection;
                        }
                    }
                    // Without a flat filter the nested groups are ANDed in parentheses. With one,
                    // they follow " OR " unparenthesised, and since AND binds tighter they form an
                    // alternative to the whole earlier expression. Example: "is_music = 1 AND
                    // (album_id = 5) OR ((album_id = 9 AND _id = 2))".
                    if (nestedFilter != null && filter == null) {
                        selection += " AND (" + buildNestedFilter(nestedFilter, "album_id") + ")";
                    } else if (nestedFilter != null) {
                        selection += " OR ";
                        selection += buildNestedFilter(nestedFilter, "album_id");
                    }
                    contentCursor = contentResolver
                            .query(Common.audioUri, Common.audioColumns, selection, null, sortOrder);
                    collectIds(contentCursor, sortOrder);
                } else if ("ARTIST".equalsIgnoreCase(type)) {
                    // Same construction as ALBUM, keyed on artist_id, with the name matched
                    // against the artist column.
                    sortOrder = Common.trackSortOrder(sortOption);
                    selection = "is_music = 1";
                    if (filter != null) {
                        String filterSelection = buildFilter(filter, "artist_id");
                        String nameSelection = buildLikeFilter(name, "artist");
                        if (filterSelection != null) {
                            selection += " AND " + filterSelection;
                        }
                        if (nameSelection != null) {
                            selection += " AND " + nameSelection;
                        }
                    }
                    if (nestedFilter != null && filter == null) {
                        selection += " AND (" + buildNestedFilter(nestedFilter, "artist_id") + ")";
                    } else if (nestedFilter != null) {
                        selection += " OR ";
                        selection += buildNestedFilter(nestedFilter, "artist_id");
                    }
                    contentCursor = contentResolver
                            .query(Common.audioUri, Common.audioColumns, selection, null, sortOrder);
                    collectIds(contentCursor, sortOrder);
                } else if ("GENRE".equalsIgnoreCase(type)) {
                    sortOrder = Common.trackSortOrder(sortOption);
                    selection = "is_music = 1";
                    if (filter != null) {
                        // The flat filter lists genre ids. buildGenreFilter applies the name to
                        // genre names and expands the matching genres into member _id terms.
                        String filterSelection = buildGenreFilter(filter, name);
                        if (filterSelection != null) {
                            selection += " AND " + filterSelection;
                        }
                    }
                    if (nestedFilter != null && filter == null) {
                        // Nested genre entries are resolved by querying each genre's member table
                        // for the listed track ids.
                        selection += " AND (" + buildGenreIdFilter(nestedFilter) + ")";
                    } else if (nestedFilter != null) {
                        selection += " OR ";
                        selection += buildGenreIdFilter(nestedFilter);
                    }
                    contentCursor = contentResolver
                            .query(Common.audioUri, Common.audioColumns, selection, null, sortOrder);
                    collectIds(contentCursor, sortOrder);
                } else if ("IMAGE".equalsIgnoreCase(type)) {
                    // Images have no music flag, so the selection starts from the id filter and
                    // the name clause, either of which may be null.
                    sortOrder = Common.photoSortOrder(sortOption);
                    if (filter == null) {
                        return idList.toString();
                    }
                    selection = buildFilter(filter, "_id");
                    String nameSelection = buildLikeFilter(name, "_display_name");
                    if (selection != null) {
                        if (nameSelection != null) {
                            selection = selection + " AND " + nameSelection;
                        }
                    } else {
                        selection = nameSelection;
                    }
                    if (selection != null) {
                        // UPPER makes the suffix test case-insensitive: "IMG.dcf" and "IMG.DCF"
                        // are both left out, whatever other clause is present.
                        selection = selection + " AND UPPER(_display_name) NOT LIKE '%DCF'";
                    } else {
                        selection = "UPPER(_display_name) NOT LIKE '%DCF'";
                    }
                    contentCursor = contentResolver
                            .query(Common.imagesUri, Common.imageColumns, selection, null, sortOrder);
                    collectIds(contentCursor, sortOrder);
                } else if ("CLIP".equalsIgnoreCase(type)) {
                    sortOrder = Common.fileSortOrder(sortOption);
                    if (filter == null) {
                        return idList.toString();
                    }
                    selection = buildFilter(filter, "_id");
                    String nameSelection = buildLikeFilter(name, "_display_name");
                    if (selection != null) {
                        if (nameSelection != null) {
                            selection = selection + " AND " + nameSelection;
                        }
                    } else {
                        // For clips, an empty EXCLUDE list with no name leaves a null selection,
                        // which ContentResolver treats as no WHERE clause, so every row of
                        // videosUri is returned.
                        selection = nameSelection;
                    }
                    contentCursor = contentResolver
                            .query(Common.videosUri, Common.videoColumns, selection, null, sortOrder);
                    collectIds(contentCursor, sortOrder);
                } else {
                    // An unknown type with at least one filter string returns "ERROR" without any
                    // query; ids gathered earlier stay in idList.
                    return "ERROR";
                }

                return idList.toString();
            }
            return idList.toString();
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR)
                DebugLog.logError("mfl_APIGetContentIdList", "::run:", e);
            return "ERROR";
        } finally {
            // Only the main cursor is closed here; the genre helpers close their own cursors.
            if (contentCursor != null) contentCursor.close();
        }
    }

    /**
     * INCLUDE ORs equality terms: items [4,9] with key _id give "(_id = 4 OR _id = 9)", and an
     * empty list gives "(_id = -1)". EXCLUDE ANDs inequalities, "(_id <> 4 AND _id <> 9)", and an
     * empty list returns null so callers add no clause. Items are read with getInt, so non-numeric
     * entries throw instead of reaching the SQL.
     */
    private static String buildFilter(JSONObject filter, String key) throws Exception {
        StringBuilder selection = new StringBuilder();
        JSONArray items = filter.getJSONArray("items");
        String status = filter.getString("status");
        selection.append("(");
        int id;
        int i;
        if ("INCLUDE".equalsIgnoreCase(status)) {
            if (items.length() > 0) {
                for (i = 0; i < items.length(); i++) {
                    id = items.getInt(i);
                    // The builder already holds "(", so a length above 1 means a term was written
                    // and a separator is needed.
                    if (selection.length() > 1) selection.append(" OR ");
                    selection.append(key).append(" = ").append(id);
                }
            } else {
                selection.append(key).append(" = -1)");
                return selection.toString();
            }
        } else if ("EXCLUDE".equalsIgnoreCase(status)) {
            if (items.length() <= 0) {
                return null;
            }
            for (i = 0; i < items.length(); i++) {
                id = items.getInt(i);
                if (selection.length() > 1) selection.append(" AND ");
                selection.append(key).append(" <> ").append(id);
            }
        }
        selection.append(")");
        return selection.toString();
    }

    /**
     * Each entry becomes one parenthesised group, and groups are joined with OR. Example:
     * [{"id":5,"status":"INCLUDE","items":[2,3]}] with album_id gives "((album_id = 5 AND _id = 2)
     * OR (album_id = 5 AND _id = 3))". EXCLUDE ANDs "(album_id = 5 AND _id <> 2)" terms instead,
     * and an empty array gives "album_id = -1".
     */
    private static String buildNestedFilter(JSONArray nestedFilter, String key) throws Exception {
        StringBuilder selection = new StringBuilder();
        if (nestedFilter.length() <= 0) {
            selection.append(key).append(" = -1");
        } else {
            for (int i = 0; i < nestedFilter.length(); i++) {
                JSONObject filter = nestedFilter.getJSONObject(i);
                int id = filter.getInt("id");
                String status = filter.getString("status");
                JSONArray items = filter.getJSONArray("items");
                // Here the builder starts empty, so any content means an earlier group precedes
                // this one.
                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("(");
                boolean first;
                int key2;
                if ("INCLUDE".equalsIgnoreCase(status)) {
                    if (items.length() > 0) {
                        first = false;
                        for (int j = 0; j < items.length(); j++) {
                            key2 = items.getInt(j);
                            if (first) selection.append(" OR ");
                            selection.append("(");
                            selection.append(key).append(" = ").append(id);
                            selection.append(" AND ");
                            selection.append("_id = ").append(key2);
                            selection.append(")");
                            first = true;
                        }
                    } else {
                        // Returns at once with "key = -1)" closing this group; entries after it
                        // are not read, and groups already written stay ORed in front.
                        selection.append(key).append(" = -1)");
                        return selection.toString();
                    }
                } else if ("EXCLUDE".equalsIgnoreCase(status)) {
                    if (items.length() > 0) {
                        first = false;
                        for (int j = 0; j < items.length(); j++) {
                            key2 = items.getInt(j);
                            if (first) selection.append(" AND ");
                            selection.append("(");
                            selection.append(key).append(" = ").append(id);
                            selection.append(" AND ");
                            selection.append("_id <> ").append(key2);
                            selection.append(")");
                            first = true;
                        }
                    } else {
                        // An empty EXCLUDE list keeps the whole group, as "(key = id)".
                        selection.append(key).append(" = ").append(id);
                    }
                }
                selection.append(")");
            }
        }
        return selection.toString();
    }

    /**
     * Queries genresUri with the genre-id filter and a LIKE on the genre name, then reads each
     * found genre's members. Example: genres with members 10, 11 and 12 give "(_id = 10 OR _id =
     * 11 OR _id = 12)". No matching genre gives "_id = -1", and so does genres that exist but have
     * no members.
     */
    private String buildGenreFilter(JSONObject filter, String name) throws Exception {
        Cursor contentCursor = null;
        Cursor genreMembers = null;
        StringBuilder selection = new StringBuilder();
        try {
            String nameSelection;
            String where = buildFilter(filter, MediaStore.Audio.Genres._ID);
            nameSelection = buildLikeFilter(name, MediaStore.Audio.Genres.NAME);
            if (nameSelection != null) {
                if (where != null) {
                    where += " AND " + nameSelection;
                } else {
                    where = nameSelection;
                }
            }
            contentCursor = contentResolver.query(Common.genresUri, Common.playlistColumns, where,
                    null, null);
            // A null cursor or an empty genre result yields the single term without building a
            // group.
            if ((contentCursor == null) || (!contentCursor.moveToFirst())) {
                selection.append(MediaStore.Audio.Media._ID).append(" = -1");
                return selection.toString();
            }
            selection.append("(");
            while (!contentCursor.isAfterLast()) {
                // Each genre's members are read from the external volume's member table for that
                // genre id.
                Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external",
                        contentCursor.getInt(contentCursor
                        .getColumnIndex(MediaStore.Audio.Genres._ID)));
                genreMembers = contentResolver
                        .query(uri, new String[]{MediaStore.Audio.Genres.Members._ID}, null,
                                null, null);
                if ((genreMembers != null)
                        && (genreMembers.moveToFirst())) {
                    while (!genreMembers.isAfterLast()) {
                        // The leading "(" makes the length 1 before the first member, so OR is
                        // only written between terms, across all genres.
                        if (selection.length() > 1) selection.append(" OR ");
                        String id = genreMembers.getString(genreMembers.getColumnIndex(MediaStore.Audio.Media._ID));
                        selection.append(MediaStore.Audio.Media._ID).append(" = ").append(id);
                        genreMembers.moveToNext();
                    }
                    // Each member cursor is closed once read; the finally block covers a cursor
                    // left open by an exception.
                    genreMembers.close();
                }
                contentCursor.moveToNext();
            }

        } finally {
            if (contentCursor != null) contentCursor.close();
            if (genreMembers != null) genreMembers.close();
        }

        // Only "(" was written when no genre had members, so the bare term replaces the unbalanced
        // group.
        if (selection.length() <= 1) {
            return MediaStore.Audio.Media._ID + " = -1";
        }
        selection.append(")");
        return selection.toString();
    }

    private String buildGenreIdFilter(JSONArray nestedFilter) throws Exception {
        Cursor contentCursor = null;
        StringBuilder selection = new StringBuilder();
        StringBuilder genreToId = new StringBuilder();
        try {
            // An empty array yields "_id = -1". An entry with an empty INCLUDE list ORs in "_id = -1"
            // and ends the list; an empty EXCLUDE list selects all members of its genre.
            if (nestedFilter.length() <= 0) {
                selection.append(MediaStore.Audio.Media._ID).append(" = -1");
                return selection.toString();
            }

            for (int i = 0; i < nestedFilter.length(); i++) {
                JSONObject filter = nestedFilter.getJSONObject(i);
                String status = filter.getString("status");
                JSONArray items = filter.getJSONArray("items");
                // The entry's "id" is taken as the genre whose member table is queried for this
                // entry.
                Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", filter.getInt("id"));
                boolean first;
                if ("INCLUDE".equalsIgnoreCase(status)) {
                    if (items.length() > 0) {
                        first = false;
                        for (int j = 0; j < items.length(); j++) {
                            // parsed as a number so that no raw text reaches the SQL selection
                            long key2 = items.getLong(j);
                            if (first) genreToId.append(" OR ");
                            genreToId.append(MediaStore.Audio.Media._ID).append(" = ").append(key2);
                            first = true;
                        }
                    } else {
                        if (selection.length() > 0) selection.append(" OR ");
                        selection.append(MediaStore.Audio.Media._ID).append(" = -1");
                        return selection.toString();
                    }
                } else if ("EXCLUDE".equalsIgnoreCase(status)) {
                    if (items.length() > 0) {
                        first = false;
                        for (int j = 0; j < items.length(); j++) {
                            long key2 = items.getLong(j);
                            if (first) genreToId.append(" AND ");
                            genreToId.append(MediaStore.Audio.Media._ID).append(" <> ").append(key2);
                            first = true;
                        }
                    }
                }
                // The previous entry's cursor is closed before the next query, so only one is open
                // at a time; the finally block closes the last.
                if (contentCursor != null) contentCursor.close();
                contentCursor = contentResolver.query(uri,
                        new String[]{MediaStore.Audio.Genres.Members._ID}, genreToId.toString(), null, null);
                // Cleared so the next entry's member query starts without this entry's terms.
                genreToId.delete(0, genreToId.length());
                if (contentCursor != null && contentCursor.moveToFirst()) {
                    // Matching member ids are re-emitted as a group ORed with earlier groups.
                    // Example: EXCLUDE [8] on a genre with members 7, 8 and 9 adds "(_id = 7 OR
                    // _id = 9)".
                    if (selection.length() > 0) selection.append(" OR ");
                    selection.append("(");
                    first = false;
                    while (!contentCursor.isAfterLast()) {
                        if (first) selection.append(" OR ");
                        String id = contentCursor.getString(contentCursor
                                .getColumnIndex(MediaStore.Audio.Media._ID));
                        selection.append(MediaStore.Audio.Media._ID).append(" = ").append(id);
                        contentCursor.moveToNext();
                        first = true;
                    }
                    selection.append(")");
                }
            }
        } finally {
            if (contentCursor != null) contentCursor.close();
        }
        // When no entry's member query returned rows, the single term keeps the selection valid.
        if (selection.length() == 0) {
            selection.append(MediaStore.Audio.Media._ID).append(" = -1");
        }
        return selection.toString();
    }

    /**
     * A null name yields null, so callers add no clause. Each escaped token becomes a substring
     * match, and the tokens are ORed in parentheses. Example: tokens "a" and "b" on title give
     * "(title LIKE '%a%' ESCAPE '\' OR title LIKE '%b%' ESCAPE '\')".
     */
    private static String buildLikeFilter(String name, String columnName) {
        StringBuilder selection = new StringBuilder();
        if (name == null) {
            return null;
        }
        String[] tokens = new LikePatternEscaper(name, true).getEscapedValues();
        for (int i = 0; i < tokens.length; i++) {
            if (selection.length() > 0) {
                selection.append(" OR ");
            } else {
                selection.append("(");
            }
            String token = tokens[i];
            // The Java literal '\\' puts one backslash into the SQL, which is the escape character
            // the LIKE clause declares.
            selection.append(columnName).append(" LIKE '%").append(token).append("%' ESCAPE '\\'");
        }
        selection.append(")");
        return selection.toString();
    }

    /**
     * Returns false and adds nothing when the cursor has no rows; otherwise it visits the
     * positions in the order sortCursorPositions returns for this sort order. The output order
     * therefore follows that list, not the cursor's own row order.
     */
    private boolean collectIds(Cursor contentCursor, String sortOrder) {
        boolean ret = false;
        if (contentCursor.moveToFirst()) {
            List<Integer> positions = LanguageUtil.sortCursorPositions(contentCursor,
                    sortOrder);

            ListIterator<Integer> iter = positions
                    .listIterator(0);
            while (iter.hasNext()) {
                // Each id is read from the _id column at the listed position.
                contentCursor.moveToPosition(iter.next());
                String id = contentCursor.getString(contentCursor
                        .getColumnIndex("_id"));
                // Ids are stored as strings, so the result looks like ["12","40"] rather than
                // holding numbers.
                idList.put(id);
            }
            ret = true;
        }
        return ret;
    }
}
