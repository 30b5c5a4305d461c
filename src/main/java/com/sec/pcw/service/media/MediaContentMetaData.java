/*
 * Returns MediaStore metadata for a list of audio, video or image ids as a JSON string.
 * queryContentMetaData parses the id array and turns it into an OR chain of _id tests with
 * buildIdSelection. It queries the table chosen by fileType and emits one object per match, in the
 * order of the requested ids, through the music, video or image builder. toJsonContentList then
 * wraps the objects as items with a count. The builders fill album art and thumbnail paths from
 * per-instance maps that are loaded lazily by one full query each, and music genres come from a
 * GenreCache.
 */
package com.sec.pcw.service.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images.Thumbnails;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.GenreCache;
import com.sec.pcw.util.LanguageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance keeps its album art and thumbnail maps for its whole life, so rows added to the
 * media store after a map is loaded are found only through the per-id fallback in the thumbnail
 * lookups.
 */
@SuppressLint("UseSparseArrays")
final public class MediaContentMetaData {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    private final ContentResolver resolver;
    /**
     * Album id to album art path; null until getAlbumArtPath loads it, and still null after a load
     * whose query returns no rows.
     */
    private Map<Integer, String> albumArtCache;
    /**
     * Image id to thumbnail path; once built it is never rebuilt, even when it is empty.
     */
    private Map<Integer, String> imageThumbnailCache;
    private Map<Integer, String> videoThumbnailCache;
    /**
     * Supplies genre names by audio id for the music builder.
     */
    private final GenreCache genres;

    public MediaContentMetaData() {
        resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
        genres = new GenreCache();
    }

    /**
     * idList must be a JSON array of integers such as [12, 40]. fileType is matched
     * case-insensitively against MUSIC, VIDEO and IMAGE, and any other value returns the plain
     * string error.
     */
    public final String queryContentMetaData (String idList, String fileType) {
        JSONArray items = new JSONArray();
		Cursor cursor = null;
		
        try {
			JSONArray ids = new JSONArray(idList);
			ArrayList<Integer> idListArry = new ArrayList<Integer>();

			for (int i=0; i< ids.length();i++) {
				idListArry.add(ids.getInt(i));
			}

			// The ids are used twice: as the SQL filter, and through idListArry as the order in
			// which matches are emitted.
			String selection = buildIdSelection(ids);
			
			// query db
			if ("MUSIC".equalsIgnoreCase(fileType)) {
				// The audio table is queried with all columns and the id filter; the video and
				// image branches below repeat this with their own tables and builders.
				cursor = resolver.query(
			    		MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
			    		null, 
			    		selection, 
			    		null, 
			    		null);

				// With no matching rows the reply is an empty items array with totalCount 0, not
				// error.
				if(cursor.moveToFirst() == false) {
					return toJsonContentList(items);
				}

				// For each requested id the whole cursor is scanned and then rewound, so output
				// follows idList order. For [40, 12], the item for 40 comes first, an id listed
				// twice yields two identical items, and an id with no row is dropped.
				for (int i = 0; i < idListArry.size(); i++) {
					while (cursor.isAfterLast() == false) {
						if (idListArry.get(i) == cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID))) {
							// build json
							items.put(toMusicJson(cursor));
						}
						cursor.moveToNext();
					}
					cursor.moveToFirst();
				} 

				return toJsonContentList(items);

			 	
			} else if ("VIDEO".equalsIgnoreCase(fileType)) {
				cursor = resolver.query(
			    		MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
			    		null, 
			    		selection, 
			    		null, 
			    		null);

				if(cursor.moveToFirst() == false) {
					return toJsonContentList(items);
				}

				for (int i = 0; i < idListArry.size(); i++) {
					while (cursor.isAfterLast() == false) {
						if (idListArry.get(i) == cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID))) {
							// build json
							items.put(toVideoJson(cursor));
						}
						cursor.moveToNext();
					}
					cursor.moveToFirst();
				} 

				return toJsonContentList(items);
			} else if ("IMAGE".equalsIgnoreCase(fileType)) {
				cursor = resolver.query(
			    		MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
			    		null, 
			    		selection, 
			    		null, 
			    		null);


				if(cursor.moveToFirst() == false) {
					return toJsonContentList(items);
				}

				for (int i = 0; i < idListArry.size(); i++) {
					while (cursor.isAfterLast() == false) {
						if (idListArry.get(i) == cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID))) {
							// build json
							items.put(toImageJson(cursor));
						}
						cursor.moveToNext();
					}
					cursor.moveToFirst();
				} 

				return toJsonContentList(items);
			} else {
				return "error";
			}
		} catch (Exception e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetContentMetaData", "::run:"+e.getMessage());
			}
			
			return "error";
		} finally {
		    if (cursor != null) {
		    	cursor.close();
		    }
		}
    }

    /**
     * Builds the filter straight from the integers, e.g. [5, 9] gives "_id = 5 OR _id = 9"; only
     * integers are appended, so no argument binding is used.
     */
    private static String buildIdSelection(JSONArray ids) {
		final StringBuilder sb = new StringBuilder();
        try {
    		for (int i = 0; i < ids.length(); i++) {
	            if (sb.length() > 0) {
	                sb.append(" OR ");
	            }
	            sb.append(BaseColumns._ID + " = ").append(ids.getInt(i));
    		}
		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetContentMetaData", "::buildSelection:"+e.getMessage());
			}
			
			// If an element is not an integer, the partial chain is replaced by a single test for
			// id -1.
			sb.replace(0, sb.length(), BaseColumns._ID + " = -1");
		}

        return sb.toString();
    }

	// build json format of music content
    private JSONObject toMusicJson(Cursor cursor) {
		// Columns are read with getString, so numeric fields such as size and duration come out as
		// JSON strings, null values become empty strings, and id is written as a string.
		JSONObject json = new JSONObject();
		String tmp;
		
		try {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.Media._ID));
			tmp = String.valueOf(id);
			json.put("id", tmp == null ? "" : tmp);

			String title = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.TITLE));
			json.put("title", title == null ? "" : title);

			String fileName = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
			json.put("fileName", fileName == null ? "" : fileName);

			// Genre is looked up in GenreCache by the audio id rather than read from a cursor
			// column.
			String genre = this.genres.getGenreName(id);
			json.put("genre", genre == null ? "" : genre);

			String album = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.ALBUM));
			json.put("album", album == null ? "" : album);

			String artist = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.ARTIST));
			json.put("artist", artist == null ? "" : artist);

			Character c = LanguageUtil
					.getLocaleIndexLetter(cursor.getString(cursor
							.getColumnIndex(MediaStore.Audio.Media.TITLE)));
			json.put("indexLetter", c.toString());

			String duration = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DURATION));
			json.put("duration", duration == null ? "" : duration);

			String fileSize = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.SIZE));
			json.put("size", fileSize == null ? "" : fileSize);

			String mime = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
			json.put("mime", mime == null ? "" : mime);

			String uri = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DATA));
			// The file path is turned into a download path by MediaUrls only when present; a null
			// DATA gives an empty uri.
			json.put("uri", uri == null ? "" : MediaUrls.toDownloadPath(uri));

			String modifiedDate = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
			json.put("modifiedDate", modifiedDate == null ? "" : modifiedDate);

			String createdDate = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
			json.put("createdDate", createdDate == null ? "" : createdDate);

			json.put("recordedDate", "");

			int track = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Audio.Media.TRACK));
			// Only the last three digits of the stored track value are kept, e.g. 2005 gives 5 and
			// 7 stays 7.
			tmp = String.valueOf(track % 1000);
			json.put("track", tmp == null ? "" : tmp);

			String composer = cursor.getString(cursor
					.getColumnIndex("composer"));
			json.put("composer", composer == null ? "" : composer);

			String year = cursor.getString(cursor
					.getColumnIndex(MediaStore.Audio.Media.YEAR));
			json.put("year", year == null ? "" : year);

			String folderName = cursor.getString(cursor
					.getColumnIndex("bucket_display_name"));
			json.put("folderName", folderName == null ? "" : folderName);

			// album_id keys both the album art lookup and the albumId field; an id of -1 is
			// written as an empty string instead of a number.
			int tmpId = cursor.getInt(cursor.getColumnIndex("album_id"));
			String value = getAlbumArtPath(tmpId);
			json.put("thumbNail", value == null ? "" : value);
			json.put("albumId", tmpId == -1 ? "" : Integer.valueOf(tmpId));
		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetContentMetaData", "::buildMusicInfo:"+e.getMessage());
			}
		}

		return json;
    }

	// build json format of video content
    private JSONObject toVideoJson(Cursor cursor) {
		// Uses the same keys as the music builder, with empty strings where a field does not
		// apply. Genre comes from the CATEGORY column, and a resolution key is added.
		JSONObject json = new JSONObject();
		String tmp;

		try {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Video.Media._ID));
			tmp = String.valueOf(id);
			json.put("id", tmp == null ? "" : tmp);

			String title = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.TITLE));
			json.put("title", title == null ? "" : title);

			String fileName = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
			json.put("fileName", fileName == null ? "" : fileName);

			String genre = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.CATEGORY));
			json.put("genre", genre == null ? "" : genre);

			String album = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.ALBUM));
			json.put("album", album == null ? "" : album);

			String artist = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.ARTIST));
			json.put("artist", artist == null ? "" : artist);

			Character c = LanguageUtil
					.getLocaleIndexLetter(cursor.getString(cursor
							.getColumnIndex(MediaStore.Video.Media.TITLE)));
			json.put("indexLetter", c.toString());

			String duration = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.DURATION));
			json.put("duration", duration == null ? "" : duration);

			String fileSize = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.SIZE));
			json.put("size", fileSize == null ? "" : fileSize);

			String mime = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.MIME_TYPE));
			json.put("mime", mime == null ? "" : mime);

			String uri = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.DATA));
			json.put("uri", uri == null ? "" : MediaUrls.toDownloadPath(uri));

			String modifiedDate = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
			json.put("modifiedDate", modifiedDate == null ? "" : modifiedDate);

			String createdDate = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.DATE_ADDED));
			json.put("createdDate", createdDate == null ? "" : createdDate);

			// DATE_TAKEN is in milliseconds and is divided by 1000, so 1500000000123 becomes
			// 1500000000, the same seconds unit as DATE_ADDED and DATE_MODIFIED.
			long recordedDate = (cursor.getLong(cursor
					.getColumnIndex(MediaStore.Video.Media.DATE_TAKEN))) / 1000;
			tmp = Long.valueOf(recordedDate).toString();
			json.put("recordedDate", tmp == null ? "" : tmp);
			
			json.put("track", "");
			json.put("composer", "");
			json.put("year", "");

			String resolution = cursor.getString(cursor
					.getColumnIndex(MediaStore.Video.Media.RESOLUTION));
			json.put("resolution", resolution == null ? "" : resolution);

			String folderName = cursor.getString(cursor
					.getColumnIndex("bucket_display_name"));
			json.put("folderName", folderName == null ? "" : folderName);

			String value = getVideoThumbnail(id);
			// The key is spelled thumbnail here, while the music and image builders use thumbNail.
			json.put("thumbnail", value == null ? "" : value);
		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetContentMetaData", "::buildVideoInfo:"+e.getMessage());
			}
		}

		return json;
    }

    // build json format of image content
    private JSONObject toImageJson(Cursor cursor) {
		// Unlike the music and video builders, id is written as a JSON number; genre, album,
		// artist and duration are always empty.
		JSONObject json = new JSONObject();
		String tmp;
		
        try {
			int id = cursor.getInt(cursor
					.getColumnIndex(MediaStore.Images.Media._ID));
			tmp = String.valueOf(id);
			json.put("id", tmp == null ? "" : Integer.valueOf(id));

			String title = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.TITLE));
			json.put("title", title == null ? "" : title);

			String fileName = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
			json.put("fileName", fileName == null ? "" : fileName);
			
			json.put("genre", "");
			json.put("album", "");
			json.put("artist", "");

			Character c = LanguageUtil
					.getLocaleIndexLetter(cursor.getString(cursor
							.getColumnIndex(MediaStore.Images.Media.TITLE)));
			json.put("indexLetter", c.toString());
			json.put("duration", "");

			String fileSize = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.SIZE));
			json.put("size", fileSize == null ? "" : fileSize);

			String mime = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.MIME_TYPE));
			json.put("mime", mime == null ? "" : mime);

			String uri = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.DATA));
			json.put("uri", uri == null ? "" : MediaUrls.toDownloadPath(uri));

			String modifiedDate = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED));
			json.put("modifiedDate", modifiedDate == null ? "" : modifiedDate);

			String createdDate = cursor.getString(cursor
					.getColumnIndex(MediaStore.Images.Media.DATE_ADDED));
			json.put("createdDate", createdDate == null ? "" : createdDate);

			long recordedDate = (cursor.getLong(cursor
					.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN))) / 1000;
			tmp = Long.valueOf(recordedDate).toString();
			json.put("recordedDate", tmp == null ? "" : tmp);
			
			json.put("track", "");
			json.put("composer", "");
			json.put("year", "");

			String folderName = cursor.getString(cursor
					.getColumnIndex("bucket_display_name"));
			json.put("folderName", folderName == null ? "" : folderName);

			// A miss in the image cache can trigger thumbnail generation; see getImageThumbnail.
			String value = getImageThumbnail(id);
			json.put("thumbNail", value == null ? "" : value);
		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetContentMetaData", "::buildImageInfo:"+e.getMessage());
			}
		}

		return json;    	
    }
    

    // build json
    private static String toJsonContentList(JSONArray items) {
    	// totalCount is the number of items built, which can differ from the number of ids
    	// requested.
    	JSONObject json = new JSONObject();
    	
    	try {
	    	json.put("items", items);
	    	json.put("totalCount", items.length());
    	} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetContentMetaData", "::toJSONStringContentList:"+e.getMessage());
			}    		
    	}
    	
    	return json.toString();
    }


    // album art path for an album id, cached on first use
    private String getAlbumArtPath(int albumId) {
        // On the first call every album's art path is loaded in one query, and later calls answer
        // from the map. If that query returns null or no rows, the result is an empty string and
        // the map stays null, so the next call queries again. An unknown album or one without art
        // also gives an empty string.
        if (this.albumArtCache == null) {

            final String[] projection = new String[] {
                BaseColumns._ID, Audio.AlbumColumns.ALBUM_ART
            };

            final Uri uri = Audio.Albums.EXTERNAL_CONTENT_URI;

            Cursor cur = null;
            try {
                cur = resolver.query(uri, projection, null, null, null);
                if (cur == null || !cur.moveToFirst()) {
                    DebugLog.logWarning("mfl_APIGetContentMetaData", "cacheSongThumbList - cursor is null");
                    return "";
                }
                // Sized to the row count so the map does not grow while loading.
                this.albumArtCache = new HashMap<Integer, String>(cur.getCount());
                final int idColumn = cur.getColumnIndex(BaseColumns._ID);
                final int albumArtColumn = cur.getColumnIndex(Audio.AlbumColumns.ALBUM_ART);

                do {
                    this.albumArtCache.put(cur.getInt(idColumn), cur.getString(albumArtColumn));
                } while(cur.moveToNext());
            }
            finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        String ret = this.albumArtCache.get(albumId);
        if (ret == null) {
            return "";
        }

        return ret;
    }

    // get thumbnails for images
    private String getImageThumbnail(int imageId) {
        // check cache
        if (this.imageThumbnailCache == null) {
            // On first use every row of the image thumbnail table is read into the map keyed by
            // IMAGE_ID. If the query yields nothing, an empty map is stored so the full load is
            // not retried.
            Cursor cur = null;
            try {
                cur = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (cur == null || !cur.moveToFirst()) {
                    DebugLog.logError("mfl_APIGetContentMetaData", "getPhotoThumbnailForId - cursor is null");
                    this.imageThumbnailCache = new HashMap<Integer, String>();
                }
                else {
                    this.imageThumbnailCache = new HashMap<Integer, String>(cur.getCount());

                    final int imageIdColumn = cur.getColumnIndex(Thumbnails.IMAGE_ID);
                    final int thumbnailPathColumn = cur.getColumnIndex(Thumbnails.DATA);

                    do {
                        this.imageThumbnailCache.put(cur.getInt(imageIdColumn), cur.getString(thumbnailPathColumn));
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        String ret = this.imageThumbnailCache.get(imageId);
        // On a miss, and only above API level 10, the system is asked to create a mini thumbnail,
        // and the table is then queried for that one image. The path found is not put into the
        // cache, so a later call for the same id repeats the work; at API 10 or below a miss gives
        // an empty string.
        if (ret == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Cursor cur = null;
            try {
                // generate the thumbnail so that it can be looked up
                Thumbnails.getThumbnail(resolver, imageId, Thumbnails.MINI_KIND, null);
                // imageId is an int, so it is concatenated straight into the selection.
                String where = Thumbnails.IMAGE_ID + " = " + imageId;
                cur = resolver.query(Thumbnails.EXTERNAL_CONTENT_URI, null, where, null, null);

                if (cur == null || !cur.moveToFirst()) {
                    return "";
                }
                ret = cur.getString(cur.getColumnIndex(Thumbnails.DATA));
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        // Covers both a cached entry whose path column was null and a miss on API 10 or lower.
        if(ret == null) {
        	ret = "";
        }
        return ret;
    }
    
    // get thumbnails for videos
    private String getVideoThumbnail(int videoId) {
        // check cache
        if (this.videoThumbnailCache == null) {
            // Same two-stage lookup as getImageThumbnail, run against the video thumbnail table
            // keyed by VIDEO_ID; an empty first load also leaves an empty map that is never
            // reloaded.
            Cursor cur = null;
            try {
                cur = resolver.query(Video.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
                if (cur == null || !cur.moveToFirst()) {
                    DebugLog.logError("mfl_APIGetContentMetaData", "getVideoThumbnailForId - cursor is null");
                    this.videoThumbnailCache = new HashMap<Integer, String>();
                }
                else {
                    this.videoThumbnailCache = new HashMap<Integer, String>(cur.getCount());

                    final int videoIdColumn = cur.getColumnIndex(Video.Thumbnails.VIDEO_ID);
                    final int thumbnailPathColumn = cur.getColumnIndex(Video.Thumbnails.DATA);

                    do {
                        this.videoThumbnailCache.put(cur.getInt(videoIdColumn), cur.getString(thumbnailPathColumn));
                    } while (cur.moveToNext());
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        String ret = this.videoThumbnailCache.get(videoId);
        // Fallback for ids absent from the cache; as with images, the fetched path is not stored
        // back.
        if (ret == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
            Cursor cur = null;
            try {
                // generate the thumbnail so that it can be looked up
                Video.Thumbnails.getThumbnail(resolver, videoId, Video.Thumbnails.MINI_KIND, null);
                String where = Video.Thumbnails.VIDEO_ID + " = " + videoId;
                cur = resolver.query(Video.Thumbnails.EXTERNAL_CONTENT_URI, null, where, null, null);

                if (cur == null || !cur.moveToFirst()) {
                    return "";
                }
                ret = cur.getString(cur.getColumnIndex(Video.Thumbnails.DATA));
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        
        if(ret == null) {
        	ret = "";
        }
        return ret;
    }
    
}
