/*
 * Answers a metadata-sync Info command with per-class media totals for one device. execute reads
 * the request's Items array and maps each Class value (Photo, Video, Music, Document) to that
 * device's content URI. It then runs one aggregate query per entry and appends an object with
 * Class, Count and SizeBytes to the Items array of a response whose Command is Info. A malformed
 * request or an unknown class raises SyncProtocolException, which ends the whole command with no
 * partial response. JSON build failures become RuntimeException.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InfoCommandHandler implements MetadataSyncHandler.SyncCommand {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;
    private int deviceId;
    private ContentResolver contentResolver;

    @Override
    public final JSONObject execute(JSONObject request, ContentResolver contentResolver, int deviceId,
                                    int expectedTransactionId) throws MetadataSyncHandler.SyncProtocolException {
        if (logLevel.value() <= Log.DEBUG) DebugLog.logDebug("mfl_InfoCommandHandler", "Processing Info command request");

        // Both values are stored in fields and overwritten on every call; the loop below reads
        // deviceId through the field.
        this.contentResolver = contentResolver;
        this.deviceId = deviceId;

        JSONObject response = new JSONObject();
        JSONArray items = new JSONArray();

        // The Items array is attached before it is filled. org.json keeps the reference, so the
        // later items.put calls still show up in the returned response.
        try {
            response.put("Command", "Info");
            response.put("Items", items);
        } catch (JSONException e) {
            throw new RuntimeException("Trouble building JSON response - couldn't add command and items fields");
        }

        JSONArray itemRequests = request.optJSONArray("Items");

        // A missing Items key, or one that is not an array, fails the command. An empty array is
        // accepted and yields an empty Items list.
        if (itemRequests == null) {
            throw new MetadataSyncHandler.SyncProtocolException("Invalid Info command - Items array required.");
        }

        for (int i = 0; i < itemRequests.length(); i++) {
            JSONObject itemRequest = itemRequests.optJSONObject(i);
            if (itemRequest == null) {
                throw new MetadataSyncHandler.SyncProtocolException("Invalid Info command - expected an object in the Items array");
            }

            // With a null fallback, optString returns null only when Class is absent. A non-string
            // value such as 5 becomes the string "5" and then fails the class match below.
            String mediaClass = itemRequest.optString("Class", null);
            if (mediaClass == null) {
                throw new MetadataSyncHandler.SyncProtocolException("Invalid Info command - each object in the "
                        + "Items array must have a Class field.");
            }

            JSONObject item = new JSONObject();
            try {
                item.put("Class", mediaClass);

                long count = 0;
                long sizeBytes = 0;
                final Uri contentUri;
                // Matching is case-sensitive, so "photo" falls through to the null URI and the
                // command fails.
                if (mediaClass.equals("Photo")) {
                    contentUri = ASPMediaStore.Images.Media.getContentUriForDevice(this.deviceId);
                } else if (mediaClass.equals("Video")) {
                    contentUri = ASPMediaStore.Video.Media.getContentUriForDevice(this.deviceId);
                } else if (mediaClass.equals("Music")) {
                    contentUri = ASPMediaStore.Audio.Media.getContentUriForDevice(this.deviceId);
                } else if (mediaClass.equals("Document")) {
                    contentUri = ASPMediaStore.Documents.Media.getContentUriForDevice(this.deviceId);
                } else {
                    contentUri = null;
                }

                // This is thrown outside the JSONException handler, so it reaches the caller and
                // discards items already built.
                if (contentUri == null) {
                    throw new MetadataSyncHandler.SyncProtocolException("Invalid media class in Info command");
                }

                // get the count and sum
                final String sortOrder = "total(_size)"; // summing file sizes
                final String groupBy = "count(*)";       // also getting a count

                // Despite their names, sortOrder and groupBy are the two projected aggregate
                // expressions. The query has no selection, so it covers every row of the class for
                // this device and returns a single row.
                final String[] projection = new String[] { sortOrder, groupBy };
                final String selection = null;
                final String[] selectionArgs = null;

                Cursor infoCursor = contentResolver.query(contentUri, projection, selection, selectionArgs, null);

                // If the query returns null or no row, Count and SizeBytes stay 0. The column
                // lookups use the same expression strings as the projection, because unaliased
                // result columns are named by their expression text.
                if (infoCursor != null && infoCursor.moveToFirst()) {
                    int sizeBytesColumn = infoCursor.getColumnIndexOrThrow(sortOrder);
                    sizeBytes = infoCursor.getLong(sizeBytesColumn);

                    int countColumn = infoCursor.getColumnIndexOrThrow(groupBy);
                    count = infoCursor.getLong(countColumn);
                }

                if (infoCursor != null) {
                    infoCursor.close();
                }

                // For three photos of 100, 200 and 300 bytes, the item is {Class: Photo, Count: 3,
                // SizeBytes: 600}.
                item.put("Count", count);
                item.put("SizeBytes", sizeBytes);
            } catch (JSONException e) {
                throw new RuntimeException("Trouble building JSON response - couldn't add class, count, and sizeBytes fields");
            }

            items.put(item);
        }

        return response;
    }
}
