/*
 * Base for one transfer session. It builds a session id from the local peer id and a one-second
 * timestamp, tracks byte progress and status flags, and runs a subclass's doTransfer2() inside
 * run(), turning each kind of exception into flags such as stopped, targetOffline, fileTooLarge,
 * storageFull and retryable. State changes reach the FileTransferListener2 through
 * notifyListener(). After a failure, canAutoRetry() decides whether a retry is allowed,
 * scheduleAutoRetry() posts a delayed local RETRY broadcast on the main thread, and
 * checkAutoRetry() asks the remote devices over HTTP whether the session is still live. Subclasses
 * add files, grow the total with setTotalBytes and report progress through bytesTransferred.
 */
package com.bridatix.asp.filetransfer;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.exception.TargetOfflineException;
import com.bridatix.asp.nts.NonOkHttpResponseException;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.util.ProcessorManager;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class FileTransferTask implements StreamProgressListener, FileTransferSession, Runnable {
    /**
     * Shared by every task and subclass; each log call compares against it first, so disabled
     * levels skip building the message.
     */
    protected static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    /**
     * Last timestamp second used for a session id, shared by all instances in the process and read
     * and written only under the FileTransferTask class lock.
     */
    private static long lastStampSecond = 0;

    /**
     * A HashSet, so adding the same device twice (by Device.equals) keeps one entry; callers only
     * get a read-only view through getDevices().
     */
    private final Set<Device> devices = new HashSet<Device>();

    /**
     * Sum of the file sizes that subclasses add through setTotalBytes; 0 or less makes getPercent
     * report 0.
     */
    private long totalBytes = 0;
    private long transferredBytes = 0;
    private final long startTime = System.currentTimeMillis();
    /**
     * Stays 0 until run() finishes, and reset() sets it back to 0 for a rerun.
     */
    private long endTime;

    private boolean ready;
    private boolean started;
    private boolean transferFlag;
    private boolean sending;
    private boolean done;
    private boolean cancelled;
    private boolean stopped;
    private boolean storageFull;
    private boolean targetOffline;
    private boolean fileTooLarge;

    private final Context appContext;
    private boolean releaseDeviceOnFinish;
    private final Device device;
    private final SlinkFileTransferUtils.TransferOptions options;
    private final FileTransferListener2 listener;
    private final String sessionId;

    /**
     * Set through setFuture; cancel() calls cancel(true) on it, which interrupts the thread
     * running run().
     */
    private Future<?> future;

    private int sequence = 0;

    /**
     * Both start at 0 and the constructor sets them to 4 and 12; see scheduleAutoRetry and
     * canAutoRetry for how they are counted.
     */
    private int offlineLimit = 0;
    private int retryLimit = 0;
    /**
     * errorCount counts retries scheduled since the last switch to the long interval; offlineCount
     * counts those switches.
     */
    private int errorCount;
    private int offlineCount;
    /**
     * True from scheduleAutoRetry until its posted runnable runs, so a second failure in between
     * does not schedule another retry.
     */
    private boolean retryPending;
    /**
     * Set when the retry broadcast is sent and cleared in run()'s finally block; checkAutoRetry
     * only queries remote devices while it is true.
     */
    public boolean autoRetrying;
    /**
     * run() clears this for offline targets and connection-type failures, and canAutoRetry returns
     * true only when it is false.
     */
    private boolean retryable = true;
    private boolean longRetry = false;

    /**
     * 0 until setTransferType is called, then 1 for download, 3 for upload and 2 otherwise;
     * canAutoRetry compares it with 1.
     */
    private int transferType = 0;
    private boolean transferController = true;
    private boolean suspended = false;

    private Handler handler;

    private ProcessorManager.ProcessorLock processorLock = null;

    // Application Id that made the transfer request from interface
    protected int clientAppId = -1;

    /**
     * Keeps the application context rather than the one passed in, so the task does not hold on to
     * an Activity.
     */
    private FileTransferTask(Context context, Device device, FileTransferListener2 listener, SlinkFileTransferUtils.TransferOptions options, byte opt) {
        this.appContext = context.getApplicationContext();
        this.device = device;
        this.listener = listener;
        // A null options argument is replaced by a default TransferOptions, so getOptions() and
        // the is...Transfer getters never see null.
        this.options = (options != null) ? options : new SlinkFileTransferUtils.TransferOptions();
        // isEmpty(null) is true, so every task takes this branch and gets a fresh session id.
        if (StringUtils.isEmpty(null)) {
            // Create a new session id from the local peer id and a timestamp.
            String commonId = DeviceDataModel.getInstance().getLocalDevice().getPeerId();
            // The stamp has one-second resolution and Locale.US keeps its digits ASCII, so each
            // new id takes a later second than the last one issued in this process.
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            long now = System.currentTimeMillis();
            synchronized (FileTransferTask.class) {
                // If two tasks are created within the same second, say second 1000, the first
                // takes 1000 and the second is moved to 1001, so their ids differ.
                if (now / 1000 <= lastStampSecond) {
                    now = (lastStampSecond + 1) * 1000;
                }
                lastStampSecond = now / 1000;
            }
            Date date = new Date(now);
            String stamp = df.format(date);
            StringBuilder sb = new StringBuilder();
            sb.append(commonId).append("-").append(stamp);
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_FileTransferTask", "::createSessionId:" + sb.toString());
            }
            this.sessionId = sb.toString();
            // Sent with sendBroadcast on the application context, so any registered receiver on
            // the device can learn the new id, not just this process.
            Intent intent = new Intent("com.samsung.android.sdk.samsunglink.FILE_TRANSFER_SESSION_ID_BROADCAST_ACTION");
            intent.putExtra("sessionId", this.sessionId);
            appContext.sendBroadcast(intent);
        } else {
            this.sessionId = null;
        }
        this.errorCount = 0;
        this.offlineCount = 0;
        this.retryPending = false;
        this.autoRetrying = false;
        // 12 retries 5 seconds apart cover about one minute before scheduleAutoRetry switches to
        // 300-second retries.
        if (retryLimit == 0) {
            retryLimit = 12; // 1 min -> 5 min
        }
        if (offlineLimit == 0) {
            offlineLimit = 4;
        }
    }

    public FileTransferTask(Context context, Device device, FileTransferListener2 listener, SlinkFileTransferUtils.TransferOptions options) {
        this(context, device, listener, options, ((byte) 0));
    }

    @Override
    public final Set<Device> getDevices() {
        return Collections.unmodifiableSet(devices);
    }

    protected void addDevice(Device device) {
        devices.add(device);
    }

    @Override
    public final Device getDevice() {
        return device;
    }

    @Override
    public final int getPercent() {
        final int progress;
        if (totalBytes <= 0) {
            progress = 0;
        } else if (transferredBytes > totalBytes) {
            // Cap progress at 100%.
            progress = 100;
        } else {
            progress = (int) ((transferredBytes * 100) / totalBytes);
        }
        return progress;
    }

    @Override
    public final long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Subclasses add each file's size to the running total as files are added, before run()
     * starts.
     */
    public final void setTotalBytes(long totalBytes) {
        this.totalBytes = totalBytes;
    }

    @Override
    public final long getStartTime() {
        return startTime;
    }

    @Override
    public final long getEndTime() {
        return endTime;
    }

    @Override
    public final boolean isStopped() {
        return stopped;
    }

    @Override
    public final boolean isRunning() {
        return sending;
    }

    /**
     * Marks the session as sending, which makes getStatus report SENDING and isRunning true.
     */
    public final void beginTransfer() {
        sending = true;
        syncState();
    }

    private synchronized void syncState() {
    }

    private synchronized void releaseLock() {
    }

    @Override
    public final boolean isAborted() {
        return done;
    }

    public final void setDone() {
        done = true;
    }

    @Override
    public final boolean isActive() {
        return started;
    }

    /**
     * Only the first call flips started and notifies; later calls do nothing, so getStatus leaves
     * INIT exactly once.
     */
    public final void start2() {
        if (true != started) {
            started = true;
            notifyListener();
        }
    }

    public List<File> getFiles() {
        return Collections.emptyList();
    }

    /**
     * Clears the outcome of a previous run so run() can start again; it keeps started, cancelled,
     * errorCount and offlineCount, so retry counting carries across reruns.
     */
    public final void reset() {
        transferredBytes = 0;
        sending = true;
        syncState();
        stopped = false;
        done = false;
        storageFull = false;
        targetOffline = false;
        fileTooLarge = false;
        endTime = 0;
        retryable = true;
        longRetry = false;
    }

    public final boolean isTransferController() {
        return transferController;
    }

    public final boolean isRetryPending() {
        return retryPending;
    }

    /**
     * Returns true only when appState is above 0, this task is the transfer controller, appState
     * is above 1 or the task is a download, fewer than offlineLimit long-retry switches have
     * happened, bytes remain, and retryable has been cleared.
     */
    public final boolean canAutoRetry() {

        boolean bRst = false;

        // With appState 0 or below, every check is skipped and the result is false.
        if (ASPApplication.appState > 0) {

            if (!transferController) {
                if (logLevel.canLog(Log.INFO)) {
                    DebugLog.logInfo("AutoRetry", "autoretry only for transfer controller");
                }
                return bRst;
            }

            if (ASPApplication.appState > 1
                || transferType == 1) {

                if (offlineCount < offlineLimit) {

                    // AutoRetry for CompletedBytes < TotalBytes
                    if (totalBytes > 0 && transferredBytes >= totalBytes) {
                        // comletely done. don't run autoretry
                        DebugLog.logInfo("AutoRetry", "filetransfer actually completed bytesTransferred=" + transferredBytes);
                        return bRst;
                    }
                    // A retryable value of true, which reset() sets and run() keeps unless the
                    // failure was an offline target or a connection-type error, blocks the retry
                    // here.
                    if (retryable) {
                        if (logLevel.canLog(Log.INFO)) {
                            DebugLog.logInfo("AutoRetry", "bIsCriticalError true");
                        }
                        return bRst;
                    }

                    bRst = true;

                } else {
                    if (logLevel.canLog(Log.INFO)) {
                        DebugLog.logInfo("AutoRetry", "remote device is offline!");
                    }
                    // Once offlineLimit switches (4) are used, the counter restarts at 0 and this
                    // call returns false, so a later call can allow retries again.
                    offlineCount = 0;
                }
            } else {
                if (logLevel.canLog(Log.INFO)) {
                    DebugLog.logInfo("AutoRetry", "only for download autoretry!");
                }
                return bRst;
            }
        }
        return bRst;
    }

    public final void resetErrorCount() {
        errorCount = 0;
        offlineCount = 0;
    }

    /**
     * Each call adds one error; calls 1 to 12 wait 5 seconds, call 13 exceeds retryLimit, sets
     * longRetry (shown as paused), zeroes errorCount, bumps offlineCount and waits 300 seconds.
     */
    public final synchronized boolean scheduleAutoRetry() {
        if (retryPending) {
            return true;
        }

        long delay = 5000L;
        errorCount += 1;

        // Setting sending and clearing stopped here makes getStatus report SENDING while the retry
        // waits.
        retryPending = true;
        this.sending = true;
        this.stopped = false;
        if (this.errorCount > retryLimit) {
            if (logLevel.canLog(Log.INFO)) {
                DebugLog.logInfo("AutoRetry", "errorCount=" + errorCount + ", switch to long retry interval=300000");
            }
            this.longRetry = true;
            this.errorCount = 0;
            this.offlineCount++;

            delay = 300000L; // 300sec later
        }

        if (logLevel.canLog(Log.INFO)) {
            DebugLog.logInfo("AutoRetry", "trigger AutoRety After " + (delay / 1000) + " sec!");
        }

        // Posted to the main looper, so the retry runnable runs on the main thread whatever thread
        // scheduled it.
        handler = new Handler(Looper.getMainLooper());
        if(handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (logLevel.canLog(Log.INFO)) {
                        DebugLog.logInfo("AutoRetry", "Auto Retry start seesionid=" + getSessionId());
                    }

                    // Set before the broadcast so that the run started by the receiver sees it in
                    // checkAutoRetry.
                    autoRetrying = true;
                    Intent autoretryIntent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.RETRY");
                    autoretryIntent.putExtra("sessionId", getSessionId());
                    ASPApplication app = ServiceRegistry.getService(ASPApplication.class);

                    // LocalBroadcastManager keeps the RETRY intent inside this process; the
                    // receiver looks the task up by the session id extra.
                    LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(autoretryIntent);

                    // Cleared only after the broadcast, so another schedule during the wait
                    // returns true without posting a second runnable.
                    retryPending = false;
                }
            }, delay);
        }

        return true;
    }

    @Override
    public void run() {
        // Reset and notify before the transfer so listeners see a fresh SENDING state even on a
        // rerun.
        reset();
        notifyListener();
        try {
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_FileTransferTask", "::run:Starting transfer for " + this);
            }

            // The subclass does the work; any exception it throws is sorted by the catch blocks
            // below into the flags that canAutoRetry and the UI read.
            doTransfer2();

        } catch (InterruptedException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_FileTransferTask", "::run:Transfer interrupted " + this, e);
            }
            // An interrupt, such as from cancel(), marks the session done and stopped, and the
            // interrupt flag is set again so code further up the thread can see it.
            stopped = true;
            done = true;
            Thread.currentThread().interrupt();
        } catch (FileUploader.StorageUploadFileTooLargeException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_FileTransferTask", "::run:Trouble transferring; file too large " + this, e);
            }
            stopped = true;
            // A file too large for the target only marks done if the thread was interrupted;
            // retryable stays true, so canAutoRetry refuses a retry.
            fileTooLarge = true;
            if (Thread.currentThread().isInterrupted()) {
                done = true;
            }
        } catch (TargetOfflineException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_FileTransferTask", "::run:Trouble transferring " + this, e);
            }
            stopped = true;
            targetOffline = true;
            if (Thread.currentThread().isInterrupted()) {
                done = true;
            } else {
                // Clearing retryable for an offline target is what lets canAutoRetry allow a retry
                // later.
                retryable = false;
            }
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_FileTransferTask", "::run:Trouble transferring " + this, e);
            }
            stopped = true;

            // Matching uses the class name text, such as "class java.io.IOException", so
            // java.io.FileNotFoundException does not match while any class whose name ends in
            // ConnectException does.
            if (e.getClass().toString().contains(".IOException")
                || e.getClass().toString().contains("ConnectException")) {
                retryable = false;
            } else {
                // Failures whose own message says "Connection timed out", or whose cause's message
                // says that or "Unable to resolve host", count as connection failures too.
                String errmsg = e.getMessage();
                if (errmsg != null && errmsg.contains("Connection timed out")) {
                    retryable = false;
                } else if (e.getCause() != null) {
                    errmsg = e.getCause().getMessage();
                    if (errmsg != null && (errmsg.contains("Connection timed out") || errmsg.contains("Unable to resolve host"))) {
                        retryable = false;
                    }
                }
            }
            // A message containing ENOSPC, the no-space error code, marks the target storage as
            // full.
            if (StringUtils.contains(e.getMessage(), "ENOSPC")) {
                storageFull = true;
            }
            if (Thread.currentThread().isInterrupted()) {
                done = true;
            }
        } finally {
            // Always runs: sending goes false so getStatus reports STOPPED or COMPLETED, endTime
            // is stamped, autoRetrying ends, and listeners hear the final state.
            sending = false;
            releaseLock();
            endTime = System.currentTimeMillis();
            autoRetrying = false;
            notifyListener();
            // Only when setReleaseDeviceOnFinish() was called is the device refreshed after the
            // run.
            if (releaseDeviceOnFinish) {
                device.refresh();
            }
        }
    }

    @Override
    public final long getTotalBytesSent() {
        return transferredBytes;
    }

    @Override
    public void bytesTransferred(long numBytes) {
        int oldPercent = getPercent();
        // Listeners hear onSessionChanged only when the integer percent changes; with 1000 total
        // bytes and 5-byte chunks, that happens on every second call.
        transferredBytes += numBytes;
        listener.bytesTransferred(numBytes);
        if (getPercent() != oldPercent) {
            notifyListener();
        }
    }

    public abstract String getTransferIds();

    protected abstract void doTransfer2() throws Exception;

    public final void notifyListener() {
        listener.onSessionChanged(this);
    }

    public abstract void addFromCursor(Cursor cursor, boolean isDirectory);

    public abstract void addFile(ASPFile aspFile, Device sourceDevice);

    /**
     * Marks the session done and stopped before interrupting the worker, so run()'s catch and
     * finally blocks see the final flags.
     */
    public void cancel(boolean isCancelled) {
        stopped = true;
        done = true;
        sending = false;
        cancelled = isCancelled;
        listener.onSessionChanged(this);
        if (future != null) {
            // cancel(true) interrupts the thread if run() is in progress; a task that has not
            // started yet is just dropped by the executor.
            future.cancel(true);
        }
        releaseLock();
        // For an auto upload, listeners are told about the change a second time.
        if(isAutoUpload())
            notifyListener();
    }

    public final Context getAppContext() {
        return appContext;
    }

    public final void setReleaseDeviceOnFinish() {
        releaseDeviceOnFinish = true;
    }

    public final boolean isStorageFull() {
        return storageFull;
    }

    public final void markStorageFull() {
        storageFull = true;
    }

    public final boolean isFileTooLarge() {
        return fileTooLarge;
    }

    public final boolean isTargetOffline() {
        return targetOffline;
    }

    public final boolean hasStopped() {
        return stopped;
    }

    public final void setStopped() {
        this.stopped = true;
    }

    public final boolean isSecureTransfer() {
        return options.homesyncSecureTransfer;
    }

    public final boolean isPersonalTransfer() {
        return options.homesyncPersonalTransfer;
    }

    public final boolean isTransferFlag() {
        return transferFlag;
    }

    public final void setTransferFlag() {
        transferFlag = true;
    }

    public final void setFuture(Future<?> future) {
        this.future = future;
    }

    @Override
    public int getCurrentFileIndex() {
        return 0;
    }

    @Override
    public String getFileName() {
        return null;
    }

    @Override
    public long getCurrentBytesSent() {
        return 0;
    }

    @Override
    public long getCurrentFileBytes() {
        return 0;
    }

    @Override
    public abstract int getTotalCount();

    @Override
    public abstract int getSkippedCount();

    @Override
    public final FileTransferSession.Status getStatus() {
        // Checked in order: not started gives INIT, then sending gives SENDING, then stopped gives
        // STOPPED, and anything else is COMPLETED.
        return !started ? FileTransferSession.Status.INIT
                : (sending ? FileTransferSession.Status.SENDING
                : (stopped ? FileTransferSession.Status.STOPPED
                : FileTransferSession.Status.COMPLETED));
    }

    @Override
    public abstract String getLabel();

    @Override
    public final String getDestination() {
        return "FILE";
    }

    public final boolean isReady() {
        return ready;
    }

    public final void setReady() {
        ready = true;
    }

    public final SlinkFileTransferUtils.TransferOptions getOptions() {
        return options;
    }

    public final boolean isStatusHiddenWhenSkipped() {
        // Hiding applies only before start2(), since started never goes back to false.
        return options.hideTransferStatusWhenSkipped && !started;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    /**
     * Download wins if both flags are true; neither gives 2.
     */
    public final void setTransferType(boolean isTransferController, boolean isDownload, boolean isUpload) {

        transferController = isTransferController;

        if (isDownload) {
            transferType = 1;
        } else if (isUpload) {
            transferType = 3;
        } else {
            transferType = 2;
        }
    }

    @Override
    public final boolean isPaused() {
        // True after scheduleAutoRetry switched to the 300-second interval, until reset() clears
        // it.
        return longRetry;
    }

    /**
     * These static checks take a caller's type code; isDownloadType matches 1 and isUploadType
     * matches 2, 12, 13 or 14.
     */
    public static boolean isDownloadType(int type) {
        return type == 1;
    }

    public static boolean isUploadType(int type) {
        return type == 2
            || type == 12
            || type == 13
            || type == 14;
    }

    public static boolean isVideoType(int type) {
        return type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
    }

    public static boolean isDocumentType(int type) {
        return type == ASPMediaStore.MediaTypes.DOCUMENT;
    }

    @Override
    public final boolean isThemeEnabled() {
        return options.isUiAppTheme;
    }

    @Override
    public final void setStatus(final Status status) {
        // Only COMPLETED changes anything, clearing stopped; every other status is ignored.
        if (status == Status.COMPLETED) {
            stopped = false;
        }
    }

    // Checks the remote source/target session status during an auto retry.
    // @Value=rst : 0, error, or the session was stopped
    //              1, the session is still in use
    //              2, a remote device can't be reached
    //              3, the session is completed
    private int checkRemoteSessionStatus(String id, Device sourceDevice, Device targetDevice) {
        // With a reachable target whose session is RUNNING and a local source, the target reports
        // RUNNING and the result is 1; if the target call fails with a non-OK HTTP status and the
        // source is local, the target counts as unreachable and the result is 0.
        int rst = 0;

        boolean bIsSourceDeviceWebStorage = false;
        if (sourceDevice != null) {
            bIsSourceDeviceWebStorage = sourceDevice.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        }
        // This web-storage check uses this.device, not the targetDevice argument.
        boolean bIsTargetDeviceWebStorage = this.device.hasTransportType(SlinkDeviceTransportType.WEB_STORAGE);

        // Nothing can be checked without a target and an id, so the result is 0.
        if (targetDevice == null || id == null || id.isEmpty()) {
            return rst;
        }

        JSONObject jobjSourceResultJson = null;
        JSONObject jobjTargetResultJson = null;

        String sessionId = null;
        try {
            // The id is URL-encoded before it becomes part of the request path.
            sessionId = URLEncoder.encode(id, "UTF-8");
        } catch (UnsupportedEncodingException ignored) {
            return rst;
        }

        NtsUtils.getInstance();

        // check target device (both available case and not available case
        String strStatus = "null";
        boolean bIsTargetAlived = false;

        // If source or target device is web storage, use the external service URL
        final String urlStr = (bIsSourceDeviceWebStorage || bIsTargetDeviceWebStorage) ?
                // From or To cloud storage
                "api/pCloud/externalService/sessions/" :
                // Local to local
                "api/pCloud/transfer/save/sessions/";

        // When the target is web storage, the source device is asked instead, and it may be null.
        final Device checkDevice = bIsTargetDeviceWebStorage ? sourceDevice : targetDevice;

        if (checkDevice != null) {
            try {
                jobjTargetResultJson = NtsUtils.
                        getWithLongTimeout(checkDevice, urlStr + sessionId);
                // Reached only if the GET returned without an exception; a non-OK HTTP reply
                // leaves the target marked unreachable with no JSON.
                bIsTargetAlived = true;
                // no exception!
            } catch (NonOkHttpResponseException ignored) {
                // nothing
            } catch (IOException ioe) {
                if (logLevel.value() <= Log.INFO) {
                    DebugLog.logInfo("AutoRetry", "checkSessionCanceledByRemote can't connect to target dev");
                }
                // target does not alived now! AutoRetry.
                return 2;
            } catch (JSONException e) {
                e.printStackTrace();
                return rst;
            }
        } else {
            // With no device to ask, the target counts as alive with no session info, so strStatus
            // stays "null".
            bIsTargetAlived = true;
        }

        if (bIsTargetAlived) {
            if (jobjTargetResultJson != null) {
                try {
                    strStatus = jobjTargetResultJson.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return rst;
                }
            } else {
                // Target is alive, but target have no session info
                strStatus = "null";
            }
        }
        if (logLevel.canLog(Log.INFO)) {
            DebugLog.logInfo("AutoRetry", "Check Target Status=" + strStatus);
        }
        if ("COMPLETED".equalsIgnoreCase(strStatus)) {
            // at leat, target is COMPLETED
            rst = 3;
            return rst;
        } else {
            // If the source is absent, local or web storage, only the target's answer counts:
            // unreachable or STOPPED gives 0, anything else gives 1.
            if (sourceDevice == null || sourceDevice.isLocal() || bIsSourceDeviceWebStorage) {
                if (!bIsTargetAlived
                        || "STOPPED".equalsIgnoreCase(strStatus)) {
                    // don't need autorety
                    rst = 0;
                } else {
                    rst = 1;
                }

                return rst;
            }
        }

        // Reached only for a remote source whose target did not report COMPLETED; the source's
        // upload session is checked next.
        try {
            jobjSourceResultJson = NtsUtils.
                    getWithLongTimeout(sourceDevice, "api/pCloud/transfer/upload/sessions/" + sessionId);
        } catch (NonOkHttpResponseException e) {
            return rst;
        } catch (IOException e) {
            e.printStackTrace();
            if (logLevel.value() <= Log.INFO) {
                DebugLog.logInfo("AutoRetry", "checkSessionCanceledByRemote can't connect to source dev");
            }
            return 2;
        } catch (JSONException e) {
            e.printStackTrace();
            return rst;
        }

        strStatus = null;
        try {
            strStatus = jobjSourceResultJson.getString("status");
        } catch (JSONException e) {
            e.printStackTrace();
            return rst;
        }

        if (logLevel.canLog(Log.INFO)) {
            DebugLog.logInfo("AutoRetry", "Check Source Status=" + strStatus);
        }
        // The source's answer decides: COMPLETED gives 3, STOPPED gives 0 and any other status
        // gives 1.
        if ("COMPLETED".equalsIgnoreCase(strStatus)) {
            rst = 3;
        } else if ("STOPPED".equalsIgnoreCase(strStatus)) {
            rst = 0;
        } else {
            return 1;
        }

        return rst;
    }

    /**
     * code 3 checks both the source and this task's device, code 2 checks only this task's device,
     * and any other code returns 0 without a network call.
     */
    protected final int checkAutoRetry(String id, Device sourceDevice, int code) {

        int rst = 0;

        // An empty id, code 3 with no source, or a null device gives 0 before any request.
        if (id == null || id.isEmpty()) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logInfo("AutoRetry", "checkAutoRetry wrong parameter error");
            }
            return rst;
        } else if (sourceDevice == null && code == 3) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logInfo("AutoRetry", "checkAutoRetry wrong parameter error");
            }
            return rst;
        } else if(device == null) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logInfo("AutoRetry", "checkAutoRetry wrong parameter error");
            }
            return rst;
        }

        // Remote checks run only during an auto retry; a normal run always gets 0.
        if(autoRetrying) {
            if (code == 3) {
                // Check with the source device and the target device.
                rst = checkRemoteSessionStatus(id, sourceDevice, device);

            } else if (code == 2) {
                // Check with the target device only.
                rst = checkRemoteSessionStatus(id, null, device);
            }
        }

        if (logLevel.value() <= Log.INFO) {
            DebugLog.logInfo("AutoRetry", "checkAutoRetry ioex duringautoretry=false watcherror=false");
        }

        return rst;

    }

    public final int getSequence() {
        return sequence;
    }

    /**
     * Pre-increment, so the first call returns 1.
     */
    public final int nextSequence() {
        sequence += 1;
        return sequence;
    }

    @Override
    public final String getSessionId() {
        return sessionId;
    }

    public void prepare() {
    }

    /**
     * Called when the manager drops this task from its retry cache for good, so a subclass can
     * remove what an earlier run left behind.
     */
    protected void onStart() {
    }

    public final void setClientAppId(int clientAppId) {
        DebugLog.logVerbose("mfl_FileTransferTask", "::setSlinkPlatformClientAppId() : clientAppId: " + clientAppId);
        this.clientAppId = clientAppId;
    }

    public final int getClientAppId() {
        return this.clientAppId;
    }

    final void markSuspended() {
        suspended = true;
    }

    final boolean isSuspended() {
        return suspended;
    }

    /**
     * Returns the _id of the first row whose _data equals the file's absolute path, or -1 when the
     * cursor is null or empty.
     */
    protected final long queryMediaId(File file, Uri contentUri) {
        String[] projection = new String[]{"_id"};
        ContentResolver resolver = appContext.getContentResolver();
        Cursor cursor = resolver.query(contentUri, projection,
                "_data = ?", new String[]{file.getAbsolutePath()}, null);
        long id = -1;
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            id = cursor.getLong(cursor.getColumnIndex(projection[0]));
            cursor.close();
        } else if (cursor != null) {
            cursor.close();
        }
        return id;
    }

    /**
     * Maps the media type to its table, gets dup_id from the local row when it is 0 and mediaId is
     * positive, then returns source_media_id of the row with that device and dup_id, or null.
     */
    protected final String findSourceMediaId(int deviceId, int mediaType, long dupId, long mediaId) {
        Uri uri = null;
        // Only the media types below have a table; any other type gives null.
        switch (mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                uri = ASPMediaStore.Images.Media.CONTENT_URI;
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                uri = ASPMediaStore.Audio.Media.CONTENT_URI;
                break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                uri = ASPMediaStore.Video.Media.CONTENT_URI;
                break;
            case ASPMediaStore.MediaTypes.DOCUMENT:
                uri = ASPMediaStore.Documents.Media.CONTENT_URI;
                break;
            default:
                return null;
        }
        if (dupId == 0 && mediaId > 0) {
            // Fetch dupId from local to find corresponding remote file.
            ContentResolver cr = appContext.getContentResolver();
            Cursor cursor = cr.query(
                    uri,
                    new String[]{"dup_id"},
                    "_id=?",
                    new String[]{Long.toString(mediaId)},
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dupId = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        // A dup_id of 0 would match unrelated rows, so the lookup stops with null.
        if (dupId == 0) {
            // No reasonable value for query.
            return null;
        }
        // Query for remote file using deviceId and dupId.
        ContentResolver cr = appContext.getContentResolver();
        Cursor cursor = cr.query(
                uri,
                new String[]{"source_media_id"},
                "device_id=? AND dup_id=?",
                new String[]{Integer.toString(deviceId), Long.toString(dupId)},
                null);
        if (cursor == null) {
            return null;
        }
        String realId = null;
        // If several rows match, only the first row's source_media_id is used.
        if (cursor.moveToFirst()) {
            realId = cursor.getString(0);
        }
        cursor.close();
        return realId;
    }
}
