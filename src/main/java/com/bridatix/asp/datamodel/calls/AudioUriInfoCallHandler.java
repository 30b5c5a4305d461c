/*
 * Resolves an audio content id into up to four playback URIs and returns them in a Bundle. call
 * reads the content row and its owning device. If that device is offline,
 * changeToAvailableContents swaps in a row with the same dup_id from an online device.
 * AudioUriParams carries the cursor, device, full URI and transport type between the two methods.
 * The transport type then decides which of the proxy, SCS and same-access-point URIs get built;
 * the local file URI is always taken from local_source_media_id. Whichever cursor params holds at
 * the end belongs to call and is closed in its finally block.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.NetworkUtil;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioUriInfoCallHandler implements CallHandler {
    private static final Logger logger = LoggerFactory.getLogger(AudioUriInfoCallHandler.class);


    @Override
    public boolean isAsync() {
        return false;
    }

    @Override
    public Bundle call(final Context context, final String method, final Bundle extras) {
        // Stays null on the early-exit paths that return null, so callers get either null, an
        // empty Bundle or a Bundle holding all four URI keys.
        Bundle result = null;
        logger.trace("::call: entered");
        AudioUriParams params = new AudioUriParams();
        try {
            // The projection lists every column read later, including dup_id for the offline
            // fallback and source_media_id for the web storage branch; leaving one out makes the
            // getOrThrow reads fail.
            params.cursor = ContentUriHelper.queryContentById(context, extras, "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetAudioUriInfo.INTENT_ARG_CONTENT_ID",
                    2,
                    new String[]{
                            "dup_id",
                            "device_id",
                            "full_uri",
                            "source_media_id",
                            "local_source_media_id"
                    },
                    "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetAudioUriInfo.NAME");
            // A null cursor ends the call with a null result, and the finally block then has
            // nothing to close.
            if (params.cursor == null) {
                logger.debug("::call: No cursor. Returning null");
                return null;
            }
            
            final DeviceDataModel dataModel = DeviceDataModel.getInstance();
            // An empty Bundle here, unlike the null returned elsewhere, signals that the content
            // exists but no URI can be built yet.
            if (dataModel == null) {
                // data model not yet created, not possible to return a real audio URI
                logger.debug("::call: DataModel not available. Returning empty bundle");
                return result = new Bundle();
            }

            params.device = ContentUriHelper.getDeviceFromCursor(params.cursor, dataModel);
            if (params.device == null) {
                logger.debug("::call: No device. Returning null");
                return null;
            }
            logger.debug("ORIGINAL - params.device.getPeerId() :"+params.device.getPeerId());
            logger.debug("ORIGINAL - params.device.getDisplayName() :"+params.device.getName());
            params.fullUri = CursorUtils.getString(params.cursor, "full_uri");
            if (TextUtils.isEmpty(params.fullUri)) {
                logger.debug("::call: Empty FULL_URI column. Returning null.");
                return null;
            }
            
            params.transportType = params.device.getTransportType();
            // The helper mutates params in place and returns the same object, so on a null return
            // params may already hold a replacement cursor, device and full URI; the finally block
            // still closes that replacement cursor.
            AudioUriParams availableParams = changeToAvailableContents(context, params);
            if (availableParams != null) {
                params = availableParams;
            }
            
            result = new Bundle();

            final Uri proxyUri;
            // WEB_STORAGE builds from the device id plus source_media_id and throws if that column
            // is missing, SLINK builds from the peer id, and every other transport gets no proxy
            // URI.
            switch (params.transportType) {
                case WEB_STORAGE: {
                    final String id = CursorUtils.getStringOrThrow(params.cursor, "source_media_id");
                    proxyUri = ContentUriHelper.buildWebStorageUri(params.device.getId(), 2, params.fullUri, id, null);
                    break;
                }
                case SLINK:
                    proxyUri = ContentUriHelper.buildProxyUri(params.device.getPeerId(), params.fullUri, null);
                    break;
                default:
                    proxyUri = null;
                    break;
            }

            final Uri scsUri;
            if (params.transportType == SlinkDeviceTransportType.SLINK) {
                scsUri = ContentUriHelper.buildNtclUri(params.device.getPeerId(), params.fullUri, null);
            } else {
                scsUri = null;
            }

            final Uri localUri;
            // Example: a SLINK device reachable on the local network that is not a BLURAY player
            // gets proxy, SCS and local URIs; a WEB_STORAGE device gets only the proxy URI and the
            // local file URI.
            if (params.transportType == SlinkDeviceTransportType.SLINK
                    && NetworkUtil.isReachableLocally(params.device) && !params.device.hasPhysicalType(SlinkDevicePhysicalType.BLURAY)) {
                localUri = ContentUriHelper.buildHttpUri(params.device.getLocalIpAddress(), params.fullUri, null);
            } else {
                localUri = null;
            }

            // Built for every transport type, and throws if local_source_media_id is absent from
            // the row.
            final Uri localFileUri = ContentUriHelper.mediaStoreUri(2, CursorUtils.getLongOrThrow(params.cursor, "local_source_media_id"));

            // Null URIs are still put under their keys, so a missing key and a null value mean the
            // same thing to readers of the Bundle.
            result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetAudioUriInfo.KEY_RESULT_HTTP_PROXY_URI", proxyUri);
            result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetAudioUriInfo.KEY_RESULT_SCS_URI", scsUri);
            result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetAudioUriInfo.KEY_RESULT_SAME_ACCESS_POINT_URI", localUri);
            result.putParcelable("com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.GetAudioUriInfo.KEY_RESULT_LOCAL_FILE_URI", localFileUri);

            return result;
        } finally {
            // Runs on every exit path, including exceptions from the getOrThrow reads, and closes
            // whichever cursor params holds after any fallback swap.
            if (params.cursor != null) {
                params.cursor.close();
            }
        }
    }

    /**
     * Mutable holder passed between call and changeToAvailableContents; its cursor must stay
     * positioned on the row that device and fullUri were read from.
     */
    private static final class AudioUriParams {
        public Cursor cursor;
        public Device device;
        public String fullUri;
        public SlinkDeviceTransportType transportType;
    }
    
    /**
     * When the device of the content is offline, tries to find an online device having the same content
     * and switches the params to that content.
     * @param context
     * @param params : original audio params
     * @return the params, switched to the found content if any. null if the found content has no full URI.
     */
    private static AudioUriParams changeToAvailableContents(final Context context, final AudioUriParams params) {
        boolean newContentFound = false;
        final DeviceDataModel dataModel = DeviceDataModel.getInstance();
        // An online device keeps its params untouched; the fallback search runs only when the
        // original device is offline.
        if (!params.device.isOnline()) {
            logger.debug("::changeToAvailableContents: device is offline. so, try to search available device having same content.");
        
            // dup_id groups copies of the same content across devices, and queryBestContent uses
            // it to list the candidate rows.
            final long dupId = CursorUtils.getLongOrThrow(params.cursor, "dup_id");
            final Cursor cursor = ContentUriHelper.queryBestContent(context, dupId, 2,
                new String[]{
                            "dup_id",
                            "device_id",
                            "full_uri",
                            "source_media_id",
                            "local_source_media_id"
                            
                    });

            logger.debug("::changeToAvailableContents: dup_id : " + dupId);

            // An empty or null result skips the loop, leaves newContentFound false and keeps the
            // original params.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Device device = ContentUriHelper.getDeviceFromCursor(cursor, dataModel);
                    if (device == null) {
                        // Inside a do-while, continue jumps to the moveToNext condition, so rows
                        // whose device the data model cannot resolve are skipped, not retried.
                        continue;
                    }

                    if (device.isOnline()) {
                        // The original cursor is closed before the new one is adopted, and the new
                        // cursor is left on the matching row so that call's later column reads use
                        // it; call's finally block now owns it.
                        params.cursor.close();
                        params.cursor = cursor;
                        params.device = device;
                        logger.debug("::changeToAvailableContents: Find presence device.");
                        logger.debug("::changeToAvailableContents: NEW - params.device.getPeerId() :"+params.device.getPeerId());
                        logger.debug("::changeToAvailableContents: NEW - params.device.getDisplayName() : "+params.device.getName());
                        params.fullUri = CursorUtils.getString(params.cursor, "full_uri");
                        if (TextUtils.isEmpty(params.fullUri)) {
                            logger.debug("::changeToAvailableContents: Empty FULL_URI column. Returning null.");
                            return null;
                        }
                        params.transportType = params.device.getTransportType();
                        newContentFound = true;
                        break;
                    }

                } while (cursor.moveToNext());
            }
            
            // The candidate cursor is closed here only when no swap happened, because after a swap
            // it is params.cursor and must stay open.
            if (!newContentFound) {
                logger.debug("::changeToAvailableContents: can't search available device having same content with dup id = " + dupId);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        
        return params;
    }

}
