/*
 * Builds the media-store schema in one pass: onCreate runs every SCHEMA statement in array order,
 * then records a fresh files_table_validity value in db_integrity. The SQL is assembled from
 * shared string constants, so one column list or SELECT body feeds several tables and views, and a
 * change to it reaches all of them. Device, album, artist and keyword data are joined onto FILES
 * rows only inside views, and a trigger on FILES keeps the keyword and genre link tables in step
 * with deletions. ALL_MEDIA gives one row per file and keyword, so a file with two keywords
 * appears twice and one with none appears once with a null keyword.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database behind ASPMediaStoreProvider. Every media row of every device is one FILES row
 * (media_type 1 image, 2 audio, 3 video, 15 document); the tables that the models query
 * (IMAGES, AUDIO_DETAILS, ALBUM_DETAIL ...) are views over it. LOCAL_DUPS gives, for each dup_id,
 * the copy that sits on the local device.
 */
final class MediaStoreDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * A plain file name like this, given as the constructor's name, is resolved by
	 * SQLiteOpenHelper in the app's database directory.
	 */
	static final String DATABASE_NAME = "asp_media_store.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file: a new file gets
	 * onCreate, and a lower stored value gets onUpgrade, which does nothing here, so raising it
	 * without adding upgrade steps leaves existing files on the old schema.
	 */
	private static final int DATABASE_VERSION = 1;

	/**
	 * Spliced after the _id column into CREATE TABLE DEVICES; it has no leading or trailing comma,
	 * so joining it with ", " yields one valid column list. It is read only through SCHEMA in
	 * onCreate, so a column added here reaches only databases created afterwards.
	 */
	private static final String DEVICE_COLUMNS = "alias_name TEXT, peer_id TEXT, host_peer_id TEXT, eimei TEXT, imei TEXT,"
			+ " device_unique_id TEXT, model_name TEXT, model_id TEXT, transport_type TEXT, physical_type TEXT,"
			+ " device_priority INTEGER, network_mode TEXT, network_mode_sort INTEGER, is_on_local_network INTEGER,"
			+ " local_ip_address TEXT, registration_date INTEGER, server_sort_key INTEGER, is_syncing INTEGER,"
			+ " is_sync_server INTEGER, sync_server_supported_media_types TEXT, sync_key_audio TEXT, sync_key_images TEXT,"
			+ " sync_key_videos TEXT, sync_key_documents TEXT, is_ts_server INTEGER, is_hls_server INTEGER,"
			+ " is_remote_wakeup INTEGER, is_remote_wakeup_support INTEGER, supports_push_notification INTEGER,"
			+ " supports_auto_archive INTEGER, supports_threebox_transfer INTEGER, smallest_drive_capacity INTEGER,"
			+ " udn_wifi TEXT, udn_wifi_direct TEXT, mac_bt TEXT, mac_ble TEXT, mac_wifi TEXT, mac_wifi_direct TEXT,"
			+ " web_storage_type TEXT, web_storage_account_id TEXT, web_storage_user_id TEXT, web_storage_pw_id TEXT,"
			+ " web_storage_email_id TEXT, web_storage_is_signed_in_id INTEGER, web_storage_total_capacity_id INTEGER,"
			+ " web_storage_used_capacity_id INTEGER, last_recv_image_journal_id INTEGER, last_recv_video_journal_id INTEGER,"
			+ " last_recv_music_journal_id INTEGER, last_recv_document_journal_id INTEGER,"
			+ " video_remote_play_degraded_dialog_disabled INTEGER";

	/**
	 * Spliced into CREATE TABLE FILES the same way. FILES holds album_id and artist_id but no
	 * album or artist names, which is why FILES_DEVICES can add album and artist columns beside
	 * FILES.* without clashing names. The geo_loc_* columns repeat the GEO_COLUMNS names and add a
	 * timestamp and a map-validity flag.
	 */
	private static final String FILE_COLUMNS = "device_id INTEGER, source_media_id TEXT, media_type INTEGER, _data TEXT,"
			+ " _display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, index_char TEXT,"
			+ " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, full_uri TEXT, thumbnail_uri TEXT,"
			+ " thumb_data TEXT, thumb_width INTEGER, thumb_height INTEGER, width INTEGER, height INTEGER,"
			+ " full_width INTEGER, full_height INTEGER, orientation INTEGER, bucket_id TEXT, bucket_display_name TEXT,"
			+ " description TEXT, isprivate INTEGER, is_personal INTEGER, latitude REAL, longitude REAL, picasa_id TEXT,"
			+ " group_id TEXT, duration INTEGER, resolution TEXT, tags TEXT, language TEXT, category TEXT,"
			+ " bookmark INTEGER, isPlayed INTEGER, album_id INTEGER, artist_id INTEGER, source_album_id TEXT,"
			+ " composer TEXT, track INTEGER, year INTEGER, is_music INTEGER, is_podcast INTEGER,"
			+ " recently_played INTEGER, most_played INTEGER, caption_uri TEXT, caption_index_uri TEXT,"
			+ " caption_type TEXT, dup_id INTEGER, burst_id INTEGER, burst_dup_id INTEGER, file_digest TEXT,"
			+ " file_digest_size INTEGER, file_digest_time INTEGER, geo_loc_locale TEXT, geo_loc_country TEXT,"
			+ " geo_loc_province TEXT, geo_loc_sub_province TEXT, geo_loc_locality TEXT, geo_loc_sub_locality TEXT,"
			+ " geo_loc_feature TEXT, geo_loc_thoroughfare TEXT, geo_loc_sub_thoroughfare TEXT, geo_loc_premises TEXT,"
			+ " geo_loc_last_timestamp INTEGER, geo_is_valid_map_coord INTEGER";

	/**
	 * Used only by GEO_LOCATION, after its coordinate, addr and langagecode columns; FILE_COLUMNS
	 * spells the same names out itself.
	 */
	private static final String GEO_COLUMNS = "geo_loc_locale TEXT, geo_loc_country TEXT, geo_loc_province TEXT,"
			+ " geo_loc_sub_province TEXT, geo_loc_locality TEXT, geo_loc_sub_locality TEXT, geo_loc_feature TEXT,"
			+ " geo_loc_thoroughfare TEXT, geo_loc_sub_thoroughfare TEXT, geo_loc_premises TEXT";

	/** FILES with the columns of its device, album and artist */
	private static final String FILES_DEVICES = "CREATE VIEW FILES_DEVICES AS SELECT FILES.*,"
			+ " DEVICES.transport_type AS transport_type, DEVICES.physical_type AS physical_type,"
			+ " DEVICES.device_priority AS device_priority, DEVICES.network_mode AS network_mode,"
			+ " ALBUMS.album AS album, ALBUMS.album_key AS album_key, ALBUMS.album_artist AS album_artist,"
			+ " ALBUMS.album_index_char AS album_index_char, ARTISTS.artist AS artist, ARTISTS.artist_key AS artist_key,"
			+ " ARTISTS.artist_index_char AS artist_index_char"
			+ " FROM FILES LEFT JOIN DEVICES ON FILES.device_id=DEVICES._id"
			+ " LEFT JOIN ALBUMS ON FILES.album_id=ALBUMS._id LEFT JOIN ARTISTS ON FILES.artist_id=ARTISTS._id";

	/** the audio columns that the album, artist and genre views carry */
	private static final String AUDIO_VIEW_COLUMNS = "AUDIO_DETAILS.album, AUDIO_DETAILS.album_index_char,"
			+ " AUDIO_DETAILS.album_key, AUDIO_DETAILS.album_id, AUDIO_DETAILS.artist, AUDIO_DETAILS.artist_index_char,"
			+ " AUDIO_DETAILS.artist_key, AUDIO_DETAILS.artist_id, AUDIO_DETAILS.source_album_id,"
			+ " AUDIO_DETAILS.source_media_id, AUDIO_DETAILS.thumbnail_uri, AUDIO_DETAILS.thumb_data,"
			+ " AUDIO_DETAILS.thumb_width, AUDIO_DETAILS.thumb_height, AUDIO_DETAILS.media_type, AUDIO_DETAILS.year,"
			+ " AUDIO_DETAILS.title, AUDIO_DETAILS.dup_id, AUDIO_DETAILS.device_id, AUDIO_DETAILS.transport_type,"
			+ " AUDIO_DETAILS.physical_type, AUDIO_DETAILS.device_priority";

	/**
	 * Body shared by FILE_KEYWORD_DETAIL and four per-type views that append a WHERE on
	 * media_type. It yields one row per KEYWORD_MAP row: the inner join drops mappings whose
	 * keyword row is gone, while the left join keeps mappings whose file is missing, with null
	 * file columns. Those rows survive only in FILE_KEYWORD_DETAIL, because a null media_type
	 * never equals 1, 2, 3 or 15. FILES_DEVICES itself left-joins DEVICES, ALBUMS and ARTISTS, so
	 * a file with no album or an unknown device_id still appears, with nulls in those columns.
	 */
	private static final String KEYWORD_DETAIL = "SELECT KEYWORD_MAP._id AS _id, KEYWORD_MAP._id AS keyword_map_id,"
			+ " KEYWORD_MAP.file_id AS file_id, KEYWORD_MAP.keyword_id AS keyword_id, KEYWORD_MAP.keyword_type AS keyword_type,"
			+ " KEYWORDS.keyword AS keyword, FILES_DEVICES.device_id AS device_id, FILES_DEVICES.media_type AS media_type,"
			+ " FILES_DEVICES.dup_id AS dup_id, FILES_DEVICES.source_media_id AS source_media_id,"
			+ " FILES_DEVICES._display_name AS _display_name, FILES_DEVICES.title AS title,"
			+ " FILES_DEVICES.transport_type AS transport_type"
			+ " FROM KEYWORD_MAP JOIN KEYWORDS ON KEYWORD_MAP.keyword_id=KEYWORDS._id"
			+ " LEFT JOIN FILES_DEVICES ON KEYWORD_MAP.file_id=FILES_DEVICES._id";

	/**
	 * Appended right after a view name, hence its leading " AS". GENRE_MEMBERS_DETAIL and
	 * GENRE_MEMBERS_SYNC are both built from it, giving one row per GENRE_MEMBERS row whose genre
	 * and audio file both exist, since both joins are inner. Like ALBUM_DETAIL and ARTISTS_DETAIL,
	 * which take their _id from album_id or artist_id, the shared column list yields one row per
	 * track: an album with three tracks gives three ALBUM_DETAIL rows with the same _id.
	 */
	private static final String GENRE_MEMBERS_VIEW = " AS SELECT GENRE_MEMBERS._id AS _id, GENRE_MEMBERS._id AS genre_map_id,"
			+ " GENRE_MEMBERS.genre_id AS genre_id, GENRE_MEMBERS.audio_id AS audio_id, GENRES.name AS name,"
			+ " GENRES.genre_key AS genre_key, " + AUDIO_VIEW_COLUMNS
			+ " FROM GENRE_MEMBERS JOIN GENRES ON GENRE_MEMBERS.genre_id=GENRES._id"
			+ " JOIN AUDIO_DETAILS ON GENRE_MEMBERS.audio_id=AUDIO_DETAILS._id";

	/**
	 * Executed by onCreate in array order: tables and indexes first, then views, each view after
	 * the views it selects from. files_device_source also serves lookups by device_id alone, its
	 * leading column. In LOCAL_DUPS the bare columns follow SQLite's MIN rule and come from the
	 * row with the smallest _id: local copies with _id 7 and 12 and dup_id 4 yield one row,
	 * local_dup_id 4, local_id 7, with row 7's paths. The orphan views put IS NOT NULL inside the
	 * NOT IN subquery, because a single null there would make NOT IN match no row.
	 */
	private static final String[] SCHEMA = {
			"CREATE TABLE DEVICES (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + DEVICE_COLUMNS + ")",
			"CREATE TABLE FILES (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + FILE_COLUMNS + ")",
			"CREATE INDEX files_device_source ON FILES (device_id, source_media_id)",
			"CREATE INDEX files_dup ON FILES (dup_id)",
			// a deleted file leaves no keyword or genre membership behind, so the orphan cleanups find
			// the keywords and genres that no file uses any more
			"CREATE TRIGGER files_delete AFTER DELETE ON FILES BEGIN DELETE FROM KEYWORD_MAP WHERE file_id=old._id;"
					+ " DELETE FROM GENRE_MEMBERS WHERE audio_id=old._id; END",
			"CREATE TABLE ALBUMS (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT, album_artist TEXT, album_key TEXT,"
					+ " album_artist_key TEXT, album_index_char TEXT)",
			"CREATE TABLE ARTISTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT, artist_key TEXT, artist_index_char TEXT)",
			"CREATE TABLE GENRES (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, genre_key TEXT)",
			"CREATE TABLE GENRE_MEMBERS (_id INTEGER PRIMARY KEY AUTOINCREMENT, genre_id INTEGER, audio_id INTEGER)",
			"CREATE TABLE KEYWORDS (_id INTEGER PRIMARY KEY AUTOINCREMENT, keyword TEXT UNIQUE)",
			"CREATE TABLE KEYWORD_MAP (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_id INTEGER, keyword_id INTEGER, keyword_type INTEGER)",
			"CREATE TABLE AUDIO_JOURNAL (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, media_id TEXT, is_delete INTEGER, orig_journal_id INTEGER)",
			"CREATE TABLE IMAGES_JOURNAL (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, media_id TEXT, is_delete INTEGER, orig_journal_id INTEGER)",
			"CREATE TABLE VIDEOS_JOURNAL (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, media_id TEXT, is_delete INTEGER, orig_journal_id INTEGER)",
			"CREATE TABLE DOCUMENTS_JOURNAL (_id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, media_id TEXT, is_delete INTEGER, orig_journal_id INTEGER)",
			"CREATE TABLE db_integrity (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, value TEXT)",
			"CREATE TABLE GEO_LOCATION (_id INTEGER PRIMARY KEY AUTOINCREMENT, latitude REAL, longitude REAL, addr TEXT,"
					+ " langagecode TEXT, " + GEO_COLUMNS + ")",
			"CREATE TABLE FILE_TRANSFER_SESSIONS (_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, sourceDeviceId INTEGER,"
					+ " targetDeviceId INTEGER, state TEXT, transferSize INTEGER, currentTransferSize INTEGER, createdTime INTEGER,"
					+ " endTime INTEGER, numFiles INTEGER, firstFileName TEXT, transferarchive INTEGER, numFilesSkipped INTEGER)",
			"CREATE TABLE ARCHIVED_MEDIA (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_id INTEGER, _size INTEGER,"
					+ " datetaken INTEGER, _display_name TEXT)",

			FILES_DEVICES,
			"CREATE VIEW AUDIO AS SELECT * FROM FILES WHERE media_type=2",
			"CREATE VIEW AUDIO_DETAILS AS SELECT * FROM FILES_DEVICES WHERE media_type=2",
			"CREATE VIEW IMAGES AS SELECT * FROM FILES_DEVICES WHERE media_type=1",
			"CREATE VIEW VIDEOS AS SELECT * FROM FILES_DEVICES WHERE media_type=3",
			"CREATE VIEW DOCUMENTS AS SELECT * FROM FILES_DEVICES WHERE media_type=15",
			"CREATE VIEW CROSS_DEVICE_AUDIO AS SELECT * FROM AUDIO_DETAILS",
			"CREATE VIEW CROSS_DEVICE_IMAGES AS SELECT * FROM IMAGES",
			"CREATE VIEW CROSS_DEVICE_DOCUMENTS AS SELECT * FROM DOCUMENTS",
			"CREATE VIEW BURST_SHOT_IMAGES AS SELECT * FROM IMAGES WHERE group_id IS NOT NULL AND group_id NOT IN ('', '0')",
			"CREATE VIEW ALL_MEDIA AS SELECT FILES_DEVICES.*, FILES_DEVICES._id AS file_id, KEYWORDS.keyword AS keyword,"
					+ " KEYWORD_MAP.keyword_type AS keyword_type FROM FILES_DEVICES"
					+ " LEFT JOIN KEYWORD_MAP ON KEYWORD_MAP.file_id=FILES_DEVICES._id"
					+ " LEFT JOIN KEYWORDS ON KEYWORD_MAP.keyword_id=KEYWORDS._id WHERE media_type IN (1, 2, 3, 15)",
			"CREATE VIEW LOCAL_DUPS AS SELECT FILES.dup_id AS local_dup_id, MIN(FILES._id) AS local_id, FILES._data AS local_data,"
					+ " FILES.thumb_data AS local_thumb_data, FILES.thumb_width AS local_thumb_width,"
					+ " FILES.thumb_height AS local_thumb_height, FILES.source_media_id AS local_source_media_id,"
					+ " FILES.source_album_id AS local_source_album_id, FILES.caption_uri AS local_caption_path,"
					+ " FILES.caption_index_uri AS local_caption_index_path"
					+ " FROM FILES JOIN DEVICES ON FILES.device_id=DEVICES._id"
					+ " WHERE DEVICES.transport_type='LOCAL' AND FILES.dup_id IS NOT NULL GROUP BY FILES.dup_id",
			"CREATE VIEW ALBUM_DETAIL AS SELECT AUDIO_DETAILS.album_id AS _id, " + AUDIO_VIEW_COLUMNS
					+ " FROM AUDIO_DETAILS WHERE AUDIO_DETAILS.album_id IS NOT NULL",
			"CREATE VIEW ARTISTS_DETAIL AS SELECT AUDIO_DETAILS.artist_id AS _id, " + AUDIO_VIEW_COLUMNS
					+ " FROM AUDIO_DETAILS WHERE AUDIO_DETAILS.artist_id IS NOT NULL",
			"CREATE VIEW ALBUM_ORPHANS AS SELECT _id, album_key, album_artist_key FROM ALBUMS"
					+ " WHERE _id NOT IN (SELECT album_id FROM FILES WHERE album_id IS NOT NULL)",
			"CREATE VIEW ARTIST_ORPHANS AS SELECT _id, artist_key FROM ARTISTS"
					+ " WHERE _id NOT IN (SELECT artist_id FROM FILES WHERE artist_id IS NOT NULL)",
			"CREATE VIEW GENRE_MEMBERS_DETAIL" + GENRE_MEMBERS_VIEW,
			"CREATE VIEW GENRE_MEMBERS_SYNC" + GENRE_MEMBERS_VIEW,
			"CREATE VIEW GENRES_AGGREGATE AS SELECT GENRES._id AS _id, GENRES.name AS name, GENRES.genre_key AS genre_key,"
					+ " GENRE_MEMBERS.audio_id AS audio_id, " + AUDIO_VIEW_COLUMNS
					+ " FROM GENRES JOIN GENRE_MEMBERS ON GENRE_MEMBERS.genre_id=GENRES._id"
					+ " JOIN AUDIO_DETAILS ON GENRE_MEMBERS.audio_id=AUDIO_DETAILS._id",
			"CREATE VIEW GENRE_ORPHANS AS SELECT GENRES._id AS _id, GENRES.name AS name, GENRES.genre_key AS genre_key"
					+ " FROM GENRES LEFT JOIN GENRE_MEMBERS ON GENRES._id=GENRE_MEMBERS.genre_id WHERE GENRE_MEMBERS.genre_id IS NULL",
			"CREATE VIEW FILE_KEYWORD_DETAIL AS " + KEYWORD_DETAIL,
			"CREATE VIEW IMAGE_KEYWORD_DETAIL AS " + KEYWORD_DETAIL + " WHERE FILES_DEVICES.media_type=1",
			"CREATE VIEW AUDIO_KEYWORD_DETAIL AS " + KEYWORD_DETAIL + " WHERE FILES_DEVICES.media_type=2",
			"CREATE VIEW VIDEO_KEYWORD_DETAIL AS " + KEYWORD_DETAIL + " WHERE FILES_DEVICES.media_type=3",
			"CREATE VIEW DOCUMENT_KEYWORD_DETAIL AS " + KEYWORD_DETAIL + " WHERE FILES_DEVICES.media_type=15",
			"CREATE VIEW KEYWORD_ORPHANS AS SELECT _id, keyword FROM KEYWORDS"
					+ " WHERE _id NOT IN (SELECT keyword_id FROM KEYWORD_MAP WHERE keyword_id IS NOT NULL)",
	};

	/**
	 * Package-private like the class. The name goes straight to SQLiteOpenHelper; a null name
	 * gives an in-memory database that onCreate builds fresh each time it is opened.
	 */
	MediaStoreDatabaseHelper(final Context context, final String name) {
		// No CursorFactory is passed, so cursors come from the default factory.
		super(context, name, null, DATABASE_VERSION);
	}

	/**
	 * Called by SQLiteOpenHelper on the first getReadableDatabase or getWritableDatabase call for
	 * a file with no stored version, not from the constructor. The db_integrity insert comes after
	 * the loop because its table must exist first, and the UNIQUE name column means a second
	 * insert under files_table_validity would fail, so each database holds one such row.
	 */
	@Override
	public void onCreate(final SQLiteDatabase db) {
		// Order matters only as SCHEMA sets it; adding a view means placing it after every table
		// and view it reads.
		for (final String statement : SCHEMA) {
			// A failing statement throws out of onCreate; SQLiteOpenHelper runs onCreate inside a
			// transaction, so a partial schema is rolled back, no version is stored, and the next
			// open runs onCreate again.
			db.execSQL(statement);
		}
		// a new FILES table gets a new validity, so the metadata sync refuses keys given out for an older one
		db.execSQL("INSERT INTO db_integrity (name, value) VALUES (?, ?)",
				new Object[] { "files_table_validity", Long.toString(System.currentTimeMillis()) });
	}

	/**
	 * With DATABASE_VERSION at 1 the helper never calls this, since a stored version below 1 means
	 * a new file, which goes to onCreate.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// version 1 is the only schema so far
	}
}
