/*
 * Builds location tag rows for entries whose _ID lies between the startid and endid URI
 * parameters, inclusive, that belong to a device other than the local one and have a non-null
 * geo_loc_locale. The provider's Files table is queried once in the constructor. Each row that is
 * not audio or a document becomes one tag row holding its locality, province and thoroughfare,
 * entry URI, modification time and device id. Without both ids no query runs and the cursor stays
 * empty.
 */
package com.bridatix.asp.datamodel;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore.Files;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public final class SearchSuggestTagCursor extends MatrixCursor {
    /**
     * Columns of the search suggestion tag rows.
     */
    private static final String[] TAG_COLUMNS = new String[]{
            "suggest_tag_type",
            "suggest_tag_value",
            "suggest_tag_content_uri",
            "suggest_tag_create_time",
            "suggest_tag_encode",
            "suggest_tag_device_id"
    };

    public SearchSuggestTagCursor(final Uri searchUri, final ASPMediaStoreProvider provider) {
        super(TAG_COLUMNS);

        final String limit = searchUri.getQueryParameter("limit");
        if (StringUtils.isNotEmpty(limit)) {
            final int limitNum = Integer.parseInt(limit);
        }

        // Despite their names, sTime and eTime are id bounds. They are bound as the given strings
        // against _ID, and both are dropped if either is missing or empty.
        String sTime = searchUri.getQueryParameter("startid");
        String eTime = searchUri.getQueryParameter("endid");

        if (StringUtils.isEmpty(sTime) || StringUtils.isEmpty(eTime)) {
            sTime = null;
            eTime = null;
        }

        final ArrayList<String> args = new ArrayList<String>();
        final StringBuilder sb = new StringBuilder();
        final String query = null;

        final DeviceDataModel deviceModel = DeviceDataModel.getInstance();

        // The whole query and row building run only when both bounds are present.
        if (sTime != null) {
            sb.append('(');
            sb.append(Files.FileColumns._ID + ">=? AND ");
            sb.append(Files.FileColumns._ID + "<=?)" + " AND ");

            args.add(sTime);
            args.add(eTime);

            // Local entries are excluded by device id.
            sb.append('(');
            sb.append("device_id" + "!=?");

            args.add(Integer.toString(deviceModel.getLocalDevice().getId()));
            sb.append(')');

            sb.append(" AND ");
            sb.append('(');
            sb.append("geo_loc_locale" + " is not null");
            sb.append(')');

            final Cursor c = provider.query(ASPMediaStore.Files.CONTENT_URI, null, sb.toString(), args.size() > 0 ? args.toArray(new String[args.size()]) : null, null);
            if (c.moveToFirst()) {
                String tagValue = "";
                do {
                    final int mediaType = CursorUtils.getInt(c, Files.FileColumns.MEDIA_TYPE);
                    // Audio and document entries get no tag row. In a do-while, continue still runs
                    // moveToNext, so the loop advances.
                    if (mediaType == Files.FileColumns.MEDIA_TYPE_AUDIO || mediaType == ASPMediaStore.MediaTypes.DOCUMENT) {
                        continue;
                    }

                    final Object[] row = new Object[TAG_COLUMNS.length];
                    final int itemId = CursorUtils.getInt(c, Files.FileColumns._ID);
                    // The tag type is always 0.
                    row[0] = 0;

                    // The value joins three location columns with "|"; e.g. locality A, province B
                    // and thoroughfare C give "A|B|C".
                    tagValue = CursorUtils.getString(c, "geo_loc_locality") + "|" + CursorUtils.getString(c, "geo_loc_province") + "|" + CursorUtils.getString(c,
                            "geo_loc_thoroughfare");
                    row[1] = tagValue;

                    // A row of any media type other than image or video that was not skipped above
                    // keeps a null content URI.
                    switch (mediaType) {
                        case Files.FileColumns.MEDIA_TYPE_IMAGE:
                            row[2] = ASPMediaStore.Images.Media.getEntryUri(itemId);
                            break;

                        case Files.FileColumns.MEDIA_TYPE_VIDEO:
                            row[2] = ASPMediaStore.Video.Media.getEntryUri(itemId);
                            break;
                    }

                    // DATE_MODIFIED is multiplied by 1000, turning seconds into milliseconds, e.g.
                    // 5 becomes 5000.
                    final long dateModified = (CursorUtils.getLong(c, Files.FileColumns.DATE_MODIFIED)*1000);
                    row[3] = dateModified;
                    // The encode flag is always false, and the device id is read as a string.
                    row[4] = false;
                    row[5] = CursorUtils.getString(c, "device_id");

                    LoggerFactory.getLogger(getClass()).trace("SearchSuggestTag row[1]:{}", row[1]);
                    LoggerFactory.getLogger(getClass()).trace("SearchSuggestTag row[2]:{}", row[2]);
                    addRow(row);
                } while (c.moveToNext());
            }

            c.close();

            // query is always null here. The cursor dump runs only when debug logging formats the
            // message.
            LoggerFactory.getLogger(getClass()).debug("SearchSuggestTag query:{} result:{}", query, new Object() {
                @Override
                public String toString() {
                    final StringBuilder sb = new StringBuilder(getCount() * 50);
                    DatabaseUtils.dumpCursor(SearchSuggestTagCursor.this, sb);
                    return sb.toString();
                }
            }
            );
        }
    }
}
