/*
 * Builds MediaStore query pieces for the media screens: column projections, subtitle format tables
 * and, for each media kind, a mapping from an integer sort id to an SQL ORDER BY clause.
 * putMediaRevisions summarises the audio, image, video and document providers into revision
 * strings in a JSONObject. getServerType chooses between production and staging by checking for a
 * marker file. The static initializer runs it once at class load to set isStaging, which also
 * clears two stored URLs when staging is chosen.
 */
package com.sec.pcw.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.SortOrderMapper;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;

import java.io.File;

import org.json.JSONObject;

public final class Common {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    
    /**
     * Computed once at class load; creating or deleting the marker file afterwards does not change
     * it.
     */
    public static boolean isStaging;
    
    /**
     * Production is the default; Staging is chosen only by getServerType's marker-file check.
     */
    public enum ServerType {
    	Production, Staging
    }
    
    static {    	
    	// getServerType runs here during class initialization, so the first use of Common touches
    	// the file system and, in staging, edits shared preferences.
    	isStaging = false;
    	if (ServerType.Staging.equals(getServerType())) {
    		isStaging = true;
    	}
    	
    	DebugLog.logInfo("SL_STAGING", "IS_STAGING : " + isStaging);
    }

    /**
     * Every Uri below targets an external-storage MediaStore table; the column arrays that follow
     * are projections for queries on them.
     */
    public static final Uri artistsUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
    public static final Uri albumsUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
    public static final Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    public static final Uri playlistsUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
    public static final Uri genresUri = MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI;
    public static final Uri imagesUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri videosUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public static final String albumArtColumns[] = {
        "album_art",
    };
    public static final String albumColumns[] = {
        BaseColumns._ID,
        "album",
        "artist",
        "numsongs",
        "maxyear",
        "album_art",
    };
    /**
     * Projection for audioUri queries, carrying display fields plus the artist_id and album_id
     * keys of each track.
     */
    public static final String audioColumns[] = {
        "title",
        "duration",
        "_size",
        "_data",
        "date_added",
        "date_modified",
        BaseColumns._ID,
        "track",
        "artist",
        "artist_id",
        "album",
        "album_id",
        "_display_name",
        "is_music",
        "mime_type"
    };
    public static final String artistColumns[] = {
        BaseColumns._ID,
        "artist",
        "number_of_albums",
        "number_of_tracks"
        };
    public static final String genreColumns[] = {
        BaseColumns._ID,
        "name",
    };
    public static final String playlistColumns[] = {
        BaseColumns._ID,
        "name"
    };
    public static final String imageColumns[] = {
        BaseColumns._ID,
        "title",
        "_display_name",
        "date_added",
        "date_modified",
        "datetaken",
        "_size",
        "orientation",
        "mime_type",
        "_data",
        "height",
        "width",
    };
    /**
     * A narrower projection than imageColumns, carrying only id, capture time and file path.
     */
    public static final String imageIdColumns[] = {
        BaseColumns._ID,
        "datetaken",
        "_data"
    };

    /**
     * Adds duration and resolution to the file fields that imageColumns also has.
     */
    public static final String videoColumns[] = {
        BaseColumns._ID,
        "title",
        "_display_name",
        "date_added",
        "date_modified",
        "datetaken",
        "_size",
        "_data",
        "mime_type",
        "duration",
        "resolution",
    };

    /**
     * These three arrays are parallel and must keep the same length and order: index 2 pairs
     * ".sub" with its ".idx" companion and the name "SUB", while null marks formats with no index
     * file.
     */
    public static final String subtitleExtensions[] = { ".smi", ".srt", ".sub", ".txt", ".ttxt"};
    public static final String subtitleIndexSuffixes[] = { null, null, ".idx", null, null};
    public static final String subtitleFormatNames[] = { "SMI", "SRT", "SUB", "TXT", "TTXT"};

    public static final String videoIdColumns[] = {
        BaseColumns._ID,
        "datetaken",
        "_data",
    };
    
    /**
     * Maps a sort id to an ORDER BY clause for audioUri. Ids 0, 1, 7 and 15 all give title
     * ascending. Each clause ends in _id so rows with equal keys come out in a fixed order; for
     * example id 5 yields "artist COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC, _id ASC".
     */
    public static String trackSortOrder(int sortId) {
    	String songSort = "";
        switch (sortId) {
        case 0:
        case 7:
        case 15:
            songSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 8:
        case 16:
            songSort = "title COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
            break;
        case 1:
            songSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 2:
            songSort = "title COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
            break;
        case 3:
            songSort = "year ASC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        // In this and the later descending cases, the primary key and _id go DESC while the title
        // tie-breaker stays ASC.
        case 4:
            songSort = "year DESC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " DESC";
            break;
        case 5:
            songSort = "artist COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 6:
            songSort = "artist COLLATE LOCALIZED DESC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " DESC";
            break;
        case 9:
            songSort = "album COLLATE LOCALIZED ASC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 10:
            songSort = "album COLLATE LOCALIZED DESC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " DESC";
            break;
        case 19:
            songSort = "duration ASC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC" ;
            break;
        case 20:
            songSort = "duration DESC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " DESC";
            break;
        case 23:
            songSort = "date_added ASC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 24:
            songSort = "date_added DESC, title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " DESC";
            break;
        // Ids with no case above, such as 11 to 14, 17, 18, 21, 22 or 25, land here: they get
        // title ascending and an error log.
        default:
            songSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
			DebugLog.logError("Sorting Error", "Not Define Sorting Index");
        }
        
        return songSort;
    }
    
    /**
     * Album order uses only the album name or maxyear, with no _id tie-breaker; 0, 9 and 15 sort
     * by name ascending, 10 and 16 descending, 3 and 4 by maxyear.
     */
    public static String albumSortOrder(int sortId) {
    	String albumSort = "";
        switch (sortId) {
        case 0:
        case 9:
        case 15:
            albumSort = "album COLLATE LOCALIZED ASC";
            break;
        case 10:
        case 16:
            albumSort = "album COLLATE LOCALIZED DESC";
            break;
        case 3:
            albumSort = "maxyear ASC";
            break;
        case 4:
            albumSort = "maxyear DESC";
            break;
        default:
            albumSort = "album COLLATE LOCALIZED ASC";
			DebugLog.logError("Sorting Error", "Not Define Sorting Index");
        }
    	
    	return albumSort;
    }

    /**
     * Only ids 0, 5, 15 (ascending) and 6, 16 (descending) are recognised; all others log an error
     * and sort ascending by artist.
     */
    public static String artistSortOrder(int sortId) {
    	String artistSort = "";
        switch (sortId) {
        case 0:
        case 5:
        case 15:
            artistSort = "artist COLLATE LOCALIZED ASC";
            break;
        case 6:
        case 16:
            artistSort = "artist COLLATE LOCALIZED DESC";
            break;
        default:
            artistSort = "artist COLLATE LOCALIZED ASC";
			DebugLog.logError("Sorting Error", "Not Define Sorting Index");
        }
        
        return artistSort;
    }

    /**
     * Sorts on a "name" column, which genreColumns and playlistColumns project; 8 and 16 give
     * descending, 0, 7 and 15 ascending, and unknown ids are logged and sorted ascending.
     */
    public static String nameSortOrder(int sortId) {
    	String nameSort = "";
        switch (sortId) {
        case 0:
        case 7:
        case 15:
            nameSort = "name COLLATE LOCALIZED ASC";
            break;
        case 8:
        case 16:
            nameSort = "name COLLATE LOCALIZED DESC";
            break;
        default:
            nameSort = "name COLLATE LOCALIZED ASC";
			DebugLog.logError("Sorting Error", "Not Define Sorting Index");
        }
        
        return nameSort;
    }

    /**
     * For images, ids 0 and 15 both sort by title and 16 reverses it; the other cases sort by
     * size, file path, capture time, modification or insertion date, each with an _id tie-breaker
     * in the same direction. Example: 18 gives "datetaken DESC, _id DESC".
     */
    public static String photoSortOrder(int sortId) {
    	String photoSort = "";
        switch (sortId) {
        case 0:
        case 15:
            photoSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 16:
            photoSort = "title COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
            break;
        case 11:
            photoSort = "_size ASC, " + BaseColumns._ID + " ASC";
            break;
        case 12:
            photoSort = "_size DESC, " + BaseColumns._ID + " DESC";
            break;
        case 13:
            photoSort = "_data COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 14:
            photoSort = "_data COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
            break;
        case 17:
            photoSort = "datetaken ASC, " + BaseColumns._ID + " ASC";
            break;
        case 18:
            photoSort = "datetaken DESC, " + BaseColumns._ID + " DESC"; 
            break;
        case 21:
            photoSort = "date_modified ASC, " + BaseColumns._ID + " ASC";
            break;
        case 22:
            photoSort = "date_modified DESC, " + BaseColumns._ID + " DESC"; 
            break;
        case 23:
            photoSort = "date_added ASC, " + BaseColumns._ID + " ASC";
            break;
        case 24:
            photoSort = "date_added DESC, " + BaseColumns._ID + " DESC";
            break;
        default:
            photoSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
			DebugLog.logError("Sorting Error", "Not Define Sorting Index");
        }
        
        return photoSort;
    }

    /**
     * Unlike photoSortOrder, id 0 sorts by title while 15 and 16 sort by _display_name, so 0 and
     * 15 can order rows differently; 19 and 20 sort by duration.
     */
    public static String fileSortOrder(int sortId) {
    	String fileSort = "";
        switch (sortId) {
        case 0:
            fileSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 15:
            fileSort = "_display_name COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 16:
            fileSort = "_display_name COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
            break;
        case 11:
            fileSort = "_size ASC, " + BaseColumns._ID + " ASC";
            break;
        case 12:
            fileSort = "_size DESC, " + BaseColumns._ID + " DESC";
            break;
        case 13:
            fileSort = "_data COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 14:
            fileSort = "_data COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
            break;

        case 19:
            fileSort = "duration ASC, " + BaseColumns._ID + " ASC";
            break;
        case 20:
            fileSort = "duration DESC, " + BaseColumns._ID + " DESC";
            break;

        case 21:
            fileSort = "date_modified ASC, " + BaseColumns._ID + " ASC";
            break;
        case 22:
            fileSort = "date_modified DESC, " + BaseColumns._ID + " DESC";
            break;
        case 23:
            fileSort = "date_added ASC, " + BaseColumns._ID + " ASC";
            break;
        case 24:
            fileSort = "date_added DESC, " + BaseColumns._ID + " DESC";
            break;
        default:
            fileSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
			DebugLog.logError("Sorting Error", "Not Define Sorting Index");
        }
        
        return fileSort;
    }

    
    /**
     * Same id scheme as fileSortOrder but without the duration cases; id 25 returns
     * SortOrderMapper.caseOrderClause unchanged instead of building a clause.
     */
    public static String videoSortOrder(int sortId) {
        String videoSort = "";
        switch (sortId) {
        case 0:
            videoSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 15:
            videoSort = "_display_name COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 16:
            videoSort = "_display_name COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
            break;
        case 11:
            videoSort = "_size ASC, " + BaseColumns._ID + " ASC";
            break;
        case 12:
            videoSort = "_size DESC, " + BaseColumns._ID + " DESC";
            break;
        case 13:
            videoSort = "_data COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
            break;
        case 14:
            videoSort = "_data COLLATE LOCALIZED DESC, " + BaseColumns._ID + " DESC";
            break;
        case 21:
            videoSort = "date_modified ASC, " + BaseColumns._ID + " ASC";
            break;
        case 22:
            videoSort = "date_modified DESC, " + BaseColumns._ID + " DESC";
            break;
        case 23:
            videoSort = "date_added ASC, " + BaseColumns._ID + " ASC";
            break;
        case 24:
            videoSort = "date_added DESC, " + BaseColumns._ID + " DESC";
            break;
        case 25:
            videoSort = SortOrderMapper.caseOrderClause;
            break;
        default:
            videoSort = "title COLLATE LOCALIZED ASC, " + BaseColumns._ID + " ASC";
			DebugLog.logError("Sorting Error", "Not Define Sorting Index");
        }
        
        return videoSort;
    }
    
    
    /**
     * Puts the media store revisions into the given JSON object.
     * @param json the JSON that we need to add the media store revisions to.
     */
    public static void putMediaRevisions(JSONObject json) {
        ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
        Cursor audioCursor = null, photoCursor = null, videoCursor = null, docCursor = null;
        // Only _id is fetched because the revision string needs nothing else.
        String[] projection = new String[]{BaseColumns._ID};
        // A query that returns null or no rows leaves its key out of json. Any exception ends the
        // sequence, so providers after the failing one are not recorded, while keys already put
        // stay.
        try {
            audioCursor = contentResolver.query(Common.audioUri, projection, null, null, null);
            // The revision is the last row's _id with the row count appended as text, so a last
            // _id of "57" with 12 rows becomes "5712".
            if (audioCursor != null && audioCursor.moveToLast()) {
                json.put("musicRevision", audioCursor.getString(audioCursor.getColumnIndex(BaseColumns._ID)) + audioCursor.getCount());
            }
            photoCursor = contentResolver.query(Common.imagesUri, projection, null, null, null);
            if (photoCursor != null && photoCursor.moveToLast()) {
                json.put("photoRevision", photoCursor.getString(photoCursor.getColumnIndex(BaseColumns._ID)) + photoCursor.getCount());
            }
            videoCursor = contentResolver.query(Common.videosUri, projection, null, null, null);
            if (videoCursor != null && videoCursor.moveToLast()) {
                json.put("videoRevision", videoCursor.getString(videoCursor.getColumnIndex(BaseColumns._ID)) + videoCursor.getCount());
            }
            // Documents come from the app's own ASPMediaStore provider rather than MediaStore.
            docCursor = contentResolver.query(ASPMediaStore.Documents.Media.CONTENT_URI, projection, null, null, null);
            if (docCursor != null && docCursor.moveToLast()) {
                json.put("docRevision", docCursor.getString(docCursor.getColumnIndex(BaseColumns._ID)) + docCursor.getCount());
            }
        } catch (Exception e) {
            // The failure is logged only when the general log level admits errors; callers never
            // see it.
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_Common", "::putMediaRevision:", e);
            }
        }        
        
        finally {
            if (audioCursor != null) { audioCursor.close(); }
            if (photoCursor != null) { photoCursor.close(); }
            if (videoCursor != null) { videoCursor.close(); }
            if (docCursor != null) { docCursor.close(); }
        }        
    }

    
    /**
     * Returns Staging only when the marker file exists and the preference edits below complete;
     * every such call removes the stored URLs again, not just the first.
     */
    public static ServerType getServerType() {
    	ServerType serverType = ServerType.Production;
    	try {
    		final String SL_STAGING_PATH = "/mnt/sdcard/SL_STAGING";
    		File file = new File(SL_STAGING_PATH);
    		DebugLog.logInfo("SL_STAGING", "getServerType:: SL_STAGING_PATH = " + file.exists());
    		if (file.exists()) {
    	    	SharedPreferences pref = ServiceRegistry.getService(ASPApplication.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
    	    	// commit writes each removal synchronously; serverType is set only after both
    	    	// succeed, so an exception here leaves the result at Production.
    	    	pref.edit().remove("baseUrl").commit();
    	    	pref.edit().remove("fwkUrl").commit();
    			serverType = ServerType.Staging;
    		}
		} catch (Exception e) {
			DebugLog.logWarning("SL_STAGING", "getServerType:: Exception occurred : " + e.getMessage()); 
		}
    	return serverType;
    }
}
