/*
 * Stores video rows in FILES while reading them through VIDEOS, with media type 3. insert and
 * update copy the caller's values and let AudioTable prepare the album and artist fields before
 * the base class writes them. insert also defaults isPlayed to 0. updateDisplayNameKeywords
 * derives a lowercase title keyword, stripping the file extension when the title only repeats the
 * display name.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import java.util.HashSet;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoMedia extends ImageTable2 {

    private static Logger logger = LoggerFactory.getLogger(VideoMedia.class);

    private static final String[] LOCAL_COLUMNS = new String[]{
            "local_id",
            "local_data",
            "local_thumb_data",
            "local_source_media_id",
            "local_caption_path",
            "local_caption_index_path",
    };

    public static VideoMedia getInstance() {
        return Holder.INSTANCE;
    }

    private VideoMedia() {
    }

    @Override
    public final Uri entryUri(long deviceId) {
        return buildEntryUri(deviceId, "video");
    }

    @Override
    public final Uri deviceUri(long id) {
        return buildDeviceUri(id, "video");
    }

    @Override
    public final Uri getContentUri() {
        return ASPMediaStore.Video.Media.CONTENT_URI;
    }

    @Override
    protected final String getTableName() {
        return "VIDEOS";
    }

    @Override
    public final String getWriteTable() {
        return "FILES";
    }

    @Override
    public final String getEntryMimeType() {
        return ASPMediaStore.Video.Media.ENTRY_CONTENT_TYPE;
    }

    @Override
    public final String getMimeType() {
        return ASPMediaStore.Video.Media.CONTENT_TYPE;
    }

    @Override
    protected final int getMediaType() {
        return 3;
    }

    @Override
    protected final Logger getLogger() {
        return logger;
    }

    @Override
    protected final String[] getRequiredColumns() {
        return LOCAL_COLUMNS;
    }

    @Override
    public final long insert(QueryContext qc, ContentValues contentValues, ContentValues defaultValues) {
        // isPlayed defaults to 0 only when it is absent and the values are not the very object
        // passed as defaultValues. The copy keeps the caller's map unchanged.
        if (!contentValues.containsKey("isPlayed") && contentValues != defaultValues) {
            contentValues = new ContentValues(contentValues);
            contentValues.put("isPlayed", 0L);
        }
        // FILES keeps album and artist as ids, as for audio
        contentValues = new ContentValues(contentValues);
        // The prepare calls work on a fresh copy, so nothing they add or remove reaches the
        // caller's ContentValues.
        AudioTable.prepareAlbumValues(qc, contentValues);
        AudioTable.prepareArtistValues(qc, contentValues);
        return super.insert(qc, contentValues, defaultValues);
    }

    @Override
    public final int update(QueryContext qc, ContentValues values, String selection, String[] selectionArgs, long rowId, ContentValues originalValues) {
        // Copied first for the same reason as in insert: preparing the album and artist values
        // must not alter the caller's values.
        values = new ContentValues(values);
        AudioTable.prepareAlbumValues(qc, values);
        AudioTable.prepareArtistValues(qc, values);
        return super.update(qc, values, selection, selectionArgs, rowId, originalValues);
    }

    @Override
    protected final void updateDisplayNameKeywords(QueryContext qc, ContentValues cv, long id, boolean shouldExist) {
        // Keywords are rebuilt only when both title and _display_name are present in the values;
        // otherwise nothing is done.
        if (cv.containsKey("title") && cv.containsKey("_display_name")) {
            final HashSet<String> keywordSet = new HashSet<String>();

            // get the display name and convert to lowercase
            String displayName = cv.getAsString("_display_name");
            if (StringUtils.isNotEmpty(displayName)) {
                // Locale.US keeps lowercasing the same whatever the device locale, for example
                // avoiding the Turkish dotless i.
                displayName = displayName.toLowerCase(Locale.US);
            }

            // add the title
            final String title = cv.getAsString("title");
            if (StringUtils.isNotEmpty(title)) {
                String titleLcase = title.toLowerCase(Locale.US);

                // if the title is the same as the display name, then remove the
                // extension from the title before adding it
                if (titleLcase.equals(displayName)) {
                    // For example, title "Clip.MP4" with display name "clip.mp4" lowercases to
                    // "clip.mp4", matches, and becomes the keyword "clip". A title that differs
                    // from the display name is kept whole.
                    titleLcase = FilenameUtils.removeExtension(titleLcase);
                }

                // A title that was only an extension, such as ".mp4", becomes empty here and is
                // skipped, so the set can be empty.
                if (StringUtils.isNotEmpty(titleLcase)) {
                    keywordSet.add(titleLcase);
                }
            }

            // update the keywords table (keyword type 1)
            updateKeywords(qc,
                    keywordSet.toArray(new String[keywordSet.size()]),
                    1,
                    id,
                    shouldExist
            );
        }
    }

    /** lazy lookup */
    private static final class Holder {
        private static VideoMedia INSTANCE = new VideoMedia();
    }
}
