/*
 * Builds one page of device images as a JSON string. getPhotoList queries the media store for
 * images, optionally narrowed by search terms, and hands the cursor to buildPhotoPage.
 * buildPhotoPage reorders the rows with LanguageUtil.sortCursorPositions, finds the anchor image,
 * picks a slice by the signed count and turns each row into JSON with buildPhoto.
 * buildPhotoListJson then adds the page flags and the totalCount that buildPhotoPage set, and the
 * cursor is closed only after that string is built.
 */
package com.sec.pcw.service.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.util.ArrayList;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
public final class PhotoList
{
    private static final String TAG = "mfl_APIGetPhotoListById";

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    private final boolean mediaScan = false;
    private final ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
    /**
     * Number of images matching the query; buildPhotoPage sets it and buildPhotoListJson reads it.
     * A null or empty cursor leaves it unchanged.
     */
    private int totalCount = 0;

    public
    String getPhotoList(int id, int count, int order, String searchString) {
        Cursor cursor = null;
        String sortOrder = Common.photoSortOrder(order);
        try{
            StringBuilder searchQueryWhere = new StringBuilder();
            String WHERE_CLAUSE_FORMAT="_display_name LIKE ?  ESCAPE '\\'";
            // Every query excludes images whose display name, in upper case, ends in DCF.
            searchQueryWhere.append("UPPER(_display_name) NOT LIKE '%DCF'");
            ArrayList<String> selectionArgs = new ArrayList<>();

            if (searchString == null) {
                cursor = contentResolver.query(Common.imagesUri, Common.imageColumns, searchQueryWhere.toString(), null, sortOrder);
            } else {
                DebugLog.logDebug("ContentPlugin", "Search Query Filter Exist" + searchString);
                final LikePatternEscaper escaper = new LikePatternEscaper(searchString, false);
                String[] mArgs = escaper.getEscapedValues();

                // The OR terms are wrapped in parentheses so the AND applies to the whole group;
                // e.g. two search values give "UPPER(_display_name) NOT LIKE '%DCF' AND
                // (_display_name LIKE ? ... OR _display_name LIKE ? ...)" with %value% arguments.
                searchQueryWhere.append(" AND (");
                for (int i = 0; i < mArgs.length; i++) {
                    DebugLog.logDebug("ContentPlugin", "Search String" + mArgs[i]);
                    if (i > 0) {
                        searchQueryWhere.append(" OR ");
                    }
                    searchQueryWhere.append(WHERE_CLAUSE_FORMAT);
                    selectionArgs.add("%" + mArgs[i] + "%");
                }
                searchQueryWhere.append(")");
                cursor = contentResolver.query(Common.imagesUri, Common.imageColumns,
                        searchQueryWhere.toString(), selectionArgs.toArray(new String[selectionArgs.size()]),
                        sortOrder);
            }
            // The page is built while the cursor is still open; the finally block closes it after
            // buildPhotoPage returns.
            return buildPhotoPage(cursor, id, count, sortOrder);
        } finally {
            if(null != cursor) {
                cursor.close();
            }
        }
    }

    private
    String buildPhotoPage(Cursor cursor, int id, int count, String sortOrder) {
        int startPos = 0,
                endPos = 0;
        JSONArray photos = new JSONArray();

        // A null or empty cursor gives an empty page marked as both first and last.
        if(cursor != null
                && cursor.moveToFirst()) {
            totalCount = cursor.getCount();
            int index = 0,
                    anchorIndex = -1;

            // Find the position corresponding to the anchorId.
            ArrayList<Integer> positionsArrayList = LanguageUtil.sortCursorPositions(cursor, sortOrder);
            ListIterator iter = positionsArrayList.listIterator(0);
            // After a match, nextIndex is one past it, so anchorIndex is the match's position in
            // the sorted list; if no id matches, anchorIndex stays -1 and paging starts from the
            // first image.
            while(iter.hasNext()) {
                int cursorPosition = (int) iter.next();
                cursor.moveToPosition(cursorPosition);
                int imageId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
                if(imageId == id) {
                    index = iter.nextIndex();
                    anchorIndex = index - 1;
                    break;
                }
                cursor.moveToNext();
            }

            // Positive counts page forward from after the anchor, clamped to totalCount; e.g. with
            // 10 images, an anchor at 7 and count 5 give positions 8 and 9. Zero or negative
            // counts end just before the anchor and start |count| earlier, but not below 0; e.g.
            // an anchor at 7 with count -3 gives positions 4 to 6. A count of 0 yields an empty
            // page.
            if(count > 0) {
                if(anchorIndex >= 0) {
                    startPos = anchorIndex + 1;
                    endPos = (startPos + count < totalCount) ? (startPos + count) : totalCount;
                } else {
                    startPos = 0;
                    endPos = (count < totalCount) ? count : totalCount;
                }
            } else {
                if(anchorIndex >= 0) {
                    endPos = anchorIndex;
                    startPos = (anchorIndex + count > 0) ? (anchorIndex + count) : 0;
                } else {
                    // Without an anchor, a backward request returns the first |count| images, or
                    // all of them once |count| reaches totalCount.
                    if(Math.abs(count) < totalCount) {
                        startPos = 0;
                        endPos = Math.abs(count);
                    } else {
                        startPos = 0;
                        endPos = totalCount;
                    }
                }
            }

            // The iterator restarts at startPos in the sorted positions, so each JSON index is the
            // image's sorted position, not its cursor row.
            iter = positionsArrayList.listIterator(startPos);
            for(int i = startPos; i < endPos; i++) {
                cursor.moveToPosition((int) iter.next());
                JSONObject photoObject = buildPhoto(cursor, i);
                photos.put(photoObject);
                cursor.moveToNext();
            }

            return buildPhotoListJson(
                    photos,
                    startPos == 0,
                    endPos == totalCount);
        } else {
            return buildPhotoListJson(photos, true, true);
        }
    }

    /**
     * Reads the cursor's current row, so the caller must position it first; a JSON failure is
     * logged and the partial object is returned.
     */
    private static
    JSONObject buildPhoto(Cursor mImageCursor, int mImageCursorIndex) {
        JSONObject photo = new JSONObject();
        try {
            photo.put("index", mImageCursorIndex);
            photo.put("id", mImageCursor.getInt(mImageCursor
                    .getColumnIndex(BaseColumns._ID)));
            photo.put("uri", MediaUrls.toDownloadPath(mImageCursor
                    .getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATA))));
            // The thumbnail link is built from the image id, while uri comes from the file path in
            // DATA.
            photo.put("thumbnailUri", "v1/images/thumbnail/" + mImageCursor
                    .getInt(mImageCursor.getColumnIndex(BaseColumns._ID)));
            // MediaStore stores DATE_TAKEN in milliseconds, so dividing by 1000 gives seconds,
            // matching DATE_ADDED and DATE_MODIFIED.
            photo.put("recordedDate",
                    mImageCursor.getLong(mImageCursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN)) / 1000);
            photo.put("createdDate", mImageCursor.getLong(mImageCursor
                    .getColumnIndex(MediaStore.Images.Media.DATE_ADDED)));
            photo.put("title", mImageCursor.getString(mImageCursor
                    .getColumnIndex(MediaStore.Images.Media.TITLE)));
            photo.put("fileName", mImageCursor.getString(mImageCursor
                    .getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)));
            photo.put("size", mImageCursor.getLong(mImageCursor
                    .getColumnIndex(MediaStore.Images.Media.SIZE)));
            photo.put("orientation", mImageCursor.getInt(mImageCursor
                    .getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
            photo.put("mtime", mImageCursor.getLong(mImageCursor
                    .getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED)));
            photo.put("height", mImageCursor.getInt(mImageCursor
                    .getColumnIndex(MediaStore.Images.Media.HEIGHT)));
            photo.put("width", mImageCursor.getInt(mImageCursor
                    .getColumnIndex(MediaStore.Images.Media.WIDTH)));
            photo.put("mimeType",
                    mImageCursor.getString(mImageCursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)));
        } catch (JSONException je) {
            if(logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG, "::buildPhoto:" + je.getMessage());
            }
        }
        return photo;
    }

    /**
     * mediaScan is always false in this class; Common.putMediaRevisions adds its fields to the
     * same object before it is serialized.
     */
    private
    String buildPhotoListJson(JSONArray photos, boolean isFirstPage, boolean isLastPage) {
        JSONObject photoPage = new JSONObject();
        try {
            photoPage.put("images", photos);
            photoPage.put("totalCount", totalCount);
            photoPage.put("isFirstpage", isFirstPage);
            photoPage.put("isLastpage", isLastPage);
            photoPage.put("mediaScan", mediaScan);
            Common.putMediaRevisions(photoPage);
        } catch (JSONException je) {
            if(logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG, "::toJSONStringGetPhotoList:" + je.getMessage());
            }
        }
        return photoPage.toString();
    }

}
