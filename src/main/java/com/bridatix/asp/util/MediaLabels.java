/*
 * Builds the two display strings for a media row read from a cursor: a title and a subtitle. The
 * title uses the stored title column for audio and video, and falls back to the display name for
 * other types or when that title is empty. The subtitle depends first on the keyword_type column
 * and, in the default case, on the media type. When nothing else is produced it ends up as a
 * formatted date and time.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.Images;
import android.text.format.DateFormat;

import com.bridatix.asp.common.util.CursorUtils;

import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class MediaLabels {

	/**
	 * Column names read in array order for the location subtitle, so the order here is the order
	 * of the joined parts.
	 */
	public static final String[] geoLocColumns = {
			"geo_loc_country",
			"geo_loc_province",
			"geo_loc_locality",
			"geo_loc_sub_locality"
	};

	public static String getMediaTitle(Cursor cursor) {
		int mediaType = CursorUtils.getInt(cursor, Files.FileColumns.MEDIA_TYPE);
		String title = null;
		if (mediaType == Files.FileColumns.MEDIA_TYPE_AUDIO || mediaType == Files.FileColumns.MEDIA_TYPE_VIDEO) {
			// audio and video files keep their titles in the database
			title = CursorUtils.getString(cursor, Files.FileColumns.TITLE);
		}
		if (StringUtils.isEmpty(title)) {
			// everything else works fine with the generated display name
			title = CursorUtils.getString(cursor, Files.FileColumns.DISPLAY_NAME);
		}
		return title;
	}

	public static String getMediaSubtitle(Context context, Cursor cursor) {
		String subtitle = "";
		int mediaType = CursorUtils.getInt(cursor, Files.FileColumns.MEDIA_TYPE);
		// Value 2 builds a location string and 3 a bucket path; any other value goes to the
		// media-type based default.
		int keyword_type = CursorUtils.getInt(cursor, "keyword_type");
		switch (keyword_type) {
			case 2: {
				//위치 정보
				StringBuilder sb = new StringBuilder();
				String tmp;
				for (int i = 0; i < geoLocColumns.length; i++) {
					tmp = CursorUtils.getString(cursor, geoLocColumns[i]);
					if (StringUtils.isNotEmpty(tmp)) {
						// A comma goes only between non-empty parts: country A, locality B and the
						// rest empty give "A,B".
						if (sb.length() > 0) {
							sb.append(',');
						}
						sb.append(tmp);
					}
				}
				subtitle = sb.toString();
				break;
			}
			case 3:
				subtitle = "/" + CursorUtils.getString(cursor, Images.ImageColumns.BUCKET_DISPLAY_NAME);
				break;
			default:
				//데이트 테이크 + 시간
				if (mediaType == Files.FileColumns.MEDIA_TYPE_AUDIO) {
					subtitle = CursorUtils.getString(cursor, MediaStore.Audio.AudioColumns.ARTIST) + " - " + CursorUtils.getString(cursor, MediaStore.Audio.AudioColumns.ALBUM);
				} else if (mediaType == Files.FileColumns.MEDIA_TYPE_VIDEO) {
					long bookmark = CursorUtils.getLong(cursor, "bookmark");
					long duration = CursorUtils.getLong(cursor, MediaStore.Video.VideoColumns.DURATION);
					// A zero duration leaves the subtitle empty, so the video falls through to the
					// date below.
					if (duration > 0) {
						subtitle = formatDuration(bookmark) + " / " + formatDuration(duration);
					}
				}
				if (StringUtils.isEmpty(subtitle)) {
					//date taken
					long date = CursorUtils.getLong(cursor, Images.ImageColumns.DATE_TAKEN);
					// A zero date taken falls back to date_added, which is scaled to the
					// milliseconds Date expects; 5 stored seconds become 5000.
					if (date == 0) {
						// date_added is stored in seconds
						date = CursorUtils.getLong(cursor, Files.FileColumns.DATE_ADDED);
						date *= 1000;
					}
					Date d = new Date(date);
					subtitle = DateFormat.getDateFormat(context).format(d) + " " +
							DateFormat.getTimeFormat(context).format(d);
				}
				break;
		}
		return subtitle;
	}

    /**
     * Helper method for getting a string representation of time.
     */
    private static String formatDuration(long milliseconds) {
        // Zero returns this two-digit-hour form, but any other value uses an unpadded hour:
        // 3,723,000 ms gives 1 hour, then 123,000 left gives 2 minutes, then 3,000 gives 3
        // seconds, so "1:02:03". Leftover milliseconds below a second are dropped.
        String rval = "00:00:00";
        if (milliseconds != 0) {
            long hour = milliseconds / (60 * 60 * 1000);
            milliseconds = milliseconds % (60 * 60 * 1000);
            long minute = milliseconds / (60 * 1000);
            milliseconds = milliseconds % (60 * 1000);
            long second = milliseconds / 1000;
            rval = String.format(Locale.US, "%d:%02d:%02d", hour, minute, second);
        }
        return rval;
    }
}
