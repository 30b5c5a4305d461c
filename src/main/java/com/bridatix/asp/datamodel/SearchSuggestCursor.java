/*
 * Builds search-suggestion rows for a search URI. URI parameters and the matching rule become a
 * SQL selection with bound arguments, the all-media search table grouped by file id is queried
 * through the provider, and each result row becomes one suggestion row. Icons come from the
 * platform media thumbnails for the local device, from ThumbnailCache for other devices, and
 * otherwise from fixed resource icons. Non-local devices whose rows fell back to a resource icon
 * are collected, and when one of those rows was an image or video, the thumbnail prefetch service
 * is started once per collected device. All work runs in the constructor, so the cursor is full
 * once it exists.
 */
package com.bridatix.asp.datamodel;

import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Files;
import android.text.format.Formatter;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.media.ThumbnailCache;
import com.bridatix.asp.media.thumbnail.ThumbnailCacheEntry;
import com.bridatix.asp.sync.ASPThumbnailPrefetcherService;
import com.bridatix.asp.util.MediaLabels;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.search.query.parser.SearchQueryParser;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.LoggerFactory;

public final class SearchSuggestCursor extends MatrixCursor {
    /**
     * Columns of the search suggestion rows.
     */
    private static final String[] SUGGEST_COLUMNS = new String[]{
            SearchManager.SUGGEST_COLUMN_INTENT_DATA,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2,
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_ICON_2,
            "suggest_text_3",
            "suggest_mime_type",
            "suggest_group",
            BaseColumns._ID,
            "orientation"
    };

    /**
     * android.resource URIs of the fallback icons, one per media kind, used when no thumbnail is
     * found.
     */
    private static final String MUSIC_ICON_URI;
    private static final String PHOTO_ICON_URI;
    private static final String VIDEO_ICON_URI;
    private static final String DOCUMENT_ICON_URI;

    static {
        // One builder is reused. path() replaces the previous path, so each URI holds only its own
        // drawable id.
        final Uri.Builder builder = new Uri.Builder();
        builder.scheme(ContentResolver.SCHEME_ANDROID_RESOURCE);
        builder.authority("com.samsung.android.sdk.samsunglink");

        builder.path(Integer.toString(R.drawable.info_icon_music));
        MUSIC_ICON_URI = builder.toString();

        builder.path(Integer.toString(R.drawable.info_icon_photo));
        PHOTO_ICON_URI = builder.toString();

        builder.path(Integer.toString(R.drawable.info_icon_video));
        VIDEO_ICON_URI = builder.toString();

        builder.path(Integer.toString(R.drawable.info_icon_doc));
        DOCUMENT_ICON_URI = builder.toString();
    }

    /**
     * rule picks the clause form: 12 is a keyword search on the whole text, 13 is a search on
     * parsed tags plus a device filter, and 22 is a device filter only.
     */
    public SearchSuggestCursor(final Uri searchUri, final ASPMediaStoreProvider provider, final int rule) {
        super(SUGGEST_COLUMNS);

        final HashMap<Integer, Integer> deviceIdList = new HashMap<Integer, Integer>();

        final String limit = searchUri.getQueryParameter("limit");
        if (StringUtils.isNotEmpty(limit)) {
            final int limitNum = Integer.parseInt(limit);
        }

        DebugLog.logDebug("SRCH", "searchUri : " + searchUri.toString());
        String sTime = searchUri.getQueryParameter("stime");
        String eTime = searchUri.getQueryParameter("etime");

        // A time range needs both stime and etime. If either is missing or empty, both are dropped
        // and no date filter is added.
        if (StringUtils.isEmpty(sTime) || StringUtils.isEmpty(eTime)) {
            sTime = null;
            eTime = null;
        }

        String location = searchUri.getQueryParameter("location");
        if (StringUtils.isEmpty(location)) {
            location = null;
        }

        String device = searchUri.getQueryParameter("device");
        if (StringUtils.isEmpty(device)) {
            device = null;
        }

        String category[] = null;
        final List<String> deviceList = searchUri.getQueryParameters("category");
        if (!deviceList.isEmpty()) {
            category = new String[deviceList.size()];

            for (int i = 0; i < deviceList.size(); i++) {
                category[i] = deviceList.get(i);
            }
        }

        // Each optional filter appends a parenthesised clause followed by " AND ", and args grows
        // in the same order as the ? placeholders. The rule clause below closes the chain.
        final ArrayList<String> args = new ArrayList<String>();
        final StringBuilder sb = new StringBuilder();
        String query = null;

        final DeviceDataModel deviceModel = DeviceDataModel.getInstance();

        if (sTime != null) {
            long stime = Long.parseLong(sTime);
            long etime = Long.parseLong(eTime);

            // Values arrive in milliseconds and are compared with DATE_ADDED as seconds. Integer
            // division truncates, so 1999 becomes 1.
            stime /= 1000;
            etime /= 1000;

            sb.append('(');
            sb.append(Files.FileColumns.DATE_ADDED + ">=? AND ");
            sb.append(Files.FileColumns.DATE_ADDED + "<=?)" + " AND ");

            args.add(Long.toString(stime));
            args.add(Long.toString(etime));
        }

        if (location != null) {
            // the location is bound as an argument for each of the four columns
            String locationClause = (new StringBuilder()).append("geo_loc_sub_locality").append(" LIKE '%' || ? || '%' COLLATE NOCASE OR ").append("geo_loc_locality").append(" LIKE '%' || ? || '%' COLLATE NOCASE OR ").append("geo_loc_province").append(" LIKE '%' || ? || '%' COLLATE NOCASE OR ").append("geo_loc_country").append(" LIKE '%' || ? || '%' COLLATE NOCASE").toString();
            // The four ORs are wrapped in parentheses so that the following AND applies to the
            // whole location match, which is a case-insensitive substring test.
            final StringBuilder locationQuery = sb.append('(').append(locationClause).append(") AND ");
            args.add(location);
            args.add(location);
            args.add(location);
            args.add(location);
        }

        // Several category parameters are ORed inside one bracket. For example, Images and Videos
        // give (media_type=? OR media_type=?) AND, with the image and video type values bound.
        if (category != null) {
            sb.append('(');
            for (int i = 0; i < category.length; i++) {
                sb.append(Files.FileColumns.MEDIA_TYPE + "=?");

                if (category[i].equals("Images")) {
                    args.add(Integer.toString(Files.FileColumns.MEDIA_TYPE_IMAGE));
                } else if (category[i].equals("Music")) {
                    args.add(Integer.toString(Files.FileColumns.MEDIA_TYPE_AUDIO));
                } else if (category[i].equals("Videos")) {
                    args.add(Integer.toString(Files.FileColumns.MEDIA_TYPE_VIDEO));
                } else if (category[i].equals("Document")) {
                    args.add(Integer.toString(15));
                } else {
                    // Any other name is bound as given, so it matches only a stored media type
                    // equal to that text.
                    args.add(category[i]);
                }

                if (category.length > 1) {
                    if (i < category.length - 1) {
                        sb.append(" OR ");
                    }
                }
            }
            sb.append(')');

            sb.append(" AND ");
        }

        switch (rule) {
            case 12:
                // The last path segment, URL-decoded and trimmed, is the search text.
                query = StringUtils.trimToEmpty(Uri.decode(searchUri.getLastPathSegment()));
                sb.append('(');
                // A non-empty query becomes a LIKE clause with its pattern escaped by UiUtils. An
                // empty one matches every row whose keyword is not null.
                if (StringUtils.isNotEmpty(query)) {
                    sb.append(UiUtils.likeClause("keyword", query));
                    args.add(UiUtils.escapeLikePattern(query));
                } else {
                    sb.append("keyword" + " LIKE '%'");
                }
                sb.append(')');
                break;
            case 13:
                query = StringUtils.trimToEmpty(Uri.decode(searchUri.getLastPathSegment()));
                sb.append('(');
                if (StringUtils.isNotEmpty(query)) {
                    final SearchQueryParser tagParser = new SearchQueryParser();

                    // even entries are tags, odd entries the operators between them
                    final String[] tags = tagParser.parse(query);
                    // Each tag gets its own LIKE clause, and the operator string after it is
                    // spliced into the SQL as is. If parse returned {"a", "OR", "b"}, the clause
                    // would read like-a OR like-b, with two bound patterns.
                    for (int i = 0; i < tags.length; i += 2) {
                        final String tag = tags[i];
                        sb.append(UiUtils.likeClause("keyword", tag));
                        args.add(UiUtils.escapeLikePattern(tag));

                        if (i < tags.length - 1) {
                            sb.append(' ').append(tags[i + 1]).append(' ');
                        }
                    }

                    // The device filter is added only when tags were given. An explicit device
                    // parameter selects that device id; otherwise every device except the local
                    // one matches.
                    sb.append(')').append(" AND ").append('(');
                    if (device != null) {
                        sb.append("device_id" + "==?");
                        args.add(device);
                    } else {
                        sb.append("device_id" + "!=?");
                        args.add(Integer.toString(deviceModel.getLocalDevice().getId()));
                    }
                } else {
                    sb.append("keyword" + " LIKE '%'");
                }
                sb.append(')');
                break;
            // Rule 22 filters only by device, using the same choice as the tag search.
            case 22:
                sb.append('(');
                if (device != null) {
                    sb.append("device_id" + "==?");
                    args.add(device);
                } else {
                    sb.append("device_id" + "!=?");
                    args.add(Integer.toString(deviceModel.getLocalDevice().getId()));
                }
                sb.append(')');
        }

        DebugLog.logDebug("SRCH", "sb : " + sb);

        // Selection args are null when nothing was bound.
        final Cursor c = provider.query(ASPMediaStore.AllMediaSearch.getGroupByFileIdUri(), null, sb.toString(), args.size() > 0 ? args.toArray(new String[args.size()]) : null, null);
        final ThumbnailCache thumbCache = ThumbnailCache.getInstance(provider.getContext());
        boolean needPrefetch = false;
        final Device localDevice = deviceModel.getLocalDevice();

        if (c.moveToFirst()) {
            do {
                // Indices: 0 entry URI, 1 title, 2 subtitle, 3 icon, 4 never set, 5 formatted
                // size, 6 MIME type, 7 device name, 8 _id, 9 orientation.
                final Object[] row = new Object[SUGGEST_COLUMNS.length];
                final int itemId = CursorUtils.getInt(c, BaseColumns._ID);
                final int mediaType = CursorUtils.getInt(c, Files.FileColumns.MEDIA_TYPE);
                // Media types other than these four leave the intent data null.
                switch (mediaType) {
                    case Files.FileColumns.MEDIA_TYPE_IMAGE:
                        row[0] = ASPMediaStore.Images.Media.getEntryUri(itemId);
                        break;
                    case Files.FileColumns.MEDIA_TYPE_AUDIO:
                        row[0] = ASPMediaStore.Audio.Media.getEntryUri(itemId);
                        break;
                    case Files.FileColumns.MEDIA_TYPE_VIDEO:
                        row[0] = ASPMediaStore.Video.Media.getEntryUri(itemId);
                        break;
                    case ASPMediaStore.MediaTypes.DOCUMENT:
                        row[0] = ASPMediaStore.Documents.Media.getEntryUri(itemId);
                        break;
                }

                row[1] = MediaLabels.getMediaTitle(c);
                row[2] = MediaLabels.getMediaSubtitle(provider.getContext(), c);
                row[3] = null;
                // Despite the name, this holds the row's device id, which is compared with the
                // local device to choose the thumbnail source.
                final int deviceIdIndex = CursorUtils.getInt(c, "device_id");
                if (localDevice.getId() == deviceIdIndex) {
                    // Used as the platform media id in the local thumbnail lookups below.
                    final int sourceMediaId = CursorUtils.getInt(c, "source_media_id");
                    switch (mediaType) {
                        case Files.FileColumns.MEDIA_TYPE_AUDIO:
                            // For local audio, the album art path of source_album_id in the
                            // platform album table becomes a file URI. No art leaves the icon null
                            // for the fallback below.
                            final Uri base = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                            final String col = MediaStore.Audio.AlbumColumns.ALBUM_ART;
                            final String sourceAlbumId = CursorUtils.getString(c, "source_album_id");
                            Cursor thumbCursor = null;
                            try {
                                thumbCursor = provider.getContext().getContentResolver().query(base, new String[]{col}, BaseColumns._ID + "=?", new String[]{sourceAlbumId}, null);

                                if (thumbCursor != null) {
                                    if (thumbCursor.moveToFirst()) {
                                        final String thumbPath = thumbCursor.getString(0);
                                        if (StringUtils.isNotEmpty(thumbPath)) {
                                            final File thumbnailFile = new File(thumbPath);
                                            row[3] = Uri.fromFile(thumbnailFile).toString();
                                        }
                                    }
                                }
                            } finally {
                                if (thumbCursor != null) {
                                    thumbCursor.close();
                                }
                            }
                            break;

                        case Files.FileColumns.MEDIA_TYPE_VIDEO:
                        case Files.FileColumns.MEDIA_TYPE_IMAGE:
                            // Images and videos read a row with KIND=1 from the matching platform
                            // thumbnail table by source media id.
                            final Uri thumnailBase = (mediaType == Files.FileColumns.MEDIA_TYPE_IMAGE) ? MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI : MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI;

                            Cursor thumCursor = null;
                            try {
                                thumCursor = provider.getContext().getContentResolver()
                                        .query(thumnailBase, new String[]{MediaStore.Images.Thumbnails.DATA}, ((mediaType == Files.FileColumns.MEDIA_TYPE_IMAGE) ? MediaStore.Images.Thumbnails.IMAGE_ID : MediaStore.Video.Thumbnails.VIDEO_ID) + "=? AND " + MediaStore.Images.Thumbnails.KIND + "=1", new String[]{Integer.toString(sourceMediaId)}, null);

                                if (thumCursor != null) {
                                    if (thumCursor.moveToFirst()) {
                                        final String thumbPath = thumCursor.getString(0);
                                        if (StringUtils.isNotEmpty(thumbPath)) {
                                            final File thumbnailFile2 = new File(thumbPath);
                                            row[3] = Uri.fromFile(thumbnailFile2).toString();
                                        }
                                    }
                                }
                            } finally {
                                if (thumCursor != null) {
                                    thumCursor.close();
                                }
                            }

                            // Without a stored thumbnail path, the icon is the thumbnail table URI
                            // with orig_id and blocking=1 query parameters. As a result, local
                            // images and videos never reach the resource-icon fallback.
                            if (row[3] == null) {
                                final Uri.Builder uriBuilder = thumnailBase.buildUpon();
                                uriBuilder.appendQueryParameter("orig_id", Integer.toString(sourceMediaId));
                                uriBuilder.appendQueryParameter("blocking", "1");

                                row[3] = uriBuilder.build().toString();
                            }

                            break;
                    }
                } else if (thumbCache != null) {
                    final ImageInfo info = ImageInfo.fromCursor(c);

                    final ThumbnailCacheEntry entry = thumbCache.getFile(info);
                    if (entry != null) {
                        final Uri.Builder uriBuilder = ASPMediaStore.ThumbnailCache.CONTENT_URI.buildUpon();
                        uriBuilder.appendPath(entry.getFile().getName());
                        row[3] = uriBuilder.build().toString();
                    }
                }

                // Picks the fallback icon by media type. Since local images and videos always have
                // an icon by now, needPrefetch is set only by image or video rows of other
                // devices.
                if (row[3] == null) {
                    switch (mediaType) {
                        case Files.FileColumns.MEDIA_TYPE_AUDIO:
                            row[3] = SearchSuggestCursor.MUSIC_ICON_URI;
                            break;
                        case Files.FileColumns.MEDIA_TYPE_IMAGE:
                            row[3] = SearchSuggestCursor.PHOTO_ICON_URI;
                            needPrefetch = true;
                            break;
                        case Files.FileColumns.MEDIA_TYPE_VIDEO:
                            row[3] = SearchSuggestCursor.VIDEO_ICON_URI;
                            needPrefetch = true;
                            break;
                        case ASPMediaStore.MediaTypes.DOCUMENT:
                            row[3] = SearchSuggestCursor.DOCUMENT_ICON_URI;
                            break;
                    }
                    // Only non-local devices are collected. The map serves as a set of device ids,
                    // so each device is started at most once.
                    if (localDevice.getId() != deviceIdIndex) {
                        if (deviceIdList.isEmpty() || !deviceIdList.containsKey(deviceIdIndex)) {
                            deviceIdList.put(deviceIdIndex, deviceIdIndex);
                        }
                    }
                }

                // Size in bytes, formatted for display in the platform's short file-size form.
                final long size = CursorUtils.getLong(c, Files.FileColumns.SIZE);
                row[5] = Formatter.formatShortFileSize(provider.getContext(), size);
                row[6] = CursorUtils.getString(c, Files.FileColumns.MIME_TYPE);
                // The group column shows the owning device name; an unknown device id leaves it
                // null.
                final Device device2 = deviceModel.getDeviceById(CursorUtils.getInt(c, "device_id"));
                if (device2 != null) {
                    row[7] = device2.getName();
                }

                row[8] = CursorUtils.getLong(c, Files.FileColumns._ID);
                final int orientation = CursorUtils.getInt(c, "orientation");
                row[9] = orientation;
                addRow(row);
            } while (c.moveToNext());
        }

        c.close();

        // The anonymous object's toString dumps the whole cursor, and SLF4J calls it only while
        // formatting the message, so the dump happens only when debug logging is on. query is
        // still null for rule 22.
        LoggerFactory.getLogger(getClass()).debug("SearchSuggest query:{} result:{}", query, new Object() {
            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder(getCount() * 50);
                DatabaseUtils.dumpCursor(SearchSuggestCursor.this, sb);
                return sb.toString();
            }
        }
        );

        // Starts one prefetch per collected device, each with that device's id and
        // TRIGGER_BY_SFINDER set to 1. It needs at least one image or video row from another
        // device that has no cached thumbnail.
        if (needPrefetch && !deviceIdList.isEmpty()) {
            for (final int deviceId : deviceIdList.values()) {
                final Context context = ServiceRegistry.getService(ASPApplication.class);
                final Intent serviceIntent = new Intent("com.bridatix.asp.sync.ASPThumbnailPrefetcherService.ACTION_PREFETCH_DEVICE", null, context, ASPThumbnailPrefetcherService.class);
                serviceIntent.putExtra("DEVICE_ID", deviceId);
                serviceIntent.putExtra("TRIGGER_BY_SFINDER", 1);
                context.startService(serviceIntent);
            }
        }
    }

}
