/*
 * Defines the content-provider contract the app builds on SlinkMediaStore: column-name constants,
 * content and entry URIs, MIME types and path strings for devices, each media type, keywords,
 * journals, integrity values, temporary files and file-transfer sessions. Most nested table
 * classes give their URIs both as static members and through the UriProvider instance methods, so
 * generic code can be handed an object and derive the right table, entry or per-device URI. The
 * Journal classes implement JournalColumns to map each media type to its journal URI, its
 * DatabaseIntegrity keys and the DeviceColumns field that holds the last journal id received. The
 * methods with real logic either talk to a ContentResolver (the DatabaseIntegrity upsert and
 * lookup), encode a file path into a URI and back, or merge genre names into a list of
 * ContentProviderOperation objects that the caller must apply as a batch.
 */
package com.bridatix.asp.common.datamodel;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public final class ASPMediaStore extends SlinkMediaStore {

	/**
	 * Log tag shared by every log call in this file; the prefix groups these messages with the
	 * others that use the same tag scheme.
	 */
	private static final String TAG = "mfl_" + ASPMediaStore.class.getSimpleName();
	/**
	 * Read by the verbose logging guards in the genre merge; logging happens only when this
	 * level's value is at or below Log.VERBOSE.
	 */
	private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_MEDIA_PROVIDER;

	/**
	 * Kept as a bare string key rather than a parsed Uri, so callers have to build or match the
	 * Uri themselves.
	 */
	public static final String ALL_CONTENT_PLAYER_URI = "all_content_player";

	/**
	 * Together with the height below this gives a 4:3 box (512 by 384).
	 */
	public static final int DEFAULT_THUMBNAIL_WIDTH = 512;
	public static final int DEFAULT_THUMBNAIL_HEIGHT = 384;

	/**
	 * Builds the provider URI that asks for orphaned rows of one table and device to be cleaned
	 * up, e.g. deviceId 7 and path "album" give ".../album/cleanup/7" under the provider
	 * authority.
	 */
	private static final Uri buildOrphanCleanupUri(long deviceId, String path) {
		return Uri.parse("content://com.samsung.android.sdk.samsunglink.provider.SLinkMedia/" + path + "/cleanup/" + deviceId);
	}

	/**
	 * Appends "file_id_grouping" to the table path, e.g. path "all" gives
	 * ".../all/file_id_grouping"; the Keywords classes and AllMediaSearch reuse it with their own
	 * paths.
	 */
	protected static final Uri buildGroupByFileIdUri(String path) {
		return Uri.parse("content://com.samsung.android.sdk.samsunglink.provider.SLinkMedia/" + path + "/file_id_grouping");
	}

	/**
	 * Empty subclass that republishes the inherited call-method constants under this store's name,
	 * so callers need not import the base store.
	 */
	public static class CallMethods extends SlinkMediaStore.CallMethods {

	}

	/**
	 * Lets generic code get the content URI, a single-row URI by id, or a per-device URI from an
	 * instance without knowing which table it stands for; every implementation here returns the
	 * inherited or local CONTENT_URI and builds the other two from its own path string.
	 */
	public static interface UriProvider {
		Uri instanceGetContentUri();

		Uri instanceGetEntryUri(long pId);

		Uri instanceGetContentUriForDevice(long deviceId);
	}

	/**
	 * Adds this store's extra device columns and UriProvider support to the base device table.
	 */
	public static class Device extends SlinkMediaStore.Device implements DeviceColumns, UriProvider {

		@Override
		public Uri instanceGetEntryUri(long pId) {
			// Entry URIs go under the "device" path, so they match the same path used for the
			// per-device URI below.
			return buildEntryIdUri(pId, "device");
		}

		@Override
		public Uri instanceGetContentUri() {
			return CONTENT_URI;
		}

		@Override
		public Uri instanceGetContentUriForDevice(long deviceId) {
			return buildDeviceContentUri(deviceId, "device");
		}
	}

	/**
	 * Mixed into the image and video Media classes so their grouping queries can select a day or
	 * month code from the datetaken column.
	 */
	public static interface DateTakenGroupingColumns {
		public static final String DATE_CODE = "date_code";
		/**
		 * Format string with one %d slot for a cut-off time in epoch milliseconds; the doubled %%
		 * survive String.format as single % for SQLite's strftime. Null or non-positive datetaken
		 * yields an empty code; a time before the cut-off keeps only year and month with "00" as
		 * the day, so older items group by month; later ones get a full year-month-day code, all
		 * in local time after dividing milliseconds by 1000.
		 */
		public static final String DATE_CODE_FORMAT_DIMINISH_BEFORE_TIMESTAMP = "CASE WHEN datetaken IS NULL "
				+ "THEN '' "
				+ "WHEN datetaken<=0 "
				+ "THEN '' "
				+ "WHEN datetaken<%d "
				+ "THEN strftime('%%Y-%%m-00',datetaken/1000, 'unixepoch', 'localtime') "
				+ "ELSE strftime('%%Y-%%m-%%d',datetaken/1000,'unixepoch','localtime') "
				+ "END AS date_code";
	}

	/**
	 * Base column set for every media table here: the base store's media columns plus
	 * SOURCE_MEDIA_ID from BaseASPColumns and the extra URI and digest columns below.
	 */
	public static interface MediaColumns extends BaseASPColumns, SlinkMediaStore.MediaColumns {

		public static final String FULL_URI = "full_uri";
		/** if the thumbnail content:// URI maps to a physical image resource on disk, this is the path to it */
		public static final String THUMBNAIL_URI = "thumbnail_uri";

		/** the query string to use to insert or update a record instead of just insert */
		public static final String QUERY_STR_INSERT_OR_UPDATE = "insert_or_update";

		/** the number of bytes used to generate the digest where the end of the range is store_size - 1 */
		public static final String FILE_DIGEST_SIZE = "file_digest_size";

		/** the time needed to generate the file digest */
		public static final String FILE_DIGEST_TIME = "file_digest_time";
	}

	static public interface MediaTypes {
		public static final int NONE = 0;
		public static final int IMAGE = 1;
		public static final int AUDIO = 2;
		public static final int VIDEO = 3;
		public static final int ALBUM = 12;
		public static final int ARTIST = 13;
		public static final int CAPTION = 13;
		public static final int GENRE = 14;
		public static final int CAPTION_INDEX = 14;
		public static final int DOCUMENT = 15;
	}

	/**
	 * Adds SOURCE_MEDIA_ID to the base column set; the genre merge filters on this column together
	 * with device_id.
	 */
	public static interface BaseASPColumns extends SlinkMediaStore.BaseSamsungLinkColumns {
		public static final String SOURCE_MEDIA_ID = "source_media_id";
	}

	public static interface GeolocationColumns extends SlinkMediaStore.GeolocationColumns {
		/** UTC milliseconds */
		public static final String GEO_LOC_LAST_TIMESTAMP = "geo_loc_last_timestamp";

		public static final String GEO_IS_VALID_MAP_COORD = "geo_is_valid_map_coord";
	}

	/**
	 * Shared by the per-type Keywords classes; FILE_ID and KEYWORD_ID link a file row to a keyword
	 * row through the map id.
	 */
	static public interface KeywordColumns {
		public static final String KEYWORD_MAP_ID = "keyword_map_id";
		public static final String FILE_ID = "file_id";
		public static final String KEYWORD_ID = "keyword_id";

		public static final String KEYWORD = "keyword";
		public static final String KEYWORD_TYPE = "keyword_type";

		// the following are used for logical grouping
		int KEYWORD_TYPE_GENERAL = 1;
		int KEYWORD_TYPE_GEO_LOC = 2;
		int KEYWORD_TYPE_BUCKET = 3;
		int KEYWORD_TYPE_USER = 4;
	}

	/**
	 * Implemented by the Audio, Images, Video and Documents journal classes, so code that handles
	 * journals can take any one of them and get its URI, its two DatabaseIntegrity keys and its
	 * device column without a per-type branch.
	 */
	public static interface JournalColumns {
		public Uri getContentUri();

		public String getJournalDroppedKey();

		public String getJournalSyncedKey();

		public String getDeviceSyncedJournalColumn();

		public static final String _ID = "_id";
		public static final String TIMESTAMP = "timestamp";
		public static final String MEDIA_ID = "media_id";
		public static final String IS_DELETE = "is_delete";
		public static final String ORIG_JOURNAL_ID = "orig_journal_id";
	}

	/**
	 * Name-value table in the provider; the VALUE_ constants below are the names used as keys,
	 * read and written only through setValue and getValue.
	 */
	public static final class DatabaseIntegrity implements DatabaseIntegrityColumns {

		public static final String PATH = "db_integrity";
		public static final Uri CONTENT_URI = buildContentUri(PATH);

		public static final String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

		/** indicates the database values that have yet to be defined but must be set in the database */
		public static final String VALUE_AUDIO_JOURNAL_DROPPED = "audio_journal_dropped";
		public static final String VALUE_IMAGE_JOURNAL_DROPPED = "image_journal_dropped";
		public static final String VALUE_VIDEO_JOURNAL_DROPPED = "video_journal_dropped";
		public static final String VALUE_DOCUMENT_JOURNAL_DROPPED = "document_journal_dropped";
		public static final String VALUE_AUDIO_JOURNAL_SYNCED = "audio_journal_synced";
		public static final String VALUE_IMAGE_JOURNAL_SYNCED = "image_journal_synced";
		public static final String VALUE_VIDEO_JOURNAL_SYNCED = "video_journal_synced";
		public static final String VALUE_DOCUMENT_JOURNAL_SYNCED = "document_journal_synced";
		public static final String VALUE_FILES_TABLE_VALIDITY = "files_table_validity"; // token of the files table, new each time the table is created

		/**
		 * Upsert by name: an update is tried first and an insert follows only when no row matched,
		 * so a name appears once as long as calls do not overlap.
		 */
		public static void setValue(ContentResolver contentResolver, String name, String value) {
			ContentValues values = new ContentValues();
			values.put(DatabaseIntegrityColumns.VALUE, value);
			values.put(DatabaseIntegrityColumns.NAME, name);
			// The update also rewrites NAME to the same value, so the same ContentValues can be
			// reused for the insert.
			int updated = contentResolver.update(CONTENT_URI, values, DatabaseIntegrityColumns.NAME + "=?", new String[] { name });
			// Zero rows updated means the name is new, e.g. the first time a
			// "files_table_validity" token is stored.
			if (updated == 0) {
				values.put(DatabaseIntegrityColumns.NAME, name);
				contentResolver.insert(CONTENT_URI, values);
			}
		}

		/**
		 * Returns the stored value for a name, or null when the provider returns no cursor or no
		 * row has that name.
		 */
		public static String getValue(ContentResolver contentResolver, String name) {
			String value = null;
			Cursor cursor = contentResolver.query(
					CONTENT_URI,
					new String[] { DatabaseIntegrityColumns.VALUE },
					DatabaseIntegrityColumns.NAME + "=?",
					new String[] { name },
					null);
			// A null cursor is treated the same as an empty result, leaving value null.
			if (cursor != null) {
				try {
					// Only the first row is read; setValue keeps one row per name.
					if (cursor.moveToFirst()) {
						value = cursor.getString(0);
					}
				} finally {
					// Closed in finally so an exception from getString does not leak the cursor.
					cursor.close();
				}
			}
			return value;
		}
	}

	/**
	 * Two columns of the integrity table: the lookup key and its string value.
	 */
	public static interface DatabaseIntegrityColumns {
		public static final String NAME = "name";
		public static final String VALUE = "value";
	}

	/**
	 * Extra device columns on top of the base store's set, including the LAST_RECV_*_JOURNAL_ID
	 * columns that the Journal classes return from getDeviceSyncedJournalColumn.
	 */
	static public interface DeviceColumns extends SlinkMediaStore.DeviceColumns {

		static public final String DEVICE_UNIQUE_ID = "device_unique_id";
		static public final String HOST_PEER_ID = "host_peer_id";
		static public final String UDN_WIFI = "udn_wifi";
		static public final String UDN_WIFI_DIRECT = "udn_wifi_direct";
		static public final String PEER_ID = "peer_id";
		static public final String LAST_RECV_IMAGE_JOURNAL_ID = "last_recv_image_journal_id";
		static public final String LAST_RECV_VIDEO_JOURNAL_ID = "last_recv_video_journal_id";
		static public final String LAST_RECV_MUSIC_JOURNAL_ID = "last_recv_music_journal_id";
		static public final String LAST_RECV_DOCUMENT_JOURNAL_ID = "last_recv_document_journal_id";
		static public final String SUPPORTS_PUSH = "supports_push_notification";
		static public final String ENCRYPTED_IMEI = "eimei";

		@Deprecated
		static public final String IMEI = "imei";

		// Async capacities
		static public final String SMALLEST_DRIVE_CAPACITY = "smallest_drive_capacity";

		/**
		 * Web Storage capacities
		 */
		static public final String WEB_STORAGE_IS_SIGNED_IN = "web_storage_is_signed_in_id";

		static public final String WEB_STORAGE_USER_ID = "web_storage_user_id";

		static public final String WEB_STORAGE_PW = "web_storage_pw_id";

		static public final String WEB_STORAGE_EMAIL = "web_storage_email_id";

		static public final String WEB_STORAGE_TYPE = "web_storage_type";

		static public final String WEB_STORAGE_TOTAL_CAPACITY = "web_storage_total_capacity_id";

		static public final String WEB_STORAGE_USED_CAPACITY = "web_storage_used_capacity_id";

		public static final String WEB_STORAGE_ACCOUNT_ID = "web_storage_account_id";

		public static final String SYNC_KEY_AUDIO = "sync_key_audio"; // tells whether a device has been used as a sync server for the audio media type

		public static final String SYNC_KEY_IMAGES = "sync_key_images"; // tells whether a device has been used as a sync server for the image media type

		public static final String SYNC_KEY_VIDEOS = "sync_key_videos"; // tells whether a device has been used as a sync server for the video media type

		public static final String SYNC_KEY_DOCUMENTS = "sync_key_documents"; // tells whether a device has been used as a sync server for the document media type

		/**
		 * Unlike the SYNC_KEY_* flags above, which record past use per type, this column names the
		 * types a device currently serves.
		 */
		public static final String SYNC_SERVER_SUPPORTED_MEDIA_TYPES = "sync_server_supported_media_types"; // tells whether a given
		// device is a sync server for the specific media type
		public static final String IS_SYNC_SERVER = "is_sync_server"; // tells whether a given device IS the sync server for ANY media type

		public static final String IS_TS_SERVER = "is_ts_server";
		public static final String IS_HLS_SERVER = "is_hls_server";

		// expose remote wakeup
		public static final String IS_REMOTE_WAKEUP_AVAILABLE = "is_remote_wakeup";
		public static final String IS_REMOTE_WAKEUP_SUPPORT = "is_remote_wakeup_support";

		/**
		 * user-settable server sort key
		 */
		public static final String SERVER_SORT_KEY = "server_sort_key";

		public static final String VIDEO_REMOTE_PLAY_DEGRADED_DIALOG_DISABLED = "video_remote_play_degraded_dialog_disabled";

	}

	/**
	 * Searches across all media under the "all" path; it has no UriProvider instance methods, only
	 * static builders.
	 */
	public static class AllMediaSearch {

		public static final String PATH = "all";
		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...
		public static final Uri CONTENT_URI = buildContentUri(PATH);

		public static Uri getGroupByFileIdUri() {
			return buildGroupByFileIdUri(PATH);
		}

		/**
		 * The str argument is passed through unchanged to the inherited grouping builder as the
		 * grouping column or expression.
		 */
		public static Uri getGeneralGroupingUri(String str) {
			return buildGeneralGroupingUri(PATH, str);
		}

	}

	/**
	 * Maps files to provider URIs and back by carrying the absolute path in the URI itself, so no
	 * table row is needed for the mapping.
	 */
	public static class TemporaryFiles {

		private static final int BASE64_FLAGS = Base64.URL_SAFE | Base64.NO_WRAP; // use only chars allowed in URLs

		public static final String PATH = "tmpFiles";
		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

		/**
		 * Builds an entry URI whose last segment is the Base64-encoded absolute path of the file.
		 */
		public static Uri getEntryUriForFile(File file) {
			// URL_SAFE with NO_WRAP keeps '/', '+' and line breaks out of the encoded text, so the
			// whole path stays one last segment; getBytes uses the platform default charset, as
			// does the decode side.
			return Uri.parse("content://com.samsung.android.sdk.samsunglink.provider.SLinkMedia/" + PATH + "/entry/"
					+ Base64.encodeToString(file.getAbsolutePath().getBytes(), BASE64_FLAGS));
		}

		/**
		 * Inverse of getEntryUriForFile: the last path segment is Base64-decoded with the same
		 * flags and charset, so a round trip gives back the same absolute path.
		 */
		public static File getFileForUri(Uri uri) {
			String segment = uri.getLastPathSegment();
			// A segment that is not valid Base64 makes Base64.decode throw
			// IllegalArgumentException.
			String filePath = new String(Base64.decode(segment, BASE64_FLAGS));
			return new File(filePath);
		}
	}

	/**
	 * Only exposes a content URI; what a read lock means is decided by the provider that serves
	 * this path.
	 */
	public static class ReadLock {

		public static final String PATH = "read_lock";
		public static final Uri CONTENT_URI = buildContentUri(PATH);
	}

	/**
	 * Only exposes a content URI for the thumbnail cache path.
	 */
	public static class ThumbnailCache {

		public static final String PATH = "thumb_cache";
		public static final Uri CONTENT_URI = buildContentUri(PATH);
	}

	/**
	 * Adds UriProvider support and keyword tables to the base files table; its instance methods
	 * use the "files" path.
	 */
	public static class Files extends SlinkMediaStore.Files implements UriProvider {

		/**
		 * Merges this store's media columns with the base file columns, so Files.Keywords sees
		 * both sets.
		 */
		static public interface FileColumns extends MediaColumns, SlinkMediaStore.Files.FileColumns {

		}

		/**
		 * Groups the "files" table by the device_id column, giving one result per device.
		 */
		static public Uri getGroupByDeviceUri() {
			return buildGeneralGroupingUri("files", "device_id");
		}

		/**
		 * Keyword map rows for files; same pattern as the per-type Keywords classes, plus an
		 * orphan cleanup URI.
		 */
		public static final class Keywords implements FileColumns, KeywordColumns, UriProvider {
			public final static String PATH = "file_keywords";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			/**
			 * Takes an int device id while the instance method takes a long; both end in the same
			 * builder with this PATH.
			 */
			static public Uri getContentUriForDevice(int deviceID) {
				return buildDeviceContentUri(deviceID, Keywords.PATH);
			}

			static public Uri getEntryUri(int entryID) {
				return buildEntryIdUri(entryID, Keywords.PATH);
			}

			static public Uri getGroupByFileIdUri() {
				return buildGroupByFileIdUri(Keywords.PATH);
			}

			/**
			 * Orphan cleanup for the file keyword table, e.g. device 3 gives
			 * ".../file_keywords/cleanup/3".
			 */
			static public Uri getOrphanCleanUriForDevice(int deviceID) {
				return buildOrphanCleanupUri(deviceID, PATH);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, PATH);
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

		}

		/**
		 * Helper class for columns for a keyword grouping based on all tags present for all files for all devices.
		 */
		public static final class KeywordList {
			public final static String PATH = "keywords";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			public static final String _ID = "_id";
			public static final String KEYWORD_TYPE = "keyword_type";
			public static final String KEYWORD = "keyword";

			/**
			 * Present so keyword lists can be filtered or grouped per device, though the javadoc
			 * describes a list across all devices.
			 */
			public static final String DEVICE_ID = "device_id";
		}

		/**
		 * Uses the literal "files" path rather than a PATH constant, matching getGroupByDeviceUri
		 * above.
		 */
		public Uri instanceGetEntryUri(long pId) {
			return buildEntryIdUri(pId, "files");
		}

		public Uri instanceGetContentUri() {
			return CONTENT_URI;
		}

		public Uri instanceGetContentUriForDevice(long deviceId) {
			return buildDeviceContentUri(deviceId, "files");
		}

	}

	/**
	 * Holder for the audio tables, their column interfaces and the audio journal; it extends no
	 * base class itself.
	 */
	public static final class Audio {

		/**
		 * SOURCE_ALBUM_ID lets a track point at its album by the source-side id rather than the
		 * local row id.
		 */
		static public interface AudioColumns extends MediaColumns, SlinkMediaStore.Audio.AudioColumns {
			public static final String SOURCE_ALBUM_ID = "source_album_id";
		}

		static public interface AlbumColumns extends SlinkMediaStore.Audio.AlbumColumns {
			public static final String SOURCE_ALBUM_ID = "source_album_id";

			public static final String THUMBNAIL_URI = "thumbnail_uri";
		}

		static public interface ArtistColumns extends SlinkMediaStore.Audio.ArtistColumns {

		}

		/**
		 * Genre rows also carry source ids and a thumbnail URI taken from one member, so a genre
		 * can show artwork without a join.
		 */
		static public interface GenresColumns extends SlinkMediaStore.Audio.GenresColumns {
			public static final String SOURCE_ALBUM_ID = "source_album_id";

			public static final String SOURCE_MEDIA_ID = "source_media_id";

			// Store a thumbnail uri from a media in this genre
			public static final String THUMBNAIL_URI = "thumbnail_uri";

		}

		/**
		 * Artist table with UriProvider support; every URI uses the "artist" path.
		 */
		public static final class Artists extends SlinkMediaStore.Audio.Artists implements ArtistColumns, UriProvider {

			static public Uri getOrphanCleanUriForDevice(int deviceID) {
				return buildOrphanCleanupUri(deviceID, "artist");
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, "artist");
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, "artist");
			}
		}

		/**
		 * Album table; getGeneralGroupingUri groups the "album" path by the given column.
		 */
		public static final class Albums extends SlinkMediaStore.Audio.Albums implements UriProvider {

			public static Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri("album", str);
			}

			static public Uri getOrphanCleanUriForDevice(int deviceID) {
				return buildOrphanCleanupUri(deviceID, "album");
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, "album");
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, "album");
			}
		}

		/**
		 * Genre table with UriProvider support under the "genre" path.
		 */
		public static final class Genres extends SlinkMediaStore.Audio.Genres implements GenresColumns, UriProvider {

			public static Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri("genre", str);
			}

			static public Uri getOrphanCleanUriForDevice(int deviceID) {
				return buildOrphanCleanupUri(deviceID, "genre");
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, "genre");
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, "genre");
			}

			/**
			 * Genre names must match case-insensitively
			 */
			public static String keyFor(String name) {
				// Builds a case-insensitive key by trimming and lower-casing with Locale.US, so "
				// Rock " and "ROCK" both give "rock" whatever the device locale; null stays null.
				if (name != null) {
					return name.trim().toLowerCase(Locale.US);
				}
				return null;
			}

			/**
			 * Genre membership rows linking audio items to genres; instance URIs use the
			 * "genre_members" path, which the merge below also uses for deletes.
			 */
			public final static class Members extends SlinkMediaStore.Audio.Genres.Members implements AudioColumns, UriProvider {
				/**
				 * Separate path for syncing membership per device, used only by
				 * getSyncingUriForDevice.
				 */
				public final static String SYNC_PATH = "genre_members_sync";

				public static Uri getGeneralGroupingUri(String str) {
					return buildGeneralGroupingUri("genre_members", str);
				}

				/**
				 * Delegates to the base store's best-device grouping builder for the
				 * "genre_members" path.
				 */
				public static Uri getGeneralGroupingUriBestDevice(String str) {
					return SlinkMediaStore.buildGeneralGroupingUriBestDevice("genre_members", str);
				}

				public static Uri getSyncingUriForDevice(int deviceID) {
					return buildDeviceContentUri(deviceID, SYNC_PATH);
				}

				public final Uri instanceGetContentUri() {
					return CONTENT_URI;
				}

				public final Uri instanceGetEntryUri(long pId) {
					return buildEntryIdUri(pId, "genre_members");
				}

				public final Uri instanceGetContentUriForDevice(long deviceId) {
					return buildDeviceContentUri(deviceId, "genre_members");
				}

				/**
				 * Works out which membership rows for one source media id on one device must be
				 * added or removed so the stored genre names match the given array. It queries the
				 * existing rows sorted by name, sorts the array in place, then walks both in one
				 * merge pass, appending an insert for each name only in the array and a delete for
				 * each row only in the database; matching names produce nothing. The operations
				 * are only collected, so the caller must apply the list.
				 */
				public static void setAudioGenresBySourceMediaId(
						ContentResolver cr, final ArrayList<ContentProviderOperation> operations, String[] genres, int newDeviceId, String sourceMediaId) {

					// Sorts the caller's array in place; the merge needs both sides in ascending
					// order, and the query below asks for rows ordered by name to match.
					Arrays.sort(genres);
					Cursor c = cr.query(
							CONTENT_URI,
							new String[] {
									"name",
									"genre_id",
									"audio_id",
									"_id",
									"genre_map_id",
							},
							"source_media_id=? AND device_id=?",
							new String[] {
									sourceMediaId, Integer.toString(newDeviceId)
							},
							"name");

					// apos is the next index into the sorted genres; audioId caches the local
					// audio row id once any existing row is seen.
					int apos = 0;
					String oldGenre = null;
					int audioId = 0;
					// Example: genres {"Rock","Jazz"} sort to {"Jazz","Rock"} and rows are
					// "Pop","Rock". "Jazz" < "Pop" inserts Jazz; "Rock" > "Pop" deletes Pop and
					// moves the cursor; "Rock" equals "Rock" and both sides advance; both are then
					// used up and the loop ends.
					boolean cursorHasRows = c.moveToFirst();
					// merge the sorted genre names with the sorted existing rows
					while ((apos < genres.length) || cursorHasRows) {
						// Starts at -1 so that when no rows are left, every remaining genre falls
						// into the insert branch.
						int compare = -1;
						if (cursorHasRows) {
							// Genres are used up but rows remain, so every remaining row is a
							// stale genre and is forced into the delete branch.
							if (apos >= genres.length) {
								compare = 1;
								oldGenre = c.getString(c.getColumnIndex("name"));
							} else {
								// The audio id is read from the first row seen while genres
								// remain, then reused for all inserts in this call.
								if (audioId == 0) {
									audioId = c.getInt(c.getColumnIndex("audio_id"));
								}

								oldGenre = c.getString(c.getColumnIndex("name"));
								// String.compareTo is case-sensitive, so "rock" and "Rock" count
								// as different names here.
								compare = genres[apos].compareTo(oldGenre);
							}
						}

						// The genre sorts before the current row, or there are no rows left, so it
						// is missing from the database and must be inserted.
						if (compare < 0) {
							ContentValues values;
							values = new ContentValues();
							values.put("name", genres[apos]);
							values.put("device_id", newDeviceId);
							// With no existing row the local audio id is not known, so the new row
							// is keyed by source_media_id instead.
							if (audioId == 0) {
								values.put("source_media_id", sourceMediaId);
							} else {
								values.put("audio_id", audioId);
							}

							if (LOG_LEVEL.value() <= Log.VERBOSE)
								Log.v(TAG, "::setAudioGenresBySourceMediaId: Inserting audio genre map:" + values);

							ContentProviderOperation.Builder operation = ContentProviderOperation.newInsert(CONTENT_URI);
							operation.withValues(values);
							operations.add(operation.build());

							++apos;
						} else if (compare == 0) {
							++apos;
							cursorHasRows = c.moveToNext();

						} else {
							// The current row's name is not in the array, so its membership is
							// deleted by its genre_map_id.
							if (LOG_LEVEL.value() <= Log.VERBOSE)
								Log.v(TAG, "::setAudioGenresBySourceMediaId: Removing audio genre map:" + oldGenre + ", source_media_id:" + sourceMediaId);

							// The delete targets one membership row through the "genre_members"
							// entry URI built from genre_map_id.
							operations.add(ContentProviderOperation.newDelete(buildEntryIdUri(c
									.getLong(c
											.getColumnIndex("genre_map_id")),
									"genre_members")).build());

							// Only the cursor advances, so the same genre is compared against the
							// next row on the following pass.
							cursorHasRows = c.moveToNext();

						}
					}

					// Closed only on the normal path; an exception inside the loop leaves it open.
					c.close();
				}

			}

		}

		/**
		 * Audio items with the usual UriProvider methods under the "audio" path.
		 */
		public static final class Media extends SlinkMediaStore.Audio.Media implements AudioColumns, UriProvider {

			public static Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri("audio", str);
			}

			public static Uri getGeneralGroupingUriBestDevice(String str) {
				return SlinkMediaStore.buildGeneralGroupingUriBestDevice("audio", str);
			}

			/**
			 * Uses the separate "audio_cross_device" path, so grouping runs across devices rather
			 * than within the audio path.
			 */
			public static Uri getCrossDeviceGroupingUri(String str) {
				return buildGeneralGroupingUri("audio_cross_device", str);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, "audio");
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, "audio");
			}
		}

		/**
		 * Keyword map rows for audio under "audio_keywords"; the static getters take int ids while
		 * the instance methods take long.
		 */
		public static final class Keywords implements AudioColumns, KeywordColumns, UriProvider {
			public final static String PATH = "audio_keywords";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			static public Uri getContentUriForDevice(int deviceID) {
				return buildDeviceContentUri(deviceID, Keywords.PATH);
			}

			static public Uri getEntryUri(int entryID) {
				return buildEntryIdUri(entryID, Keywords.PATH);
			}

			static public Uri getGroupByFileIdUri() {
				return buildGroupByFileIdUri(Keywords.PATH);
			}

			static public Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri(Keywords.PATH, str);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, PATH);
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

		}

		/**
		 * Ties the audio journal URI to the audio dropped and synced integrity keys and to the
		 * music journal id column on the device row.
		 */
		public static final class Journal implements JournalColumns {
			public final static String PATH = "audio_journal";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			@Override
			public final Uri getContentUri() {
				return Audio.Journal.CONTENT_URI;
			}

			@Override
			public final String getJournalDroppedKey() {
				return DatabaseIntegrity.VALUE_AUDIO_JOURNAL_DROPPED;
			}

			@Override
			public final String getJournalSyncedKey() {
				return DatabaseIntegrity.VALUE_AUDIO_JOURNAL_SYNCED;
			}

			@Override
			public final String getDeviceSyncedJournalColumn() {
				// The device column is named for music, not audio, so it breaks the pattern of the
				// other three journals.
				return DeviceColumns.LAST_RECV_MUSIC_JOURNAL_ID;
			}

		}

	}

	/**
	 * Holder for the image tables and journal, on top of the base image class.
	 */
	public static final class Images extends SlinkMediaStore.Images {

		static public interface ImageColumns extends MediaColumns, SlinkMediaStore.Images.ImageColumns {

		}

		/**
		 * Image items; DateTakenGroupingColumns gives their grouping queries the date_code
		 * expression.
		 */
		public static final class Media extends SlinkMediaStore.Images.Media implements DateTakenGroupingColumns, ImageColumns, UriProvider {

			public static Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri("image", str);
			}

			public static Uri getGeneralGroupingUriBestDevice(String str) {
				return SlinkMediaStore.buildGeneralGroupingUriBestDevice("image", str);
			}

			public static Uri getCrossDeviceGroupingUri(String str) {
				return buildGeneralGroupingUri("image_cross_device", str);
			}

			/**
			 * Groups burst-shot images through the separate "image_burst_shot" path.
			 */
			public static Uri getBurstShotGroupingUri(String str) {
				return buildGeneralGroupingUri("image_burst_shot", str);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, "image");
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, "image");
			}
		}

		/**
		 * Keyword map rows for images under "image_keywords".
		 */
		public static final class Keywords implements ImageColumns, KeywordColumns, UriProvider {
			public final static String PATH = "image_keywords";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			static public Uri getContentUriForDevice(int deviceID) {
				return buildDeviceContentUri(deviceID, Keywords.PATH);
			}

			static public Uri getEntryUri(int entryID) {
				return buildEntryIdUri(entryID, Keywords.PATH);
			}

			static public Uri getGroupByFileIdUri() {
				return buildGroupByFileIdUri(Keywords.PATH);
			}

			static public Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri(Keywords.PATH, str);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, PATH);
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

		}

		/**
		 * Ties the image journal URI to the image integrity keys and the image journal id column
		 * on the device row.
		 */
		public static final class Journal implements JournalColumns {
			public final static String PATH = "image_journal";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			@Override
			public final Uri getContentUri() {
				return Images.Journal.CONTENT_URI;
			}

			@Override
			public final String getJournalDroppedKey() {
				return DatabaseIntegrity.VALUE_IMAGE_JOURNAL_DROPPED;
			}

			@Override
			public final String getJournalSyncedKey() {
				return DatabaseIntegrity.VALUE_IMAGE_JOURNAL_SYNCED;
			}

			@Override
			public final String getDeviceSyncedJournalColumn() {
				return DeviceColumns.LAST_RECV_IMAGE_JOURNAL_ID;
			}

		}
	}

	/**
	 * Holder for the video tables and journal, on top of the base video class.
	 */
	public static final class Video extends SlinkMediaStore.Video {

		/**
		 * Adds caption URI columns to the video rows on top of the shared media columns.
		 */
		static public interface VideoColumns extends MediaColumns, SlinkMediaStore.Video.VideoColumns {
			public static final String CAPTION_URI = "caption_uri";
			public static final String CAPTION_INDEX_URI = "caption_index_uri";
		}

		/**
		 * Video items under the "video" path, with the same date_code grouping as images.
		 */
		public static final class Media extends SlinkMediaStore.Video.Media implements DateTakenGroupingColumns, VideoColumns, UriProvider {
			public static Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri("video", str);
			}

			public static Uri getGeneralGroupingUriBestDevice(String str) {
				return SlinkMediaStore.buildGeneralGroupingUriBestDevice("video", str);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, "video");
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, "video");
			}
		}

		/**
		 * Keyword map rows for videos under "video_keywords".
		 */
		public static final class Keywords implements KeywordColumns, UriProvider, VideoColumns {
			public final static String PATH = "video_keywords";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			static public Uri getContentUriForDevice(int deviceID) {
				return buildDeviceContentUri(deviceID, Keywords.PATH);
			}

			static public Uri getEntryUri(int entryID) {
				return buildEntryIdUri(entryID, Keywords.PATH);
			}

			static public Uri getGroupByFileIdUri() {
				return buildGroupByFileIdUri(Keywords.PATH);
			}

			static public Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri(Keywords.PATH, str);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, PATH);
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

		}

		/**
		 * Ties the video journal URI to the video integrity keys and the video journal id column
		 * on the device row.
		 */
		public static final class Journal implements JournalColumns {
			public final static String PATH = "video_journal";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			@Override
			public final Uri getContentUri() {
				return Video.Journal.CONTENT_URI;
			}

			@Override
			public final String getJournalDroppedKey() {
				return DatabaseIntegrity.VALUE_VIDEO_JOURNAL_DROPPED;
			}

			@Override
			public final String getJournalSyncedKey() {
				return DatabaseIntegrity.VALUE_VIDEO_JOURNAL_SYNCED;
			}

			@Override
			public final String getDeviceSyncedJournalColumn() {
				return DeviceColumns.LAST_RECV_VIDEO_JOURNAL_ID;
			}

		}
	}

	/**
	 * Holder for the document tables and journal, on top of the base documents class.
	 */
	public static final class Documents extends SlinkMediaStore.Documents {

		static public interface DocumentColumns extends MediaColumns, SlinkMediaStore.Documents.DocumentColumns {

		}

		/**
		 * Document items under the "document" path, with a separate cross-device grouping path.
		 */
		public static final class Media extends SlinkMediaStore.Documents.Media implements DocumentColumns, UriProvider {

			public static Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri("document", str);
			}

			public static Uri getGeneralGroupingUriBestDevice(String str) {
				return SlinkMediaStore.buildGeneralGroupingUriBestDevice("document", str);
			}

			public static Uri getCrossDeviceGroupingUri(String str) {
				return buildGeneralGroupingUri("document_cross_device", str);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, "document");
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, "document");
			}
		}

		/**
		 * Keyword map rows for documents under "document_keywords".
		 */
		public static final class Keywords implements DocumentColumns, KeywordColumns, UriProvider {
			public final static String PATH = "document_keywords";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			static public Uri getContentUriForDevice(int deviceID) {
				return buildDeviceContentUri(deviceID, Keywords.PATH);
			}

			static public Uri getEntryUri(int entryID) {
				return buildEntryIdUri(entryID, Keywords.PATH);
			}

			static public Uri getGroupByFileIdUri() {
				return buildGroupByFileIdUri(Keywords.PATH);
			}

			static public Uri getGeneralGroupingUri(String str) {
				return buildGeneralGroupingUri(Keywords.PATH, str);
			}

			public final Uri instanceGetContentUri() {
				return CONTENT_URI;
			}

			public final Uri instanceGetEntryUri(long pId) {
				return buildEntryIdUri(pId, PATH);
			}

			public final Uri instanceGetContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

		}

		/**
		 * Ties the document journal URI to the document integrity keys and the document journal id
		 * column on the device row.
		 */
		public static final class Journal implements JournalColumns {
			public final static String PATH = "document_journal";
			public final static Uri CONTENT_URI = buildContentUri(PATH);

			public final static String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...
			public final static String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

			@Override
			public final Uri getContentUri() {
				return Documents.Journal.CONTENT_URI;
			}

			@Override
			public final String getJournalDroppedKey() {
				return DatabaseIntegrity.VALUE_DOCUMENT_JOURNAL_DROPPED;
			}

			@Override
			public final String getJournalSyncedKey() {
				return DatabaseIntegrity.VALUE_DOCUMENT_JOURNAL_SYNCED;
			}

			@Override
			public final String getDeviceSyncedJournalColumn() {
				return DeviceColumns.LAST_RECV_DOCUMENT_JOURNAL_ID;
			}
		}

	}

	/**
	 * Provider path for geolocation rows; only the URI, MIME types and an entry builder are given,
	 * and the columns come from GeolocationColumns.
	 */
	static public class GeoLocation {
		public static final String PATH = "geolocation";
		public static final Uri CONTENT_URI = buildContentUri(PATH);

		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

		public static final String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...

		public static Uri getEntryUri(long entryID) {
			return buildEntryIdUri(entryID, PATH);
		}

	}

	/**
	 * Provider path, table name and URIs for transfer sessions, whose columns are in
	 * FileTransferSessionColumns.
	 */
	static public class FileTransferSessions {
		public static final String PATH = "fileTransferSessions";

		/**
		 * Table name kept next to the path, since the two differ in spelling and case.
		 */
		public static final String TABLE_NAME = "FILE_TRANSFER_SESSIONS";

		public static final Uri CONTENT_URI = buildContentUri(PATH);

		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH); // vnd.android.cursor.item/...

		public static final String CONTENT_TYPE = buildContentType(PATH); // vnd.android.cursor.dir/...

		public static Uri getEntryUri(long entryID) {
			return buildEntryIdUri(entryID, PATH);
		}

	}

	/**
	 * Adds _id and _count from BaseColumns to the session columns; STATE holds a FileTransferState
	 * name.
	 */
	static public interface FileTransferSessionColumns extends BaseColumns {
		static public final String UUID = "uuid";
		static public final String SOURCE_DEVICE_ID = "sourceDeviceId";
		static public final String TARGET_DEVICE_ID = "targetDeviceId";
		static public final String STATE = "state";
		static public final String TRANSFER_SIZE = "transferSize";
		static public final String CURRENT_TRANSFER_SIZE = "currentTransferSize";
		static public final String CREATED_TIME = "createdTime";
		static public final String END_TIME = "endTime";
		static public final String NUM_FILES = "numFiles";
		static public final String FIRST_FILE_NAME = "firstFileName";
		static public final String TRANSFER_ARCHIVE = "transferarchive";
		static public final String NUM_FILES_SKIPPED = "numFilesSkipped";
	}

	/**
	 * Session states, stored in the STATE column as the constant's name, so renaming a constant
	 * stops older rows from being read back.
	 */
	static public enum FileTransferState {
		PENDING,
		IN_PROGRESS,
		COMPLETE,
		ERROR,
		CANCELLED;

		/**
		 * Writes name() into the caller's values, e.g. IN_PROGRESS is stored as the text
		 * "IN_PROGRESS".
		 */
		public final void toContentValues(ContentValues values) {
			values.put(FileTransferSessionColumns.STATE, name());
		}

		/**
		 * Reads the state from the cursor's current row; the cursor must already be on a row.
		 */
		public static FileTransferState fromCursor(Cursor cursor) {
			// getColumnIndexOrThrow throws IllegalArgumentException when there is no STATE column,
			// and valueOf throws for text that matches no constant.
			return valueOf(cursor.getString(cursor.getColumnIndexOrThrow(FileTransferSessionColumns.STATE)));
		}
	}

}
