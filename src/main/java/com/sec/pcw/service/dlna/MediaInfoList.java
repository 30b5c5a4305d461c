/*
 * Turns caller-supplied MediaStore row IDs into a JSON string of the form {"itemList": [...]} that
 * describes each music, photo or video item, with one static method per media type. Each method
 * builds an "_id in (?,?,...)" selection with one placeholder per ID and queries the external
 * MediaStore table. It maps each returned row to a JSONObject keyed by its id, then walks the
 * requested IDs so that the output follows the caller's order and skips IDs that have no row. A
 * null ID array or a failure before that walk gives an empty itemList, and a JSON string is still
 * returned.
 */
package com.sec.pcw.service.dlna;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.SparseArray;

import com.bridatix.asp.dws.MediaUrls;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.service.media.SongListBuilder;
import com.sec.pcw.service.media.VideoListBuilder;
import com.sec.pcw.util.DlnaUtils;

import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaInfoList {

    /**
     * Joins count question marks with commas, e.g. 3 gives "?,?,?" and 0 gives an empty string;
     * the count must equal the length of the selection-args array, because each ? binds one ID.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Album art is resolved through an album-id map loaded once per call, and the artist and album
     * names pass through UiUtils display helpers instead of being copied raw.
     */
    public static String getMusicInfoList(String[] IDs) {
        DlnaUtils.logInfo("DLNAW", "[getMusicInfoList]");
        DlnaUtils.logInfo("DLNAW", "\tIDs : " + Arrays.toString(IDs));

        JSONObject reqBody = new JSONObject();
        JSONArray arrayItems = new JSONArray();

        // With null IDs no query runs and the result is {"itemList":[]}.
        if (IDs != null) {
            Cursor cursor = null;
            try {
                Context context = DlnaUtils.getContext();
                ContentResolver resolver = context.getContentResolver();

                // The order matters: the loop below reads columns by their index 0 to 10 in this
                // array.
                String [] columns = new String[] { 
                    "_id",
                    MediaStore.Audio.AudioColumns.MIME_TYPE,
                    MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.SIZE,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    "composer",
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.AudioColumns.YEAR,
                    MediaStore.Audio.AudioColumns.ALBUM_ID,
                    MediaStore.Audio.AudioColumns.DATA,
                };

                // The IDs array is passed as selection args, so each ID is bound as a value rather
                // than spliced into the SQL text.
                String where = "_id in (" + placeholders(IDs.length) + ")";
                cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, where, IDs, null);

                HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
                if (cursor != null) {
                    // Loaded once before the loop, so each row costs a map lookup instead of its
                    // own query.
                    SparseArray<String> albumArtMap = SongListBuilder.loadAlbumArtMap(resolver);

                    while (cursor.moveToNext()) {
                        JSONObject item = new JSONObject();
                        // The id is read as a string so that it can be looked up later with the
                        // caller's own ID strings.
                        String id = cursor.getString(cursor.getColumnIndex(columns[0]));
                        item.put("mime_type", cursor.getString(cursor.getColumnIndex(columns[1])));
                        item.put("title", cursor.getString(cursor.getColumnIndex(columns[2])));
                        item.put("duration", cursor.getString(cursor.getColumnIndex(columns[3])));
                        item.put("size", cursor.getString(cursor.getColumnIndex(columns[4])));
                        item.put("artist", UiUtils.getDisplayArtist(context, cursor.getString(cursor.getColumnIndex(columns[5]))));
                        item.put("composer", cursor.getString(cursor.getColumnIndex(columns[6])));
                        item.put("album", UiUtils.getDisplayAlbum(context, cursor.getString(cursor.getColumnIndex(columns[7]))));
                        item.put("year", cursor.getString(cursor.getColumnIndex(columns[8])));
                        item.put("thumbnail", MediaUrls.toDownloadPath(albumArtMap.get(cursor.getInt(cursor.getColumnIndex(columns[9])))));
                        item.put("contentUrl", MediaUrls.toDownloadPath(cursor.getString(cursor.getColumnIndex(columns[10]))));

                        map.put(id, item);
                    }

                    // Request order wins over cursor order: for IDs ["12","5","99"] with no row
                    // for 99, the items for 12 and then 5 are emitted; a repeated ID emits the
                    // same object twice.
                    for (String id : IDs) {
                        JSONObject info = map.get(id);
                        if (info != null) {
                            arrayItems.put(info);
                        }
                    }

                    map.clear();
                }
            } catch (Exception e) {
                DlnaUtils.logException(MediaInfoList.class, e);
            } finally {
                // Closed in finally so that the cursor is released on both the normal path and the
                // exception path.
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        try {
            reqBody.put("itemList", arrayItems);
        } catch (JSONException e) {
            DlnaUtils.logException(MediaInfoList.class, e);
        }

        DlnaUtils.logInfo("DLNAW", "\tReturn\t" + reqBody.toString());

        return reqBody.toString();
    }

    /**
     * Same flow as getMusicInfoList, but for images: the thumbnail is a fixed route, and the
     * resolution is read from the file.
     */
    public static String getPhotoInfoList(String[] IDs) {
        DlnaUtils.logInfo("DLNAW", "[getPhotoInfoList]");
        DlnaUtils.logInfo("DLNAW", "\tIDs : " + Arrays.toString(IDs));

        JSONObject reqBody = new JSONObject();
        JSONArray arrayItems = new JSONArray();

        if (IDs != null) {
            Cursor cursor = null;
            try {
                Context context = DlnaUtils.getContext();
                ContentResolver resolver = context.getContentResolver();

                String [] columns = new String[] { 
                    "_id", 
                    MediaStore.Images.ImageColumns.MIME_TYPE,
                    MediaStore.Images.ImageColumns.TITLE,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.DATA,
                };

                String where = "_id in (" + placeholders(IDs.length) + ")";
                cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where , IDs, null);

                HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        JSONObject item = new JSONObject();
                        String id = cursor.getString(cursor.getColumnIndex(columns[0]));
                        // thumbnailUrl holds the DATA column, the file path; it feeds contentUrl
                        // and the resolution lookup, not the thumbnail.
                        String thumbnailUrl = cursor.getString(cursor.getColumnIndex(columns[5])); 

                        item.put("mime_type", cursor.getString(cursor.getColumnIndex(columns[1])));
                        item.put("title", cursor.getString(cursor.getColumnIndex(columns[2])));
                        item.put("size", cursor.getString(cursor.getColumnIndex(columns[3])));
                        item.put("date", cursor.getString(cursor.getColumnIndex(columns[4])));
                        // Thumbnail is a route built from the row id, e.g. id 42 gives
                        // "/v1/images/thumbnail/42".
                        item.put("thumbnail", "/v1/images/thumbnail/" + id);
                        // Unlike the music result, contentUrl here gets a leading "/".
                        item.put("contentUrl", "/" + MediaUrls.toDownloadPath(thumbnailUrl));
                        // The size lookup is skipped for an empty path, and a null result becomes
                        // "", so the resolution key is always present.
                        String resolution = TextUtils.isEmpty(thumbnailUrl) ? null : DlnaUtils.getImageSize(thumbnailUrl);
                        item.put("resolution", resolution != null ? resolution : "");

                        map.put(id, item);
                    }
                }

                // The walk sits outside the cursor null check; with a null cursor the map is empty
                // and nothing is appended.
                for (String id : IDs) {
                    JSONObject info = map.get(id);

                    if (info != null) {
                        arrayItems.put(info);
                    }
                }

                map.clear();
            } catch (Exception e) {
                DlnaUtils.logException(MediaInfoList.class, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        try {
            reqBody.put("itemList", arrayItems);
        } catch (JSONException e) {
            DlnaUtils.logException(MediaInfoList.class, e);
        }

        DlnaUtils.logInfo("DLNAW", "\tReturn\t" + reqBody.toString());

        return reqBody.toString();
    }

    /**
     * Same flow as getPhotoInfoList, but for videos: the resolution comes from the MediaStore
     * column, and caption info is added.
     */
    public static String getVideoInfoList(String[] IDs) {
        DlnaUtils.logInfo("DLNAW", "[getVideoInfoList]");
        DlnaUtils.logInfo("DLNAW", "\tIDs : " + Arrays.toString(IDs));

        JSONObject reqBody = new JSONObject();
        JSONArray arrayItems = new JSONArray();

        if (IDs != null) {
            Cursor cursor = null;
            try {
                Context context = DlnaUtils.getContext();
                ContentResolver resolver = context.getContentResolver();

                String [] columns = new String[] { 
                    "_id", 
                    MediaStore.Video.VideoColumns.MIME_TYPE,
                    MediaStore.Video.VideoColumns.TITLE,
                    MediaStore.Video.VideoColumns.RESOLUTION,
                    MediaStore.Video.VideoColumns.DURATION,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.DATA,
                };

                String where = "_id in (" + placeholders(IDs.length) + ")";
                cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, where, IDs, null);

                HashMap<String, JSONObject> map = new HashMap<String, JSONObject>();
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        JSONObject item = new JSONObject();
                        String id = cursor.getString(cursor.getColumnIndex(columns[0]));
                        // contentUrl holds the DATA file path; it feeds both the download URL and
                        // the caption lookup.
                        String contentUrl = cursor.getString(cursor.getColumnIndex(columns[7]));

                        item.put("mime_type", cursor.getString(cursor.getColumnIndex(columns[1])));
                        item.put("title", cursor.getString(cursor.getColumnIndex(columns[2])));
                        item.put("resolution", cursor.getString(cursor.getColumnIndex(columns[3])));
                        item.put("duration", cursor.getString(cursor.getColumnIndex(columns[4])));
                        item.put("size", cursor.getString(cursor.getColumnIndex(columns[5])));
                        item.put("date", cursor.getString(cursor.getColumnIndex(columns[6])));
                        // Thumbnail route built from the row id, e.g. id 7 gives
                        // "/v1/video/thumbnail/7".
                        item.put("thumbnail", "/v1/video/thumbnail/" + id);
                        item.put("contentUrl", "/" + MediaUrls.toDownloadPath(contentUrl));
                        // Caption info is derived from the video's file path by VideoListBuilder.
                        item.put("captionInfo", VideoListBuilder.getCaptionInfo(contentUrl));

                        map.put(id, item);
                    }

                    for (String id : IDs) {
                        JSONObject info = map.get(id);

                        if (info != null) {
                            arrayItems.put(info);
                        }
                    }

                    map.clear();
                }
            } catch (Exception e) {
                DlnaUtils.logException(MediaInfoList.class, e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        try {
            reqBody.put("itemList", arrayItems);
        } catch (JSONException e) {
            DlnaUtils.logException(MediaInfoList.class, e);
        }
        DlnaUtils.logInfo("DLNAW", "\tReturn\t" + reqBody.toString());

        return reqBody.toString();
    }
}
