/*
 * Holds the ids, local file paths, sizes and scheduling priority that describe one image to load,
 * and passes them between processes as a Parcelable. Requests come only from the static factories.
 * The cursor factories read the cursor's current row, either by column name or by given column
 * index. createFromRequest copies another request with a new size bound and priority, and CREATOR
 * rebuilds one from a parcel. writeToParcel and the Parcel constructor handle the same ten fields
 * in the same order. The local thumb path, thumb size and media size are not parceled, so after a
 * round trip they are null or zero.
 */
package com.samsung.android.sdk.samsunglink.imageloader;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Defines an image request used by SlinkImageLoader to query for an image.
 */
public class SlinkImageRequest implements Parcelable {

    /**
     * Taken from "_id" or "asp_media_id", depending on which cursor factory built the request.
     */
    private long rowId;
    private int mediaType;
    private int orientation;
    /**
     * Stays 0 unless the cursor holds a positive value for it.
     */
    private long localSourceMediaId;
    private long albumId;
    private long localSourceAlbumId;
    private String localData;
    private int maxWidth;
    private int maxHeight;
    /**
     * Only the name-based factories and createFromRequest set this; the column-index factory
     * leaves it at 0.
     */
    private int priority;
    private String localThumbData;
    private int localThumbWidth;
    private int localThumbHeight;

    /**
     * Filled only from the optional "width" and "height" columns, and not parceled.
     */
    private int mediaWidth;
    private int mediaHeight;

    /*
     * Based on the provided cursor, create an SlinkImageRequest and return it. The cursor is not
     * closed by this method.
     */
    public static SlinkImageRequest createFromCursor(Cursor cursor, int maxWidth, int maxHeight, int priority) {
        // Reads the row id from the "_id" column.
        return createFromCursorInternal(cursor, maxWidth, maxHeight, priority, false);
    }

    /*
     * Creates a request from the given columns of the cursor's current row, for an image of at
     * most maxWidth x maxHeight.
     */
    public static SlinkImageRequest createFromCursor(Cursor cursor, int rowIdColumn, int mediaTypeColumn,
      int albumIdColumn, int maxWidth, int maxHeight) {
        // Reads only the three given columns, so orientation, priority, the local paths, the thumb
        // sizes and the media sizes keep their defaults of 0 or null.
        SlinkImageRequest request = new SlinkImageRequest();
        request.rowId = cursor.getLong(rowIdColumn);
        request.mediaType = cursor.getInt(mediaTypeColumn);
        request.albumId = cursor.getLong(albumIdColumn);
        request.maxWidth = maxWidth;
        request.maxHeight = maxHeight;
        return request;
    }

    /**
     * Call this version instead when using a cursor return from SlinkFileBrowser
     */
    public static SlinkImageRequest createFromCursorByFileBrowser(Cursor cursor, int maxWidth, int maxHeight,
      int priority) {
        // Same as createFromCursor, except that the row id comes from the "asp_media_id" column.
        return createFromCursorInternal(cursor, maxWidth, maxHeight, priority, true);
    }

    /**
     * Required columns are looked up with getColumnIndexOrThrow, so a missing one throws
     * IllegalArgumentException. Optional ones use getColumnIndex and are skipped when it returns
     * -1, leaving the field at 0 or null.
     */
    private static SlinkImageRequest createFromCursorInternal(Cursor cursor, int maxWidth, int maxHeight, int priority,
      boolean useAspId) {
        SlinkImageRequest request = new SlinkImageRequest();
        request.maxWidth = maxWidth;
        request.maxHeight = maxHeight;
        request.priority = priority;

        if (useAspId) {
            request.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("asp_media_id"));
        } else {
            request.rowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        }
        request.mediaType = cursor.getInt(cursor.getColumnIndexOrThrow("media_type"));
        // Orientation is required and read only for media type 1; for every other type it stays 0.
        if (request.mediaType == 1) { // photo
            request.orientation = cursor.getInt(cursor.getColumnIndexOrThrow("orientation"));
        }

        int index;
        if ((index = cursor.getColumnIndex("local_source_media_id")) >= 0) {
            long sourceMediaId = cursor.getLong(index);
            // A zero or negative source id is ignored, so 0 keeps meaning "none".
            if (sourceMediaId > 0) {
                request.localSourceMediaId = sourceMediaId;
            }
        }
        if ((index = cursor.getColumnIndex("local_data")) >= 0) {
            request.localData = cursor.getString(index);
        }
        if ((index = cursor.getColumnIndex("local_thumb_data")) >= 0) {
            request.localThumbData = cursor.getString(index);
        }
        if ((index = cursor.getColumnIndex("width")) >= 0) {
            request.mediaWidth = cursor.getInt(index);
        }
        if ((index = cursor.getColumnIndex("height")) >= 0) {
            request.mediaHeight = cursor.getInt(index);
        }
        if ((index = cursor.getColumnIndex("local_thumb_width")) >= 0) {
            request.localThumbWidth = cursor.getInt(index);
        }
        if ((index = cursor.getColumnIndex("local_thumb_height")) >= 0) {
            request.localThumbHeight = cursor.getInt(index);
        }

        // For types 2, 13 and 14 the "album_id" column is required. Type 12 skips it but still
        // reads the optional source album id. For example, type 12 with local_source_album_id 7
        // gives albumId 0 and localSourceAlbumId 7.
        if (request.mediaType == 2
          || request.mediaType == 12
          || request.mediaType == 13
          || request.mediaType == 14) {
            if (request.mediaType != 12) {
                request.albumId = cursor.getLong(cursor.getColumnIndexOrThrow("album_id"));
            }
            if ((index = cursor.getColumnIndex("local_source_album_id")) >= 0) {
                long sourceAlbumId = cursor.getLong(index);
                if (sourceAlbumId > 0) {
                    request.localSourceAlbumId = sourceAlbumId;
                }
            }
        }

        return request;
    }

    /*
     * Creates a copy of source with updated maxWidth, maxHeight, and priority.
     */
    public static SlinkImageRequest createFromRequest(SlinkImageRequest source, int maxWidth, int maxHeight,
      int priority) {
        // The copy starts with every field of source, including the unparceled ones, and then the
        // three arguments overwrite its bounds and priority.
        SlinkImageRequest request = new SlinkImageRequest(source);
        request.maxWidth = maxWidth;
        request.maxHeight = maxHeight;
        request.priority = priority;
        return request;
    }

    private SlinkImageRequest() {
    }

    /**
     * Copies all fifteen fields; the String fields share the same immutable instances.
     */
    private SlinkImageRequest(SlinkImageRequest source) {
        this.rowId = source.rowId;
        this.mediaType = source.mediaType;
        this.orientation = source.orientation;
        this.localSourceMediaId = source.localSourceMediaId;
        this.albumId = source.albumId;
        this.localSourceAlbumId = source.localSourceAlbumId;
        this.localData = source.localData;
        this.maxWidth = source.maxWidth;
        this.maxHeight = source.maxHeight;
        this.priority = source.priority;
        this.localThumbData = source.localThumbData;
        this.localThumbWidth = source.localThumbWidth;
        this.localThumbHeight = source.localThumbHeight;
        this.mediaWidth = source.mediaWidth;
        this.mediaHeight = source.mediaHeight;
    }

    public long getRowId() {
        return rowId;
    }

    public int getMediaType() {
        return mediaType;
    }

    public int getOrientation() {
        return orientation;
    }

    public long getLocalSourceMediaId() {
        return localSourceMediaId;
    }

    public long getAlbumId() {
        return albumId;
    }

    public String getLocalData() {
        return localData;
    }

    public String getLocalThumbData() {
        return localThumbData;
    }

    public int getLocalThumbWidth() {
        return localThumbWidth;
    }

    public int getLocalThumbHeight() {
        return localThumbHeight;
    }

    public long getLocalSourceAlbumId() {
        return localSourceAlbumId;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getMediaWidth() {
        return mediaWidth;
    }

    public int getMediaHeight() {
        return mediaHeight;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        // Only the row id, bounds and priority are shown.
        return "SlinkImageRequest [rowId=" + rowId +
          ", maxWidth=" + maxWidth +
          ", maxHeight=" + maxHeight +
          ", priority=" + priority + "]";
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the Parcel constructor exactly, or
        // every later field would be read from the wrong bytes.
        out.writeLong(this.rowId);
        out.writeInt(this.mediaType);
        out.writeInt(this.orientation);
        out.writeLong(this.localSourceMediaId);
        out.writeLong(this.albumId);
        out.writeLong(this.localSourceAlbumId);
        out.writeString(this.localData);
        out.writeInt(this.maxWidth);
        out.writeInt(this.maxHeight);
        out.writeInt(this.priority);
    }

    /**
     * Parcelable requires this static CREATOR to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<SlinkImageRequest> CREATOR
      = new Parcelable.Creator<SlinkImageRequest>() {
        @Override
        public final SlinkImageRequest createFromParcel(Parcel in) {
            return new SlinkImageRequest(in);
        }

        @Override
        public final SlinkImageRequest[] newArray(int size) {
            return new SlinkImageRequest[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them. The thumb path, thumb size and media
     * size fields are not in the parcel and keep their defaults.
     */
    private SlinkImageRequest(Parcel in) {
        this.rowId = in.readLong();
        this.mediaType = in.readInt();
        this.orientation = in.readInt();
        this.localSourceMediaId = in.readLong();
        this.albumId = in.readLong();
        this.localSourceAlbumId = in.readLong();
        this.localData = in.readString();
        this.maxWidth = in.readInt();
        this.maxHeight = in.readInt();
        this.priority = in.readInt();
    }
}
