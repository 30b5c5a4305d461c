/*
 * Client-side constants and URI helpers for a content provider under one authority. Each media
 * area (files, audio, images, video, documents, devices, file browser) is a nested class holding
 * its path and the URIs and MIME types derived from it through the shared build helpers, so one
 * path string fixes all three. Operations that are not queries go through ContentResolver.call on
 * CallMethods.CONTENT_URI, using a method name and Bundle keys from the CallMethods nested
 * classes; Settings, Device and Files wrap a few of those calls. Apart from the logging flag,
 * nothing holds state.
 */
package com.samsung.android.sdk.samsunglink;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The public contract of the media provider: its URIs, content types, column interfaces and
 * call-method names. Every URI has the form content://AUTHORITY/<path>[/entry/<id>|/device/<id>].
 */
public class SlinkMediaStore {

	/**
	 * Every URI built here embeds this value as its authority; isFileListUri compares against it,
	 * so a URI with any other authority is rejected there.
	 */
	public static final String AUTHORITY = "com.samsung.android.sdk.samsunglink.provider.SLinkMedia";

	/**
	 * Public, static and not final: a single process-wide flag that any caller can change at run
	 * time.
	 */
	public static boolean ENABLE_LOGGING = false;

	/**
	 * Prefix for every call-method name and Bundle key below, e.g. GetSetting.NAME is this prefix
	 * followed by GetSetting.NAME, so names from different methods never collide.
	 */
	private static final String CALL_METHODS = "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.";

	public static Uri buildContentUri(String path) {
		return Uri.parse("content://" + AUTHORITY + "/" + path);
	}

	/**
	 * Directory MIME type for a path: "image" yields vnd.android.cursor.dir/vnd.samsunglink.image.
	 * The entry form below differs only in cursor.item, marking a single row.
	 */
	public static String buildContentType(String path) {
		return "vnd.android.cursor.dir/vnd.samsunglink." + path;
	}

	public static String buildEntryContentType(String path) {
		return "vnd.android.cursor.item/vnd.samsunglink." + path;
	}

	public static Uri buildEntryIdUri(long id, String path) {
		return Uri.parse("content://" + AUTHORITY + "/" + path + "/entry/" + id);
	}

	public static Uri buildDeviceContentUri(long deviceId, String path) {
		return Uri.parse("content://" + AUTHORITY + "/" + path + "/device/" + deviceId);
	}

	/** content://AUTHORITY/<path>/group_by/<groupBy>: one row per distinct groupBy value */
	public static Uri buildGeneralGroupingUri(String path, String groupBy) {
		// appendPath percent-encodes groupBy, so a value containing a slash stays a single segment
		// rather than adding more.
		return buildContentUri(path).buildUpon().appendPath("group_by").appendPath(groupBy).build();
	}

	/** as buildGeneralGroupingUri, taking each group's row from the device with the best priority */
	public static Uri buildGeneralGroupingUriBestDevice(String path, String groupBy) {
		// Same layout as the plain grouping URI, with group_by_best_device as the marker segment,
		// so the provider can tell the two apart.
		return buildContentUri(path).buildUpon().appendPath("group_by_best_device").appendPath(groupBy).build();
	}

	/** the URI of a media set made of local file paths; its scheme "file" marks such a set */
	public static Uri buildFileUri() {
		return Uri.parse("file:///local_files");
	}

	public static interface BaseSamsungLinkColumns {
	}

	public static interface MediaColumns extends BaseSamsungLinkColumns {
	}

	public static interface GeolocationColumns {
	}

	public static interface DeviceColumns extends BaseSamsungLinkColumns {
	}

	public static class CallMethods {
		public static final Uri CONTENT_URI = buildContentUri("call");

		public static class GetSetting {
			public static final String NAME = CALL_METHODS + "GetSetting.NAME";
			public static final String VALUE = CALL_METHODS + "GetSetting.VALUE";

			/**
			 * Only a boolean kind is defined, matching getBooleanSetting, the one typed getter in
			 * Settings.
			 */
			public static enum SettingType {
				BOOLEAN
			}
		}

		public static class SetSetting {
			public static final String NAME = CALL_METHODS + "SetSetting.NAME";
			public static final String VALUE = CALL_METHODS + "SetSetting.VALUE";
		}

		/**
		 * INTENT_ARG_ keys name request extras and KEY_RESULT_ keys name entries of the returned
		 * Bundle; the audio and video classes follow the same split.
		 */
		public static class GetImageUriInfo {
			public static final String NAME = CALL_METHODS + "GetImageUriInfo.NAME";
			public static final String INTENT_ARG_CONTENT_ID = CALL_METHODS + "GetImageUriInfo.INTENT_ARG_CONTENT_ID";
			public static final String KEY_RESULT_HTTP_PROXY_URI = CALL_METHODS + "GetImageUriInfo.KEY_RESULT_HTTP_PROXY_URI";
			public static final String KEY_RESULT_SCS_URI = CALL_METHODS + "GetImageUriInfo.KEY_RESULT_SCS_URI";
			public static final String KEY_RESULT_SAME_ACCESS_POINT_URI = CALL_METHODS + "GetImageUriInfo.KEY_RESULT_SAME_ACCESS_POINT_URI";
			public static final String KEY_RESULT_LOCAL_FILE_URI = CALL_METHODS + "GetImageUriInfo.KEY_RESULT_LOCAL_FILE_URI";
		}

		public static class GetAudioUriInfo {
			public static final String NAME = CALL_METHODS + "GetAudioUriInfo.NAME";
			public static final String INTENT_ARG_CONTENT_ID = CALL_METHODS + "GetAudioUriInfo.INTENT_ARG_CONTENT_ID";
			public static final String KEY_RESULT_HTTP_PROXY_URI = CALL_METHODS + "GetAudioUriInfo.KEY_RESULT_HTTP_PROXY_URI";
			public static final String KEY_RESULT_SCS_URI = CALL_METHODS + "GetAudioUriInfo.KEY_RESULT_SCS_URI";
			public static final String KEY_RESULT_SAME_ACCESS_POINT_URI = CALL_METHODS + "GetAudioUriInfo.KEY_RESULT_SAME_ACCESS_POINT_URI";
			public static final String KEY_RESULT_LOCAL_FILE_URI = CALL_METHODS + "GetAudioUriInfo.KEY_RESULT_LOCAL_FILE_URI";
		}

		/**
		 * Unlike the image and audio results, the access-route results here end in _INFO rather
		 * than _URI, and separate keys cover the video, caption, caption index and optimized video
		 * URIs.
		 */
		public static class GetVideoUriInfo {
			public static final String NAME = CALL_METHODS + "GetVideoUriInfo.NAME";
			public static final String INTENT_ARG_CONTENT_ID = CALL_METHODS + "GetVideoUriInfo.INTENT_ARG_CONTENT_ID";
			public static final String KEY_RESULT_HTTP_PROXY_INFO = CALL_METHODS + "GetVideoUriInfo.KEY_RESULT_HTTP_PROXY_INFO";
			public static final String KEY_RESULT_SCS_INFO = CALL_METHODS + "GetVideoUriInfo.KEY_RESULT_SCS_INFO";
			public static final String KEY_RESULT_SAME_ACCESS_POINT_INFO = CALL_METHODS + "GetVideoUriInfo.KEY_RESULT_SAME_ACCESS_POINT_INFO";
			public static final String KEY_RESULT_LOCAL_FILE_INFO = CALL_METHODS + "GetVideoUriInfo.KEY_RESULT_LOCAL_FILE_INFO";
			public static final String KEY_RESULT_VIDEO_URI = CALL_METHODS + "GetVideoUriInfo.KEY_RESULT_VIDEO_URI";
			public static final String KEY_RESULT_CAPTION_URI = CALL_METHODS + "GetVideoUriInfo.KEY_RESULT_CAPTION_URI";
			public static final String KEY_RESULT_CAPTION_INDEX_URI = CALL_METHODS + "GetVideoUriInfo.KEY_RESULT_CAPTION_INDEX_URI";
			public static final String KEY_RESULT_OPTIMIZED_VIDEO_URI = CALL_METHODS + "GetVideoUriInfo.KEY_RESULT_OPTIMIZED_VIDEO_URI";
		}

		public static class GetCloudStorageAccountInfo {
			public static final String NAME = CALL_METHODS + "GetCloudStorageAccountInfo.NAME";
			public static final String INTENT_ARG_PROVIDER_TYPE = CALL_METHODS + "GetCloudStorageAccountInfo.INTENT_ARG_PROVIDER_TYPE";
		}

		public static class RequestNetworkRefresh {
			public static final String NAME = CALL_METHODS + "RequestNetworkRefresh.NAME";
			public static final String INTENT_ARG_DEVICE_ID = CALL_METHODS + "RequestNetworkRefresh.INTENT_ARG_DEVICE_ID";
			public static final String INTENT_ARG_MEDIA_TYPE = CALL_METHODS + "RequestNetworkRefresh.INTENT_ARG_MEDIA_TYPE";
		}

		public static class SetSyncMediaTypePriority {
			public static final String NAME = CALL_METHODS + "SetSyncMediaTypePriority.NAME";
			public static final String INTENT_ARG_MEDIA_TYPE = CALL_METHODS + "SetSyncMediaTypePriority.INTENT_ARG_MEDIA_TYPE";
		}

		public static class SignIn {
			public static final String NAME = CALL_METHODS + "SignIn.NAME";
			public static final String INTENT_ARG_POST_FAILURE_NOTIFICATION = CALL_METHODS + "SignIn.INTENT_ARG_POST_FAILURE_NOTIFICATION";
		}

		public static class GetSamsungAccountSignInIntent {
			public static final String NAME = CALL_METHODS + "GetSamsungAccountSignInIntent.NAME";
			public static final String RESULT_INTENT = CALL_METHODS + "GetSamsungAccountSignInIntent.RESULT_INTENT";
		}

		public static class GetDeviceInfo {
			public static final String NAME = CALL_METHODS + "GetDeviceInfo.NAME";
		}

		public static class GetVersatileInformation {
			public static final String NAME = CALL_METHODS + "GetVersatileInformation.NAME";
		}

		public static class DeregisterDevice {
			public static final String NAME = CALL_METHODS + "DeregisterDevice.NAME";
		}

		public static class FileTransferSessionInfo {
			public static final String NAME = CALL_METHODS + "FileTransferSessionInfo.NAME";
		}

		public static class IsFileTransferInProgress {
			public static final String NAME = CALL_METHODS + "IsFileTransferInProgress.NAME";
		}

		public static class IsAutoUploadInProgress {
			public static final String NAME = CALL_METHODS + "IsAutoUploadInProgress.NAME";
		}

		public static class GetScsCoreConfig {
			public static final String NAME = CALL_METHODS + "GetScsCoreConfig.NAME";
		}

		public static class GetASP10FileBrowserErrorCode {
			public static final String NAME = CALL_METHODS + "GetASP10FileBrowserErrorCode.NAME";
		}

		public static class MRRControl {
			public static final String NAME = CALL_METHODS + "MRRControl.NAME";
		}

		public static class SendUsageStat {
			public static final String NAME = CALL_METHODS + "SendUsageStat.NAME";
		}

		/**
		 * EXTRA_ keys name entries of the extras Bundle for this call; ClearDMRIP needs only the
		 * device id.
		 */
		public static class SetAllowedDMRIP {
			public static final String NAME = CALL_METHODS + "SetAllowedDMRIP.NAME";
			public static final String EXTRA_DEVICE_ID = CALL_METHODS + "SetAllowedDMRIP.EXTRA_DEVICE_ID";
			public static final String EXTRA_IP = CALL_METHODS + "SetAllowedDMRIP.EXTRA_IP";
		}

		public static class ClearDMRIP {
			public static final String NAME = CALL_METHODS + "ClearDMRIP.NAME";
			public static final String EXTRA_DEVICE_ID = CALL_METHODS + "ClearDMRIP.EXTRA_DEVICE_ID";
		}

		/** deletes one Files row and its media; the call arg is the row id */
		public static class DeleteFile {
			public static final String NAME = CALL_METHODS + "DeleteFile.NAME";
		}

		/** the call arg is the device id */
		public static class IsDeviceReachable {
			public static final String NAME = CALL_METHODS + "IsDeviceReachable.NAME";
		}

		public static class IsInitialized {
			public static final String NAME = CALL_METHODS + "IsInitialized.NAME";
		}

		public static class IsUpgradeAvailable {
			public static final String NAME = CALL_METHODS + "IsUpgradeAvailable.NAME";
		}

		public static class IsPlatformPermissionsGranted {
			public static final String NAME = CALL_METHODS + "IsPlatformPermissionsGranted.NAME";
		}

		public static class GetAuthInfo {
			public static final String NAME = CALL_METHODS + "GetAuthInfo.NAME";
		}

		public static class NetworkLockRequested {
			public static final String NAME = CALL_METHODS + "NetworkLockRequested.NAME";
		}

		public static class SendWakeupPushInBackground {
			public static final String NAME = CALL_METHODS + "SendWakeupPushInBackground.NAME";
		}

		public static class SetDeviceInfo {
			public static final String NAME = CALL_METHODS + "SetDeviceInfo.NAME";
		}

		public static class TurnOnDevice {
			public static final String NAME = CALL_METHODS + "TurnOnDevice.NAME";
		}

		public static class UpdateUserDeviceName {
			public static final String NAME = CALL_METHODS + "UpdateUserDeviceName.NAME";
		}

		public static class SignOutOfStorageService {
			public static final String NAME = CALL_METHODS + "SignOutOfStorageService.NAME";
		}
	}

	public static class Settings {
		/**
		 * These full strings are passed as the call's string argument, not as Bundle keys; the
		 * value always travels under the GetSetting or SetSetting VALUE key.
		 */
		public static final String VIDEO_OPTIMIZATION = "com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.VIDEO_OPTIMIZATION";
		public static final String MARKETING_PUSH = "com.samsung.android.sdk.samsunglink.SlinkMediaStore.Settings.MARKETING_PUSH";

		/** Asks the provider for a boolean setting; false when the provider does not know the name. */
		public static boolean getBooleanSetting(ContentResolver cr, String name) {
			// The setting name goes as the string argument, and no extras are sent.
			Bundle result = cr.call(CallMethods.CONTENT_URI, CallMethods.GetSetting.NAME, name, null);
			// A null Bundle gives false, and Bundle.getBoolean also returns false for a missing
			// key, so a caller cannot tell an unknown setting from one set to false.
			return result != null && result.getBoolean(CallMethods.GetSetting.VALUE);
		}

		public static void setSetting(ContentResolver cr, String name, boolean value) {
			// The value goes in the extras under SetSetting.VALUE while the name is the argument;
			// the returned Bundle is dropped, so an unknown name or a failure is not reported.
			Bundle extras = new Bundle();
			extras.putBoolean(CallMethods.SetSetting.VALUE, value);
			cr.call(CallMethods.CONTENT_URI, CallMethods.SetSetting.NAME, name, extras);
		}
	}

	public static class Device {
		public static final String PATH = "device";
		public static final String ICON_PATH = "device_icon";
		/**
		 * Static finals built when the class initializes, so PATH fixes the URI and both MIME
		 * types, and changing PATH changes all three.
		 */
		public static final Uri CONTENT_URI = buildContentUri(PATH);
		public static final String CONTENT_TYPE = buildContentType(PATH);
		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

		public static enum IconSize {
			SMALL,
			MEDIUM,
			LARGE
		}

		public static enum IconTheme {
			LIGHT,
			DARK
		}

		public static Uri getDeviceEntryUri(long deviceId) {
			return buildEntryIdUri(deviceId, PATH);
		}

		/** content://AUTHORITY/device_icon/entry/<id>?size=&theme=&state=... */
		public static Uri getDeviceIconUri(long deviceId, IconSize size, IconTheme theme, int[] state) {
			Uri.Builder builder = buildEntryIdUri(deviceId, ICON_PATH).buildUpon()
					.appendQueryParameter("size", size.name())
					.appendQueryParameter("theme", theme.name());
			// A null state adds no state parameters, and an empty array adds none either; each
			// element becomes its own repeated state parameter, in array order.
			if (state != null) {
				for (int s : state) {
					builder.appendQueryParameter("state", Integer.toString(s));
				}
			}
			return builder.build();
		}

		/** Reads the device icon through the provider. */
		public static Bitmap getDeviceIcon(Context context, long deviceId, IconSize size, IconTheme theme, int[] state) throws FileNotFoundException {
			// openInputStream throws FileNotFoundException when the provider cannot open the URI,
			// and that exception reaches the caller; the call sits before the try because until it
			// returns there is no stream to close.
			InputStream in = context.getContentResolver().openInputStream(getDeviceIconUri(deviceId, size, theme, state));
			try {
				// BitmapFactory.decodeStream returns null rather than throwing when the bytes are
				// not a decodable image, so callers must check the result.
				return BitmapFactory.decodeStream(in);
			} finally {
				try {
					// Closing in finally releases the stream whether decoding succeeds or throws;
					// a close failure is swallowed so it cannot replace the bitmap or the original
					// exception.
					in.close();
				} catch (IOException e) {
					// nothing left to do
				}
			}
		}
	}

	public static class Files {
		public static final String PATH = "files";
		public static final Uri CONTENT_URI = buildContentUri(PATH);
		public static final String CONTENT_TYPE = buildContentType(PATH);
		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

		public static interface FileColumns extends MediaColumns {
		}

		public static Uri getContentUriForDevice(long deviceId) {
			return buildDeviceContentUri(deviceId, PATH);
		}

		public static Uri getEntryUri(long id) {
			return buildEntryIdUri(id, PATH);
		}

		/** Has the provider delete the file of this Files row and its record. */
		public static void deleteFile(Context context, long mediaId) {
			// The row id goes as a decimal string argument with no extras, and the result Bundle
			// is discarded, so the caller learns nothing about success.
			context.getContentResolver().call(CallMethods.CONTENT_URI, CallMethods.DeleteFile.NAME, Long.toString(mediaId), null);
		}
	}

	public static class FileBrowser {

		/** content://AUTHORITY/file_list/<deviceId>[/<directoryId>] */
		public static class FileList {
			public static final String PATH = "file_list";

			public static Uri getDefaultFileListUri(long deviceId) {
				return buildContentUri(PATH).buildUpon().appendPath(Long.toString(deviceId)).build();
			}

			public static Uri getFileListUri(long deviceId, String directoryId) {
				// Appends the directory as a third segment; appendPath encodes it, so an id
				// containing slashes stays one segment, and getDirectoryIdFromUri gets it back
				// decoded.
				return getDefaultFileListUri(deviceId).buildUpon().appendPath(directoryId).build();
			}

			public static boolean isFileListUri(Uri uri) {
				// Rejects null and foreign-authority URIs before any segment is read.
				if (uri == null || !AUTHORITY.equals(uri.getAuthority())) {
					return false;
				}
				List<String> segments = uri.getPathSegments();
				return segments.size() >= 2 && PATH.equals(segments.get(0));
			}

			public static long getDeviceIdFromUri(Uri uri) {
				// Expects a URI that isFileListUri accepted: a missing segment throws
				// IndexOutOfBoundsException, and a non-numeric one throws NumberFormatException.
				return Long.parseLong(uri.getPathSegments().get(1));
			}

			/** null for the default file list */
			public static String getDirectoryIdFromUri(Uri uri) {
				List<String> segments = uri.getPathSegments();
				// Index 2 holds the directory: file_list/5/abc returns "abc", and any segments
				// after it are ignored.
				return segments.size() > 2 ? segments.get(2) : null;
			}
		}

		/** content://AUTHORITY/directory_info/<deviceId>/<directoryId> */
		public static class DirectoryInfo {
			public static final String PATH = "directory_info";

			public static Uri getDirectoryInfoUri(long deviceId, String directoryId) {
				return buildContentUri(PATH).buildUpon().appendPath(Long.toString(deviceId)).appendPath(directoryId).build();
			}
		}
	}

	public static class ArchivedMedia {
		/**
		 * Only the collection URI and MIME types are defined; entry URIs come from buildEntryIdUri
		 * with this PATH.
		 */
		public static final String PATH = "archivedMedia";
		public static final Uri CONTENT_URI = buildContentUri(PATH);
		public static final String CONTENT_TYPE = buildContentType(PATH);
		public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);
	}

	public static class Audio {

		public static interface AudioColumns extends MediaColumns {
		}

		public static interface AlbumColumns extends BaseSamsungLinkColumns {
		}

		public static interface ArtistColumns extends BaseSamsungLinkColumns {
		}

		public static interface GenresColumns extends BaseSamsungLinkColumns {
		}

		public static class Media {
			public static final String PATH = "audio";
			public static final Uri CONTENT_URI = buildContentUri(PATH);
			public static final String CONTENT_TYPE = buildContentType(PATH);
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}

		public static class Artists {
			/**
			 * Artists, Albums and Genres pass their path literal straight to the builders and
			 * expose no PATH constant or entry helper.
			 */
			public static final Uri CONTENT_URI = buildContentUri("artist");
			public static final String CONTENT_TYPE = buildContentType("artist");
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType("artist");
		}

		public static class Albums {
			public static final Uri CONTENT_URI = buildContentUri("album");
			public static final String CONTENT_TYPE = buildContentType("album");
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType("album");
		}

		public static class Genres {
			public static final Uri CONTENT_URI = buildContentUri("genre");
			public static final String CONTENT_TYPE = buildContentType("genre");
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType("genre");

			public static class Members {
				/**
				 * genre_members is its own top-level path, not nested under a genre's URI, so the
				 * genre is not part of this URI.
				 */
				public static final Uri CONTENT_URI = buildContentUri("genre_members");
				public static final String CONTENT_TYPE = buildContentType("genre_members");
				public static final String ENTRY_CONTENT_TYPE = buildEntryContentType("genre_members");
			}
		}

		public static class AlbumArt {
			public static final String PATH = "album_art";
			public static final String CONTENT_TYPE = buildContentType(PATH);
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}
	}

	public static class Images {

		/**
		 * Combines the media and geolocation columns; VideoColumns does the same, while the audio
		 * and document columns carry no geolocation.
		 */
		public static interface ImageColumns extends MediaColumns, GeolocationColumns {
		}

		public static class Media {
			public static final String PATH = "image";
			public static final Uri CONTENT_URI = buildContentUri(PATH);
			public static final String CONTENT_TYPE = buildContentType(PATH);
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}

		public static class Thumbnails {
			public static final String PATH = "image_thumbnails";
			public static final String CONTENT_TYPE = buildContentType(PATH);
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}
	}

	public static class Video {

		public static interface VideoColumns extends MediaColumns, GeolocationColumns {
		}

		public static class Media {
			public static final String PATH = "video";
			public static final Uri CONTENT_URI = buildContentUri(PATH);
			public static final String CONTENT_TYPE = buildContentType(PATH);
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}

		public static class Thumbnails {
			/**
			 * Unlike image thumbnails, it defines no MIME type constants, only the entry URI.
			 */
			public static final String PATH = "video_thumbnails";

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}
	}

	public static class Documents {

		public static interface DocumentColumns extends MediaColumns {
		}

		public static class Media {
			/**
			 * Same layout as the other Media classes: the collection, per-device and per-entry
			 * URIs all derive from this PATH.
			 */
			public static final String PATH = "document";
			public static final Uri CONTENT_URI = buildContentUri(PATH);
			public static final String CONTENT_TYPE = buildContentType(PATH);
			public static final String ENTRY_CONTENT_TYPE = buildEntryContentType(PATH);

			public static Uri getContentUriForDevice(long deviceId) {
				return buildDeviceContentUri(deviceId, PATH);
			}

			public static Uri getEntryUri(long id) {
				return buildEntryIdUri(id, PATH);
			}
		}
	}
}
