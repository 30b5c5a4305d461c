/*
 * STAND-IN for the system's media store (the provider of authority "media" and its media scanner),
 * which Robolectric lacks. It keeps the external volume in an SQLite database: one files table (images,
 * video, audio and other files, told apart by media_type, as the platform keeps them), the albums,
 * artists, genres and genre members the audio tables read, the album art files of albums (audio/albumart,
 * whose entries open as files), and the old image and video thumbnail tables. Queries, inserts, updates and
 * deletes go to the table a uri names; every change notifies the uri of its media type and the files uri.
 * The files table also has the vendor media store's address columns (addr, langagecode) that reverse geolocation fills.
 * scan puts a file into the store as the media scanner would: type by extension, path, size, dates,
 * title and display name, MIME type, width and height of images and latitude/longitude from EXIF, the size
 * of MP4/3GP/MOV videos from their track header, and a mini thumbnail (a JPEG within 512x384 under
 * DCIM/.thumbnails of the external storage) for each image (the image scaled down) and each video of known
 * size (a plain frame of its size: nothing here decodes video). A song's ID3 tags (read with mp3agic) give
 * its title, artist, album, album artist, composer, track, year, duration and genre, and its embedded picture
 * becomes its album's art (a file under Android/data/com.android.providers.media/albumthumbs).
 * Install: Robolectric.setupContentProvider(MediaStoreStandIn.class, "media").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Every request starts in target, which maps the uri through the matcher to a table or view, a
 * media type filter, an optional row id and the uri to notify. where joins those with the caller's
 * selection. query, insert, update and delete then run the result against one database that the
 * helper creates on first use. Inserts of songs first get their album and artist ids from keyOf,
 * and each change calls notifyChange. scan reads the file's facts into values, then inserts or
 * updates the row through the content resolver. It then adds the thumbnail row, or the genre and
 * album art, through the same provider, so the provider must be installed before scan runs.
 */
public final class MediaStoreStandIn extends ContentProvider {
    private static final String FILE_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER, _display_name TEXT,"
            + " title TEXT, mime_type TEXT, media_type INTEGER DEFAULT 0, date_added INTEGER, date_modified INTEGER, datetaken INTEGER,"
            + " bucket_id TEXT, bucket_display_name TEXT, width INTEGER, height INTEGER, orientation INTEGER, latitude DOUBLE,"
            + " longitude DOUBLE, description TEXT, isprivate INTEGER, picasa_id TEXT, mini_thumb_magic INTEGER, duration INTEGER,"
            + " resolution TEXT, category TEXT, language TEXT, tags TEXT, bookmark INTEGER, artist TEXT, artist_id INTEGER,"
            + " album TEXT, album_id INTEGER, album_artist TEXT, composer TEXT, track INTEGER, year INTEGER, is_music INTEGER,"
            + " is_podcast INTEGER, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, is_drm INTEGER, addr TEXT, langagecode TEXT";
    private static final String THUMB_COLUMNS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, kind INTEGER, width INTEGER, height INTEGER, ";

    /** Extension to MIME type, as the scanner knows them; the MIME type's head gives the media type. */
    private static final Map<String, String> MIME_TYPES = new HashMap<String, String>();

    static {
        String[] types = { "jpg", "image/jpeg", "jpeg", "image/jpeg", "png", "image/png", "gif", "image/gif", "bmp", "image/x-ms-bmp",
                "webp", "image/webp", "mp4", "video/mp4", "m4v", "video/mp4", "3gp", "video/3gpp", "mkv", "video/x-matroska",
                "webm", "video/webm", "avi", "video/avi", "wmv", "video/x-ms-wmv", "ts", "video/mp2ts", "mov", "video/quicktime",
                "mp3", "audio/mpeg", "m4a", "audio/mp4", "aac", "audio/aac", "wav", "audio/x-wav", "ogg", "audio/ogg",
                "flac", "audio/flac", "amr", "audio/amr", "wma", "audio/x-ms-wma", "pdf", "application/pdf", "txt", "text/plain",
                "doc", "application/msword", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                "xls", "application/vnd.ms-excel", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                "ppt", "application/vnd.ms-powerpoint", "pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation" };
        for (int i = 0; i < types.length; i += 2) {
            MIME_TYPES.put(types[i], types[i + 1]);
        }
    }

    private static final int FILES = 1, FILES_ID = 2, IMAGES = 3, IMAGES_ID = 4, VIDEO = 5, VIDEO_ID = 6, AUDIO = 7, AUDIO_ID = 8,
            IMAGE_THUMBS = 9, IMAGE_THUMBS_ID = 10, VIDEO_THUMBS = 11, VIDEO_THUMBS_ID = 12, ALBUMS = 13, ALBUMS_ID = 14,
            ARTISTS = 15, ARTISTS_ID = 16, GENRES = 17, GENRES_ID = 18, GENRE_MEMBERS = 19, ALL_GENRE_MEMBERS = 20, ALBUM_ART = 21,
            ALBUM_ART_ID = 22;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = { "file", "file/#", "images/media", "images/media/#", "video/media", "video/media/#", "audio/media",
                "audio/media/#", "images/thumbnails", "images/thumbnails/#", "video/thumbnails", "video/thumbnails/#",
                "audio/albums", "audio/albums/#", "audio/artists", "audio/artists/#", "audio/genres", "audio/genres/#",
                "audio/genres/#/members", "audio/genres/all/members", "audio/albumart", "audio/albumart/#" };
        for (int i = 0; i < paths.length; i++) {
            // The leading * matches any volume name, so internal and external uris reach the same
            // tables, whereas the platform's provider keeps the internal and external volumes in
            // separate databases.
            MATCHER.addURI(MediaStore.AUTHORITY, "*/" + paths[i], i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // A null database name gives an in-memory database, so the store starts empty whenever the
        // provider is created and nothing persists, unlike the platform's provider, which keeps
        // its databases on disk.
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (" + FILE_COLUMNS + ")");
                db.execSQL("CREATE TABLE thumbnails (" + THUMB_COLUMNS + "image_id INTEGER)");
                db.execSQL("CREATE TABLE videothumbnails (" + THUMB_COLUMNS + "video_id INTEGER)");
                db.execSQL("CREATE TABLE albums (album_id INTEGER PRIMARY KEY, album TEXT UNIQUE)");
                db.execSQL("CREATE TABLE artists (artist_id INTEGER PRIMARY KEY, artist TEXT UNIQUE)");
                db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
                db.execSQL("CREATE TABLE audio_genres_map (_id INTEGER PRIMARY KEY, audio_id INTEGER, genre_id INTEGER)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
                db.execSQL("CREATE VIEW album_info AS SELECT files.album_id AS _id, files.album_id AS album_id, album, MAX(artist) AS artist,"
                        + " COUNT(*) AS numsongs, COUNT(*) AS number_of_songs, MIN(year) AS minyear, MAX(year) AS maxyear,"
                        + " MAX(album_art._data) AS album_art FROM files LEFT JOIN album_art ON album_art.album_id=files.album_id"
                        + " WHERE media_type=2 GROUP BY files.album_id");
                db.execSQL("CREATE VIEW artist_info AS SELECT artist_id AS _id, artist_id, artist, COUNT(DISTINCT album_id) AS number_of_albums,"
                        + " COUNT(*) AS number_of_tracks FROM files WHERE media_type=2 GROUP BY artist_id");
                db.execSQL("CREATE VIEW genre_members AS SELECT files.*, audio_id, genre_id FROM audio_genres_map JOIN files ON files._id=audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The table of a matched uri, the media type its rows have (or -1), and its notification uri. */
    private static final class Target {
        String table;
        int mediaType = -1;
        String id;
        String idColumn = "_id";
        Uri notifyUri;
    }

    private static Target target(Uri uri) {
        Target t = new Target();
        int match = MATCHER.match(uri);
        String volume = uri.getPathSegments().isEmpty() ? "external" : uri.getPathSegments().get(0);
        switch (match) {
        case FILES: case FILES_ID:
            t.table = "files";
            t.notifyUri = MediaStore.Files.getContentUri(volume);
            break;
        case IMAGES: case IMAGES_ID:
            t.table = "files";
            t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
            break;
        case VIDEO: case VIDEO_ID:
            t.table = "files";
            t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
            break;
        case AUDIO: case AUDIO_ID:
            t.table = "files";
            t.mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
            break;
        case IMAGE_THUMBS: case IMAGE_THUMBS_ID:
            t.table = "thumbnails";
            break;
        case VIDEO_THUMBS: case VIDEO_THUMBS_ID:
            t.table = "videothumbnails";
            break;
        case ALBUMS: case ALBUMS_ID:
            t.table = "album_info";
            break;
        case ARTISTS: case ARTISTS_ID:
            t.table = "artist_info";
            break;
        case GENRES: case GENRES_ID:
            t.table = "audio_genres";
            break;
        case GENRE_MEMBERS:
            t.table = "genre_members";
            t.id = uri.getPathSegments().get(3);
            t.idColumn = "genre_id";
            break;
        case ALL_GENRE_MEMBERS:
            t.table = "genre_members";
            break;
        case ALBUM_ART: case ALBUM_ART_ID:
            t.table = "album_art";
            t.idColumn = "album_id";
            break;
        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
        if (match % 2 == 0 && match != ALL_GENRE_MEMBERS) {
            t.id = t.id != null ? t.id : uri.getLastPathSegment();
        }
        if (t.notifyUri == null) {
            t.notifyUri = match % 2 == 0 && match != ALL_GENRE_MEMBERS ? uri.buildUpon().path(uri.getPath().substring(0, uri.getPath().lastIndexOf('/'))).build() : uri;
        }
        return t;
    }

    private static String where(Target t, String selection) {
        StringBuilder where = new StringBuilder();
        if (t.mediaType >= 0) {
            where.append("media_type=").append(t.mediaType);
        }
        if (t.id != null) {
            where.append(where.length() > 0 ? " AND " : "").append(t.idColumn).append('=').append(Long.parseLong(t.id));
        }
        if (selection != null && !selection.isEmpty()) {
            where.append(where.length() > 0 ? " AND (" + selection + ")" : selection);
        }
        return where.length() > 0 ? where.toString() : null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri);
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(t.table);
        Cursor c = builder.query(helper.getReadableDatabase(), projection, where(t, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), t.notifyUri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        // Only item uris get a type here, the row's mime_type; a directory uri gives null, whereas
        // the platform's provider answers with a vnd.android.cursor.dir type for its media
        // collections.
        Cursor c = target(uri).id == null ? null : query(uri, new String[] { "mime_type" }, null, null, null);
        try {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri);
        ContentValues row = new ContentValues(values);
        SQLiteDatabase db = helper.getWritableDatabase();
        if ("files".equals(t.table)) {
            if (t.mediaType >= 0) {
                row.put("media_type", t.mediaType);
            }
            Integer type = row.getAsInteger("media_type");
            if (type != null && type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
                // the albums and artists of songs get their ids by name
                if (!row.containsKey("album_id")) {
                    row.put("album_id", keyOf(db, "albums", "album", row.getAsString("album")));
                }
                if (!row.containsKey("artist_id")) {
                    row.put("artist_id", keyOf(db, "artists", "artist", row.getAsString("artist")));
                }
            }
        } else if ("genre_members".equals(t.table) && t.id != null) {
            // a song joins the genre the uri names
            t.table = "audio_genres_map";
            row.put("genre_id", Long.parseLong(t.id));
        } else if (!t.table.endsWith("thumbnails") && !"audio_genres".equals(t.table) && !"album_art".equals(t.table)) {
            throw new UnsupportedOperationException("Insert into " + uri);
        }
        long id = "album_art".equals(t.table) ? db.insertWithOnConflict(t.table, null, row, SQLiteDatabase.CONFLICT_REPLACE) : db.insert(t.table, null, row);
        if (id < 0) {
            return null;
        }
        notifyChange(t, row.getAsInteger("media_type"));
        return ContentUris.withAppendedId(t.notifyUri, id);
    }

    /** An album's art file (audio/albumart/ALBUM_ID). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Only album art opens as a file in this stub; the platform's provider also opens the
        // files of image, video and audio rows, which throw FileNotFoundException here.
        if (MATCHER.match(uri) != ALBUM_ART_ID) {
            throw new FileNotFoundException(uri.toString());
        }
        return openFileHelper(uri, mode);
    }

    private static long keyOf(SQLiteDatabase db, String table, String column, String name) {
        name = name == null ? MediaStore.UNKNOWN_STRING : name;
        ContentValues values = new ContentValues();
        values.put(column, name);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        Cursor c = db.query(table, new String[] { column + "_id" }, column + "=?", new String[] { name }, null, null, null);
        try {
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri);
        // Only the row is removed and the file it names stays on disk, whereas the platform's
        // provider also deletes the file of a removed media row.
        int count = helper.getWritableDatabase().delete(writable(t), where(t, selection), selectionArgs);
        if (count > 0) {
            notifyChange(t, null);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target t = target(uri);
        int count = helper.getWritableDatabase().update(writable(t), values, where(t, selection), selectionArgs);
        if (count > 0) {
            notifyChange(t, null);
        }
        return count;
    }

    private static String writable(Target t) {
        if (t.table.endsWith("_info") || "genre_members".equals(t.table)) {
            throw new UnsupportedOperationException("Read-only: " + t.table);
        }
        return t.table;
    }

    /** Tells the observers of the changed table, and for media rows those of the files uri and of their media type. */
    private void notifyChange(Target t, Integer mediaType) {
        android.content.ContentResolver cr = getContext().getContentResolver();
        cr.notifyChange(t.notifyUri, null);
        if ("files".equals(t.table)) {
            Uri files = MediaStore.Files.getContentUri("external");
            if (!files.equals(t.notifyUri)) {
                cr.notifyChange(files, null);
            }
            int type = mediaType != null ? mediaType : t.mediaType;
            Uri typed = type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
            if (typed != null && !typed.equals(t.notifyUri)) {
                cr.notifyChange(typed, null);
            } else if (type < 0 && mediaType == null) {
                // a change through the files uri may touch any type
                cr.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
                cr.notifyChange(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null);
                cr.notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
            }
        }
    }

    /**
     * Puts the file into the store (installed for authority "media") as the media scanner would, or
     * updates its row when the path is there already, and returns its content uri (null for a
     * folder or a missing file).
     */
    public static Uri scan(Context context, File file) {
        if (!file.isFile()) {
            return null;
        }
        String path = file.getAbsolutePath();
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String mime = dot < 0 ? null : MIME_TYPES.get(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        int type = mime == null ? MediaStore.Files.FileColumns.MEDIA_TYPE_NONE
                : mime.startsWith("image/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                : mime.startsWith("video/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                : mime.startsWith("audio/") ? MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO : MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_size", file.length());
        values.put("_display_name", name);
        values.put("title", dot > 0 ? name.substring(0, dot) : name);
        values.put("mime_type", mime);
        values.put("media_type", type);
        values.put("date_added", System.currentTimeMillis() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        File parent = file.getParentFile();
        if (parent != null) {
            values.put("bucket_id", String.valueOf(parent.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode()));
            values.put("bucket_display_name", parent.getName());
        }
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE || type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
            // datetaken is always the file's modification time here, whereas the platform's
            // scanner takes an image's date from its EXIF date and time when the image has one.
            values.put("datetaken", file.lastModified());
        }
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            if (bounds.outWidth > 0) {
                values.put("width", bounds.outWidth);
                values.put("height", bounds.outHeight);
            }
            if ("image/jpeg".equals(mime)) {
                readExif(path, values);
            }
        }
        int[] videoSize = type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? videoSize(file) : null;
        if (videoSize != null) {
            values.put("width", videoSize[0]);
            values.put("height", videoSize[1]);
            values.put("resolution", videoSize[0] + "x" + videoSize[1]);
        }
        ID3v2 tags = null;
        if (type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
            // an untagged song's album is its folder, as the scanner names them
            values.put("album", parent != null ? parent.getName() : MediaStore.UNKNOWN_STRING);
            values.put("artist", MediaStore.UNKNOWN_STRING);
            values.put("track", 0);
            values.put("is_music", 1);
            values.put("is_podcast", 0);
            tags = readTags(file, values);
        }
        android.content.ContentResolver cr = context.getContentResolver();
        Uri files = MediaStore.Files.getContentUri("external");
        Cursor c = cr.query(files, new String[] { "_id" }, "_data=?", new String[] { path }, null);
        long id = -1;
        try {
            if (c != null && c.moveToFirst()) {
                id = c.getLong(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        Uri typed = type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : files;
        Uri uri;
        if (id < 0) {
            uri = cr.insert(typed, values);
        } else {
            values.remove("date_added");
            cr.update(ContentUris.withAppendedId(files, id), values, null, null);
            uri = ContentUris.withAppendedId(typed, id);
        }
        if (uri != null && type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
            putThumbnail(context, MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, "image_id", uri, BitmapFactory.decodeFile(path), 0, 0);
        } else if (uri != null && videoSize != null) {
            putThumbnail(context, MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, "video_id", uri, null, videoSize[0], videoSize[1]);
        } else if (uri != null && tags != null) {
            putTagged(context, uri, tags);
        }
        return uri;
    }

    /**
     * Records the media's mini thumbnail: the picture, or else a plain frame of width x height, scaled
     * down to fit 512x384 and written as a JPEG under DCIM/.thumbnails.
     */
    private static void putThumbnail(Context context, Uri thumbnails, String idColumn, Uri media, Bitmap picture, int width, int height) {
        if (picture != null) {
            width = picture.getWidth();
            height = picture.getHeight();
        }
        float scale = Math.min(1f, Math.min(512f / width, 384f / height));
        int w = Math.max(1, Math.round(width * scale)), h = Math.max(1, Math.round(height * scale));
        Bitmap thumb = picture != null ? Bitmap.createScaledBitmap(picture, w, h, true) : Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/.thumbnails/" + media.getLastPathSegment() + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return;
        }
        android.content.ContentResolver cr = context.getContentResolver();
        cr.delete(thumbnails, idColumn + "=?", new String[] { media.getLastPathSegment() });
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("kind", MediaStore.Images.Thumbnails.MINI_KIND);
        values.put("width", w);
        values.put("height", h);
        values.put(idColumn, Long.parseLong(media.getLastPathSegment()));
        cr.insert(thumbnails, values);
    }

    /** The width and height in the first track header (tkhd) of an MP4/3GP/MOV file that gives one, or null. */
    private static int[] videoSize(File file) {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return trackSize(in, 0, in.length());
        } catch (IOException e) {
            return null;
        }
    }

    private static int[] trackSize(RandomAccessFile in, long start, long end) throws IOException {
        for (long at = start; at + 8 <= end; ) {
            in.seek(at);
            long size = in.readInt() & 0xffffffffL;
            int type = in.readInt();
            size = size == 1 ? in.readLong() : size == 0 ? end - at : size;
            long body = in.getFilePointer();
            if (size < body - at) {
                return null;
            }
            if (type == 0x6d6f6f76 || type == 0x7472616b) { // moov, trak
                int[] found = trackSize(in, body, at + size);
                if (found != null) {
                    return found;
                }
            } else if (type == 0x746b6864) { // tkhd: width and height (16.16) after the version's fields and the matrix
                in.seek(body + (in.read() == 1 ? 88 : 76));
                int width = in.readInt() >>> 16, height = in.readInt() >>> 16;
                if (width > 0 && height > 0) {
                    return new int[] { width, height };
                }
            }
            at += size;
        }
        return null;
    }

    /** Puts the song's ID3 tags into its row's values; returns the ID3v2 tag (genre, picture) or null. */
    private static ID3v2 readTags(File file, ContentValues values) {
        try {
            Mp3File mp3 = new Mp3File(file);
            values.put("duration", mp3.getLengthInMilliseconds());
            ID3v2 tags = mp3.getId3v2Tag();
            if (tags == null) {
                return null;
            }
            String[] columns = { "title", "artist", "album", "album_artist", "composer" };
            String[] texts = { tags.getTitle(), tags.getArtist(), tags.getAlbum(), tags.getAlbumArtist(), tags.getComposer() };
            for (int i = 0; i < columns.length; i++) {
                if (texts[i] != null && !texts[i].isEmpty()) {
                    values.put(columns[i], texts[i]);
                }
            }
            String track = tags.getTrack(), year = tags.getYear();
            if (track != null && track.matches("\\d+(/\\d+)?")) {
                values.put("track", Integer.parseInt(track.split("/")[0]));
            }
            if (year != null && year.matches("\\d{4}.*")) {
                values.put("year", Integer.parseInt(year.substring(0, 4)));
            }
            return tags;
        } catch (Exception e) {
            // not an MP3 the reader knows: the song stays untagged
            return null;
        }
    }

    /** The song joins its tagged genre, and its embedded picture becomes its album's art unless the album has one. */
    private static void putTagged(Context context, Uri song, ID3v2 tags) {
        android.content.ContentResolver cr = context.getContentResolver();
        String genre = tags.getGenreDescription();
        if (genre != null && !genre.isEmpty()) {
            ContentValues name = new ContentValues();
            name.put("name", genre);
            cr.insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, name);
            Cursor c = cr.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "name=?", new String[] { genre }, null);
            try {
                Uri members = c.moveToFirst() ? MediaStore.Audio.Genres.Members.getContentUri("external", c.getLong(0)) : null;
                Cursor member = members == null ? null : cr.query(members, new String[] { "audio_id" }, "audio_id=?", new String[] { song.getLastPathSegment() }, null);
                if (member != null && !member.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("audio_id", Long.parseLong(song.getLastPathSegment()));
                    cr.insert(members, values);
                }
                if (member != null) {
                    member.close();
                }
            } finally {
                c.close();
            }
        }
        byte[] picture = tags.getAlbumImage();
        Cursor c = cr.query(song, new String[] { "album_id" }, null, null, null);
        long albumId;
        try {
            if (picture == null || !c.moveToFirst()) {
                return;
            }
            albumId = c.getLong(0);
        } finally {
            c.close();
        }
        Uri art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
        Cursor existing = cr.query(art, new String[] { "_data" }, null, null, null);
        try {
            if (existing.moveToFirst()) {
                return;
            }
        } finally {
            existing.close();
        }
        File file = new File(Environment.getExternalStorageDirectory(), "Android/data/com.android.providers.media/albumthumbs/" + albumId);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(picture);
        } catch (IOException e) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("album_id", albumId);
        values.put("_data", file.getAbsolutePath());
        cr.insert(Uri.parse("content://media/external/audio/albumart"), values);
    }

    private static void readExif(String path, ContentValues values) {
        try {
            ExifInterface exif = new ExifInterface(path);
            float[] latLong = new float[2];
            if (exif.getLatLong(latLong)) {
                values.put("latitude", (double) latLong[0]);
                values.put("longitude", (double) latLong[1]);
            }
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            values.put("orientation", orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                    : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0);
            if (!values.containsKey("width") && exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0) > 0) {
                values.put("width", exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0));
                values.put("height", exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0));
            }
        } catch (java.io.IOException e) {
            // no EXIF: the row keeps no location
        }
    }
}
