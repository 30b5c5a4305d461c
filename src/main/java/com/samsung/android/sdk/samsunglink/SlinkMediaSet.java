/*
 * Describes a set of media rows in one of two ways. The first is a content URI with an optional
 * selection and a list of ids, plus an include flag that marks the ids as wanted (true) or
 * excluded (false). The second is a list of local file paths. Static factories fill the fields for
 * each kind of source. The object moves between components either as a Parcelable or as separate
 * intent extras: createFromIntent accepts both forms, writeToIntent writes the extras form, and
 * the Parcel form carries only the uri, selection, selection args, ids, id column name and include
 * flag.
 */
package com.samsung.android.sdk.samsunglink;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

public final class SlinkMediaSet implements Parcelable {
	/**
	 * writeToIntent and createFromIntent spell these keys out as literals, so any change here must
	 * also be made there.
	 */
	private static final String EXTRA_IDS = "com.samsung.android.sdk.samsunglink.MediaSet.ids";
	private static final String EXTRA_ID_COLUMN_NAME = "com.samsung.android.sdk.samsunglink.MediaSet.idColumnName";
	private static final String EXTRA_ID_COLUMN_TYPE = "com.samsung.android.sdk.samsunglink.MediaSet.idColumnType";
	private static final String EXTRA_INCLUDE = "com.samsung.android.sdk.samsunglink.MediaSet.include";
	private static final String EXTRA_LOCAL_FILE_PATHS = "com.samsung.android.sdk.samsunglink.MediaSet.localFilePaths";
	private static final String EXTRA_SELECTION = "com.samsung.android.sdk.samsunglink.MediaSet.selection";
	private static final String EXTRA_SELECTION_ARGS = "com.samsung.android.sdk.samsunglink.MediaSet.selectionArgs";
	private static final String EXTRA_SORT_ORDER = "com.samsung.android.sdk.samsunglink.MediaSet.sortOrder";
	private static final String EXTRA_URI = "com.samsung.android.sdk.samsunglink.MediaSet.uri";
	private Uri uri;
	private String selection;
	private String[] selectionArgs;
	private String[] ids;
	private String idColumnName;
	/**
	 * Defaults to 1. File-browser sets use 3, and createFromIntent falls back to 1 when the extra
	 * is missing.
	 */
	private int idColumnType = 1;
	private String[] localFilePaths;
	private String sortOrder;
	private boolean include;
	/**
	 * Starts at -1 and changes only through setSlinkPlatformClientAppId or the extras branch of
	 * createFromIntent. Neither writeToIntent nor the Parcel carries it.
	 */
	private int clientAppId = -1;

	/**
	 * Matches rows of the files URI whose transport type is LOCAL and whose local_source_media_id
	 * is in the list. E.g. {7, 9} gives ids {"7", "9"}, and a null array gives no ids.
	 */
	public static SlinkMediaSet createFromMediaStoreIds(long[] mediaStoreIds) {
		SlinkMediaSet ms = new SlinkMediaSet();
		ms.uri = SlinkMediaStore.Files.CONTENT_URI;
		ms.selection = "transport_type=?";
		ms.selectionArgs = new String[] { SlinkDeviceTransportType.LOCAL.name() };
		ms.ids = convertToStringArray(mediaStoreIds);
		ms.include = true;
		ms.idColumnName = "local_source_media_id";
		return ms;
	}

	/**
	 * The paths are cloned, so later changes to the caller's array do not reach this set; a null
	 * array throws. Ids, id column name and selection stay null, and include stays false.
	 */
	public static SlinkMediaSet createFromLocalFilePaths(String[] localFilePaths) {
		SlinkMediaSet ms = new SlinkMediaSet();
		ms.uri = SlinkMediaStore.buildFileUri();
		ms.localFilePaths = ((String[]) localFilePaths.clone());
		return ms;
	}

	/**
	 * A null or empty directoryId selects the device's default file list. Ids are matched against
	 * document_id, and a null documentIds becomes an empty array.
	 */
	public static SlinkMediaSet createFromFileBrowserIds(long deviceId, String directoryId, String[] documentIds, boolean include, String sortOrder) {
		SlinkMediaSet ms = new SlinkMediaSet();
		if (TextUtils.isEmpty(directoryId)) {
			ms.uri = SlinkMediaStore.FileBrowser.FileList.getDefaultFileListUri(deviceId);
		} else {
			ms.uri = SlinkMediaStore.FileBrowser.FileList.getFileListUri(deviceId, directoryId);
		}
		ms.idColumnName = "document_id";
		ms.idColumnType = 3;
		ms.include = include;
		if (documentIds != null) {
			ms.ids = ((String[]) documentIds.clone());
		} else {
			ms.ids = new String[0];
		}
		ms.sortOrder = sortOrder;
		return ms;
	}

	/**
	 * Matches ids directly against _id of the files URI, with no extra selection.
	 */
	public static SlinkMediaSet createFromSlinkMediaStoreIds(long[] mediaStoreIds) {
		SlinkMediaSet ms = new SlinkMediaSet();
		ms.uri = SlinkMediaStore.Files.CONTENT_URI;
		ms.idColumnName = "_id";
		ms.selection = null;
		ms.selectionArgs = null;
		ms.ids = convertToStringArray(mediaStoreIds);
		ms.include = true;
		return ms;
	}

	/**
	 * include is false, which marks the ids as exclusions. The selectionArgs array is kept by
	 * reference, not cloned.
	 */
	public static SlinkMediaSet createExcludeSet(Uri uri, String selection, String[] selectionArgs, long[] ids) {
		SlinkMediaSet ms = new SlinkMediaSet();
		ms.idColumnName = "_id";
		ms.uri = uri;
		ms.selection = selection;
		ms.selectionArgs = selectionArgs;
		ms.ids = convertToStringArray(ids);
		ms.include = false;
		return ms;
	}

	/**
	 * Tries the Parcelable under "mediaSet" first, then under the extraMediaSet key, then rebuilds
	 * the set from separate extras. That last form is used only when the uri extra is present;
	 * otherwise null is returned. A set taken from either Parcelable keeps its defaults: null sort
	 * order, id column type 1, null file paths and client app id -1.
	 */
	public static SlinkMediaSet createFromIntent(Intent intent) {
		SlinkMediaSet ms = null;
		ms = (SlinkMediaSet) intent.getParcelableExtra("mediaSet");
		if (ms == null) {
			ms = (SlinkMediaSet) intent.getParcelableExtra("com.samsung.android.sdk.samsunglink.extraMediaSet");
			if (ms == null) {
				Uri uri = (Uri) intent.getParcelableExtra("com.samsung.android.sdk.samsunglink.MediaSet.uri");
				if (uri != null) {
					ms = new SlinkMediaSet();
					ms.uri = ((Uri) intent.getParcelableExtra("com.samsung.android.sdk.samsunglink.MediaSet.uri"));
					ms.idColumnName = intent.getStringExtra("com.samsung.android.sdk.samsunglink.MediaSet.idColumnName");
					// An absent or empty id column name falls back to _id, as in the Parcel
					// constructor.
					if (TextUtils.isEmpty(ms.idColumnName)) {
						ms.idColumnName = "_id";
					}
					ms.idColumnType = intent.getIntExtra("com.samsung.android.sdk.samsunglink.MediaSet.idColumnType", 1);
					ms.selection = intent.getStringExtra("com.samsung.android.sdk.samsunglink.MediaSet.selection");
					ms.selectionArgs = intent.getStringArrayExtra("com.samsung.android.sdk.samsunglink.MediaSet.selectionArgs");
					ms.ids = intent.getStringArrayExtra("com.samsung.android.sdk.samsunglink.MediaSet.ids");
					ms.include = intent.getBooleanExtra("com.samsung.android.sdk.samsunglink.MediaSet.include", true);
					ms.sortOrder = intent.getStringExtra("com.samsung.android.sdk.samsunglink.MediaSet.sortOrder");
					ms.localFilePaths = intent.getStringArrayExtra("com.samsung.android.sdk.samsunglink.MediaSet.localFilePaths");
					ms.clientAppId = intent.getIntExtra("com.samsung.android.sdk.samsunglink.APPLICATION_ID", SlinkConstants.ClientApp.NONE.getValue());
				}
			}
		}
		return ms;
	}

	/**
	 * Writes every field except clientAppId, null ones included. A set whose uri is null is still
	 * written, but createFromIntent will not rebuild it from these extras.
	 */
	public final void writeToIntent(Intent intent) {
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.uri", this.uri);
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.idColumnName", this.idColumnName);
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.idColumnType", this.idColumnType);
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.selection", this.selection);
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.selectionArgs", this.selectionArgs);
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.ids", this.ids);
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.include", this.include);
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.sortOrder", this.sortOrder);
		intent.putExtra("com.samsung.android.sdk.samsunglink.MediaSet.localFilePaths", this.localFilePaths);
	}

	public final Uri getUri() {
		return this.uri;
	}

	public final String getSelection() {
		return this.selection;
	}

	public final String[] getSelectionArgs() {
		return this.selectionArgs;
	}

	public final String[] getIds() {
		return this.ids;
	}

	public final String[] getLocalFilePaths() {
		return this.localFilePaths;
	}

	public final String getSortOrder() {
		return this.sortOrder;
	}

	public final String getIdColumnName() {
		return this.idColumnName;
	}

	public final int getIdColumnType() {
		return this.idColumnType;
	}

	public final boolean isInclude() {
		return this.include;
	}

	/**
	 * Needs a non-null uri that has an authority; otherwise a NullPointerException is thrown.
	 */
	public final boolean isSlinkUri() {
		return getUri().getAuthority().equals("com.samsung.android.sdk.samsunglink.provider.SLinkMedia");
	}

	/**
	 * Like isSlinkUri, this throws if the uri or its scheme is null.
	 */
	public final boolean isLocalFilePathsMediaSet() {
		return getUri().getScheme().equals("file");
	}

	public final void setSlinkPlatformClientAppId(int clientAppId) {
		this.clientAppId = clientAppId;
	}

	public final int getSlinkPlatformClientAppId() {
		return this.clientAppId;
	}

	@Deprecated
	public static final Parcelable.Creator<SlinkMediaSet> CREATOR = new Parcelable.Creator<SlinkMediaSet>() {
                @Override
		public final SlinkMediaSet createFromParcel(Parcel source) {
			return new SlinkMediaSet(source);
		}

                @Override
		public final SlinkMediaSet[] newArray(int size) {
			return new SlinkMediaSet[size];
		}
	};

	private SlinkMediaSet() {
	}

	@Deprecated
	private SlinkMediaSet(Parcel src) {
		// Fields are read in exactly the order writeToParcel writes them. Changing one side
		// without the other corrupts every field after the change.
		this.uri = ((Uri) src.readParcelable(null));
		this.selection = src.readString();
		this.selectionArgs = src.createStringArray();
		this.ids = src.createStringArray();
		this.idColumnName = src.readString();
		// include was written as 1 or 0, and any other value reads as false.
		this.include = (src.readInt() == 1);
		if (TextUtils.isEmpty(this.idColumnName)) {
			this.idColumnName = "_id";
		}
	}

	@Deprecated
        @Override
	public final int describeContents() {
		return 0;
	}

	@Deprecated
        @Override
	public final void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(this.uri, 0);
		dest.writeString(this.selection);
		dest.writeStringArray(this.selectionArgs);
		dest.writeStringArray(this.ids);
		dest.writeString(this.idColumnName);
		dest.writeInt(this.include ? 1 : 0);
	}

	/**
	 * Null input gives an empty array rather than null; e.g. {3, 10} gives {"3", "10"}.
	 */
	private static String[] convertToStringArray(long[] longs) {
		String[] strs;
		if (longs == null) {
			strs = new String[0];
		} else {
			strs = new String[longs.length];
			for (int i = 0; i < longs.length; i++) {
                                strs[i] = String.valueOf(longs[i]);
                        }
		}
		return strs;
	}

	@Override
	public final String toString() {
		// Lists every field, including clientAppId, which is not parcelled. 128 is only the
		// starting buffer size.
		StringBuilder builder = new StringBuilder(128);
		builder.append("SlinkMediaSet:{");
		builder.append("uri:").append(this.uri).append(',');
		builder.append("selection:").append(this.selection).append(',');
		builder.append("selectionArgs:").append(Arrays.toString(this.selectionArgs)).append(',');
		builder.append("sortOrder:").append(this.sortOrder).append(',');
		builder.append("include:").append(this.include).append(',');
		builder.append("ids:").append(Arrays.toString(this.ids)).append(',');
		builder.append("idColumnName:").append(this.idColumnName).append(',');
		builder.append("idColumnType:").append(this.idColumnType).append(',');
		builder.append("localFilePaths:").append(Arrays.toString(this.localFilePaths)).append(',');
		builder.append("ClientAppId:").append(this.clientAppId);
		builder.append('}');
		return builder.toString();
	}
}
