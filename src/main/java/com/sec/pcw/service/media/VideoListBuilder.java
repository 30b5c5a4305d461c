/*
 * Answers a paged video-list request with a JSON string built from MediaStore video rows.
 * getVideoList optionally filters by display name and queries with the sort for sortOption;
 * buildVideoList then orders positions in memory with LanguageUtil, finds the anchor video by _id
 * and slices a page before or after it. Each row in the page becomes an entry through buildVideo,
 * which also looks beside the video for a subtitle file via getCaptionInfo. toJsonString reads the
 * totalCount that buildVideoList stored just before.
 */
package com.sec.pcw.service.media;

import android.content.ContentResolver;
import android.database.Cursor;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class VideoListBuilder {
	/**
	 * Resolved in the constructor from the registered application and used for the single video
	 * query.
	 */
	private final ContentResolver contentResolver;
	/**
	 * Never changes, so every response reports mediaScan as false.
	 */
	private final boolean mediaScan = false;
	/**
	 * Row count of the queried cursor, set by buildVideoList before toJsonString writes it out.
	 */
	private int totalCount = 0;
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	public VideoListBuilder() {
		contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
	}

	/**
	 * startPosition is the anchor video's _id, not an index; a positive howMany pages after the
	 * anchor, zero or negative pages before it.
	 */
	public final String getVideoList(int startPosition, int howMany, int sortOption, String filterString) {
		Cursor cursor = null;
		try {
			StringBuilder where = new StringBuilder();
			List<String> whereArgs = new ArrayList<String>();

			String orderBy = Common.videoSortOrder(sortOption);

			// Without a filter no selection is sent and every row of Common.videosUri is listed;
			// otherwise each escaped value adds an ORed display-name LIKE term, and the
			// where.length check keeps OR off the first term.
			if (filterString == null) {
				cursor = contentResolver.query(Common.videosUri, Common.videoColumns, null, null, orderBy);
			} else {
				LikePatternEscaper escaper = new LikePatternEscaper(filterString, false);
				String[] escapedValues = escaper.getEscapedValues();
				for (int i = 0; i < escapedValues.length; i++) {
					if (where.length() > 0) {
						where.append(" OR ");
					}
					where.append("_display_name LIKE ? ESCAPE '\\'");
					whereArgs.add("%" + escapedValues[i] + "%");
				}

				cursor = contentResolver.query(Common.videosUri, Common.videoColumns, where.toString(), whereArgs.toArray(new String[whereArgs.size()]), orderBy);

			}
			// The cursor is closed in finally once buildVideoList has read what it needs.
			return buildVideoList(cursor, startPosition, howMany, orderBy);

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Same paging as the song list, always ordered by LanguageUtil.sortCursorPositions. A null or
	 * empty cursor returns an empty first-and-last page without updating totalCount.
	 */
	private String buildVideoList(Cursor videoListCursor, int startPosition, int howMany, String orderBy) {
		JSONArray videosArray = new JSONArray();
		boolean isFirstPage = true;
		boolean isLastPage = true;

		if (videoListCursor == null || !videoListCursor.moveToFirst()) {
			return toJsonString(videosArray, isFirstPage, isLastPage);
		}

		totalCount = videoListCursor.getCount();

		int fromIndex = 0;
		int toIndex = 0;
		int rangeIndex = -1;

		ArrayList<Integer> rowIndexes = null;

		rowIndexes = LanguageUtil.sortCursorPositions(videoListCursor, orderBy);

		ListIterator<Integer> itr = rowIndexes.listIterator(0);

		// rangeIndex becomes the anchor's index in rowIndexes, or stays -1 when no row has that
		// _id.
		while (itr.hasNext()) {
			videoListCursor.moveToPosition(itr.next());
			if (videoListCursor.getInt(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID)) == startPosition) {
				rangeIndex = itr.nextIndex() - 1;
				break;
			}
			videoListCursor.moveToNext();
		}

		// Example: rangeIndex 9 and howMany -5 give 4 to 9; rangeIndex 9, howMany 5 and totalCount
		// 12 give 10 to 12.
		if (howMany > 0) {
			if (rangeIndex >= 0) {
				fromIndex = rangeIndex + 1;
				toIndex = (fromIndex + howMany < totalCount) ? (fromIndex + howMany) : totalCount;
			} else {
				fromIndex = 0;
				toIndex = (howMany < totalCount) ? (howMany) : totalCount;
			}
		} else {
			if (rangeIndex >= 0) {
				toIndex = rangeIndex;
				fromIndex = (rangeIndex + howMany > 0) ? (rangeIndex + howMany) : 0;
			} else {
				fromIndex = 0;
				toIndex = (Math.abs(howMany) < totalCount) ? (Math.abs(howMany)) : totalCount;
			}
		}

		// Get cursor via iterator
		ListIterator<Integer> posItr = rowIndexes.listIterator(fromIndex);
		int j = fromIndex; // for index number
		// Without a hasNext check, the loop reads exactly toIndex minus fromIndex positions from
		// rowIndexes.
		while (j < toIndex) {
			videoListCursor.moveToPosition(posItr.next());
			videosArray.put(buildVideo(videoListCursor, j));
			videoListCursor.moveToNext();
			++j;
		}

		isFirstPage = (fromIndex == 0);
		// A backward page ends at the anchor, so its toIndex is below totalCount and isLastPage is
		// false.
		if (toIndex == totalCount) {
			isLastPage = true;
		} else {
			isLastPage = false;
		}

		return toJsonString(videosArray, isFirstPage, isLastPage);
	}

	/**
	 * A JSONException, including one thrown by getCaptionInfo, is logged and the entry is returned
	 * with the fields put so far.
	 */
	private static JSONObject buildVideo(Cursor videoListCursor, int rowCount) {
		final JSONObject videoJson = new JSONObject();
		try {
			videoJson.put("index", rowCount);
			videoJson.put("id", videoListCursor.getString(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID)));
			videoJson.put("title", videoListCursor.getString(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DISPLAY_NAME)));
			// DATE_TAKEN is in milliseconds; dividing by 1000 gives seconds, like DATE_ADDED:
			// 86,400,000 becomes 86,400.
			videoJson.put("recordedDate", videoListCursor.getLong(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATE_TAKEN)) / 1000);
			videoJson.put("createdDate", videoListCursor.getLong(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATE_ADDED)));
			videoJson.put("playingTime", videoListCursor.getLong(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DURATION)));
			// The thumbnail path is built from the video id alone.
			videoJson.put("thumbnailUri", "v1/video/thumbnail/" + videoListCursor.getInt(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media._ID)));
			final String path = videoListCursor.getString(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DATA));
			final String uri = MediaUrls.toDownloadPath(path);
			videoJson.put("uri", uri);
			String title = videoListCursor.getString(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DISPLAY_NAME));
			String indexLetter = Character.toString(LanguageUtil.getLocaleIndexLetter(title));
			videoJson.put("indexLetter", indexLetter);
			videoJson.put("size", videoListCursor.getLong(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.SIZE)));
			videoJson.put("mimeType", videoListCursor.getString(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.MIME_TYPE)));
			videoJson.put("displayName", videoListCursor.getString(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DISPLAY_NAME)));
			videoJson.put("resolution", videoListCursor.getString(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.RESOLUTION)));
			videoJson.put("mtime", videoListCursor.getLong(videoListCursor.getColumnIndex(android.provider.MediaStore.Files.FileColumns.DATE_MODIFIED)));

			// title, displayName and fileName all carry DISPLAY_NAME.
			videoJson.put("fileName", videoListCursor.getString(videoListCursor.getColumnIndex(android.provider.MediaStore.Video.Media.DISPLAY_NAME)));

			JSONObject tempJson = getCaptionInfo(path);

			videoJson.put("captionInfo", tempJson);

		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetVideoListById", "::buildVideo:" + e.getMessage());
			}
		}
		return videoJson;
	}

	/**
	 * Looks in the video's directory for a subtitle file with the same base name, trying
	 * Common.subtitleExtensions in order; subtitleIndexSuffixes and subtitleFormatNames are read
	 * at the same index. The first match fills captionURL, captionType and, when its format has an
	 * index suffix, captionSubIdxURL.
	 */
	public static JSONObject getCaptionInfo(String path) throws JSONException {
		File file = new File(path);
		String file_name = file.getName();
		// A name with no dot returns an empty object without any file check; for clip.mp4 the base
		// is clip.
		int index = file_name.lastIndexOf('.');
		JSONObject captionInfoJson = new JSONObject();
		if (index >= 0) {
			file_name = file_name.substring(0, index);
			File dir = file.getParentFile();

			for (int i = 0; i < Common.subtitleExtensions.length; i++) {
				File val = new File(dir, file_name + Common.subtitleExtensions[i]);
				if (val.exists()) {
					String file_path_withoutext = val.getAbsolutePath();
					// The path is cut at its last dot, then passed through
					// DeviceInfo.encryptString into the URL, followed by the matched extension.
					file_path_withoutext = file_path_withoutext.substring(0, file_path_withoutext.lastIndexOf('.'));
					File temp = null;
					if (Common.subtitleIndexSuffixes[i] != null) {
						temp = new File(dir, file_name + Common.subtitleIndexSuffixes[i]);
					}
					// a caption that needs a companion file is reported only when that file exists
					if (temp != null && !temp.exists()) {
						// The empty object is returned at once, so later extensions are not tried.
						return captionInfoJson;
					}
					File camp = new File(dir, file_name);
					captionInfoJson.put("captionURL", "v1/video/caption/" + DeviceInfo.encryptString(file_path_withoutext) + Common.subtitleExtensions[i]);
					captionInfoJson.put("captionType", Common.subtitleFormatNames[i]);
					if (temp != null) {
						captionInfoJson.put("captionSubIdxURL", "v1/video/caption/" + DeviceInfo.encryptString(file_path_withoutext) + Common.subtitleIndexSuffixes[i]);
					}

					// The first extension found wins.
					return captionInfoJson;
				}
			}
		}
		return captionInfoJson;
	}

	/**
	 * Same envelope as the song list, with the entries under clips.
	 */
	private String toJsonString(JSONArray videosArray, boolean isFirstPage, boolean isLastPage) {
		JSONObject mainObject = new JSONObject();
		try {
			mainObject.put("clips", videosArray);
			mainObject.put("totalCount", totalCount);
			mainObject.put("isFirstpage", isFirstPage);
			mainObject.put("isLastpage", isLastPage);
			mainObject.put("mediaScan", mediaScan);

			Common.putMediaRevisions(mainObject);

		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetVideoListById", "::toJSONStringGetVideoList:" + e.getMessage());
			}
		}
		return mainObject.toString();
	}
}
