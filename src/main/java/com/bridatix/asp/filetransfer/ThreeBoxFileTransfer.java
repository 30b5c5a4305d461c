/*
 * Runs a transfer that the local device directs between a source device and a target device over
 * NTS, where either side may be a web storage provider. Items are queued first, all as cursor
 * media records or all as plain files. doTransfer2 then creates a remote session through
 * syncState, which posts a JSON item list and keeps the returned session id, or it resumes an
 * existing session. pollTransferStatus reads the status every two seconds, mirroring counts and
 * bytes into the base task, and then deletes the session. Duplicates skipped locally are added on
 * top of the remote totals.
 */
package com.bridatix.asp.filetransfer;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.filebrowser.ASP10File;
import com.bridatix.asp.nts.NonOkHttpResponseException;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.util.JsonEntity;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.hybrid.auth.AuthInfo;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreeBoxFileTransfer extends FileTransferTask {
    private static final Logger LOG = LoggerFactory.getLogger(ThreeBoxFileTransfer.class);

    /**
     * One queued file. mediaId stays -1 for plain files, which keeps them out of source deletion.
     * skipped and done are set together when syncState drops a duplicate.
     */
    private static final class TransferItem {
        public String sourceMediaId;
        public String fullUri;
        public int mediaType;
        public long mediaId = -1;
        public String displayName;
        public long size;
        public long dupId;
        public String storageGatewayFileId;
        public boolean skipped;
        public boolean done;

        private TransferItem() {

        }
    }

    /**
     * Set by addDevice to the device it was last given. For cursor rows that is the row's own
     * device; for files it is the targetDevice argument of addFile.
     */
    private Device sourceDevice;
    private final List<TransferItem> items = new ArrayList<TransferItem>();
    /**
     * Server session id returned by syncState. Null or empty means no session has been created,
     * and doTransfer2 then builds one.
     */
    private String remoteSessionId;
    private int totalFiles;
    /**
     * Duplicates dropped locally, together with skippedBytes. Both are added to the remote file
     * and byte counts so the totals reported to the listener include them.
     */
    private int skippedCount;

    private long skippedBytes = 0;

    private String sourcePath;           // used for file (document) transfers only
    private boolean mediaMode = false;   // disallow mixing files and media
    private boolean fileMode = false;    // disallow mixing files and media

    /**
     * Number of entries sent in the last request syncState built. Polling runs only when it is
     * above zero.
     */
    private int uploadCount = 0;
    /**
     * Taken from the server's indexOfFile field on each poll and returned by getCurrentFileIndex.
     */
    private int currentFileIndex = 0;

    private boolean isSourceWebStorage()
    {
        return sourceDevice.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE);
    }

    private boolean isTargetWebStorage() {
        return getDevice().hasTransportType(SlinkDeviceTransportType.WEB_STORAGE);
    }

    public ThreeBoxFileTransfer(Context context, Device targetDevice, FileTransferListener2 listener, SlinkFileTransferUtils.TransferOptions options) {
        super(context, targetDevice, listener, options);
    }

    /**
     * Reads one SlinkMediaStore row into an item. Every listed column except dup_id must be
     * present or CursorUtils throws. The row's device_id goes through addDevice, so the
     * single-device check applies to each row. For a web storage source the provider file id is
     * resolved now, and a missing file becomes a RuntimeException carrying a dump of the row.
     */
    @Override
    public final void addFromCursor(Cursor c, boolean isMediaRecord) {
        if (fileMode) {
            throw new IllegalArgumentException("Can't mix media and file transfers in the same task");
        }

        if (!isMediaRecord) {
            throw new IllegalArgumentException("Threebox transfers must use slinkMediaStore cursors");
        }

        // Set only after both guards pass, so a rejected call leaves the mode unchanged.
        mediaMode = true;

        long deviceId = CursorUtils.getLongOrThrow(c, "device_id");
        addDevice(DeviceDataModel.getInstance().getDeviceById(deviceId));

        TransferItem item = new TransferItem();
        item.mediaId = CursorUtils.getLongOrThrow(c, "_id");
        item.mediaType = CursorUtils.getIntOrThrow(c, "media_type");
        item.sourceMediaId = CursorUtils.getStringOrThrow(c, "source_media_id");
        item.fullUri = CursorUtils.getStringOrThrow(c, "full_uri");
        item.displayName = CursorUtils.getStringOrThrow(c, "_display_name");
        item.size = CursorUtils.getLongOrThrow(c, "_size");
        // Read with the non-throwing getter and widened to a long. syncState passes it to
        // findSourceMediaId to detect copies already on the target.
        item.dupId = CursorUtils.getInt(c, "dup_id");

        if (isSourceWebStorage()) {
            try {
                item.storageGatewayFileId = sourceDevice.getCloudStorageSync().getStorageGatewayFileId(item.mediaType, item.fullUri, item.sourceMediaId);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Trouble getting storageGatewayFileId for cursor record " + DatabaseUtils.dumpCurrentRowToString(c), e);
            }
        }

        items.add(item);
        totalFiles++;
    }

    /**
     * Queues a plain file. For a web storage source the provider id is resolved through the device
     * passed in.
     */
    @Override
    public final void addFile(ASPFile file, Device targetDevice) {
        if (mediaMode) {
            throw new IllegalArgumentException("Can't mix media and file transfers in the same task");
        }

        fileMode = true;

        TransferItem item = new TransferItem();
        item.mediaType = 0; // plain file
        item.displayName = file.getName();
        item.size = file.length();

        addDevice(targetDevice);

        if (isSourceWebStorage()) {
            try {
                item.storageGatewayFileId = targetDevice.getCloudStorageSync().getStorageGatewayFileId(file);
            } catch (FileNotFoundException e) {
                throw new RuntimeException("Trouble getting storageGatewayFileId for file " + file, e);
            }
        }
        else {
            // Otherwise the file must be an ASP10File. Its parent path overwrites sourcePath on
            // each call, so every file in one task is sent as a name under the last parent seen.
            sourcePath = ((ASP10File)file).getParent().getPath();
        }

        items.add(item);
        totalFiles++;
    }

    /**
     * Runs the base registration first, then rejects the task if the base class now reports more
     * than one device. sourceDevice changes only when the check passes.
     */
    @Override
    protected final void addDevice(Device device) {
        super.addDevice(device);

        if (getDevices().size() > 1) {
            throw new IllegalArgumentException("3box transfer only supports a single source device");
        }

        sourceDevice = device;
    }

    @Override
    public final boolean isDownload() {
        return false;
    }

    @Override
    public final boolean isAutoUpload() {
        return false;
    }

    /**
     * Without a session id a new session is created. With one, the result of checkAutoRetry picks
     * the path. 0 tries to resume by POSTing an empty body to the session and falls back to a
     * fresh syncState if that throws. 1 goes straight to polling. 2 notifies and fails with
     * IOException. 3 marks the task suspended and returns without polling. Polling then runs only
     * if the last syncState sent at least one item.
     */
    @Override
    protected final void doTransfer2() throws Exception {
        start2();
        if (TextUtils.isEmpty(remoteSessionId)) {
            syncState();
        }
        else {
            int autoRetries = this.checkAutoRetry(remoteSessionId, sourceDevice, 3);
            switch (autoRetries) {
                case 0:
                    try {
                        String sessionIdEncoded;
                        try {
                            sessionIdEncoded = URLEncoder.encode(remoteSessionId, "UTF-8");
                        }
                        catch (UnsupportedEncodingException e) {
                            throw new RuntimeException(e);
                        }

                        String sessionMethod = "api/pCloud/transfer/upload/sessions/";
                        if (isSourceWebStorage() || isTargetWebStorage()) {
                            sessionMethod = "api/pCloud/externalService/sessions/";
                        }

                        // The resume request goes to the source device when the target is web
                        // storage, and to the target device otherwise.
                        NtsUtils.getInstance().post(isTargetWebStorage() ? sourceDevice : getDevice(), sessionMethod + sessionIdEncoded, new JSONObject());
                    }
                    catch (Exception e) {
                        LOG.debug("Unable to resume transfer for session {}", remoteSessionId, e);

                        // On an automatic retry the skipped tallies are cleared before syncState
                        // recounts duplicates, so they are not counted twice.
                        if (autoRetrying) {
                            skippedCount = 0;
                            skippedBytes = 0;
                        }

                        syncState();
                    }
                    finally {
                        Log.w("ThreeBoxTest2", "hasWrittenComplete : " + isTransferFlag());
                        Log.w("ThreeBoxTest2", "isDeleteSessionAfterCancel : " + isCancelled());
                        Log.w("ThreeBoxTest2", "isInterrupted() : " + isAborted());
                        Log.w("ThreeBoxTest2", "isErrorOccurred() : " + hasStopped());
                        Log.w("ThreeBoxTest2", "getStatus() : " + getStatus());
                        notifyListener();
                    }

                    break;
                case 1:
                    break;
                case 2:
                {
                    Log.w("ThreeBoxTest1", "hasWrittenComplete : " + isTransferFlag());
                    Log.w("ThreeBoxTest1", "isDeleteSessionAfterCancel : " + isCancelled());
                    Log.w("ThreeBoxTest1", "isInterrupted() : " + isAborted());
                    Log.w("ThreeBoxTest1", "isErrorOccurred() : " + hasStopped());
                    Log.w("ThreeBoxTest1", "getStatus() : " + getStatus());
                    notifyListener();
                    throw new IOException();
                }
                case 3:
                {
                    Log.w("ThreeBoxTest0", "hasWrittenComplete : " + isTransferFlag());
                    Log.w("ThreeBoxTest0", "isDeleteSessionAfterCancel : " + isCancelled());
                    Log.w("ThreeBoxTest0", "isInterrupted() : " + isAborted());
                    Log.w("ThreeBoxTest0", "isErrorOccurred() : " + hasStopped());
                    Log.w("ThreeBoxTest0", "getStatus() : " + getStatus());
                    markSuspended();
                    notifyListener();
                    return;
                }
            }
        }

        try {
            // If every item was a duplicate, uploadCount is 0, no request was sent and only the
            // listener notification remains.
            if (uploadCount > 0) {
                pollTransferStatus();
            }
        }
        catch (IOException e) {
            LOG.info("SysDBGTest:io error in 3box transfer");
            throw e;
        }
        finally {
            Log.w("ThreeBoxTest3", "hasWrittenComplete : " + isTransferFlag());
            Log.w("ThreeBoxTest3", "isDeleteSessionAfterCancel : " + isCancelled());
            Log.w("ThreeBoxTest3", "isInterrupted() : " + isAborted());
            Log.w("ThreeBoxTest3", "isErrorOccurred() : " + hasStopped());
            Log.w("ThreeBoxTest3", "getStatus() : " + getStatus());
            notifyListener();
        }

        // Items flagged done are the duplicates skipped in syncState. Only the other items are
        // deleted, and only if they carry a media id from a cursor row.
        if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
            for (TransferItem item : items) {
                if (!item.done) {
                    if (item.mediaId > 0) {
                        SlinkMediaStore.Files.deleteFile(getAppContext(), item.mediaId);
                    } else {
                        LOG.warn("TransferOptions.deleteSourceFilesWhenTransferIsComplete for non media files is not supported");
                    }
                }
            }
        }
    }

    /**
     * Builds and posts the session request. The first item's media type picks the view and tab for
     * the whole batch, so an empty list fails at items.get(0) and an unlisted type throws
     * IllegalArgumentException. A user id from AccessManager is required. The body takes one of
     * three shapes, depending on which side is web storage. Duplicates are dropped when
     * skipIfDuplicate is set, and skipped bytes are reported as transferred.
     */
    private void syncState() throws Exception {
        String view;
        final int mediaType = items.get(0).mediaType;
        String currentTab;

        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                view = "IMAGE";
                currentTab = "PHOTO";
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
            // Captions and caption indexes travel with the video view.
            case ASPMediaStore.MediaTypes.CAPTION:
            case ASPMediaStore.MediaTypes.CAPTION_INDEX:
                view = "CLIP";
                currentTab = "VIDEO";
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                view = "SONG";
                currentTab = "MUSIC";
                break;
            case ASPMediaStore.MediaTypes.DOCUMENT:
                view = "DOC";
                currentTab = "DOC";
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_NONE:
                // MEDIA_TYPE_NONE is 0, the value addFile assigns, so plain file transfers land
                // here.
                view = StringUtils.EMPTY;
                currentTab = "FILE";
                break;
            default:
                throw new IllegalArgumentException("Unsupported media type " + mediaType);
        }

        AuthInfo authInfo = AccessManager.getInstance(getAppContext()).requestAuthInfo();
        String guid = authInfo == null ? null : authInfo.getUserId();

        if (guid == null) {
            throw new IOException("Missing GUID information from AccessManager.");
        }

        JSONObject contentCollections = new JSONObject();

        final boolean sourceWebStorage = isSourceWebStorage();
        // A web storage side on either end routes through the externalService servlets and later
        // needs the token headers. Device-to-device transfers use transfer/upload.
        boolean downloadTransfer = isTargetWebStorage() || sourceWebStorage;
        final String downloadServlet = isTargetWebStorage() ? "api/pCloud/externalService/upload" : "api/pCloud/externalService/download/include";
        final String transferType = downloadTransfer ? downloadServlet : "api/pCloud/transfer/upload";

        JSONObject topObject = null;
        JSONArray jArray = null;

        JSONObject root;
        // With a web storage target, the items go into an object filed under Files or Contents,
        // next to the provider name, user id and tab. The block below fills that object.
        if (isTargetWebStorage()) {
            root = new JSONObject();

            if (fileMode) {
                contentCollections.put("Files", root);
            }
            else {
                contentCollections.put("Contents", root);
            }

            contentCollections.put("SPName", getDevice().getWebStorageType());
            contentCollections.put("UserID", guid);
            contentCollections.put("CurrentTab", currentTab);
        }
        else if (sourceWebStorage) {
            // With a web storage source, each item becomes an object holding the provider file id,
            // name and size in the Files array. The block below is skipped entirely in this case.
            root = null;
            jArray = new JSONArray();
            contentCollections.put("Files", jArray);

            for (TransferItem item : items) {
                if (getOptions().skipIfDuplicate) {
                    if (null != findSourceMediaId(getDevice().getId(), item.mediaType, item.dupId, item.mediaId)) {
                        item.skipped = true;
                        item.done = true;
                        ++skippedCount;
                        skippedBytes += item.size;
                        LOG.info("::startTransfer skipping duplicate file: {}", item.displayName);
                        continue;
                    }
                }

                JSONObject topJObj = new JSONObject();
                topJObj.put("ID", item.storageGatewayFileId);
                topJObj.put("Name", item.displayName);
                topJObj.put("Size", item.size);
                jArray.put(topJObj);
            }

            contentCollections.put("SPName", sourceDevice.getWebStorageType());
            contentCollections.put("UserID", guid);
            contentCollections.put("CurrentTab", currentTab);
        }
        else {
            // Between two devices the item fields sit at the top level of the body itself.
            root = contentCollections;
        }

        if (!isSourceWebStorage()) {
            if (fileMode) {
                // With a web storage target, the file fields are nested one level deeper under
                // depth1.
                if (isTargetWebStorage()) {
                    topObject = new JSONObject();
                    root.put("depth1", topObject);
                    root = topObject;
                }

                root.put("status", "INCLUDE");
                root.put("path", sourcePath);

                // File entries are plain names relative to sourcePath and are never checked for
                // duplicates.
                jArray = new JSONArray();
                for (TransferItem item : items) {
                    jArray.put(item.displayName);
                }
                root.put("items", jArray);
                root.put("search",".");
            }
            else {
                root.put("view", view);

                topObject = new JSONObject();
                topObject.put("status", "INCLUDE");
                jArray = new JSONArray();
                for (TransferItem item : items) {
                    if (getOptions().skipIfDuplicate) {
                        // A non-null result means the target already holds a copy. For example,
                        // three items with one 500-byte duplicate leave two ids in the array,
                        // skippedCount 1 and skippedBytes 500.
                        if (null != findSourceMediaId(getDevice().getId(), item.mediaType, item.dupId, item.mediaId)) {
                            item.skipped = true;
                            item.done = true;
                            ++skippedCount;
                            skippedBytes += item.size;
                            LOG.info("::startTransfer skipping duplicate file: {}", item.displayName);
                            continue;
                        }
                    }


                    jArray.put(item.sourceMediaId);
                }
                topObject.put("items", jArray);

                root.put("depth1", topObject);
            }
        }

        // Skipped bytes count as progress at once, so a batch made only of duplicates reaches its
        // total without any request.
        bytesTransferred(skippedBytes);
        // Every branch that reaches here has assigned jArray, so its length is the number of items
        // actually sent. At 0 no request is made and remoteSessionId keeps its previous value.
        uploadCount = jArray.length();
        if (uploadCount > 0) {
            // Build up the query parameters
            Device localDevice = DeviceDataModel.getInstance().getLocalDevice();
            Uri.Builder uriBuilder = Uri.parse(NtsUtils.getInstance().buildUrl(transferType)).buildUpon()
                    .appendQueryParameter("currentTab", currentTab)
                    .appendQueryParameter("controllerId", localDevice.getPeerId())
                    .appendQueryParameter("sourceId", isSourceWebStorage() ? sourceDevice.getWebStorageType() : sourceDevice.getPeerId())
                    .appendQueryParameter("targetId", isTargetWebStorage() ? getDevice().getWebStorageType() : getDevice().getPeerId())
                    .appendQueryParameter("deleteAfterUpload", "NO")
                    .appendQueryParameter("cName", localDevice.getName())
                    .appendQueryParameter("sName", sourceDevice.getName())
                    .appendQueryParameter("isPersonal", Boolean.toString(isPersonalTransfer()))
                    .appendQueryParameter("isDigitalSecure", Boolean.toString(isSecureTransfer()))
                    .appendQueryParameter("tName", getDevice().getName());

            final HttpPost request = new HttpPost(uriBuilder.build().toString());
            // Only the externalService routes carry the token and GUID headers.
            if (downloadTransfer) {
                request.setHeader("token", authInfo.getToken());
                request.setHeader("GUID", guid);
            }

            request.setParams(new BasicHttpParams());
            request.setEntity(new JsonEntity(contentCollections));

            if (LOG.isTraceEnabled()) {
                LOG.trace("Request URI: {}", uriBuilder.build());
                // only header names are logged so the auth token stays out of the log
                List<String> headerNames = new ArrayList<String>();
                for (Header header : request.getAllHeaders()) {
                    headerNames.add(header.getName());
                }
                LOG.trace("Request Headers: {}", headerNames);
                LOG.trace("Request Body: {}", contentCollections);
            }

            // The session is created through the target device when the source is web storage, and
            // through the source device otherwise.
            remoteSessionId = NtsUtils.execute(request, isSourceWebStorage() ? getDevice() : sourceDevice).getString("sessionId");
        }
    }

    // polls the remote session status every 2 seconds until it completes
    private void pollTransferStatus() throws IOException, JSONException, InterruptedException {
        // Without a session, the skipped tallies alone become the totals. Otherwise each loop
        // fetches the session status. A 404 before the session has ever been seen is retried 2 s
        // apart: with a limit of 10, retryCount reaches 10 and the eleventh 404 throws, after
        // about 20 s of waiting. A 404 after the session has been seen is taken as completion and
        // returns before deleteRemoteSession.
        if (StringUtils.isNotEmpty(remoteSessionId)) {
            NtsUtils.getInstance();
            String sessionIdEncoded;
            try {
                sessionIdEncoded = URLEncoder.encode(remoteSessionId, "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                throw new RuntimeException(e);
            }

            String sessionMethod = "api/pCloud/transfer/save/sessions/";
            if (isSourceWebStorage() || isTargetWebStorage()) {
                sessionMethod = "api/pCloud/externalService/sessions/";
            }

            boolean sessionStarted = false;
            int retryCount = 0;
            int whileCnt = 0;
            // 20 not-found answers are allowed on an automatic retry and 10 otherwise.
            int MAX_NOT_FOUND_ALLOWED = autoRetrying ? 20 : 10;

            while (true) {
                whileCnt++;
                // device to fetch the status from
                Device deviceToUse;

                // With a web storage side, only the non-storage device is asked. Between two
                // devices, whileCnt 1 to 4 queries the target's save session. At 5 the loop
                // queries the source's upload session and resets whileCnt to 0, so the next loop
                // counts 1 again.
                if (isTargetWebStorage()) {
                    deviceToUse = sourceDevice;
                }
                else if (isSourceWebStorage()) {
                    deviceToUse = getDevice();
                }
                else {
                    if (whileCnt > 4) { // every fifth poll watches the upload side instead of the save side
                        whileCnt = 0;
                        deviceToUse = sourceDevice;
                        sessionMethod = "api/pCloud/transfer/upload/sessions/";
                    }
                    else {
                        deviceToUse = getDevice();
                        sessionMethod = "api/pCloud/transfer/save/sessions/";
                    }
                }

                // check send state - note that this is also setting some of our progress information
                JSONObject status;
                LOG.info("Start to check threebox status...");
                try {
                    status = NtsUtils.getWithLongTimeout(deviceToUse, sessionMethod + sessionIdEncoded);
                }
                catch (NonOkHttpResponseException e) {
                    // Any HTTP error other than 404 ends the transfer at once.
                    if (e.getResponseStatusCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                        throw e;
                    }
                    // if we've seen this before and it's not there now assume the session has completed
                    if (sessionStarted) {
                        setStopped();
                        setDone();
                        LOG.info("::NonOkHttpResponseException session previously existed on the target device but no longer exists - assume it has completed");
                        return;
                    }

                    if (retryCount >= MAX_NOT_FOUND_ALLOWED) {
                        LOG.info("::SysDBGTest-session is wrong");
                        throw new IOException("HTTP Not Found Error");
                    }

                    Thread.sleep(2 * 1000L);

                    // source and target are the same device
                    if (this.sourceDevice.getId() == getDevice().getId()) {
                        Log.i("INFO", "Local-copy transfer, it may return before watchProgress, return OK");
                        break;
                    }
                    retryCount++;
                    continue;
                }

                sessionStarted = true;

                // Remote counts cover only uploaded items, so the local skips are added back.
                totalFiles = status.getInt("noOfTotalFiles") + skippedCount;
                setTotalBytes(status.getLong("totalBytes") + skippedBytes);
                // getCurrentFileIndex returns this file index rather than bytes or a percentage.
                currentFileIndex = status.getInt("indexOfFile");
                // The argument is the remote bytes sent minus the locally recorded bytes excluding
                // skips. For example, a remote 3000 against a local 2500 that includes 500 skipped
                // gives 1000.
                bytesTransferred(status.getLong("totalBytesSent") - (getTotalBytesSent() - skippedBytes));

                String state = status.getString("status");
                LOG.info("GOT STATUS " + state);
                if ("COMPLETED".equalsIgnoreCase(state)) {
                    LOG.info("::SysDBGTest-session completed");
                    break;
                }
                else if ("STOPPED".equalsIgnoreCase(state)) {
                    LOG.info("::SysDBGTest-session stopped");
                    throw new IOException("Remote transfer stopped");
                }
                else {
                    // Any other state counts as live progress: the base error count is reset
                    // before the next poll.
                    resetErrorCount();
                    Thread.sleep(2 * 1000L);
                }
            }
        }
        else {
            totalFiles = skippedCount;
            setTotalBytes(skippedBytes);
        }

        // Reached after COMPLETED, after a same-device 404, or when no session existed. The delete
        // goes to the source device only.
        deleteRemoteSession(false);
    }

    /**
     * After the base cancel, removes the session from both devices on a new thread, so the caller
     * does not wait on the network.
     */
    @Override
    public final void cancel(boolean deleteSessionAfterCancel)
    {
        super.cancel(deleteSessionAfterCancel);
        new Thread() {
            @Override
            public void run() {
                deleteRemoteSession(true);
            }
        }.start();
    }

    private void deleteRemoteSession(boolean isCanceling) {
        // A web storage side on either end uses the externalService sessions path; otherwise the
        // upload sessions path is used.
        final String servletUrl = isSourceWebStorage() ? "api/pCloud/externalService/sessions/" : isTargetWebStorage() ? "api/pCloud/externalService/sessions/" :"api/pCloud/transfer/upload/sessions/";
        final String url = NtsUtils.getInstance().buildUrl(servletUrl + remoteSessionId);

        // The same DELETE is sent to the source device and, when cancelling, again to the target.
        // Failures are only logged, so neither completion nor cancellation fails here.
        final HttpDelete request = new HttpDelete(url);
        try {
            NtsUtils.execute(request, sourceDevice);
        }
        catch (IOException e) {
            LOG.warn("Trouble deleting remote session {}", remoteSessionId, e);
        }
        catch (JSONException e) {
            LOG.warn("Trouble deleting remote session {}", remoteSessionId, e);
        }

        if (isCanceling) {
            try {
                NtsUtils.execute(request, getDevice());
            }
            catch (IOException e) {
                LOG.warn("Trouble deleting remote session {}", remoteSessionId, e);
            }
            catch (JSONException e) {
                LOG.warn("Trouble deleting remote session {}", remoteSessionId, e);
            }
        }
    }

    /**
     * Starts as the number of queued items. During polling it is replaced by the remote count plus
     * the skips.
     */
    @Override
    public final int getTotalCount() {
        return totalFiles;
    }

    @Override
    public final int getSkippedCount() {
        return skippedCount;
    }

    /**
     * Joins "deviceId.sourceMediaId;" for each item not skipped. For example, source device 7 with
     * items a and b gives "7.a;7.b;".
     */
    @Override
    public final String getTransferIds() {
        StringBuffer sb = new StringBuffer();

        for (TransferItem item : items) {
            if (!item.skipped) {
                sb.append(sourceDevice.getId()).append(".");
                sb.append(item.sourceMediaId);
                sb.append(";");
            }
        }

        return sb.toString();
    }

    /**
     * The first queued item names the whole task. An empty list makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    @Override
    public final String getLabel() {
        return items.get(0).displayName;
    }

    @Override
    public final int getCurrentFileIndex() {
        return currentFileIndex;
    }
}
