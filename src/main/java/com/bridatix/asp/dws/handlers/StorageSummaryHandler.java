/*
 * Reports, for each media kind, the total byte size and item count from a content provider plus
 * the storage directory path. handle puts empty music, photo, video and document objects into one
 * root object, then fills each one through putMediaStats, which runs an aggregate query on that
 * kind's content URI. The static count methods return only the summed size for images, audio or
 * video. A JSON error becomes an HttpException.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.util.JsonEntity;
import com.bridatix.storage.StorageHelper;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.json.JSONException;
import org.json.JSONObject;

public final class StorageSummaryHandler implements HttpRequestHandler {
    @Override
    public void handle(HttpRequest httpRequest, HttpResponse httpResponse, HttpContext httpContext) throws HttpException, IOException {
        JsonEntity entity;
        try {
            JSONObject root = new JSONObject();

            JSONObject music = new JSONObject();
            // The child is added before it is filled. org.json keeps the reference, so the values
            // put later still appear in the output.
            root.put("music", music);

            JSONObject photo = new JSONObject();
            root.put("photo", photo);

            JSONObject video = new JSONObject();
            root.put("video", video);

            JSONObject document = new JSONObject();
            root.put("document", document);

            putMediaStats(music, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, StorageHelper.getMusicDir(false));
            putMediaStats(photo, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, StorageHelper.getPhotoDir(false));
            putMediaStats(video, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, StorageHelper.getVideoDir(false));

            // Documents come from the app's own document store, not from MediaStore.
            putMediaStats(document, ASPMediaStore.Documents.Media.CONTENT_URI, StorageHelper.getDocumentsDir());

            entity = new JsonEntity(root);
        } catch (JSONException e) {
            throw new HttpException("Trouble building json response", e);
        }
        httpResponse.setEntity(entity);
    }

    /**
     * Sums _size over all external images; the getPhotoDir result is not used.
     */
    public static long countImages() {
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        StorageHelper.getPhotoDir();
        return sumSize(uri);
    }

    /**
     * Unlike putMediaStats, this sums every external audio row, not only music. The getMusicDir
     * result is discarded.
     */
    public static long countAudio() {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        StorageHelper.getMusicDir();
        return sumSize(uri);
    }

    /**
     * Sums _size over all external videos; the getVideoDir result is discarded.
     */
    public static long countVideos() {
        Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        StorageHelper.getVideoDir();
        return sumSize(uri);
    }

    /**
     * Writes size and count only when the query returns a row, but always writes path. Example:
     * three photos of 100, 200 and 300 bytes give a size of 600 and a count of 3.
     */
    private static void putMediaStats(JSONObject el, Uri contentUri, File path) throws JSONException {
        ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();

        String where = null;
        // Audio is limited to rows flagged as music, so rows without that flag are not counted.
        if (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.equals(contentUri)) {
            where = MediaStore.Audio.Media.IS_MUSIC + " = 1";
        }

        Cursor cursor = contentResolver.query(contentUri, new String[] { "SUM(_size)", "COUNT(*)" }, where, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                el.put("size", cursor.getLong(0));
                el.put("count", cursor.getLong(1));
            }
            cursor.close();
        }

        el.put("path", path.getAbsolutePath());
    }

    /**
     * Returns 0 when the query yields no cursor or no row.
     */
    private static long sumSize(Uri contentUri) {
        long ret = 0;

        ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
        Cursor cursor = contentResolver.query(contentUri, new String[] { "SUM(_size)" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = cursor.getLong(0);
            }

            cursor.close();
        }
        return ret;
    }
}
