/*
 * Describes one thumbnail source, which is a picture, a video or an audio album, as read from a
 * media cursor row, along with the sizes a caller wants to fetch and render. Both fromCursor
 * factories set the media type first, and initFromCursor then reads the shared columns and
 * branches on that type. Audio rows are rewritten into album entries keyed by album_id. The
 * desired-size setters clamp against fullWidth and fullHeight as they stand at call time, so full
 * sizes must be set first for clamping to apply. Equality and hashing look only at contentId,
 * artistId and mediaType, so instances that differ in sizes or URIs still compare equal.
 */
package com.bridatix.asp.common.media.thumbnails;

import android.database.Cursor;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.io.Serializable;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * a POJO class that holds info about an image, video or audio album thumbnail source
 */
public class ImageInfo implements Serializable {

    private static final long serialVersionUID = -6386850848880613471L;
    private int artistId;
    private int contentId;
    /**
     * Size to fetch. The setter clamps it to the full size when that size is known.
     */
    private int desiredWidth;
    private int desiredHeight;
    /**
     * Size to render. Zero means unset, and the getters then fall back to the desired fetch size.
     */
    private int desiredBitmapWidth;
    private int desiredBitmapHeight;
    /**
     * Zero means unknown. initFromCursor fills these only for video and image rows, from the width
     * and height columns.
     */
    private int fullWidth;
    private int fullHeight;
    /**
     * Set only through the setters. The cursor's thumb_width and thumb_height go to
     * sourceThumbWidth and sourceThumbHeight instead.
     */
    private int thumbWidth;
    private int thumbHeight;
    /**
     * After initFromCursor this holds ALBUM, video, image or whatever other type the row had. It
     * never holds audio, because audio rows are switched to ALBUM.
     */
    private int mediaType;
    private int orientation;
    private int deviceId;
    private String data;
    private String remoteUri;
    private String sourceMediaId;
    private String sourceAlbumId;
    private String fileName;
    /**
     * Stays UNKNOWN unless the cursor supplies a transport_type string that names an enum
     * constant.
     */
    private SlinkDeviceTransportType transportType = SlinkDeviceTransportType.UNKNOWN;
    private ThumbnailSize thumbnailSize = ThumbnailSize.MINI;
    private String thumbUri;
    private int sourceThumbWidth;
    private int sourceThumbHeight;
    private String thumbData;

    public ImageInfo() {
    }

    /**
     * Copies every field one by one. All fields are primitives, Strings or enums, so the copy
     * shares nothing mutable with the source. A field added to the class must also be added here,
     * or copies will silently drop it.
     */
    public ImageInfo(ImageInfo other) {
        this.artistId = other.artistId;
        this.contentId = other.contentId;
        this.data = other.data;
        this.desiredBitmapHeight = other.desiredBitmapHeight;
        this.desiredBitmapWidth = other.desiredBitmapWidth;
        this.desiredHeight = other.desiredHeight;
        this.desiredWidth = other.desiredWidth;
        this.fullWidth = other.fullWidth;
        this.fullHeight = other.fullHeight;
        this.thumbWidth = other.thumbWidth;
        this.thumbHeight = other.thumbHeight;
        this.deviceId = other.deviceId;
        this.fileName = other.fileName;
        this.mediaType = other.mediaType;
        this.orientation = other.orientation;
        this.remoteUri = other.remoteUri;
        this.sourceAlbumId = other.sourceAlbumId;
        this.sourceMediaId = other.sourceMediaId;
        this.thumbnailSize = other.thumbnailSize;
        this.transportType = other.transportType;
        this.thumbUri = other.thumbUri;
        this.sourceThumbWidth = other.sourceThumbWidth;
        this.sourceThumbHeight = other.sourceThumbHeight;
        this.thumbData = other.thumbData;
    }

    /**
     * use this where you know the media type already - it avoids cursor column lookup
     *
     * @param cursor multiple cursors supported; reads the columns _id, device_id, source_media_id, full_uri, _data,
     *               _display_name, thumb_data, thumb_width, thumb_height, transport_type, thumbnail_uri,
     *               source_album_id, artist_id, album_id, orientation, width and height where present
     * @return a new instance
     */
    public static ImageInfo fromCursor(final Cursor cursor, final int mediaType) {
        // The type is set before initFromCursor runs because its branches read getMediaType().
        // Passing the type here lets a cursor without a media_type column still take the right
        // branch.
        final ImageInfo result = new ImageInfo();
        result.setMediaType(mediaType);
        initFromCursor(result, cursor);
        return result;
    }

    /**
     * @param cursor multiple cursors supported; needs the media_type column and reads the columns _id, device_id,
     *               source_media_id, full_uri, _data, _display_name, thumb_data, thumb_width, thumb_height,
     *               transport_type, thumbnail_uri, source_album_id, artist_id, album_id, orientation, width and
     *               height where present
     * @return a new instance
     */
    public static ImageInfo fromCursor(final Cursor cursor) {
        final ImageInfo result = new ImageInfo();
        // If the cursor has no media_type column, CursorUtils.getInt returns 0 and the type
        // becomes 0 instead of the call failing.
        result.setMediaType(CursorUtils.getInt(cursor, "media_type"));
        initFromCursor(result, cursor);
        return result;
    }

    private static void initFromCursor(final ImageInfo result, final Cursor cursor) {
        // Set only for the video and image branches, which are the only types whose full
        // dimensions are read from the width and height columns.
        boolean isFileOnServer = false;

        // Every CursorUtils getter returns 0 or null for a column the cursor lacks. That lets one
        // method serve cursors with different projections, leaving absent fields at their
        // defaults.
        result.setContentId(CursorUtils.getInt(cursor, "_id"));
        result.setDeviceId(CursorUtils.getInt(cursor, "device_id"));
        result.setSourceMediaId(CursorUtils.getString(cursor, "source_media_id"));
        result.setRemoteUri(CursorUtils.getString(cursor, "full_uri"));
        result.setData(CursorUtils.getString(cursor, "_data"));
        result.setFileName(CursorUtils.getString(cursor, "_display_name"));

        // The thumbnail's stored size goes into the sourceThumb fields, not into thumbWidth or
        // thumbHeight.
        result.setThumbData(CursorUtils.getString(cursor, "thumb_data"));
        result.setSourceThumbWidth(CursorUtils.getInt(cursor, "thumb_width"));
        result.setSourceThumbHeight(CursorUtils.getInt(cursor, "thumb_height"));

        {
            // EnumUtils.getEnum returns null for a null or unmatched name, and the match is exact
            // and case-sensitive. An unknown or absent value therefore leaves the UNKNOWN default
            // in place.
            int columnIndex = cursor.getColumnIndex("transport_type");
            if (columnIndex >= 0) {
                String transportTypeString = cursor.getString(columnIndex);
                SlinkDeviceTransportType transportType = EnumUtils.getEnum(SlinkDeviceTransportType.class, transportTypeString);
                if (transportType != null) {
                    result.setDeviceTransportType(transportType);
                }
            }
        }

        // The album branch re-reads _id, giving the same value as before. It then replaces the
        // full_uri value in remoteUri with thumbnail_uri.
        if (result.getMediaType() == ASPMediaStore.MediaTypes.ALBUM) {
            result.setContentId(CursorUtils.getInt(cursor, "_id"));
            result.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
            result.setSourceAlbumId(CursorUtils.getString(cursor, "source_album_id"));
            result.setArtistId(CursorUtils.getInt(cursor, "artist_id"));
        } else if (result.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            // audio: use the thumbnail of its album
            result.setContentId(CursorUtils.getInt(cursor, "album_id"));
            // The row becomes its album: contentId is now album_id and the type is ALBUM. Two
            // tracks from the same album with the same artist_id therefore end up equal under
            // equals and hashCode.
            result.setMediaType(ASPMediaStore.MediaTypes.ALBUM);
            result.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
            result.setSourceAlbumId(CursorUtils.getString(cursor, "source_album_id"));
            result.setArtistId(CursorUtils.getInt(cursor, "artist_id"));
        } else if (result.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            // For video, thumbnail_uri overwrites remoteUri and thumbUri is left unset.
            result.setRemoteUri(CursorUtils.getString(cursor, "thumbnail_uri"));
            isFileOnServer = true;
        } else if (result.getMediaType() == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            // For images, remoteUri keeps full_uri and thumbnail_uri goes to thumbUri. Orientation
            // is read only for images.
            result.setThumbUri(CursorUtils.getString(cursor, "thumbnail_uri"));
            result.setOrientation(CursorUtils.getInt(cursor, "orientation"));
            isFileOnServer = true;
        }

        // Album and other types keep full sizes at 0, so the desired-size setters store requests
        // unclamped for them.
        if (isFileOnServer) {
            result.setFullWidth(CursorUtils.getInt(cursor, "width"));
            result.setFullHeight(CursorUtils.getInt(cursor, "height"));
        }
    }

    public int getDesiredWidth() {
        return desiredWidth;
    }

    /**
     * where you might scale client-side
     *
     * @param desiredWidth
     */
    public void setDesiredWidth(final int desiredWidth) {
        // The request is clamped only when the full width is known and smaller. For example, full
        // width 800 and a request of 1024 stores 800, while full width 0 and a request of 1024
        // stores 1024. The value is not re-clamped if setFullWidth is called later.
        final int fullWidth2 = fullWidth;
        this.desiredWidth = (fullWidth2 > 0 && fullWidth2 < desiredWidth)
                ? fullWidth2 : desiredWidth;
    }

    public int getDesiredHeight() {
        return desiredHeight;
    }

    public void setDeviceTransportType(SlinkDeviceTransportType transportType) {
        this.transportType = transportType;
    }

    public SlinkDeviceTransportType getDeviceTransportType() {
        return transportType;
    }

    /**
     * where you might scale client-side
     *
     * @param desiredHeight
     */
    public void setDesiredHeight(final int desiredHeight) {
        // Height is clamped independently of width, so the aspect ratio can change. With a full
        // size of 800x600, a request of 1000x500 stores 800x500.
        final int fullHeight2 = fullHeight;
        this.desiredHeight = (fullHeight2 > 0 && fullHeight2 < desiredHeight)
                ? fullHeight2 : desiredHeight;
    }

    public int getArtistId() {
        return artistId;
    }

    public void setArtistId(int artistId) {
        this.artistId = artistId;
    }

    /**
     * @return desired width for bitmap, after client-side scaling, or the desired width if none was set
     */
    public int getDesiredBitmapWidth() {
        // A stored 0 means no render width was set, so the fetch width is returned instead.
        return desiredBitmapWidth == 0 ? getDesiredWidth() : desiredBitmapWidth;
    }

    /**
     * where you might scale client-side
     *
     * @param desiredBitmapWidth
     */
    public void setDesiredBitmapWidth(final int desiredBitmapWidth) {
        final int fullWidth2 = fullWidth;
        // Same clamp rule as setDesiredWidth. Setting 0 restores the fallback to the desired
        // width.
        this.desiredBitmapWidth = (fullWidth2 > 0 && fullWidth2 < desiredBitmapWidth)
                ? fullWidth2 : desiredBitmapWidth;
    }

    /**
     * @return desired height for bitmap, after client-side scaling, or the desired height if none was set
     */
    public int getDesiredBitmapHeight() {
        // A stored 0 falls back to the desired fetch height.
        return desiredBitmapHeight == 0 ? getDesiredHeight() : desiredBitmapHeight;
    }

    /**
     * where you might scale client-side
     *
     * @param desiredBitmapHeight
     */
    public void setDesiredBitmapHeight(final int desiredBitmapHeight) {
        final int fullHeight2 = fullHeight;
        // Same clamp rule as setDesiredHeight.
        this.desiredBitmapHeight = (fullHeight2 > 0 && fullHeight2 < desiredBitmapHeight)
                ? fullHeight2 : desiredBitmapHeight;
    }

    /**
     * @return the media type
     */
    public int getMediaType() {
        return mediaType;
    }

    /**
     * @param mediaType the media type
     */
    public void setMediaType(final int mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * @return unique id of this piece of content
     */
    public int getContentId() {
        return contentId;
    }

    public void setContentId(final int contentId) {
        this.contentId = contentId;
    }

    public void setFullWidth(final int fullWidth) {
        this.fullWidth = fullWidth;
    }

    public void setFullHeight(final int fullHeight) {
        this.fullHeight = fullHeight;
    }

    /**
     * @return full image width, or 0 if unknown
     */
    public int getFullWidth() {
        return fullWidth;
    }

    /**
     * @return full image height, or 0 if unknown
     */
    public int getFullHeight() {
        return fullHeight;
    }

    public void setThumbWidth(int thumbWidth) {
        this.thumbWidth = thumbWidth;
    }

    public void setThumbHeight(int thumbHeight) {
        this.thumbHeight = thumbHeight;
    }

    public int getThumbWidth() {
        return thumbWidth;
    }

    public int getThumbHeight() {
        return thumbHeight;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public String getSourceMediaId() {
        return sourceMediaId;
    }

    public void setSourceMediaId(String sourceMediaId) {
        this.sourceMediaId = sourceMediaId;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public void setRemoteUri(String remoteUri) {
        this.remoteUri = remoteUri;
    }

    public ThumbnailSize getThumbnailSize() {
        return thumbnailSize;
    }

    public void setThumbnailSize(ThumbnailSize thumbnailSize) {
        this.thumbnailSize = thumbnailSize;
    }

    public String getData() {
        return data;
    }

    public String getThumbData() {
        return thumbData;
    }

    public void setThumbData(String thumbData) {
        this.thumbData = thumbData;
    }

    public int getSourceThumbWidth() {
        return sourceThumbWidth;
    }

    public void setSourceThumbWidth(int sourceThumbWidth) {
        this.sourceThumbWidth = sourceThumbWidth;
    }

    public int getSourceThumbHeight() {
        return sourceThumbHeight;
    }

    public void setSourceThumbHeight(int sourceThumbHeight) {
        this.sourceThumbHeight = sourceThumbHeight;
    }

    public String getThumbUri() {
        return thumbUri;
    }

    public void setThumbUri(String thumbUri) {
        this.thumbUri = thumbUri;
    }

    public String getSourceAlbumId() {
        return sourceAlbumId;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setSourceAlbumId(String sourceAlbumId) {
        this.sourceAlbumId = sourceAlbumId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }
        if (other instanceof ImageInfo) {
            final ImageInfo rhs = (ImageInfo) other;
            // Only contentId, artistId and mediaType take part. This must stay in step with
            // hashCode, which appends the same three fields.
            return new EqualsBuilder().append(contentId, rhs.contentId)
                    .append(artistId, rhs.artistId).append(mediaType, rhs.mediaType).isEquals();

        }

        return false;
    }

    @Override
    public int hashCode() {

        // Uses the same three fields as equals, so equal instances hash alike in sets and maps.
        return new HashCodeBuilder().append(contentId).append(artistId).append(mediaType).toHashCode();
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        builder.append("type", mediaType).append("id", contentId).append("source", sourceMediaId);
        if (desiredWidth != 0) {
            // The fetch pair is printed whenever the width is nonzero, even if the height is 0.
            builder.append("fetch_w", desiredWidth).append("fetch_h", desiredHeight);
        }
        if (desiredBitmapWidth != 0) {
            builder.append("render_w", desiredBitmapWidth).append("render_h", desiredBitmapHeight);
        }
        // Orientation appears only when it is positive.
        if (orientation > 0) {
            builder.append("r", orientation);
        }
        // A non-empty data path takes priority. The file name is shown only when data is null or
        // empty.
        if (data != null && data.length() > 0) {
            builder.append("data", data);
        } else if (fileName != null && fileName.length() > 0) {
            builder.append("name", fileName);
        }
        return builder.toString();
    }

    /**
     * Defaults to MINI on new instances. The copy constructor carries it over, but initFromCursor
     * never changes it.
     */
    public enum ThumbnailSize {
        MICRO, MINI, FULL_SCREEN
    }
}
