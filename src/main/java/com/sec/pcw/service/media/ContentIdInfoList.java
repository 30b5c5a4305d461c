/*
 * Answers paged content-listing requests by turning JSON include/exclude filters and an optional
 * search text into SQL selections over Android MediaStore tables or a document store, querying
 * them through the ContentResolver, and writing one window of rows as a JSON string.
 * getContentIdInfoList picks a branch by media type and combines clauses from buildItemFilter,
 * buildLikeFilter, buildNestedFilter or the two genre builders. It then hands the cursor to
 * buildPage, which orders positions, finds the requested id, cuts a window from count and padding,
 * and writes each row. Thumbnail paths come from three per-instance maps that are filled from
 * MediaStore on first use and reused by later calls on the same object. Any exception inside the
 * request yields the literal string "ERROR".
 */
package com.sec.pcw.service.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint's UseSparseArrays check is suppressed for the three Integer-keyed HashMap caches below.
 */
@SuppressLint("UseSparseArrays")
public final class ContentIdInfoList {
    /**
     * Gates the log calls in this class: a message is written only when this level's value is at
     * or below the matching android.util.Log priority, ERROR for request failures and VERBOSE for
     * JSON-building failures.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    /**
     * Resolved once per instance from the application object in the service registry; every query
     * in this class goes through it.
     */
    private final ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
    /**
     * Album id to album_art path, loaded in one query on the first getAlbumArt call and kept for
     * the life of this object; it stays null if that query finds no rows, so the next call queries
     * again.
     */
    private Map<Integer, String> albumArtCache;
    /**
     * Video id to thumbnail file path, filled from the video thumbnails table on first use; set to
     * an empty map when that table has no rows, so it is not reloaded.
     */
    private Map<Integer, String> videoThumbCache;
    /**
     * Image id to thumbnail file path, loaded and marked as loaded the same way as
     * videoThumbCache.
     */
    private Map<Integer, String> photoThumbCache;

    /**
     * Returns a JSON page string or "ERROR". Blank filter arguments count as absent, and with
     * neither filterObject nor filterList there is nothing to select, so ERROR is returned before
     * any query. filterObject is a {"status","items"} object, filterList an array of
     * {"id","status","items"} entries naming rows inside a parent, and filter a search text. A
     * type matching none of the branches leaves the result as ERROR.
     */
    public final String getContentIdInfoList(int id, int count, String type, String filterObject
     , String filterList, int sort, String filter, int padding) {

        String result = "ERROR";

        if (StringUtils.isBlank(filterObject))
            filterObject = null;
        if (StringUtils.isBlank(filterList))
            filterList = null;
        if (StringUtils.isBlank(filter))
            filter = null;

        if (filterObject == null && filterList == null)
            return result;

        // Only one cursor is opened per call; the finally block closes it whichever branch ran or
        // failed.
        Cursor cursor = null;
        try {
            JSONObject objectFilter = null;
            JSONArray listFilter = null;
            if (filterObject != null)
                objectFilter = new JSONObject(filterObject);
            if (filterList != null)
                listFilter = new JSONArray(filterList);
            // SONG, IMAGE, CLIP and DOC query only when filterObject is given and ignore
            // filterList; without it the cursor stays null and buildPage returns an empty page
            // flagged as both first and last.
            if ("SONG".equalsIgnoreCase(type)) {
                // Audio branches start from is_music = 1 and AND further clauses onto it.
                String selection = "is_music = 1";
                String orderBy = Common.trackSortOrder(sort);
                if (objectFilter != null) {
                    // Example: {"status":"INCLUDE","items":[3,7]} with a search text gives
                    // is_music = 1 AND (_id = 3 OR _id = 7) AND a title LIKE group.
                    String tempSelection = buildItemFilter(objectFilter, "_id");
                    String likeSelection = buildLikeFilter(filter, "title");
                    if (tempSelection != null) {
                        selection = selection + " AND " + tempSelection;
                    }
                    if (likeSelection != null) {
                        selection = selection + " AND " + likeSelection;
                    }
                    cursor = contentResolver.query(Common.audioUri, Common.audioColumns,
                     selection, null, orderBy);
                }
                // Type code 0 makes buildPage attach album art as each row's thumbnail.
                result = buildPage(cursor, id, count, padding, 0, orderBy);
            } else if ("ALBUM".equalsIgnoreCase(type)) {
                String orderBy = Common.trackSortOrder(sort);
                String selection = "is_music = 1";
                if (objectFilter != null) {
                    // Tracks are matched on album_id here, so the item list names whole albums
                    // rather than single tracks.
                    String tempSelection = buildItemFilter(objectFilter, "album_id");
                    String likeSelection = buildLikeFilter(filter, "album");
                    if (tempSelection != null) {
                        selection = selection + " AND " + tempSelection;
                    }
                    if (likeSelection != null) {
                        selection = selection + " AND " + likeSelection;
                    }
                }
                // filterList entries pick tracks inside an album; alone they are ANDed in
                // parentheses onto is_music = 1, and with an object filter they are ORed onto the
                // existing selection.
                if (listFilter != null) {
                    if (objectFilter == null) {
                        selection = selection + " AND (" + buildNestedFilter(listFilter, "album_id") + ")";
                    } else if (selection != null) {
                        selection = selection + " OR " + buildNestedFilter(listFilter, "album_id");
                    }
                }
                cursor = contentResolver.query(Common.audioUri,
                Common.audioColumns, selection, null, orderBy);
                result = buildPage(cursor, id, count, padding, 0, orderBy);
            } else if ("ARTIST".equalsIgnoreCase(type)) {
                String orderBy = Common.trackSortOrder(sort);
                String selection = "is_music = 1";
                if (objectFilter != null) {
                    // Same composition as the ALBUM branch, keyed on artist_id and searching the
                    // artist column.
                    String tempSelection = buildItemFilter(objectFilter, "artist_id");
                    String likeSelection = buildLikeFilter(filter, "artist");
                    if (tempSelection != null) {
                        selection = selection + " AND " + tempSelection;
                    }
                    if (likeSelection != null) {
                        selection = selection + " AND " + likeSelection;
                    }
                }
                if (listFilter != null) {
                    if (objectFilter == null) {
                        selection = selection + " AND (" + buildNestedFilter(listFilter, "artist_id") + ")";
                    } else if (selection != null) {
                        selection = selection + " OR " + buildNestedFilter(listFilter, "artist_id");
                    }
                }
                cursor = contentResolver.query(Common.audioUri,
                Common.audioColumns, selection, null, orderBy);
                result = buildPage(cursor, id, count, padding, 0, orderBy);
            } else if ("GENRE".equalsIgnoreCase(type)) {
                String orderBy = Common.trackSortOrder(sort);
                String selection = "is_music = 1";
                if (objectFilter != null) {
                    // Genre membership is not read from a column of the audio table here, so
                    // buildGenreFilter resolves the chosen genres to their member track ids first;
                    // the search text applies to the genre name, not the track.
                    String tempSelection = buildGenreFilter(objectFilter, filter);
                    if (tempSelection != null) {
                        selection = selection + " AND " + tempSelection;
                    }
                }
                if (listFilter != null) {
                    // Each list entry is likewise expanded into explicit track ids by querying
                    // that genre's members.
                    String tempSelection = buildGenreMembersFilter(listFilter);
                    if (objectFilter == null) {
                        selection = selection + " AND (" + tempSelection + ")";
                    } else if (selection != null) {
                        selection = selection + " OR " + tempSelection;
                    }
                }
                cursor = contentResolver.query(Common.audioUri,
                Common.audioColumns, selection, null, orderBy);
                result = buildPage(cursor, id, count, padding, 0, orderBy);
            } else if ("IMAGE".equalsIgnoreCase(type)) {
                String orderBy = Common.photoSortOrder(sort);
                String selection = null;
                if (objectFilter != null) {
                    String tempSelection = buildItemFilter(objectFilter, "_id");
                    String likeSelection = buildLikeFilter(filter, "_display_name");
                    if (tempSelection != null) {
                        if (likeSelection != null) {
                            selection = tempSelection + " AND " + likeSelection;
                        } else {
                            selection = tempSelection;
                        }
                    } else {
                        selection = likeSelection;
                    }
                    if (selection != null) {
                        // Drops images whose display name ends in DCF, compared case-insensitively
                        // through UPPER; the clause is added even when no other clause exists.
                        selection = selection + " AND UPPER(_display_name) NOT LIKE '%DCF'";
                    } else {
                        selection = "UPPER(_display_name) NOT LIKE '%DCF'";
                    }
                    cursor = contentResolver.query(Common.imagesUri,
                    Common.imageColumns, selection, null, orderBy);
                }
                // Type code 1 adds an image thumbnail path and the orientation column to each row.
                result = buildPage(cursor, id, count, padding, 1, orderBy);
            } else if ("CLIP".equalsIgnoreCase(type)) {
                String orderBy = Common.fileSortOrder(sort);
                String selection = null;
                if (objectFilter != null) {
                    String tempSelection = buildItemFilter(objectFilter, "_id");
                    String likeSelection = buildLikeFilter(filter, "_display_name");
                    if (tempSelection != null) {
                        if (likeSelection != null) {
                            selection = tempSelection + " AND " + likeSelection;
                        } else {
                            selection = tempSelection;
                        }
                    } else {
                        selection = likeSelection;
                    }
                    cursor = contentResolver.query(Common.videosUri,
                    Common.videoColumns, selection, null, orderBy);
                }
                // Type code 2 attaches a video thumbnail path to each row.
                result = buildPage(cursor, id, count, padding, 2, orderBy);
            } else if ("DOC".equalsIgnoreCase(type)) {
                String orderBy = Common.videoSortOrder(sort);
                String selection = null;
                if (objectFilter != null) {
                    // Documents are matched on source_media_id instead of _id.
                    String tempSelection = buildItemFilter(objectFilter, "source_media_id");
                    String likeSelection =  buildLikeFilter(filter, "_display_name");
                    if (tempSelection != null) {
                        if (likeSelection != null) {
                            selection = tempSelection + " AND " + likeSelection;
                        } else {
                            selection = tempSelection;
                        }
                    } else {
                        selection = likeSelection;
                    }
                    // A null projection returns every column, and buildPage then reads _id,
                    // _display_name, _data, date_modified and _size by name.
                    cursor = contentResolver.query(ASPMediaStore.Documents.Media.CONTENT_URI, null,
                     selection, null, orderBy);
                }
                // Type code 3 falls to the default case, so document rows carry no thumbnailUri.
                result = buildPage(cursor, id, count, padding, 3, orderBy);
            }
        } catch (Exception e) {
            // JSON parse errors, missing keys such as status or items, and query or cursor
            // failures all end up here and turn the result into ERROR.
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError("mfl_APIGetContentIdInfoList", "::run:", e);
            }
            result = "ERROR";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Turns {"status","items"} into a parenthesised clause on field: INCLUDE ORs equalities, so
     * items [3,7] on _id give "(_id = 3 OR _id = 7)"; EXCLUDE ANDs inequalities, giving "(_id <> 3
     * AND _id <> 7)". A missing status or items key throws from getString or getJSONArray, and
     * callers let it propagate.
     */
    private static String buildItemFilter(JSONObject filter, String field) throws Exception {
        StringBuilder selection = new StringBuilder();
        JSONArray items = filter.getJSONArray("items");
        String status = filter.getString("status");

        selection.append("(");
        if ("INCLUDE".equalsIgnoreCase(status)) {
            // An empty INCLUDE list yields "(field = -1)", so including nothing still produces a
            // clause instead of dropping the filter.
            if (items.length() <= 0) {
                selection.append(field).append(" = -1)");
                return selection.toString();
            }
            for (int i = 0; i < items.length(); i++) {
                int id = items.getInt(i);
                // The builder already holds "(", so a length above 1 means an earlier term exists
                // and needs a separator.
                if (selection.length() > 1) {
                    selection.append(" OR ");
                }
                selection.append(field).append(" = ").append(id);
            }
        } else if ("EXCLUDE".equalsIgnoreCase(status)) {
            // An empty EXCLUDE list excludes nothing, so null is returned and callers leave their
            // selection unchanged.
            if (items.length() <= 0) {
                return null;
            }
            for (int i = 0; i < items.length(); i++) {
                int id = items.getInt(i);
                if (selection.length() > 1) {
                    selection.append(" AND ");
                }
                selection.append(field).append(" <> ").append(id);
            }
        }
        selection.append(")");

        return selection.toString();
    }
    /**
     * Builds a clause from [{"id","status","items"}] entries, each naming a parent by id and rows
     * inside it, with entries joined by OR. Example on album_id:
     * {"id":5,"status":"INCLUDE","items":[11,12]} gives "((album_id = 5 AND _id = 11) OR (album_id
     * = 5 AND _id = 12))"; with EXCLUDE the pairs use _id <> and are joined by AND.
     */
    private static String buildNestedFilter(JSONArray filter, String field) throws Exception {
        StringBuilder selection = new StringBuilder();

        // An empty array returns "field = -1" without parentheses; the callers wrap it or OR it on
        // themselves.
        if (filter.length() <= 0) {
            selection.append(field).append(" = -1");
        } else {
            for (int idx = 0; idx < filter.length(); idx++) {
                JSONObject object = filter.getJSONObject(idx);
                int id = object.getInt("id");
                String status = object.getString("status");
                JSONArray items = object.getJSONArray("items");

                if (selection.length() > 0) {
                    selection.append(" OR ");
                }
                selection.append("(");
                if ("INCLUDE".equalsIgnoreCase(status)) {
                    // An empty INCLUDE list closes its group as "(field = -1)" and returns at
                    // once, so entries after it in the array are not added.
                    if (items.length() <= 0) {
                        selection.append(field).append(" = -1)");
                        return selection.toString();
                    }
                    boolean loop = false;
                    for (int i = 0; i < items.length(); i++) {
                        int itemId = items.getInt(i);
                        if (loop) {
                            selection.append(" OR ");
                        }
                        loop = true;
                        selection.append("(");
                           selection.append(field).append(" = ").append(id);
                           selection.append(" AND ");
                           selection.append("_id = ").append(itemId);
                        selection.append(")");
                    }
                } else if ("EXCLUDE".equalsIgnoreCase(status)) {
                    // An empty EXCLUDE list keeps the whole parent, "(field = id)".
                    if (items.length() <= 0) {
                        selection.append(field).append(" = ").append(id);
                    }
                    boolean loop = false;
                    for (int i = 0; i < items.length(); i++) {
                        int itemId = items.getInt(i);
                        if (loop) {
                            selection.append(" AND ");
                        }
                        loop = true;
                        selection.append("(");
                           selection.append(field).append(" = ").append(id);
                           selection.append(" AND ");
                           selection.append("_id <> ").append(itemId);
                        selection.append(")");
                    }
                }
                selection.append(")");

            }
        }

        return selection.toString();
    }

    /**
     * Turns the genres chosen by an item filter on genre _id, plus an optional LIKE on the genre
     * name, into the _id values of their member tracks, ORed as "(_id = 11 OR _id = 12)". One
     * member query runs per matching genre. When no genre matches, or the matching genres have no
     * members, it returns "_id = -1".
     */
    private String buildGenreFilter(JSONObject filter, String likeFilter) throws Exception {
        Cursor cursor = null;
        Cursor cursorMember = null;
        StringBuilder selection = new StringBuilder();

        try {
            String tempSelection = buildItemFilter(filter, "_id");
            String likeSelection = buildLikeFilter(likeFilter, "name");
            // Combines the two optional clauses; if both are null the genre query runs with a null
            // selection, which returns every genre, and each one is expanded.
            if (likeSelection != null) {
                if (tempSelection != null) {
                    likeSelection = tempSelection + " AND " + likeSelection;
                }
            } else {
                likeSelection = tempSelection;
            }
            cursor = contentResolver.query(Common.genresUri, Common.playlistColumns,
             likeSelection, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                selection.append("_id = -1");
                return selection.toString();
            }

            selection.append("(");
            while (!cursor.isAfterLast()) {
                // The members URI is built for the external volume from the genre's own _id.
                Uri contentUri = MediaStore.Audio.Genres.Members.getContentUri(
                 "external", cursor.getInt(cursor.getColumnIndex("_id")));

                cursorMember = contentResolver.query(contentUri, new String[]{"_id"},
                     null, null, null);
                if (cursorMember != null && cursorMember.moveToFirst()) {
                    while (!cursorMember.isAfterLast()) {
                        // A length above 1 means an id already follows the opening parenthesis.
                        if (selection.length() > 1) {
                            selection.append(" OR ");
                        }
                        String id = cursorMember.getString(cursorMember.getColumnIndex("_id"));
                        selection.append("_id = ").append(id);
                        cursorMember.moveToNext();
                    }
                    cursorMember.close();
                }
                cursor.moveToNext();
            }
            // Only "(" was written, meaning none of the genres had members.
            if (selection.length() <= 1) {
                return "_id = -1";
            }
            selection.append(")");
            return selection.toString();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (cursorMember != null) {
                cursorMember.close();
            }
        }
    }

    /**
     * For each {"id", "status", "items"} entry, reads that genre's members that pass the item
     * filter. All returned ids are ORed into "(_id = a OR _id = b) OR (...)". An empty top-level
     * array yields "_id = -1"; an empty INCLUDE list ORs in "_id = -1" and ends the list, and an
     * empty EXCLUDE list selects all members of its genre.
     */
    private String buildGenreMembersFilter(JSONArray filter) throws Exception {
        Cursor subCursor = null;
        StringBuilder selection = new StringBuilder();
        StringBuilder subSelection = new StringBuilder();

        try {
            if (filter.length() <= 0) {
                selection.append("_id = -1");
                return selection.toString();
            }

            for (int i = 0; i < filter.length(); i++) {
                JSONObject object = filter.getJSONObject(i);
                String status = object.getString("status");
                JSONArray items = object.getJSONArray("items");

                // Each entry's id is a genre id; its members on the external volume are queried
                // below with this entry's own sub-selection.
                Uri contentUri = MediaStore.Audio.Genres.Members.getContentUri("external",
                 object.getInt("id"));

                // build temp selection query for nested category
                if ("INCLUDE".equalsIgnoreCase(status)) {
                    if (items.length() <= 0) {
                        return selection.append(selection.length() > 0 ? " OR " : "").append("_id = -1").toString();
                    }
                    boolean loop = false;
                    for (int j = 0; j < items.length(); j++) {
                        int id = items.getInt(j);
                        if (loop) {
                            subSelection.append(" OR ");
                        }
                        loop = true;
                        subSelection.append("_id = ").append(id);
                    }
                } else if ("EXCLUDE".equalsIgnoreCase(status)) {
                    boolean loop = false;
                    for (int j = 0; j < items.length(); j++) {
                        int id = items.getInt(j);
                        if (loop) {
                            subSelection.append(" AND ");
                        }
                        loop = true;
                        subSelection.append("_id <> ").append(id);
                    }
                }

                // get item ids of nested category
                if (subCursor != null) {
                    // Closes the previous entry's cursor before the variable is reused; the
                    // finally block closes only the last one.
                    subCursor.close();
                }
                // subSelection holds only this entry's terms on member _id, for example "_id = 11
                // OR _id = 12" for INCLUDE.
                subCursor = contentResolver.query(contentUri, new String[]{"_id"},
                 subSelection.toString(), null, null);
                // Cleared after each query so the next entry starts empty; without this its terms
                // would be appended to this entry's.
                subSelection.delete(0, subSelection.length());

                // build selection query with item ids for filtering query
                if (subCursor != null && subCursor.moveToFirst()) {
                    boolean loop = false;

                    // A genre whose query returns no rows adds nothing, so no empty "()" group is
                    // written.
                    if (selection.length() > 0) {
                        selection.append(" OR ");
                    }
                    selection.append("(");
                    while (!subCursor.isAfterLast()) {
                        if (loop) {
                            selection.append(" OR ");
                        }
                        loop = true;
                        String id = subCursor.getString(subCursor.getColumnIndex("_id"));
                        selection.append("_id = ").append(id);
                        subCursor.moveToNext();
                    }
                    selection.append(")");
                }
            }

            // If every entry produced no rows, "_id = -1" keeps the caller's "AND (...)" or "OR
            // ..." well formed.
            return selection.length() > 0 ? selection.toString() : "_id = -1";
        } finally {
            if (subCursor != null) {
                subCursor.close();
            }
        }
    }

    /**
     * Returns null when there is no search text. Otherwise each value from LikePatternEscaper
     * becomes a substring match on the named column, ORed in one group; for values a and b on
     * title: "(title LIKE '%a%' ESCAPE '\' OR title LIKE '%b%' ESCAPE '\')". The ESCAPE clause
     * makes SQLite treat a backslash in a value as marking the next character literal.
     */
    private static String buildLikeFilter(String likeFilter, String like) {
        StringBuilder selection = new StringBuilder();

        if (likeFilter == null) {
            return null;
        }

        LikePatternEscaper escaper = new LikePatternEscaper(likeFilter, true);
        String[] filters = escaper.getEscapedValues();

        for (int i = 0; i < filters.length; i++) {
            // The first value opens the group; each later one is preceded by OR.
            if (selection.length() > 0) {
                selection.append(" OR ");
            } else {
                selection.append("(");
            }
            selection.append(like)
             .append(" LIKE '%").append(filters[i]).append("%' ESCAPE '\\'");
        }
        selection.append(")");

        return selection.toString();
    }

    /**
     * Serializes one page: items for the window, count as the total row count of the query rather
     * than the page length, size as the summed _size of the page rows, and the first/last flags
     * under the keys isFirstpage and isLastpage. A JSONException is only logged, and the object is
     * returned with whatever keys were added.
     */
    private static String toContentListJson(JSONArray items, int count,
     long size, boolean isFirstPage, boolean isLastPage) {
        JSONObject json = new JSONObject();
        try {
            json.put("items", items);
            json.put("count", count);
            json.put("size", size);
            json.put("isFirstpage", isFirstPage);
            json.put("isLastpage", isLastPage);
        } catch (JSONException e) {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_APIGetContentIdInfoList",
                 "::toJSONStringContentList:" + e.getMessage());
            }
        }

        return json.toString();
    }

    /**
     * Cuts a window from the cursor around the row whose _id equals id and writes it as JSON. Row
     * order comes from the position list LanguageUtil.sortCursorPositions returns for the sort
     * string, and both the id search and the window use indexes into that list, not raw cursor
     * positions. type picks the thumbnail source: 0 album art, 1 photo, 2 video, any other value
     * none.
     */
    private String buildPage(Cursor cursor, int id, int count, int padding,int type, String sort)
     throws Exception {
        int start = 0;
        int end = 0;
        JSONArray items = new JSONArray();

        // A missing or empty cursor gives an empty page flagged as both first and last, with count
        // and size 0.
        if (cursor == null || !cursor.moveToFirst()) {
            return toContentListJson(items, 0, 0, true, true);
        }

        int dataCount = cursor.getCount();
        ArrayList<Integer> positions = LanguageUtil.sortCursorPositions(cursor, sort);
        ListIterator<Integer> dataIndex = positions.listIterator(0);
        // locate the requested id within the sorted order
        int posId = -1;
        while (dataIndex.hasNext()) {
            int cursorPos = dataIndex.next();
            cursor.moveToPosition(cursorPos);
            if (cursor.getInt(cursor.getColumnIndex("_id")) == id) {
                // nextIndex() has already moved past the match, so subtracting one gives its index
                // in the sorted list; posId stays -1 when id is not among the rows.
                posId = dataIndex.nextIndex() - 1;
                break;
            }
        }

        // Padding is used as a distance, so a negative value is taken by its magnitude.
        padding = (padding < 0) ? Math.abs(padding) : padding;

        // A positive count pages forward: rows from posId-padding up to but not including
        // posId+count, clamped to the data. With 10 rows, posId 4, count 3, padding 2: start 2,
        // end 7.
        if (count > 0) {
            if (posId >= 0) {
                end = (posId + count < dataCount) ? (posId + count) : dataCount;
                start = (posId - padding > 0) ? posId - padding : 0;
            } else {
                // If id was not found, padding is ignored and the first count rows are returned,
                // so count 3 gives rows 0 to 2.
                end = (count < dataCount) ? count : dataCount;
                start = 0;
            }
        } else if (count < 0) {
            // A negative count pages backward: |count| rows ending at posId plus padding rows
            // after it. With 10 rows, posId 4, count -3, padding 2: start 4-3+1 = 2, end 4+2+1 =
            // 7.
            if (posId >= 0) {
                start = (posId + count + 1 > 0) ? posId + count + 1 : 0;
                end = (posId + padding + 1 < dataCount) ? posId + padding + 1 : dataCount;
            } else {
                start = 0;
                end = (Math.abs(count) < dataCount) ? Math.abs(count) : dataCount;
            }
        } else {
            // A zero count returns every row.
            start = 0;
            end = dataCount;
        }

        int[] pages = { start, end };
        long size = 0;
        // The iterator starts at the window's first index in the sorted list, so each next() gives
        // the cursor position of the row with index i.
        dataIndex = positions.listIterator(pages[0]);
        for (int i = pages[0]; i < pages[1]; i++) {
            cursor.moveToPosition(dataIndex.next());
            // The page size is summed from the same _size column that is written for each row.
            size += cursor.getLong(cursor.getColumnIndex("_size"));

            JSONObject object = new JSONObject();
            // index is the row's place in the sorted order, not its cursor position.
            object.put("index", i);
            object.put("id", cursor.getString(cursor.getColumnIndex("_id")));
            object.put("fileName", cursor.getString(cursor.getColumnIndex("_display_name")));
            object.put("uri", MediaUrls.toDownloadPath(cursor.getString(cursor.getColumnIndex("_data"))));
            object.put("mtime", cursor.getLong(cursor.getColumnIndex("date_modified")));
            object.put("size", cursor.getLong(cursor.getColumnIndex("_size")));
            switch (type) {
                case 0:
                    // Album art is looked up by the track's album_id; an unknown album gives an
                    // empty path.
                    object.put("thumbnailUri",
                        MediaUrls.toDownloadPath(getAlbumArt(cursor.getInt(cursor.getColumnIndex("album_id")))));
                    break;
                case 1:
                    object.put("thumbnailUri",
                        MediaUrls.toDownloadPath(getPhotoThumbnail(cursor.getInt(cursor.getColumnIndex("_id")))));
                    // Only images carry orientation, read from the column of that name.
                    object.put("orientation", cursor.getInt(cursor.getColumnIndex("orientation")));
                    break;
                case 2:
                    object.put("thumbnailUri",
                        MediaUrls.toDownloadPath(getVideoThumbnail(cursor.getInt(cursor.getColumnIndex("_id")))));
                    break;
                default:
                    break;
            }
            items.put(object);
        }

        // isFirstpage is true when the window starts at row 0 and isLastpage when it reaches
        // dataCount; a page covering every row is both.
        return toContentListJson(items, dataCount, size, (pages[0] == 0), (pages[1] == dataCount));
    }

    /**
     * Loads every album's _id and album_art path once into albumArtCache, then answers from the
     * map; an album absent from the map or with a null path gives an empty string.
     */
    private String getAlbumArt(int albumId) {
        if (albumArtCache == null) {
            Cursor cursor = null;

            try {
                final String[] projection = new String[]{"_id", "album_art"};
                final Uri         uri     = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;

                cursor = contentResolver.query(uri, projection, null, null, null);
                // On an empty result the cache is left null and an empty path is returned, so each
                // later call repeats the query.
                if (cursor == null || !cursor.moveToFirst()) {
                    DebugLog.logWarning("mfl_APIGetContentIdInfoList", "cacheSongThumbList - cursor is null");
                    return "";
                }
                albumArtCache = new HashMap<Integer, String>(cursor.getCount());

                int idx1 = cursor.getColumnIndex("_id");
                int idx2 = cursor.getColumnIndex("album_art");
                while (!cursor.isAfterLast()) {
                    albumArtCache.put(cursor.getInt(idx1), cursor.getString(idx2));
                    cursor.moveToNext();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        String data = albumArtCache.get(albumId);
        if (data == null) {
            data = "";
        }
        return data;
    }

    /**
     * Looks up an image's thumbnail path in photoThumbCache, loading the whole thumbnails table
     * keyed on image_id on first use. On a miss, and only on API levels above GINGERBREAD_MR1, it
     * asks MediaStore to create a MINI_KIND thumbnail and then reads that thumbnail's _data by
     * image_id. Paths found this way are returned but not put in the cache.
     */
    private String getPhotoThumbnail(int id) {
        Cursor cursor = null;
        String data;

        if (photoThumbCache == null) {
            try {
                cursor = contentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                 null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    photoThumbCache = new HashMap<Integer, String>(cursor.getCount());
                    int idIndex = cursor.getColumnIndex("image_id");
                    int idData = cursor.getColumnIndex("_data");
                    while (!cursor.isAfterLast()) {
                        photoThumbCache.put(cursor.getInt(idIndex), cursor.getString(idData));
                        cursor.moveToNext();
                    }
                } else {
                    DebugLog.logError("mfl_APIGetContentIdInfoList", "getPhotoThumbnailForId - cursor is null");
                    // An empty map marks the table as loaded, so later misses go straight to the
                    // generate step instead of reloading.
                    photoThumbCache = new HashMap<Integer, String>();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        data = photoThumbCache.get(id);
        if (data == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            //Make the thumbnails
            try {
                // getThumbnail is called so the thumbnail row gets created; the Bitmap it returns
                // is discarded and the path is read from the table next.
                MediaStore.Images.Thumbnails.getThumbnail(contentResolver, id,
                        MediaStore.Images.Thumbnails.MINI_KIND, null);
                final String selection = "image_id = " + id;
                cursor = contentResolver.query(
                        MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                        null, selection, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    data =  cursor.getString(cursor.getColumnIndex("_data"));
                }
                else {
                    // If the row still cannot be read, an empty path is returned.
                    return "";
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        // Reached with null on a cache miss at older API levels or when _data was null; both
        // become an empty path.
        if (data == null) {
            data = "";
        }
        return data;
    }

    /**
     * Same scheme as getPhotoThumbnail for videos: videoThumbCache is keyed on video_id from the
     * video thumbnails table, and a miss on API levels above GINGERBREAD_MR1 creates a MINI_KIND
     * thumbnail and reads its _data by video_id.
     */
    private String getVideoThumbnail(int id) {
        Cursor cursor = null;
        String data;

        if (videoThumbCache == null) {
            try {
                cursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                 null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    videoThumbCache = new HashMap<Integer, String>(cursor.getCount());
                    int idIndex = cursor.getColumnIndex("video_id");
                    int idData = cursor.getColumnIndex("_data");
                    while (!cursor.isAfterLast()) {
                        videoThumbCache.put(cursor.getInt(idIndex), cursor.getString(idData));
                        cursor.moveToNext();
                    }
                } else {
                    DebugLog.logError("mfl_APIGetContentIdInfoList", "getVideoThumbnailForId - cursor is null");
                    videoThumbCache = new HashMap<Integer, String>();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        data = videoThumbCache.get(id);
        if (data == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            //Make the thumbnails
            try {
                MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id,
                        MediaStore.Video.Thumbnails.MINI_KIND, null);
                final String selection = "video_id = " + id;
                cursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                        null, selection, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                        data =  cursor.getString(cursor.getColumnIndex("_data"));
                }
                else {
                        return "";
                }
            } finally {
                if (cursor != null){
                    cursor.close();
                }
            }
        }

        // A null here, from a miss on older API levels or a null _data value, becomes an empty
        // path.
        if (data == null) {
            data = "";
        }
        return data;
    }
}
