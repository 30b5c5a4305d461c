/*
 * Deletes one media row whose id comes in the method string. The row's media_type selects the
 * DeviceMediaLoadTask subclass, which is configured to match that id and then run synchronously
 * with a listener that ignores all callbacks.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.media.AudioMediaLoadTask;
import com.bridatix.asp.media.DeviceMediaLoadTask;
import com.bridatix.asp.media.DocumentMediaLoadTask;
import com.bridatix.asp.media.ImageMediaLoadTask;
import com.bridatix.asp.media.ProgressListener;
import com.bridatix.asp.media.VideoMediaLoadTask;

import java.util.concurrent.Executor;

public final class DeleteFileCallHandler implements CallHandler {

    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public Bundle call(final Context context, final String method, Bundle extras) {
        final long rowId;
        try {
            // The method argument holds the row id, not a method name; a non-numeric value becomes
            // an IllegalArgumentException that keeps the parse error as its cause.
            rowId = Long.parseLong(method);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Invalid rowId " + method, e);
        }
        final ContentResolver resolver = context.getContentResolver();
        // A null cursor or an empty result skips the delete without an error, and the call still
        // returns null.
        final Cursor cursor = resolver.query(ASPMediaStore.Files.getEntryUri(rowId), null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    final int mediaType = CursorUtils.getIntOrThrow(cursor, "media_type");
                    final DeviceMediaLoadTask deleteTask;
                    // Only image, audio, video and document types have a task; any other
                    // media_type throws IllegalStateException after the finally block has closed
                    // the cursor.
                    switch (mediaType) {
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                            deleteTask = new ImageMediaLoadTask();
                            break;
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                            deleteTask = new AudioMediaLoadTask();
                            break;
                        case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                            deleteTask = new VideoMediaLoadTask();
                            break;
                        case ASPMediaStore.MediaTypes.DOCUMENT:
                            deleteTask = new DocumentMediaLoadTask();
                            break;
                        default:
                            throw new IllegalStateException("No delete task for media type " + mediaType);
                    }
                    // Progress and completion are never reported, so the caller gets no sign of
                    // whether the delete succeeded.
                    final ProgressListener listener = new ProgressListener() {
                        @Override
                        public void onStart(final int total) {
                        }

                        @Override
                        public void onProgress(final int current, final int total) {
                        }

                        @Override
                        public void onFinished(final String result, final int error) {
                        }

                        @Override
                        public void onCancelled() {
                        }
                    };
                    final String column = BaseColumns._ID;
                    // Selects by _ID with the parsed row id as the only argument, so the task acts
                    // on exactly this row.
                    deleteTask.configure(column, new String[]{String.valueOf(rowId)}, "filename", listener);
                    // This executor runs the command directly on the calling thread, so the delete
                    // finishes before call returns, despite the executor-based API.
                    deleteTask.executeOnExecutor(new Executor() {
                        @Override
                        public void execute(final Runnable command) {
                            command.run();
                        }
                    }, context);
                }
            } finally {
                cursor.close();
            }
        }
        // Always null, whether or not a row was found or deleted.
        return null;
    }
}
