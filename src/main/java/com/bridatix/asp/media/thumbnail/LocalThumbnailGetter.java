/*
 * Opens a read-only file descriptor for a locally stored image, album or video thumbnail, choosing
 * the file by the media type in the copied ImageInfo. The base class's openDescriptor calls
 * loadDescriptor while this getter holds the in-progress entry for its ImageInfo. For images the
 * original file is used when the requested size is larger than the media store thumbnail, and a
 * missing thumbnail also falls back to the original. When no thumbnail row exists,
 * queryThumbnailPath runs a blocking query, and for that query's duration it stores the resolver
 * and a cancel URI so that onCancel, on another thread, can abort it. fetchRemote and fetchCached
 * both return null, so the base class's openThumbnail ends in FileNotFoundException unless the
 * request was cancelled.
 */
package com.bridatix.asp.media.thumbnail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.AspLogLevels.LogLevel;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.commons.lang3.StringUtils;

/**
 * Pull thumbnails from the local media store.
 */
public final class LocalThumbnailGetter extends ThumbnailGetter2 {

	private static final LogLevel logLevel = AspLogLevels.LOGLEVEL_CACHE;
	/**
	 * Single-column projection shared by both media store thumbnail queries; each reads column 0
	 * as the file path.
	 */
	private static final String[] dataProjection = { MediaStore.Images.Thumbnails.DATA };

	/**
	 * Set only while queryThumbnailPath's blocking query runs and cleared in its finally block;
	 * onCancel reads it from the cancelling thread.
	 */
	private Uri cancelUri = null;
	private ContentResolver resolver = null;
	
    public LocalThumbnailGetter(ImageInfo imageInfo) {
        super(imageInfo);
    }

	@Override
	protected final ThumbnailCacheEntry fetchRemote() throws Exception {
		// Nothing is fetched from elsewhere; with fetchCached also returning null, openThumbnail
		// finds no entry.
		return null;
	}

	@Override
	public final ThumbnailCacheEntry fetchCached() {
		return null; // local files are not cached
	}

	@Override
	protected final ParcelFileDescriptor loadDescriptor(
			ASPMediaStoreProvider provider,
			boolean small, boolean tiny, boolean widescreen, long groupId) throws FileNotFoundException, InterruptedException {

        final ImageInfo info = getInfo();

        String thumbData = null;
        ParcelFileDescriptor fd = null;

        ContentResolver contentResolver = provider.getContext().getContentResolver();

        switch (info.getMediaType()) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
            	// Fallback for the longest side of the media store thumbnail, used unless both
            	// source thumbnail dimensions are positive.
            	int sourceThumbMaxDim = 512;
            	
	            int sourceThumbWidth  = info.getSourceThumbWidth();
	            int sourceThumbHeight = info.getSourceThumbHeight();
	            
	            if (sourceThumbWidth > 0 && sourceThumbHeight > 0) {
	            	sourceThumbMaxDim = Math.max(sourceThumbWidth, sourceThumbHeight);
	            }
            	
            	int desiredWidth  = info.getDesiredBitmapWidth();
            	int desiredHeight = info.getDesiredBitmapHeight();
	            	
                // Example: a 320x240 source thumbnail gives 320, so a 400x300 request opens the
                // original file, while a 200x150 request uses the thumbnail.
                if (Math.max(desiredWidth, desiredHeight) > sourceThumbMaxDim) {
                    thumbData = info.getData();
                } else {
                    final Uri queryUri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
                    thumbData = info.getThumbData();
                    if (StringUtils.isEmpty(thumbData)) {
                        thumbData = queryThumbnailPath(contentResolver, queryUri, "image_id", groupId); 
                    }
                                        
                    // A stored or queried path that no longer exists on disk is replaced by the
                    // original media file.
                    if (thumbData == null || !new File(thumbData).exists()) {
                        if (logLevel.value() <= Log.DEBUG) {
                            DebugLog.logDebug("mfl_LocalThumbnailGetter", "LocalThumbnailGetter::getThumbnailFileDescriptor: thumbPath is invalid. replace to the original. " + thumbData);
                        }
                        thumbData = info.getData();
                    }
                }
                break;
            case ASPMediaStore.MediaTypes.ALBUM:
                thumbData = info.getThumbData();
                if (StringUtils.isEmpty(thumbData)) {
                    // Looks up the album art path by the source album id when ImageInfo carries no
                    // thumbnail path.
                    Cursor c = contentResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Audio.AlbumColumns.ALBUM_ART }, BaseColumns._ID + "=?", new String[] {
                        info.getSourceAlbumId() }, null);
                    if (c != null) {
                        if (c.moveToFirst()) {
                            String path = c.getString(0);
                            if (StringUtils.isNotEmpty(path)) {
                                thumbData = path;
                            }
                        }

                        c.close();
                    }

                    if (StringUtils.isNotEmpty(thumbData)) {
                        // verify file exists
                        final File albumThumb = new File(thumbData);
                        // A stale album art path is cleared so that the content-URI route below is
                        // tried.
                        if (!albumThumb.exists()) {
                            thumbData = null;
                        }
                    }

                    if (StringUtils.isEmpty(thumbData)) {
                        // try another method
                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                        // Long.parseLong throws NumberFormatException if the album id is not
                        // numeric. The descriptor opened here is returned as is, because thumbData
                        // stays empty and the open below is skipped.
                        Uri uri = ContentUris.withAppendedId(sArtworkUri, Long.parseLong(info.getSourceAlbumId()));
                        fd = contentResolver.openFileDescriptor(uri, "r");
                    }
                }
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                thumbData = info.getThumbData();
                if (StringUtils.isEmpty(thumbData)) {
                    final Uri queryUri = MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;
                    // Unlike the image case, the video path is not checked for existence; a
                    // missing file makes ParcelFileDescriptor.open throw FileNotFoundException.
                    thumbData = queryThumbnailPath(contentResolver, queryUri, "video_id", groupId);
                }
                break;
            default:
                break;
        }

        // In the default case both thumbData and fd stay null, so the method returns null.
        if (StringUtils.isNotEmpty(thumbData)) {
            fd = ParcelFileDescriptor.open(new File(thumbData), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        return fd;			
	}

	/**
	 * Returns the thumbnail path for the source media id, or null. A direct lookup comes first.
	 * Only if it yields nothing does the method issue a second query with blocking, orig_id and
	 * group_id parameters, which can stall this thread.
	 */
	private String queryThumbnailPath(ContentResolver resolver, Uri uri, String idColumn, long groupId) {
		String path = null;
        Cursor c = resolver.query(uri, dataProjection, idColumn + "=?", new String[] { getInfo().getSourceMediaId() }, null);
        if (c != null) {
        	path = c.moveToFirst() ? c.getString(0) : null;
        	c.close();
        }
        
        if (StringUtils.isEmpty(path)) {
        	// fetch the thumbnail only if it is absolutely needed (blocking until resolved or timeout reached)
            Uri.Builder builder = uri.buildUpon();
            builder.appendQueryParameter("cancel", "1");
            builder.appendQueryParameter("orig_id", getInfo().getSourceMediaId());
            builder.appendQueryParameter("group_id", Long.toString(groupId));
            // The cancel URI carries the same orig_id and group_id as the blocking query, so a
            // cancel can name this request. It must be published before the blocking query starts.
            cancelUri = builder.build();
            this.resolver = resolver;
            try {
	        	Uri.Builder blockingBuilder = uri.buildUpon();
	        	blockingBuilder.appendQueryParameter("blocking", "1");
	        	blockingBuilder.appendQueryParameter("orig_id", getInfo().getSourceMediaId());
	        	blockingBuilder.appendQueryParameter("group_id", Long.toString(groupId));
	        	
        		c = resolver.query(blockingBuilder.build(), dataProjection, null, null, null);
        		if (c != null) {
        			if (c.moveToFirst()) {
        				path = c.getString(0);
        			}
        			c.close();
        		}
            } finally {
            	// Cleared even if the query throws, so a later cancel cannot send a cancel URI for
            	// a query that has already finished.
            	cancelUri = null;
            	this.resolver = null;            	
            }
        }
        
        return StringUtils.isNotEmpty(path) ? path : null;
	}

	@Override
	protected final void onCancel() {
		super.onCancel();
                
        // Acts only while a blocking thumbnail query is in flight; the returned cursor is closed
        // at once and its contents are ignored.
        if (resolver != null && cancelUri != null) {
            Cursor c = resolver.query(cancelUri, null, null, null, null);
            if (c != null) {
            	c.close();
            }
        }
	}

}
