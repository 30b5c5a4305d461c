/*
 * Handles a PUT that stores a video's bookmark: it reads the id and a position in seconds from the
 * path, writes the position in milliseconds and the current time in seconds to that row in the
 * external video store, and maps the outcome to 200, 400 or 404.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

/**
 * Updates the bookmark position of a video.
 * Supports 'PUT' requests whose path has nine segments, where:
 * the eighth segment is the video id
 * the ninth segment is the new bookmark position in seconds
 */
public final class VideoBookmarkHandler2 implements HttpRequestHandler {

    @Override
    public final void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        // The method is upper-cased before the check, so "put" is accepted; any other method
        // throws to the HTTP layer instead of setting a status.
        final String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
        if (!method.equals("PUT")) {
            throw new MethodNotSupportedException(method + " method not supported");
        }

        Uri uri = Uri.parse(request.getRequestLine().getUri());
        List<String> segments = uri.getPathSegments();
        try {
            if (segments.size() != 9) {
                // A wrong segment count uses NumberFormatException so that it shares the 400 path
                // with non-numeric segments.
                throw new NumberFormatException("Invalid path.");
            }
            Long id = Long.parseLong(segments.get(7));
            // Seconds become milliseconds; segment "90" stores 90000.
            Long bookmark = Long.parseLong(segments.get(8)) * 1000L;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.BOOKMARK, bookmark);
            values.put(MediaStore.Video.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000L);

            ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
            // Matches the row on the _id column; the id is passed as a bound argument.
            int updated = contentResolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Images.Media._ID + "=?",
                    new String[] {id.toString()});
            if (updated == 0) {
                // Zero updated rows means no such video, which is answered with 404.
                throw new FileNotFoundException("Video not found: " + id);
            }

            response.setStatusCode(HttpStatus.SC_OK);
        } catch (NumberFormatException e) {
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            response.setReasonPhrase(e.getMessage());
        } catch (FileNotFoundException e) {
            response.setStatusCode(HttpStatus.SC_NOT_FOUND);
            response.setReasonPhrase(e.getMessage());
        }
    }
}
