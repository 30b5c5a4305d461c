/*
 * Starts an external playback activity for one selected media item. launchNativeSingleItemPlayer2
 * reads media type, id and device id from the adapter's current row. It builds a single-type
 * adapter that queries that one id under the image, audio or video URI, and looks up the source
 * device. _launchNativeListPlayer2 then copies the adapter's URI, selection, arguments and sort
 * order into an intent, and starts it only if some activity resolves it. The singleton picks the
 * intent action once, by OS version.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.common.content.ContentAdapter;
import com.bridatix.asp.common.content.ContentResolverContentAdapter;
import com.bridatix.asp.common.content.MultiColumnContentId;
import com.bridatix.asp.common.content.SingleMediaTypeContentAdapter;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.AspCommonUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.util.DebugLog;

import java.util.List;

public class NativePlayerStarter {
	/**
	 * Eagerly built, so the constructor's choice of action is fixed for the life of the process.
	 */
	private static final NativePlayerStarter instance = new NativePlayerStarter();
	private String playbackAction;

	public static NativePlayerStarter getInstance() {
		return instance;
	}

	private NativePlayerStarter() {
		if (AspCommonUtils.isMarshmallowOrLater()) {
			playbackAction = "com.samsung.intent.action.START_SLINK_PLAYBACK";
		} else {
			playbackAction = "android.intent.action.START_SLINK_PLAYBACK";
		}
	}

	/**
	 * Launch the native player for the single selected item in the provided content adapter.
	 * 
	 * @param caWithSelection
	 *            the adapter containing the single selected item
	 * @param ca
	 *            the activity used to start the player
	 * @return true on success
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public final boolean launchNativeSingleItemPlayer2(final ContentAdapter<?> caWithSelection, final Activity ca) {
		// Proceed when in edit mode or when the single selected row can be reached
		final SingleMediaTypeContentAdapter caSingleItem;
		final int rawMediaType;
		final long mediaId;
		final int deviceId;
		// In edit mode the cursor is not moved and the values come from whatever row it is on.
		// Otherwise a failed move to the single selected row logs and returns false.
		if (caWithSelection.isEditing() || caWithSelection.moveToPosition(caWithSelection.getSingleSelectedRow())) {
			rawMediaType = CursorUtils.getIntOrThrow(caWithSelection, "media_type");
			mediaId = CursorUtils.getLongOrThrow(caWithSelection, "_id");
			deviceId = CursorUtils.getIntOrThrow(caWithSelection, "device_id");

			Uri contentUri;

			// Only image, audio and video types map to a content URI. Any other type, such as
			// MEDIA_TYPE_NONE, returns false without launching.
			switch (rawMediaType) {
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				contentUri = SlinkMediaStore.Images.Media.CONTENT_URI;
				break;

			case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				contentUri = SlinkMediaStore.Audio.Media.CONTENT_URI;
				break;

			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				contentUri = SlinkMediaStore.Video.Media.CONTENT_URI;
				break;

			default:
				return false;
			}

			caSingleItem = new SingleMediaTypeContentAdapter();
			caSingleItem.setUri(contentUri);
			// Restricts the query to the one row. For example, media id 42 gives the args {"42"}.
			caSingleItem.setSelection("_id = ?");
			caSingleItem.setSelectionArgs(new String[] { String.valueOf(mediaId) });
		} else {
			DebugLog.logDebug("mfl_sdk_NativePlayerStarter", "::launchNativeSingleItemPlayer() return false");
			return false;
		}

		Device d;
		// A null device is logged as UNKNOWN and still passed on; the deviceId extra is then
		// omitted.
		d = DeviceDataModel.getInstance().getDeviceById(deviceId);
		DebugLog.logVerbose("mfl_sdk_NativePlayerStarter", "::launchNativeListPlayer() - sourceDevice:"
				+ (d == null ? "UNKNOWN" : d.getAliasName()) + " forResult is not used");
		// The raw cast lets the single-type adapter be passed where a
		// ContentResolverContentAdapter<MultiColumnContentId> is expected; the suppressed warnings
		// cover it.
		return _launchNativeListPlayer2((ContentResolverContentAdapter) caSingleItem, ca, d);
	}

	private boolean _launchNativeListPlayer2(final ContentResolverContentAdapter<MultiColumnContentId> contentAdapter,
			final Activity ca, final Device sourceDevice) {
		final Intent intent = new Intent(playbackAction);
		intent.setData(contentAdapter.getUri());

		// If no activity handles the action for this URI, the method returns false before any
		// extras are added or anything is started.
		final List<ResolveInfo> resolveInfos = ca.getPackageManager().queryIntentActivities(intent, 0);
		final boolean intentResolved = resolveInfos != null && resolveInfos.size() > 0;
		if (!intentResolved) {
			return false;
		}

		intent.putExtra("selection", contentAdapter.getSelection());
		intent.putExtra("selectionArgs", contentAdapter.getSelectionArgs());
		intent.putExtra("sortOrder", contentAdapter.getSortOrder());
		intent.putExtra("autoplay", true);

		// The device id is sent as a long and left out for a null device and for the all-devices
		// device.
		if (sourceDevice != null && !sourceDevice.isAllDevicesDevice()) {
			intent.putExtra("deviceId", (long) sourceDevice.getId());
		}
		final MultiColumnContentId selectedContentId = contentAdapter.getSingleSelectedId();
		// The selected-id extras are added only when the adapter reports a selection whose media
		// id is non-null.
		if (selectedContentId != null && selectedContentId.getMediaId() != null) {
			intent.putExtra("selectedId", selectedContentId.getMediaId().toString());
			intent.putExtra("selectedIdColumn", selectedContentId.getIdFieldName());
		}

		ca.startActivity(intent);

		return true;
	}
}
