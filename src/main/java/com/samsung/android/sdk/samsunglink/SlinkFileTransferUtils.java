package com.samsung.android.sdk.samsunglink;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SlinkFileTransferUtils {
    private final Context context;
    private static SlinkFileTransferUtils sInstance;

    private static final String TAG = SlinkFileTransferUtils.class.getSimpleName();

    /** Broadcast intent action to broadcast the present auto-upload sync state */
    public static final String BROADCAST_AUTO_UPLOAD_STATE_CHANGED = "com.samsung.android.sdk.samsunglink.AUTO_UPLOAD_STATE_CHANGED";

    /** Intent action to start the modal download activity created by createModalDownloadActivityIntent */
    public static final String ACTION_DOWNLOAD_MODAL = "com.samsung.android.sdk.samsunglink.filetransfer.DownloadModal";

    /** Intent action to download files */
    public static final String ACTION_DOWNLOAD = "com.samsung.android.sdk.samsunglink.filetransfer.Download";
    
    /** Intent action to tell the FileTransferStarterService to transfer files between two devices */
    public static final String ACTION_TRANSFER = "com.samsung.android.sdk.samsunglink.filetransfer.Transfer";

    /** Intent action to tell the FileTransferStarterService to upload files to a device */
    public static final String ACTION_UPLOAD = "com.samsung.android.sdk.samsunglink.filetransfer.Upload";

    /** Intent action to launch a ui activity that lets the user choose a target device */
    public static final String ACTION_CHOOSE_DEVICE = "com.samsung.android.sdk.samsunglink.filetransfer.ChooseDevice";

    /** Intent action to launch the "Send to" ui activity */
    public static final String ACTION_SEND_TO = "com.samsung.android.sdk.samsunglink.filetransfer.SendTo";

    /** Intent action to launch the FileTransferListActivity */
    public static final String ACTION_FILE_TRANSFER_LIST = "com.samsung.android.sdk.samsunglink.filetransfer.FileTransferList";
    
    /** Intent action to cancel file transfer in the FileTransferStarterService */
    public static final String ACTION_CANCEL = "com.samsung.android.sdk.samsunglink.filetransfer.Cancel";
    
    /** Broadcast action that carries the session ID of a file transfer session. */
    public static final String FILE_TRANSFER_SESSION_ID_BROADCAST_ACTION =
            "com.samsung.android.sdk.samsunglink.FILE_TRANSFER_SESSION_ID_BROADCAST_ACTION";
    /** Key telling the FileTransferStarterService that the cancel request is for auto-upload */
    public static final String EXTRA_IS_CANCEL_FOR_AUTO_UPLOAD = "isCancelForAutoUpload";

    /** Key used internally, if the source folder is secured */
    public static final String EXTRA_IS_SOURCE_SECURE = "isSourceSecure";

    /** Key used internally, if source is files or documents tab */
    public static final String EXTRA_IS_FILES_OR_DOCUMENTS_TAB_SOURCE = "isFilesOrDocumentsTabSource";

    /** Key used internally, to specify the session id of a transfer */
    public static final String EXTRA_SESSION_ID = "sessionId";

    /** Key used internally, to specify the SlinkFileTransferUtils.TransferOptions for a transfer requested via intent */
    public static final String EXTRA_TRANSFER_OPTIONS = "transferOptions";

    /** Key used internally, to specify the title displayed by the modal download ui app */
    public static final String EXTRA_TITLE = "title";

    /** Key used internally, to specify the text displayed by the modal download ui app */
    public static final String EXTRA_DOWNLOADING_TEXT = "downloadingText";

    /** Key used internally, to convey the array of Uris that were successfully modally downloaded */
    public static final String EXTRA_URIS = "uris";

    /** Key used internally, to convey the array of paths that were successfully modally downloaded */
    public static final String EXTRA_PATHS = "paths";

    /** Key used internally, to convey whether or not the ui app should send a broadcast with its results */
    public static final String EXTRA_BROADCAST_RESULTS = "broadcastResults";

    /** Key used internally, to convey the device chosen in the device chooser */
    public static final String EXTRA_TARGET_DEVICE_ID = "targetDeviceId";

    /** Key used internally, to tell the device chooser ui app what chooser mode it should load */
    public static final String EXTRA_DEVICE_CHOOSER_MODE = "deviceChooserMode";

    /** Key used internally, to convey a device id to the file transfer service or ui app */
    public static final String EXTRA_DEVICE_ID = "deviceId";

    /** Key used internally, to convey the media set row ids to ui app */
    public static final String EXTRA_ROW_IDS = "rowIds";

    /** Key used internally, to convey broadcast action of device selection from chooser ui app */
    public static final String DEVICE_CHOOSER_RESULT_BROADCAST_ACTION =
        "com.samsung.android.sdk.samsunglink.DEVICE_CHOOSER_RESULT_BROADCAST_ACTION";

    /** key used internally as intent to choose storage for local download */
    public static final String EXTRA_CHOOSE_STORAGE = "choose_storage";

    /** Key used internally, to convey broadcast action of modal download results from ui app */
    public static final String DOWNLOAD_RESULT_BROADCAST_ACTION =
        "com.samsung.android.sdk.samsunglink.DOWNLOAD_RESULT_BROADCAST_ACTION";

    /**
     * Use the factory method {@link #getInstance(Context)} to create the instance.
     * 
     * @param context the context to use
     */
    private SlinkFileTransferUtils(final Context context) {
        // Only the application context is kept. The singleton lives for the whole process, so
        // keeping the caller's Activity would hold it past its lifecycle.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Calls are synchronized so only one instance is ever created. Later calls reuse it and ignore
     * the context passed in, apart from the null check.
     */
    public static synchronized SlinkFileTransferUtils getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new SlinkFileTransferUtils(context);
        }

        return sInstance;
    }

    /**
     * Downloads the files with the given Samsung Link media store row ids.
     * 
     * @param samsungLinkMediaStoreRowIds the row ids of the media to download
     * @param transferOptions additional options for how the file(s) are downloaded, or null if none.
     * 
     * @deprecated
     */
    @Deprecated
    public void downloadFiles(final long[] samsungLinkMediaStoreRowIds, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::downloadFiles(samsungLinkMediaStoreRowIds, TransferOptions)");
        downloadFiles(SlinkMediaSet.createFromSlinkMediaStoreIds(samsungLinkMediaStoreRowIds), transferOptions);
    }

    /**
     * Downloads the files of the given media set.
     * 
     * @param mediaSet holds list of files to download
     * @param transferOptions additional options for how the file(s) are downloaded, or null if none.
     * 
     * @throws NullPointerException when mediaSet is null
     */
    public void downloadFiles(final SlinkMediaSet mediaSet, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::downloadFiles(mediaSet, TransferOptions)");
        final Intent i = new Intent(ACTION_DOWNLOAD);
        // The explicit component sends this intent only to that service class in that package,
        // never to another app that declares the same action.
        i.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.filetransfer.FileTransferStarterService"));

        // A null mediaSet throws NullPointerException here, before any service is started.
        mediaSet.writeToIntent(i);

        if (transferOptions != null) {
            i.putExtra(EXTRA_TRANSFER_OPTIONS, transferOptions);
        }

        SlinkCommonUtils.getInstance(context).addAppIdToIntent(i);

        this.context.startService(i);
    }

    /**
     * Transfers the files with the given Samsung Link media store row ids to a device.
     * 
     * @param samsungLinkMediaStoreRowIds the row ids of the media to be transferred
     * @param remoteDeviceId the target device of the transfer
     * @param transferOptions additional options for how the file(s) are transferred, or null if none.
     * 
     * @deprecated
     */
    @Deprecated
    public void transferFiles(final long[] samsungLinkMediaStoreRowIds, final long remoteDeviceId, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::transferFiles(samsungLinkMediaStoreRowIds, remoteDeviceId:" + remoteDeviceId + ", TransferOptions)");
        transferFiles(SlinkMediaSet.createFromSlinkMediaStoreIds(samsungLinkMediaStoreRowIds), remoteDeviceId, transferOptions);
    }

    /**
     * Transfers the files of the given media set to a device.
     * 
     * @param mediaSet holds list of media row ids to be transferred
     * @param remoteDeviceId the target device of the transfer
     * @param transferOptions additional options for how the file(s) are transferred, or null if none.
     * 
     * @throws NullPointerException when mediaSet is null
     */
    public void transferFiles(final SlinkMediaSet mediaSet, final long remoteDeviceId, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::transferFiles(mediaSet, remoteDeviceId:" + remoteDeviceId + ", TransferOptions)");
        final Intent i = new Intent(ACTION_TRANSFER);
        i.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.filetransfer.FileTransferStarterService"));

        mediaSet.writeToIntent(i);

        i.putExtra(EXTRA_DEVICE_ID, remoteDeviceId);

        if (transferOptions != null) {
            i.putExtra(EXTRA_TRANSFER_OPTIONS, transferOptions);
        }

        SlinkCommonUtils.getInstance(context).addAppIdToIntent(i);

        this.context.startService(i);
    }

    /**
     * Uploads the files with the given media store row ids to a device.
     * 
     * @param samsungLinkMediaStoreRowIds the row ids of the media to be uploaded
     * @param remoteDeviceId the target device of the upload
     * @param transferOptions additional options for how the file(s) are uploaded, or null if none.
     * 
     * @deprecated
     */
    @Deprecated
    public void uploadMediaStoreFiles(final long[] samsungLinkMediaStoreRowIds, final long remoteDeviceId, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::uploadMediaStoreFiles(mediaStoreRowIds, remoteDeviceId:" + remoteDeviceId + ", TransferOptions)");
        // This overload builds the set with createFromMediaStoreIds. The download, transfer and
        // chooser overloads use createFromSlinkMediaStoreIds instead.
        uploadMediaStoreFiles(SlinkMediaSet.createFromMediaStoreIds(samsungLinkMediaStoreRowIds), remoteDeviceId, transferOptions);
    }

    /**
     * Uploads the files of the given media set to a device.
     * 
     * @param mediaSet holds list of media row ids to uploaded
     * @param remoteDeviceId the target device of the upload
     * @param transferOptions additional options for how the file(s) are transferred, or null if none.
     * 
     * @throws NullPointerException when mediaSet is null
     */
    public void uploadMediaStoreFiles(final SlinkMediaSet mediaSet, final long remoteDeviceId, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::uploadMediaStoreFiles(mediaSet, remoteDeviceId:" + remoteDeviceId + ", TransferOptions)");
        final Intent i = new Intent(ACTION_UPLOAD);
        i.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.filetransfer.FileTransferStarterService"));

        mediaSet.writeToIntent(i);

        i.putExtra(EXTRA_DEVICE_ID, remoteDeviceId);

        if (transferOptions != null) {
            i.putExtra(EXTRA_TRANSFER_OPTIONS, transferOptions);
        }

        SlinkCommonUtils.getInstance(context).addAppIdToIntent(i);

        this.context.startService(i);
    }

    /**
     * Determine if files can be transferred from the source device to the target device.
     * 
     * @param sourceDeviceId device that holds the files
     * @param targetDeviceId device that receives the files
     * 
     * @return <code>true</code> if so, otherwise <code>false</code>
     */
    public boolean is3boxSupported(final long sourceDeviceId, final long targetDeviceId) {
        Log.v(TAG, "Enter ::is3boxSupported( sourceDeviceId:" + sourceDeviceId + ", targetDeviceId:" + targetDeviceId + ")");

        Bundle extras = new Bundle();
        extras.putLong("com.samsung.android.sdk.samsunglink.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_SOURCE_DEVICE_ID", sourceDeviceId);
        extras.putLong("com.samsung.android.sdk.samsunglink.SamsungLinkMediaStore.CallMethods.Is3boxSupported.EXTRA_TARGET_DEVICE_ID", targetDeviceId);

        Bundle result = null;
        try {
            // An IllegalArgumentException from the provider is logged and treated as "not
            // supported". The same goes for a null result bundle.
            result = context.getContentResolver().call(
                    SlinkMediaStore.CallMethods.CONTENT_URI, "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.Is3boxSupported.NAME", null, extras);
        } catch (IllegalArgumentException iae) {
            // maybe platform disabled is3boxSupported
            Log.e("slinklib", "IllegalArgumentException ::maybe platform disabled is3boxSupported");
        }

        // A result bundle without the key also yields false.
        return result == null ? false : result.getBoolean("method_result");
    }

    /**
     * Creates an intent for an Activity that will download the given files and return a list of local Android URIs to the
     * activity that started it.
     * 
     * @param samsungLinkMediaStoreRowIds
     *                row ids of the media to download
     * @param title
     *                The title to use for the modal download window, or empty for the default.
     * @param downloadingText
     *                The primary text to display in the modal download window, or empty for the default.
     * @param shouldBroadcastResults
     *                If true, the download results will also be broadcast.
     * @param transferOptions options for the transfer, or null for defaults
     * 
     * @return an Intent that is ready to pass to Activity.startActivityForResult()
     * 
     * @deprecated
     */
    @Deprecated
    public Intent createModalDownloadActivityIntent(final long[] samsungLinkMediaStoreRowIds, final String title, final String downloadingText,
            final boolean shouldBroadcastResults, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::createModalDownloadActivityIntent( samsungLinkMediaStoreRowIds, title, downloadingText, broadcastResults, TransferOptions)");
        return createModalDownloadActivityIntent(SlinkMediaSet.createFromSlinkMediaStoreIds(samsungLinkMediaStoreRowIds), title, downloadingText,
                shouldBroadcastResults, transferOptions);
    }

    /**
     * Creates an intent for an Activity that will download the given files and return a list of local Android URIs to the
     * activity that started it.
     * 
     * @param mediaSet the media to download
     * @param title the title to use for the modal download window, or empty for the default.
     * @param downloadingText the primary text to display in the modal download window, or empty for the default.
     * @param shouldBroadcastResults If true, the download results will also be broadcast.
     * @param transferOptions options for the transfer, or null for defaults
     * 
     * @return an Intent that is ready to pass to Activity.startActivityForResult()
     * 
     * @throws NullPointerException when mediaSet is null
     */
    public Intent createModalDownloadActivityIntent(final SlinkMediaSet mediaSet, final String title, final String downloadingText,
            final boolean shouldBroadcastResults, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::createModalDownloadActivityIntent( mediaSet, title:" + title + ", downloadingText:" + downloadingText + ", broadcastResults:" + shouldBroadcastResults + ", TransferOptions)");
        
        final Intent i = new Intent(ACTION_DOWNLOAD_MODAL);
        i.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.ui.DownloadActivity"));

        mediaSet.writeToIntent(i);

        // An empty or null title is left out, so the activity uses its own default. The same
        // applies to downloadingText.
        if (!TextUtils.isEmpty(title)) {
            i.putExtra(EXTRA_TITLE, title);
        }

        if (!TextUtils.isEmpty(downloadingText)) {
            i.putExtra(EXTRA_DOWNLOADING_TEXT, downloadingText);
        }

        // Only true is written. When false, the extra is absent.
        if (shouldBroadcastResults) {
            i.putExtra(EXTRA_BROADCAST_RESULTS, true);
        }

        if (transferOptions != null) {
            i.putExtra(EXTRA_TRANSFER_OPTIONS, transferOptions);
        }

        SlinkCommonUtils.getInstance(context).addAppIdToIntent(i);

        return i;
    }

    /**
     * Interprets the result of a modal download activity run and returns the successfully downloaded files as a list of Android Uris.
     * 
     * @param result A successful result of modal download activity.
     * 
     * @return A list of Android Uris that were successfully downloaded.
     * 
     * @throws NullPointerException when result is null
     */
    public List<Uri> getLocalUrisFromSuccessfulModalDownloadResult(final Intent result) {
        Log.v(TAG, "Enter ::getLocalUrisFromSuccessfulModalDownloadResult(Intent)");
        // Each element is cast to Uri, so a parcelable of another type throws ClassCastException.
        // Without the extra the method returns an immutable empty list, otherwise a new mutable
        // list. Callers should not rely on either being mutable.
        final Parcelable[] data = result.getParcelableArrayExtra(EXTRA_URIS);
        final List<Uri> uriList;
        if (data == null) {
            uriList = Collections.emptyList();
        } else {
            uriList = new ArrayList<Uri>(data.length);
            for (Parcelable parcelable : data) {
                uriList.add((Uri) parcelable);
            }
        }
        return uriList;
    }

    /**
     * Interprets the result of a modal download activity run and returns the successfully downloaded files as a list of paths.
     * 
     * @param result A successful result of modal download activity.
     * 
     * @return A list of String path that were successfully downloaded.
     * 
     * @throws NullPointerException when result is null
     */
    public List<String> getLocalPathsFromSuccessfulModalDownloadResult(final Intent result) {
        Log.v(TAG, "Enter ::getLocalPathsFromSuccessfulModalDownloadResult(Intent)");
        final String[] data = result.getStringArrayExtra(EXTRA_PATHS);
        final List<String> pathList;
        if (data == null) {
            pathList = Collections.emptyList();
        } else {
            // Arrays.asList has a fixed size and writes through to the extra's array. add and
            // remove throw.
            pathList = Arrays.asList(data);
        }
        return pathList;
    }

    /**
     * This intent will create an activity that presents a list of target devices.
     * 
     * @param slinkSourceDeviceId
     *                the device that is the source of the media.
     * @param shouldBroadcastResults
     *                if true, the chosen device is also broadcast.
     * 
     * @return an Intent that is ready to pass to Activity.startActivityForResult()
     * 
     * @deprecated
     */
    @Deprecated
    public Intent createDeviceChooserActivityIntent(final long slinkSourceDeviceId, final boolean shouldBroadcastResults) {
        Log.v(TAG, "Enter ::createDeviceChooserActivityIntent(sourceDeviceId:" + slinkSourceDeviceId + ", broadcastResults:" + shouldBroadcastResults + ")");
        // No media set is passed, and storage choice is off.
        return createDeviceChooserActivityIntent(slinkSourceDeviceId, null, shouldBroadcastResults, false);
    }

    /**
     * This intent will create an activity that presents a list of target devices.
     *
     * @param sourceDeviceId the device that is the source of the media.
     * @param samsungLinkMediaStoreRowIds the row ids of the media being transfered.
     * @param shouldBroadcastResults if true, the chosen device is also broadcast.
     * @return an Intent that is ready to pass to Activity.startActivityForResult()
     * 
     * @deprecated
     */
    @Deprecated
    public Intent createDeviceChooserActivityIntent(final long sourceDeviceId, final long[] samsungLinkMediaStoreRowIds, final boolean shouldBroadcastResults) {
        Log.v(TAG, "Enter ::createDeviceChooserActivityIntent(sourceDeviceId:" + sourceDeviceId + ", samsungLinkMediaStoreRowIds, broadcastResults:" + shouldBroadcastResults + ")");
        return createDeviceChooserActivityIntent(sourceDeviceId, SlinkMediaSet.createFromSlinkMediaStoreIds(samsungLinkMediaStoreRowIds), shouldBroadcastResults, false);
    }

    /**
     * This intent will create an activity that presents a list of target devices.
     * 
     * @param sourceDeviceId
     *                the device that has the files that will be transferred to the chosen device.
     * @param mediaSet
     *                holds list of media row ids being transferred, or null.
     * @param shouldBroadcastResults
     *                if true, the chosen device is also broadcast.
     * @param chooseStorage
     *                if true, the activity is asked to let the user choose a storage.
     *                
     * @return an Intent that is ready to pass to Activity.startActivityForResult()
     * 
     * @deprecated
     */
    @Deprecated
    public Intent createDeviceChooserActivityIntent(final long sourceDeviceId, final SlinkMediaSet mediaSet, final boolean shouldBroadcastResults, final boolean chooseStorage) {
        Log.v(TAG, "Enter ::createDeviceChooserActivityIntent(sourceDeviceId:" + sourceDeviceId + ", mediaSet, broadcastResults:" + shouldBroadcastResults + ", chooseStorage:" + chooseStorage + ")");
        final Intent i = new Intent(ACTION_CHOOSE_DEVICE);
        i.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.ui.SendToActivity"));

        // EXTRA_DEVICE_ID carries the source device in this request.
        i.putExtra(EXTRA_DEVICE_ID, sourceDeviceId);

        // The media set is optional here, unlike in the other builders.
        if (mediaSet != null) {
            mediaSet.writeToIntent(i);
        }

        if (shouldBroadcastResults) {
            i.putExtra(EXTRA_BROADCAST_RESULTS, true);
        }

        // The extra is only written when true, so the stored value is always true.
        if (chooseStorage) {
            i.putExtra(EXTRA_CHOOSE_STORAGE, chooseStorage);
        }

        SlinkCommonUtils.getInstance(context).addAppIdToIntent(i);

        return i;
    }

    /**
     * Return the chosen device id from the result of the device chooser ui.
     *
     * @param result the result intent of the device chooser.
     *
     * @return the chosen device id, or -1 if none is present
     * 
     * @deprecated
     */
    @Deprecated
    public long getTargetDeviceIdFromSuccessfulDeviceChooserResult(final Intent result) {
        Log.v(TAG, "Enter ::getTargetDeviceIdFromSuccessfulDeviceChooserResult(Intent)");
        // Without the extra, -1 is returned. Callers must check for it before using the id.
        return result.getLongExtra(EXTRA_DEVICE_ID, -1);
    }

    /**
     * Return an intent for the "Send to" activity for the given media set.
     * 
     * @param mediaSet describes files to be transferred.
     * @param transferOptions options for the transfer, or null for defaults
     * 
     * @return an Intent that is ready to pass to Activity.startActivityForResult()
     * @throws NullPointerException when mediaSet is null
     */
    public Intent createSendToActivityIntent(final SlinkMediaSet mediaSet, final TransferOptions transferOptions) {
        Log.v(TAG, "Enter ::createSendToActivityIntent(mediaSet, TransferOptions)");
        // mediaSet is checked up front so the error message names it, rather than failing inside
        // writeToIntent.
        if (mediaSet == null) {
            throw new NullPointerException("mediaSet is null");
        }

        final Intent i = new Intent(ACTION_SEND_TO);
        i.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.ui.SendToActivity"));

        mediaSet.writeToIntent(i);

        if (transferOptions != null) {
            i.putExtra(EXTRA_TRANSFER_OPTIONS, transferOptions);
        }

        SlinkCommonUtils.getInstance(context).addAppIdToIntent(i);
        
        return i;
    }
    
    /**
     * Retrieve info about a file transfer session by session ID 
     * 
     * @param sessionId ID for the file transfer session
     * @return SlinkFileTransferSessionInfo for the sessionId passed in, <code>null</code> if no info could be retrieved
     */
    public SlinkFileTransferSessionInfo getSessionInfo(final String sessionId) {
        Log.v(TAG, "Enter ::getSessionInfo(sessionId)");
        // A null sessionId throws here rather than being sent to the provider. Every other failure
        // returns null.
        if (sessionId == null) {
            throw new NullPointerException("sessionId is null");
        }
        
        SlinkFileTransferSessionInfo result = null;
        try {
            // Every failure here ends in a null result. A null bundle makes getString throw
            // NullPointerException, which is caught. A missing "method_result" reaches the
            // constructor as null and fails its empty check. A missing JSON key or an unknown
            // status comes back as IllegalArgumentException.
            final Bundle bundle = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.FileTransferSessionInfo.NAME", String.valueOf(sessionId), null);
            result = new SlinkFileTransferSessionInfo(bundle.getString("method_result"));
        } catch (NullPointerException e) {
            // no result bundle
        } catch (IllegalArgumentException iae) {
            // maybe platform disabled getSessionInfo, or the session info is invalid
        }
        
        return result;
    }

    /**
     * Is auto-upload in progress. Returns the state of auto-upload in the Samsung Link platform.
     * 
     * @return <code>true</code> if so, otherwise <code>false</code>
     */
    public boolean isAutoUploadInProgress() {
        Log.v(TAG, "Enter ::isAutoUploadInProgress()");

        final Bundle extras = null;

        Bundle result = null;
        try {
            result = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.IsAutoUploadInProgress.NAME", null, extras);
        } catch (IllegalArgumentException iae) {
            // maybe platform disabled isAutoUploadInProgress
            Log.e("slinklib", "IllegalArgumentException ::maybe platform disabled isAutoUploadInProgress");
        }

        // A missing or failed provider reports auto-upload as not in progress.
        return result == null ? false : result.getBoolean("method_result");
    }

    /**
     * Get transfer state for a device.
     * 
     * @param deviceId
     *                the device to check
     * 
     * @return <code>true</code> if a transfer is in progress, otherwise <code>false</code>
     */
    public boolean isTransferInProgressForDevice(final long deviceId) {
        Log.v(TAG, "Enter ::isTransferInProgressForDevice(deviceId:" + deviceId + ")");
        
        boolean result = false;
        try {
            final Bundle bundle = context.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
                    "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.IsFileTransferInProgress.NAME", String.valueOf(deviceId), null);
            // With no bundle, the result stays false. A missing key also reads as false.
            result = bundle == null ? result : bundle.getBoolean("method_result");
        } catch (NullPointerException e) {
            // This catches NullPointerException raised inside the call, so every failure path
            // reports no transfer in progress.
            result = false;
        } catch (IllegalArgumentException iae) {
            // maybe platform disabled iTPFD
            Log.e("slinklib", "IllegalArgumentException ::maybe platform disabled iTPFD");
        }

        return result;
    }

    /**
     * Provides an Intent that can be passed to startActivity that will open the list of file transfers
     * in the Samsung Link.
     * 
     * @return the Intent needed to start a ui activity that shows list of file transfers
     */
    public Intent createFileTransferListActivityIntent() {
        Log.v(TAG, "Enter ::createFileTransferListActivityIntent()");
        final Intent intent = new Intent(ACTION_FILE_TRANSFER_LIST);
        intent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.ui.FileTransferListActivity"));

        SlinkCommonUtils.getInstance(context).addAppIdToIntent(intent);

        return intent;
    }

    /**
     * Cancel auto-upload file transfers.
     */
    public void cancelFilesForAutoUpload() {
        Log.v(TAG, "Enter ::cancleFilesForAutoUpload()");
        final Intent intent = new Intent(ACTION_CANCEL);
        intent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink", "com.bridatix.asp.filetransfer.FileTransferStarterService"));
        // The cancel intent carries no session or device id. The flag alone selects the
        // auto-upload transfers.
        intent.putExtra(EXTRA_IS_CANCEL_FOR_AUTO_UPLOAD, true);
        SlinkCommonUtils.getInstance(context).addAppIdToIntent(intent);

        this.context.startService(intent);
    }

    /**
     * Class the holds various transfer options that will be passed to the file transfer service. This class implements Parcelable, so it is fine
     * to use this object as an extra in an Intent.
     */
    public static final class TransferOptions implements Parcelable {
        /** Boolean, delete the source files after the transfer is complete */
        public boolean deleteSourceFilesWhenTransferIsComplete;

        /** Boolean, skip files that are duplicates at the target */
        public boolean skipIfDuplicate = true;

        /** Boolean that marks the files to be transferred as temporary */
        public boolean temporary;

        /** Boolean, marks the transfer as a homesync secure transfer. */
        public boolean homesyncSecureTransfer;

        /** Boolean, marks the transfer as a homesync personal transfer. */
        public boolean homesyncPersonalTransfer;

        /** Boolean that marks the transfer as an Auto-Upload transfer */
        public boolean autoUpload;

        /** Boolean that indicates not to display transfer status when item is skipped */
        public boolean hideTransferStatusWhenSkipped;

        /** Boolean that indicates if cloud storage target device can be used for this transfer */
        public boolean allowCloudStorageTargetDevice;

        /** Boolean that indicates if only video paired files will be transferred */
        public boolean transferVideoPairedFilesOnly;

        /** Boolean that indicates if transfer should start immediately */
        public boolean transferImmediately;

        /** Not written to the parcel. */
        public transient boolean isUiAppTheme;

        /** The directory to save the file to */
        public File targetDirectory;

        public TransferOptions() {
        }

        /**
         * Private constructor used when creating this object via intent extra.
         * 
         * @param in
         *                the parcel to read from.
         */
        private TransferOptions(final Parcel in) {
            // The entries are read by fixed position, so this order must match the array written
            // in writeToParcel. Entries 0 through 7 are always read, and a parcel with fewer than
            // eight entries throws here. Later flags sit behind length checks, so a shorter array
            // leaves them at their defaults. Because the whole array is read in one call, any
            // extra entries are ignored.
            final boolean[] options = in.createBooleanArray();
            this.deleteSourceFilesWhenTransferIsComplete = options[0];
            this.skipIfDuplicate = options[1];
            this.temporary = options[2];
            this.homesyncSecureTransfer = options[3];
            this.homesyncPersonalTransfer = options[4];
            this.autoUpload = options[5];
            this.hideTransferStatusWhenSkipped = options[6];
            this.allowCloudStorageTargetDevice = options[7];
            // older senders may write fewer options
            if (options.length >= 9) {
                this.transferVideoPairedFilesOnly = options[8];
            }
            if (options.length >= 10) {
                this.transferImmediately = options[9];
            }

            // The path string is written after the boolean array and must be read after it. A null
            // or empty path leaves targetDirectory null.
            final String path = in.readString();
            if (!TextUtils.isEmpty(path)) {
                this.targetDirectory = new File(path);
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes the options into a Parcel, so that this object can be used as an intent extra.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            // The order is positional and must match the constructor that reads the parcel. New
            // flags go at the end of this array, with a matching length check on the read side.
            // isUiAppTheme is left out, so it is always false on an unparceled copy.
            out.writeBooleanArray(new boolean[] { this.deleteSourceFilesWhenTransferIsComplete, this.skipIfDuplicate, this.temporary,
                    this.homesyncSecureTransfer, this.homesyncPersonalTransfer, this.autoUpload, this.hideTransferStatusWhenSkipped,
                    this.allowCloudStorageTargetDevice, this.transferVideoPairedFilesOnly, this.transferImmediately });

            if (this.targetDirectory == null) {
                out.writeString(null);
            } else {
                // The absolute path is written so the receiver does not resolve a relative path
                // against its own working directory.
                out.writeString(this.targetDirectory.getAbsolutePath());
            }
        }

        /** Required creator used by the parcel framework to construct this object from a Parcel */
        public static final Parcelable.Creator<TransferOptions> CREATOR = new Parcelable.Creator<TransferOptions>() {
            // Android looks up this field by the name CREATOR. Renaming it breaks reading
            // TransferOptions out of an Intent.
            public TransferOptions createFromParcel(Parcel in) {
                return new TransferOptions(in);
            }

            public TransferOptions[] newArray(int size) {
                return new TransferOptions[size];
            }
        };
    }

    /**
     * Information about the file transfer session
     */
    public static final class SlinkFileTransferSessionInfo {

        private String sessionId;
        private SlinkFileTransferState state;
        private long totalBytes;
        private long sentBytes;
        private int percent;
        private String controlDeviceName;
        private String sourceDeviceName;
        private String targetDeviceName;

        /**
         * File transfer states
         */
        public enum SlinkFileTransferState {
            PENDING,
            IN_PROGRESS,
            COMPLETE,
            ERROR,
            CANCELLED,
        }

        private SlinkFileTransferSessionInfo(final String jsonSessionInfo) {
            // Null and "" are both rejected before parsing.
            if (TextUtils.isEmpty(jsonSessionInfo)) {
                throw new IllegalArgumentException("sessionInfo must be non-empty");
            }

            try {
                final JSONObject object = new JSONObject(jsonSessionInfo);
                sessionId = object.getString("id");
                sentBytes = object.getLong("currentBytesSent");
                totalBytes = object.getLong("totalBytesSent");
                controlDeviceName = object.getString("controllerName");
                sourceDeviceName = object.getString("sourceName");
                targetDeviceName = object.getString("targetName");
                // valueOf needs the exact enum constant name, including case. Any other text
                // throws IllegalArgumentException, which getSessionInfo catches.
                state = SlinkFileTransferState.valueOf(object.getString("status"));

                // Percent is truncated integer math, clamped to 0..100. For example, 150 of 600
                // bytes gives 25, and 599 of 600 gives 99. A total of zero or less gives 0 and so
                // avoids dividing by zero. Sent bytes above the total give 100.
                if (totalBytes <= 0) {
                    percent = 0;
                } else if (sentBytes > totalBytes) {
                    percent = 100;
                } else {
                    // The 100L literal makes the multiplication happen in long before the
                    // division. Dividing first would truncate every value below the total to 0.
                    percent = (int) (100L * sentBytes / totalBytes);
                }
            } catch (JSONException e) {
                // The JSON error is rethrown as IllegalArgumentException, so a caller catches one
                // type for every bad input.
                throw new IllegalArgumentException("sessionInfo must be json format");
            }
        }

        /**
         * Get session ID
         * @return Session ID
         */
        public String getSessionId() {
            return sessionId;
        }

        /**
         * Get file transfer state
         * @return File transfer state {@link SlinkFileTransferState}
         */
        public SlinkFileTransferSessionInfo.SlinkFileTransferState getFileTransferState() {
            return state;
        }

        /**
         * Get total bytes to send
         * @return Total bytes to send
         */
        public long getTotalBytes() {
            return totalBytes;
        }

        /**
         * Get total bytes that have been sent
         * @return Total bytes sent
         */
        public long getSentBytes() {
            return sentBytes;
        }

        /**
         * Get transfer percentage 
         * @return Transfer percent
         */
        public int getPercent() {
            return percent;
        }

        /**
         * Name of device controlling file transfer
         * @return String for name of controlling device
         */
        public String getControlDeviceName() {
            return controlDeviceName;
        }

        /**
         * Name of device sending files
         * @return String for name of device sending files
         */
        public String getSourceDeviceName() {
            return sourceDeviceName;
        }

        /**
         * Name to device receiving files
         * @return Name of device receiving files
         */
        public String getTargetDeviceName() {
            return targetDeviceName;
        }
    }
}
