/*
 * Maps media metadata between database cursor rows and JSON objects through ColumnSpec entries,
 * each pairing a JSON key with a column name. readValue turns a cursor value into the value placed
 * in JSON, writeValue copies a JSON field into ContentValues, and addColumnNames lists the columns
 * a projection must select for that spec. The public arrays for images, audio, video and personal
 * items all start with the same base specs and then append type-specific ones, so the base entries
 * are shared objects. Two fixed maps convert between SyncedMediaType values and the labels Music,
 * Photo, Video and Document.
 */
package com.bridatix.asp.dws;

import android.content.ContentValues;
import android.database.Cursor;

import com.bridatix.asp.datamodel.Device;
import com.sec.pcw.service.device.DeviceInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class enumerates the metadata for media items.
 */
public final class MediaColumns {

    /**
     * keywordNames and keywordTypes are parallel arrays: the name at index i goes with the type at
     * index i. Both must keep the same length and order.
     */
    public interface KeywordConstants {
        public interface KeywordGroup {
            public interface KeywordNames {
                public static final String[] keywordNames = {"generalKeywords", "userKeywords"};
                public static final int[] keywordTypes = {1, 4};
            }
        }
    }

    /**
     * Base of every column kind. A subclass decides how one value is read from a Cursor and
     * written from JSON; the constructor used decides whether the spec has a default.
     */
    public static abstract class ColumnSpec {
        /** This value is used as a marker for when a default value is not set. It could be null, so we need a marker value instead. */
        private static final Object UNSET = new Object();

        /**
         * Both names are public and not final, and the base specs are shared by several arrays, so
         * changing one field here changes it in every array that holds the spec.
         */
        public String jsonKey;
        public String columnName;
        /**
         * Holds either UNSET, meaning no default was given, or the given default, which may itself
         * be null.
         */
        private final Object defaultValue;

        /**
         * Used by kinds that give no default. StringColumn's two-argument form and both date kinds
         * end here, so for them hasDefaultValue is false.
         */
        ColumnSpec(final String jsonKey, final String columnName) {
            this(jsonKey, columnName, UNSET);
        }

        ColumnSpec(final String jsonKey, final String columnName, final Object defaultValue) {
            this.jsonKey = jsonKey;
            this.columnName = columnName;
            this.defaultValue = defaultValue;
        }

        /**
         * Adds the column name to be SELECTed from the database. This is defaulted to add the column name, but extensions of this class are allowed to override
         * it.
         *
         * @param columns ArrayList of the columns
         */
        public void addColumnNames(final ArrayList<String> columns) {
            columns.add(this.columnName);
        }

        /**
         * columnIndex is the cursor position of this spec's own column. CaptionInfoColumn treats
         * it as the caption_uri column and finds its other two columns by name.
         */
        public abstract Object readValue(Cursor cursor, int columnIndex);

        /**
         * Each kind handles a missing or null JSON key in its own way; see the overrides below.
         */
        public abstract void writeValue(JSONObject jsonObj, ContentValues values);

        /**
         * Hides the UNSET marker, so both a missing default and an explicit null default read as
         * null here. Only hasDefaultValue tells them apart: LongColumn and BooleanColumn pass null
         * and report a default, while StringColumn("id", "source_media_id") does not.
         */
        public final Object getDefaultValue() {
            return this.defaultValue == UNSET ? null : this.defaultValue;
        }

        public final boolean hasDefaultValue() {
            return this.defaultValue != UNSET;
        }
    }

    /**
     * Keeps milliseconds since the epoch in the column and exchanges them as UTC text in the
     * pattern yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    private static class IsoDateColumn extends ColumnSpec {
        public IsoDateColumn(final String jsonKey, final String columnName) {
            super(jsonKey, columnName);
        }

        @Override
        public Object readValue(final Cursor cursor, final int columnIndex) {
            return formatDate(cursor.getLong(columnIndex));
        }

        @Override
        public void writeValue(final JSONObject jsonObj, final ContentValues values) {
            // A missing key gives empty text, and any unreadable text falls through parseDate to
            // Date(0), so this column is written as 0 and never as null.
            final Date date = parseDate(jsonObj.optString(this.jsonKey));

            values.put(this.columnName, date.getTime());
        }

        /**
         * Example: 1500 formats with 01 in the seconds field and 500 in the milliseconds field,
         * followed by the literal Z.
         */
        protected static String formatDate(final long date) {
            final Date d = new Date(date);

            return newIsoFormat().format(d);
        }

        /**
         * Tries the readings in order. Null or empty text gives Date(0), and text in the ISO
         * pattern parses as UTC. Otherwise whole-number text is taken as epoch milliseconds, so
         * "5000" gives Date(5000), and anything else gives Date(0). Text without the .SSS part
         * fails the pattern and, not being a number, also becomes Date(0).
         */
        protected static Date parseDate(final String dateString) {
            if (StringUtils.isEmpty(dateString)) {
                return new Date(0);
            } else {
                try {
                    SimpleDateFormat formatter = newIsoFormat();
                    return formatter.parse(dateString);
                } catch (ParseException e) {
                    // fall back to a plain epoch milliseconds value
                    try {
                        return new Date(Long.parseLong(dateString));
                    } catch (NumberFormatException nfe) {
                        return new Date(0);
                    }
                }
            }
        }

        /**
         * Builds a fresh formatter on each call, because SimpleDateFormat holds mutable parse
         * state and cannot be shared across threads. The Z in the pattern is only a literal, so
         * the UTC zone set here is what makes the text UTC.
         */
        private static SimpleDateFormat newIsoFormat() {
            final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            return formatter;
        }
    }

    /**
     * Uses the same text form as IsoDateColumn, but the column holds whole seconds. Reading
     * multiplies by 1000, and writing divides by 1000 and drops the milliseconds.
     */
    private static final class EpochSecondsDateColumn extends IsoDateColumn {
        public EpochSecondsDateColumn(final String jsonKey, final String columnName) {
            super(jsonKey, columnName);
        }

        @Override
        public final Object readValue(final Cursor cursor, final int columnIndex) {
            final long epochSeconds = cursor.getLong(columnIndex);

            // A stored 1700 becomes 1,700,000 ms before formatting.
            return formatDate(epochSeconds * 1000);
        }

        @Override
        public final void writeValue(final JSONObject jsonObj, final ContentValues values) {
            final Date date = parseDate(jsonObj.optString(this.jsonKey));

            // Integer division truncates, so 12,345 ms is stored as 12. A plain number in the JSON
            // is still read as milliseconds, so "5000" is stored as 5.
            values.put(this.columnName, date.getTime() / 1000);
        }
    }

    /**
     * Holds text. The given default is written when the key is missing or null; without one, null
     * is written.
     */
    private static final class StringColumn extends ColumnSpec {
        public StringColumn(final String jsonKey, final String columnName) {
            super(jsonKey, columnName);
        }

        public StringColumn(final String jsonKey, final String columnName, final String defaultValue) {
            super(jsonKey, columnName, defaultValue);
        }

        @Override
        public final Object readValue(final Cursor cursor, final int columnIndex) {
            return cursor.getString(columnIndex);
        }

        @Override
        public final void writeValue(final JSONObject jsonObj, final ContentValues values) {
            final String defaultValue = (String) getDefaultValue();
            String value = defaultValue;

            // isNull is true both for a missing key and for JSON null, so both cases keep the
            // default. Any other value goes through optString, which renders numbers and booleans
            // as text, so 42 is stored as "42".
            if (jsonObj.isNull(this.jsonKey) == false) {
                value = jsonObj.optString(this.jsonKey, defaultValue);
            }

            values.put(this.columnName, value);
        }
    }

    /**
     * Holds whole numbers. The explicit null default means a missing or null key writes null
     * rather than 0.
     */
    private static final class LongColumn extends ColumnSpec {
        public LongColumn(final String jsonKey, final String columnName) {
            super(jsonKey, columnName, null);
        }

        @Override
        public final Object readValue(final Cursor cursor, final int columnIndex) {
            return cursor.getLong(columnIndex);
        }

        @Override
        public final void writeValue(final JSONObject jsonObj, final ContentValues values) {
            final Long defaultValue = (Long) getDefaultValue();
            Long value = defaultValue;

            if (jsonObj.isNull(this.jsonKey) == false) {
                // optLong falls back to 0 when a value is present but not numeric, so "abc" is
                // stored as 0 while a missing key is stored as null.
                value = jsonObj.optLong(this.jsonKey);
            }

            values.put(this.columnName, value);
        }
    }

    /**
     * Maps a JSON boolean to an integer column; null stays null in both directions.
     */
    private static final class BooleanColumn extends ColumnSpec {
        public BooleanColumn(final String jsonKey, final String columnName) {
            super(jsonKey, columnName, null);
        }

        @Override
        public final void writeValue(final JSONObject jsonObj, final ContentValues values) {
            final Boolean defaultValue = (Boolean) getDefaultValue();
            Boolean value = defaultValue;

            if (jsonObj.isNull(this.jsonKey) == false) {
                // optBoolean gives true only for true or text spelling true, so any other value
                // that is present is stored as false.
                value = jsonObj.optBoolean(this.jsonKey);
            }

            values.put(this.columnName, value);
        }

        @Override
        public final Object readValue(final Cursor cursor, final int columnIndex) {
            // Any non-zero integer reads as true, 0 reads as false, and a null column reads as
            // null.
            return cursor.isNull(columnIndex) ? null : (cursor.getInt(columnIndex) != 0);
        }
    }

    /**
     * Gathers three caption columns into one JSON object under jsonKey, and splits that object
     * back into the three columns on write.
     */
    private static final class CaptionInfoColumn extends ColumnSpec {
        public CaptionInfoColumn(final String jsonKey) {
            super(jsonKey, "caption_uri", null);
        }

        @Override
        public final void addColumnNames(final ArrayList<String> columns) {
            // readValue looks up caption_type and caption_index_uri by name in the same cursor, so
            // the projection must select all three columns.
            columns.add("caption_uri");
            columns.add("caption_type");
            columns.add("caption_index_uri");
        }

        @Override
        public final Object readValue(final Cursor cursor, final int columnIndex) {
            // Returns an empty object when caption_uri is null or empty. Otherwise the part before
            // the last dot goes through DeviceInfo.encryptString and the extension is added back.
            // For example, /x/a.srt becomes encryptString("/x/a") + ".srt", prefixed with
            // v1/video/caption/, the path the caption route serves.
            final JSONObject result = new JSONObject();
            final int captionTypeIndex = cursor.getColumnIndex("caption_type");
            final int captionIndexUriIndex = cursor.getColumnIndex("caption_index_uri");
            String captionUri = cursor.getString(columnIndex);
            final String captionType = cursor.getString(captionTypeIndex);
            String captionIndexUri = cursor.getString(captionIndexUriIndex);

            try {
                if (StringUtils.isNotEmpty(captionUri)) {
                    // A URI with no dot keeps an empty extension and goes through encryptString
                    // whole.
                    String extension = "";
                    final int pos = captionUri.lastIndexOf('.');
                    if (pos >= 0) {
                        extension = captionUri.substring(pos);
                        captionUri = captionUri.substring(0, pos);
                    }
                    captionUri = DeviceInfo.encryptString(captionUri) + extension;
                    result.put("captionUrl", "v1/video/caption/" + captionUri);
                    result.put("captionType", captionType);

                    // captionSubIdxURL is added only alongside a caption URL, and only when the
                    // index URI is non-empty; it is split and prefixed in the same way.
                    if (StringUtils.isNotEmpty(captionIndexUri)) {
                        extension = "";
                        final int pos2 = captionIndexUri.lastIndexOf('.');
                        if (pos2 >= 0) {
                            extension = captionIndexUri.substring(pos2);
                            captionIndexUri = captionIndexUri.substring(0, pos2);
                        }
                        captionIndexUri = DeviceInfo.encryptString(captionIndexUri) + extension;
                        result.put("captionSubIdxURL", "v1/video/caption/" + captionIndexUri);
                    }
                }
            } catch (JSONException e) {
                // Ignore
            }
            // If a put throws JSONException, the keys added before it stay, and that partial
            // object is returned.
            return result;
        }

        @Override
        public final void writeValue(final JSONObject jsonObj, final ContentValues values) {
            // A missing or non-object captionInfo writes null to all three columns. A present
            // object writes empty text for any absent key, because optString falls back to an
            // empty string.
            final JSONObject captionInfo = jsonObj.optJSONObject(this.jsonKey);
            String captionType = null;
            String captionUri = null;
            String captionIndexUri = null;

            if (captionInfo != null) {
                captionType = captionInfo.optString("captionType");
                captionUri = captionInfo.optString("captionUrl");

                // captionURL is used when captionUrl is absent or empty, so either spelling fills
                // caption_uri.
                if (StringUtils.isEmpty(captionUri)) {
                    captionUri = captionInfo.optString("captionURL");
                }
                captionIndexUri = captionInfo.optString("captionSubIdxURL");
            }

            values.put("caption_type", captionType);
            values.put("caption_uri", captionUri);
            values.put("caption_index_uri", captionIndexUri);
        }
    }

    /**
     * Shared leading specs for every media type. ArrayUtils.addAll and add copy these references
     * into new arrays, so each array below starts with these twelve entries in this order. id,
     * dateAdded and dateModified are built without a default.
     */
    private static final ColumnSpec[] baseColumns = {
            new StringColumn("id", "source_media_id"),
            new EpochSecondsDateColumn("dateAdded", "date_added"),
            new StringColumn("uri", "full_uri", null),
            new StringColumn("thumbUri", "thumbnail_uri", null),
            new EpochSecondsDateColumn("dateModified", "date_modified"),
            new StringColumn("fileName", "_display_name", null),
            new StringColumn("mimeType", "mime_type", null),
            new LongColumn("size", "_size"),
            new StringColumn("title", "title", null),
            new StringColumn("file_sha1", "file_digest", null),
            new StringColumn("bucket", "bucket_display_name", null),
            new StringColumn("filePath", "_data", null),
    };

    /**
     * Images store width, height and thumbnail sizes through LongColumn, so those are written as
     * numbers or null.
     */
    public static final ColumnSpec[] imageColumns = (ColumnSpec[]) ArrayUtils.addAll(baseColumns, new ColumnSpec[]{
            new IsoDateColumn("dateTaken", "datetaken"),
            new StringColumn("description", "description", null),
            new StringColumn("latitude", "latitude", null),
            new StringColumn("longitude", "longitude", null),
            new StringColumn("geo_loc_locale", "geo_loc_locale", null),
            new StringColumn("geo_loc_country", "geo_loc_country", null),
            new StringColumn("geo_loc_province", "geo_loc_province", null),
            new StringColumn("geo_loc_sub_province", "geo_loc_sub_province", null),
            new StringColumn("geo_loc_locality", "geo_loc_locality", null),
            new StringColumn("geo_loc_sub_locality", "geo_loc_sub_locality", null),
            new StringColumn("geo_loc_feature", "geo_loc_feature", null),
            new StringColumn("geo_loc_thoroughfare", "geo_loc_thoroughfare", null),
            new StringColumn("geo_loc_sub_thoroughfare", "geo_loc_sub_thoroughfare", null),
            new StringColumn("geo_loc_premises", "geo_loc_premises", null),
            new StringColumn("orientation", "orientation", null),
            new StringColumn("picasaId", "picasa_id", null),
            new LongColumn("width", "width"),
            new LongColumn("height", "height"),
            new StringColumn("groupId", "group_id", null),
            new LongColumn("thumb_width", "thumb_width"),
            new LongColumn("thumb_height", "thumb_height"),
    });

    /**
     * Audio gives album and artist an empty-text default, and isMusic and isPodcast a "0" default,
     * so a missing key stores those values instead of null.
     */
    public static final ColumnSpec[] audioColumns = (ColumnSpec[]) ArrayUtils.addAll(baseColumns, new ColumnSpec[]{
            new StringColumn("album", "album", ""),
            new StringColumn("albumKey", "album_key", null),
            new StringColumn("artist", "artist", ""),
            new StringColumn("artistKey", "artist_key", null),
            new StringColumn("albumArtist", "album_artist", null),
            new StringColumn("bookmark", "bookmark", null),
            new StringColumn("composer", "composer", null),
            new StringColumn("duration", "duration", null),
            new StringColumn("isMusic", "is_music", "0"),
            new StringColumn("isPodcast", "is_podcast", "0"),
            new StringColumn("titleKey", "title_key", null),
            new StringColumn("track", "track", null),
            new StringColumn("year", "year", null),
    });

    /**
     * Video keeps width and height as text and ends with the caption spec, whose three columns
     * must all be in the projection.
     */
    public static final ColumnSpec[] videoColumns = (ColumnSpec[]) ArrayUtils.addAll(baseColumns, new ColumnSpec[]{
            new StringColumn("album", "album", null),
            new StringColumn("artist", "artist", null),
            new StringColumn("bookmark", "bookmark", null),
            new StringColumn("category", "category", null),
            new IsoDateColumn("dateTaken", "datetaken"),
            new StringColumn("description", "description", null),
            new StringColumn("duration", "duration", null),
            new StringColumn("language", "language", null),
            new StringColumn("latitude", "latitude", null),
            new StringColumn("longitude", "longitude", null),
            new StringColumn("geo_loc_locale", "geo_loc_locale", null),
            new StringColumn("geo_loc_country", "geo_loc_country", null),
            new StringColumn("geo_loc_province", "geo_loc_province", null),
            new StringColumn("geo_loc_sub_province", "geo_loc_sub_province", null),
            new StringColumn("geo_loc_locality", "geo_loc_locality", null),
            new StringColumn("geo_loc_sub_locality", "geo_loc_sub_locality", null),
            new StringColumn("geo_loc_feature", "geo_loc_feature", null),
            new StringColumn("geo_loc_thoroughfare", "geo_loc_thoroughfare", null),
            new StringColumn("geo_loc_sub_thoroughfare", "geo_loc_sub_thoroughfare", null),
            new StringColumn("geo_loc_premises", "geo_loc_premises", null),
            new StringColumn("resolution", "resolution", null),
            new StringColumn("width", "width", null),
            new StringColumn("height", "height", null),
            new StringColumn("orientation", "orientation", null),
            new StringColumn("tags", "tags", null),
            new CaptionInfoColumn("captionInfo"),
    });

    /**
     * Holds the twelve base specs with an isPersonal boolean appended as the thirteenth.
     */
    public static final ColumnSpec[] personalColumns = (ColumnSpec[]) ArrayUtils.add(baseColumns, new BooleanColumn("isPersonal", "is_personal"));

    /**
     * typeToLabel and labelToType are inverses kept by hand, so a type added to one needs its
     * matching entry in the other. Both are unmodifiable once the static blocks run.
     */
    private static final Map<Device.SyncedMediaType, String> typeToLabel;

    static {
        Map<Device.SyncedMediaType, String> temp = new HashMap<Device.SyncedMediaType, String>();
        temp.put(Device.SyncedMediaType.AUDIO, "Music");
        temp.put(Device.SyncedMediaType.IMAGES, "Photo");
        temp.put(Device.SyncedMediaType.VIDEOS, "Video");
        temp.put(Device.SyncedMediaType.DOCUMENTS, "Document");
        typeToLabel = Collections.unmodifiableMap(temp);
    }

    private static final Map<String, Device.SyncedMediaType> labelToType;

    static {
        Map<String, Device.SyncedMediaType> temp = new HashMap<String, Device.SyncedMediaType>();
        temp.put("Music", Device.SyncedMediaType.AUDIO);
        temp.put("Photo", Device.SyncedMediaType.IMAGES);
        temp.put("Video", Device.SyncedMediaType.VIDEOS);
        temp.put("Document", Device.SyncedMediaType.DOCUMENTS);
        labelToType = Collections.unmodifiableMap(temp);
    }

    public static final class MediaTypeLabels {
        public static String toLabel(final Device.SyncedMediaType type) {
            // Returns null for a type that has no label.
            return typeToLabel.get(type);
        }
    }

    public static final class MediaTypeLookup {
        /**
         * Matching is exact and case-sensitive: "Music" gives AUDIO, while "music" gives null.
         */
        public static Device.SyncedMediaType fromLabel(final String label) {
            return labelToType.get(label);
        }

        /**
         * Performs the same lookup as MediaTypeLabels.toLabel.
         */
        public static String toLabel(final Device.SyncedMediaType type) {
            return typeToLabel.get(type);
        }
    }
}
