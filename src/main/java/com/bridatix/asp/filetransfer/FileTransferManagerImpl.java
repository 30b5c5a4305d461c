/*
 * Creates, runs and tracks file transfer tasks and the auto-upload sessions handed to it, and
 * reports their outcome through listeners, broadcasts, notifications and a transfer history table.
 * Each create method builds a task for the device pair (download, upload, local copy or
 * three-box), fills it with files, and passes it to startTask, which submits it to an executor and
 * adds it to activeTasks. Every state change of a task goes through onSessionChanged. That method
 * moves finished tasks out of activeTasks and into retryCache or pausedAutoUploads, or writes a
 * history row, then posts notifications and dispatches a FileTransferEvent. A ReentrantLock guards
 * activeTasks, so nested calls such as setTransferPaused into onSessionChanged can take it again.
 * A SharedPreferences flag records whether anything is still active, so a transfer cut short by a
 * restart is reported when the next instance is constructed.
 */
package com.bridatix.asp.filetransfer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.filebrowser.FileBrowserManager;
import com.bridatix.asp.datamodel.filebrowser.FileProviderFactory;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.dws.handlers.SaveFileSession;
import com.bridatix.asp.ui.FileTransferListActivity;
import com.bridatix.asp.util.MediaSetQuery;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.storage.StorageHelper;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferManagerImpl implements FileTransferManager, FileTransferListener2 {
    private static final Logger logger = LoggerFactory.getLogger(FileTransferManagerImpl.class);

    final Context appContext;
    /**
     * Not read by any method of this class.
     */
    private final int maxConcurrentTransfers = 2;
    /**
     * Used as the notification id for the per-session notifications in addSession. The tag carries
     * the session id, so each session still gets its own slot.
     */
    private final int priorityLevel = 3;
    /**
     * Subdirectory of the storage cache that every DownloadTask created here receives, and that
     * reset() empties.
     */
    private final File cacheDir;
    /**
     * Tasks without transferImmediately are queued on this single thread, so they run one after
     * another in submission order.
     */
    private final ExecutorService singleTransferExecutor = Executors.newSingleThreadExecutor();
    /**
     * Tasks with transferImmediately get a pooled thread and start at once, alongside whatever the
     * single executor is running.
     */
    private final ExecutorService cachedTransferExecutor = Executors.newCachedThreadPool();
    /**
     * Single thread that performs the history inserts from onSessionChanged, so the
     * content-provider write happens outside the lock and rows are inserted in the order they were
     * queued.
     */
    private final ExecutorService recordExecutor = Executors.newSingleThreadExecutor();
    /**
     * Map used as a concurrent set: key and value are the same listener. Adding a listener twice
     * keeps one entry.
     */
    private final ConcurrentMap<FileTransferListener, FileTransferListener> listeners = new ConcurrentHashMap<FileTransferListener, FileTransferListener>();

    /**
     * Guards activeTasks. It is reentrant because locked methods call each other, for example
     * cancelAll into setTransferPaused into onSessionChanged.
     */
    private final Lock lock = new ReentrantLock();

    // map of canceled task which can be retried
    private final LruCache<String, FileTransferTask> retryCache = new LruCache<String, FileTransferTask>(10) {
        @Override
        protected final void entryRemoved(boolean evicted, String key, FileTransferTask oldValue, final FileTransferTask newValue) {
            FileTransferTask task = oldValue;

            if (evicted) {
                task.onStart();
            }
        }
    };

    private final LruCache<String, SaveFileSession> autoUploadCache = new LruCache<String, SaveFileSession>(20) {
        @Override
        protected final void entryRemoved(boolean evicted, String key, SaveFileSession oldValue, final SaveFileSession newValue) {
            SaveFileSession handler = oldValue;
            handler.deleteFile();
        }
    };

    /**
     * Receives sessions from moveToCompleted and is read by findHandler. It has no removal
     * callback, so evicting past 20 entries just drops the reference.
     */
    private final LruCache<String, SaveFileSession> completedAutoUploadCache = new LruCache<String, SaveFileSession>(20);

    /**
     * Written only in onSessionChanged, with value 0, for aborted tasks that are not transfer
     * controllers. It holds at most 10 session ids.
     */
    private final LruCache<String, Integer> transferCompletedFlags = new LruCache<String, Integer>(10);


    // auto-upload tasks that ended with an error
    private final LruCache<String, FileTransferTask> pausedAutoUploads = new LruCache<String, FileTransferTask>(10);

    /**
     * Tasks that startTask has submitted and that onSessionChanged, setPaused or setTransferPaused
     * have not yet removed.
     */
    private final Set<FileTransferTask> activeTasks = new HashSet<FileTransferTask>();
    /**
     * Bound to the main looper, so AutoUploadNotifier always runs on the main thread, whichever
     * thread scheduled it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Records every tag/id pair this class posts. When the queue overflows, the oldest pair is
     * cancelled in the NotificationManager before the new one is shown.
     */
    private final NotificationQueue<NotificationKey> notificationQueue = new NotificationQueue<NotificationKey>();
    private BroadcastReceiver cancelReceiver;
    private BroadcastReceiver retryReceiver;

    /**
     * Last auto-upload notification built by showAutoUploadNotification. AutoUploadNotifier posts
     * whatever is stored here when it runs, so a newer build replaces one still waiting on the
     * delay.
     */
    private Notification pendingNotification;
    private final AutoUploadNotifier autoUploadNotifier = new AutoUploadNotifier();
    /**
     * Static, so the counts are shared by every instance. They accumulate completed auto-uploads
     * for the summary title until AutoUploadNotifier resets them.
     */
    private static AtomicInteger completedCount = new AtomicInteger(0);
    /**
     * Cancelled counterpart of completedCount. It is reset by AutoUploadNotifier at the same time.
     */
    private static AtomicInteger canceledCount = new AtomicInteger(0);
    /**
     * Completed and cancelled auto-upload summaries wait this long, 60000 ms, before they are
     * shown. Another result within that time restarts the wait.
     */
    private static final long autoUploadNotifyDelayMillis = TimeUnit.MINUTES.toMillis(1);

    /**
     * Registers the local cancel and retry receivers, then checks for a transfer left in progress
     * by an earlier run. Both receivers stay registered for as long as the application context
     * lives, because nothing here unregisters them.
     */
    public FileTransferManagerImpl(Context appContext) {
        this.appContext = appContext;
        this.cacheDir = new File(StorageHelper.getCacheDir(this.appContext), "filetransfer_cache");
        // The boolean result is ignored. If the directory cannot be created, later DownloadTasks
        // still receive this path.
        this.cacheDir.mkdirs();
        IntentFilter filter = new IntentFilter();
        // setPaused sends this action once for each auto-upload session. Other components may send
        // it too, with a sessionId extra.
        filter.addAction("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
        cancelReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String sessionId = extras.getString("sessionId");
                    // The extra defaults to false, so a sender that leaves it out gets
                    // cancel(false) on the matching task.
                    boolean isDeleteSessionAfterCancel = extras.getBoolean("isDeleteSessionAfterCancel", false);
                    // Both receivers are registered through LocalBroadcastManager, so they run on
                    // the main thread and take the lock from there.
                    FileTransferManagerImpl.this.setTransferPaused(sessionId, isDeleteSessionAfterCancel);
                }
            }
        };
        LocalBroadcastManager.getInstance(appContext).registerReceiver(cancelReceiver, filter);
        filter = new IntentFilter();
        filter.addAction("com.bridatix.asp.filetransfer.FileTransferManager.RETRY");
        retryReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String sessionId = extras.getString("sessionId");
                    // Plain transfers are retried from retryCache through createTransfer.
                    // Auto-uploads only leave pausedAutoUploads and announce the retry, through
                    // retryAutoUpload.
                    if (!extras.getBoolean("isAutoUpload", false)) {
                        FileTransferManagerImpl.this.createTransfer(sessionId);
                    } else {
                        FileTransferManagerImpl.this.retryAutoUpload(sessionId);
                    }
                }
            }
        };
        LocalBroadcastManager.getInstance(appContext).registerReceiver(retryReceiver, filter);
        // a transfer was still marked as in progress from a previous run
        SharedPreferences prefs = appContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        // The flag is still true only if persistTransferState last saw isActive() as true and the
        // process never wrote false afterwards.
        if (prefs.getBoolean("fileTransferInProgress", false)) {
            NotificationManager notificationManager = (NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(this.appContext);
            builder.setSmallIcon(R.drawable.platform_transfer)
                    .setTicker(this.appContext.getResources().getString(R.string.transfer_error_title_msg))
                    .setContentTitle(this.appContext.getResources().getString(R.string.transfer_error_title_msg))
                    .setContentText(this.appContext.getResources().getString(R.string.previous_transfer_error_msg))
                    .setAutoCancel(true);
            Notification notification = builder.build();

            // Same tag/id pair that startTask cancels, so this error notice disappears once any
            // new task starts.
            String TRANSFER_NOTIFICATION_TAG = FileTransferManagerImpl.class.getName();
            int TRANSFER_NOTIFICATION_ID = 1;
            // Goes through the bounded queue like every other notification, so a key pushed out of
            // the queue is cancelled before this one is posted.
            NotificationKey notificationKey = this.notificationQueue
                    .addLimited(this.new NotificationKey(TRANSFER_NOTIFICATION_TAG,
                            TRANSFER_NOTIFICATION_ID));
            if (notificationKey != null) {
                notificationManager.cancel(notificationKey.getTag(), notificationKey.getId());
            }
            notificationManager.notify(TRANSFER_NOTIFICATION_TAG, TRANSFER_NOTIFICATION_ID, notification);

            // At this point activeTasks, retryCache and autoUploadCache are still empty, so
            // isActive() returns false and the flag is written back as false.
            this.persistTransferState();
            // Starts the service unconditionally, unlike ensureServiceRunning.
            this.startTransferService();
        }
    }

    @Override
    public final void reset() {
        // Deletes the contents of cacheDir and keeps the directory. Both exception types are
        // logged and swallowed, so reset() never throws for them.
        try {
            FileUtils.cleanDirectory(this.cacheDir);
        } catch (IOException e) {
            logger.warn("Trouble cleaning up cache directory {}", this.cacheDir, e);
        } catch (IllegalArgumentException e) {
            logger.warn("Trouble cleaning up cache directory {}", this.cacheDir, e);
        }
    }

    @Override
    public final void addListener(FileTransferListener listener) {
        // The listener itself is the key, so the listener's own equals and hashCode decide what
        // counts as a duplicate.
        listeners.put(listener, listener);
    }

    @Override
    public final void removeListener(FileTransferListener listener) {
        listeners.remove(listener);
    }

    /**
     * Cancels retry-pending tasks held in retryCache. Tasks in activeTasks are never touched here.
     * The three arguments narrow the match: a null transferId accepts any session.
     */
    private void cancelMatching(String transferId, Device device, String mediafileId) {
        // Does nothing while ASPApplication.appState is zero or below.
        if (ASPApplication.appState <= 0) {
            return;
        }
        // Iterates over a snapshot because matching tasks are removed from retryCache inside the
        // loop.
        Map<String, FileTransferTask> map = retryCache.snapshot();
        Collection<FileTransferTask> values = map.values();
        boolean bMatch;
        for (FileTransferTask task : values) {
            // Only tasks that are waiting to retry can match. Other cached tasks stay in
            // retryCache for a manual retry through createTransfer.
            if (!task.isRetryPending()) {
                continue;
            }
            bMatch = false;
            // No device and no media id matches every task. A device alone matches a download task
            // on any of its devices, otherwise only its target. A device plus media id matches
            // "deviceId.mediafileId" in getTransferIds(). A media id without a device never
            // matches.
            if (device == null && mediafileId == null) {
                bMatch = true;
            } else if (device != null && mediafileId == null) {
                bMatch = task.isDownload() ? task.getDevices().contains(device) : device.equals(task.getDevice());
            } else if (device != null && mediafileId != null) {
                String deviceMediaId = device.getId() + "." + mediafileId;
                if (task.getTransferIds().contains(deviceMediaId)) {
                    bMatch = true;
                    logger.debug("::cancelMediaForDevice: FOUND: {}, {}", deviceMediaId, task);
                }
            }
            if (bMatch && (transferId == null || task.getSessionId().equals(transferId))) {
                // The task is removed before cancel(true). remove() passes evicted=false, so the
                // cache callback does not call onStart() on it.
                retryCache.remove(task.getSessionId());
                logger.info("::cancelAll-SysDBGTest-cancel task for session id=" + task.getSessionId());
                task.cancel(true);
            }
        }
    }

    @Override
    public final void setPaused(boolean paused) {
        lock.lock();
        try {
            // The loop iterates over a copy because it removes entries from activeTasks.
            Set<FileTransferTask> activeCopy = new HashSet<FileTransferTask>(activeTasks);
            for (FileTransferTask transferTask : activeCopy) {
                transferTask.cancel(paused);
                if (paused) {
                    activeTasks.remove(transferTask);
                }
            }
            // Also cancels every retry-pending task in retryCache, whatever its device.
            cancelMatching(null, null, null);
            Map<String, SaveFileSession> map= autoUploadCache.snapshot();
            Collection<SaveFileSession> values = map.values();
            for(SaveFileSession s: values){
                // The CANCELED broadcasts are delivered later on the main thread. The receiver
                // then calls setTransferPaused(sessionId, paused) for each auto-upload session,
                // after this lock has been released.
                Intent intent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
                intent.putExtra("sessionId", s.getSessionId());
                intent.putExtra("isDeleteSessionAfterCancel", paused);
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void onDeviceChanged(Device device) {
        if (device != null) {
            if (device.isLocal()) {
                setPaused(false);
            } else {
                lock.lock();
                try {
                    Set<FileTransferTask> activeCopy = new HashSet<FileTransferTask>(activeTasks);
                    for (FileTransferTask transferTask : activeCopy) {
                        if (transferTask.isDownload() ? transferTask.getDevices().contains(device) : device.equals(transferTask.getDevice())) {
                            // setTransferPaused takes the lock again, which the ReentrantLock
                            // allows. It then removes any retry entry with the same session id.
                            setTransferPaused(transferTask.getSessionId(), false);
                        }
                    }
                    cancelMatching(null,device, null);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    @Override
    public final void updateDeviceName(Device device, String mediafileId) {
        String deviceMediaId = device.getId() + "." + mediafileId;
        lock.lock();
        try {
            Set<FileTransferTask> activeCopy = new HashSet<FileTransferTask>(activeTasks);
            for (FileTransferTask transferTask : activeCopy) {
                if (transferTask.getTransferIds().contains(deviceMediaId)) {
                    logger.debug("::cancelMediaForDevice: FOUND: {}, {}", deviceMediaId, transferTask);
                    setTransferPaused(transferTask.getSessionId(), false);
                    // Returning inside try still runs finally, so the lock is released. The trace
                    // line below is logged only when no active task matched.
                    return;
                }
            }
            cancelMatching(null, device, mediafileId);
        } finally {
            lock.unlock();
        }
        logger.trace("::cancelMediaForDevice: NOT FOUND: {}", deviceMediaId);
    }

    @Override
    public final void setTransferPaused(String transferId, boolean cancelled) {
        lock.lock();
        try {
            FileTransferTask found = null;
            for (FileTransferTask transferTask : this.activeTasks) {
                if (transferTask.getSessionId().equals(transferId)) {
                    found = transferTask;
                    break;
                }
            }
            if (found != null) {
                found.cancel(cancelled);
                // A task that is no longer running or active will not report a further change, so
                // onSessionChanged is called here to record its final state. That call re-enters
                // the lock.
                if (!found.isRunning() && !found.isActive()) {
                    onSessionChanged(found);
                }
            }
            if (found != null && found.isAutoUpload()) {
                // autoupload can not be retried. don't match that
            } else {
                cancelMatching(transferId, null, null);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final void cancelAll() {
        // Besides pausing active auto-uploads, cancels every auto-upload left in pausedAutoUploads
        // and empties that cache. Non-auto-upload tasks and retryCache are left as they are.
        lock.lock();
        try {
            Set<FileTransferTask> activeCopy = new HashSet<FileTransferTask>(activeTasks);
            for (FileTransferTask transferTask : activeCopy) {
                // Only auto-upload tasks are paused here; other active transfers keep running.
                if(transferTask.isAutoUpload()){
                    setTransferPaused(transferTask.getSessionId(), false);
                }
            }
            // A snapshot is used so the cache is not changed while cancel(false) runs on each
            // task.
            Map<String, FileTransferTask> map = pausedAutoUploads.snapshot();
            Collection<FileTransferTask> values = map.values();
            for (FileTransferTask task : values) {
                if(task.isAutoUpload()){
                    task.cancel(false);
                }
            }
            // pausedAutoUploads has no removal callback, so evictAll() only drops the references.
            pausedAutoUploads.evictAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final FileTransferTask createTransfer(String transferId) {
        FileTransferTask task;
        lock.lock();
        try {
            // Removing the task before reset() and startTask() keeps it out of retryCache while it
            // runs again. onSessionChanged puts it back if it fails again.
            task = retryCache.remove(transferId);
            if (task != null) {
                task.reset();
                logger.debug("::retry: transferId: {}, {}, retryCache.size: {}", transferId, task, retryCache.size());
                startTask(task);
            } else {
                logger.warn("::retry: unknown transferId: {}, retryCache.size: {}", transferId, retryCache.size());
            }
        } finally {
            lock.unlock();
        }
        return task;
    }

    @Override
    public final void dispatchEvent(FileTransferEvent event) {
        for (FileTransferListener listener : listeners.keySet()) {
            listener.onTransferEvent(event);
        }
    }

    @Override
    public final void onSessionChanged(FileTransferTask task) {
        boolean bAutoRetryAvailable = false;
        // A suspended, non-running task that is not an auto-upload goes through setTransferPaused.
        // That cancels it and, if it is also not active, re-enters this method before the code
        // below runs.
        if (!task.isRunning() && task.isSuspended() && !task.isAutoUpload()) {
            setTransferPaused(task.getSessionId(), false);
        }
        if (!task.isRunning()) {
            lock.lock();
            try {
                activeTasks.remove(task);
                // Not running, stopped and not aborted is the ERROR state of getTransferState.
                // Auto-upload tasks go to pausedAutoUploads and transfer-controller tasks go to
                // retryCache; neither gets a history row here.
                if (task.isStopped() && !task.isAborted()) {
                    if (task.isAutoUpload()) {
                        pausedAutoUploads.put(task.getSessionId(), task);
                        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.AUTO_UPLOAD_STATE_CHANGED");
                        appContext.sendBroadcast(intent);
                        if(!task.isStatusHiddenWhenSkipped()){
                            FileTransferSession fileTransferSession = (FileTransferSession) task;
                            showAutoUploadNotification(fileTransferSession);
                        }
                    } else if (task.isTransferController()) {
                        retryCache.put(task.getSessionId(), task);
                        bAutoRetryAvailable = task.canAutoRetry();
                        logger.info("SysDBGTest::bAutoRetryAvailable=" + bAutoRetryAvailable);
                    }
                } else if (!task.isTransferFlag() && !task.isStatusHiddenWhenSkipped()) {
                    // A cancelled task is only flagged: no history row is written and its
                    // notification is still sent below.
                    if (task.isCancelled()) {
                        task.setTransferFlag();
                    } else {
                        final ContentValues values = new ContentValues();
                        if (task.isAborted()) {
                            ASPMediaStore.FileTransferState.CANCELLED.toContentValues(values);
                        } else {
                            ASPMediaStore.FileTransferState.COMPLETE.toContentValues(values);
                        }
                        values.put("uuid", task.getSessionId());
                        values.put("createdTime", task.getStartTime());
                        values.put("endTime", System.currentTimeMillis());
                        long sourceDeviceId;
                        Set<Device> sourceDeviceSet = task.getDevices();
                        // Two or more source devices store -98, exactly one stores that device's
                        // id, for example 5, and none stores 0.
                        if (sourceDeviceSet.size() > 1) {
                            sourceDeviceId = -98L;
                        } else if (sourceDeviceSet.size() == 1) {
                            sourceDeviceId = sourceDeviceSet.iterator().next().getId();
                        } else {
                            sourceDeviceId = 0L;
                        }
                        values.put("sourceDeviceId", sourceDeviceId);
                        values.put("targetDeviceId", task.getDevice().getId());
                        values.put("transferSize", task.getTotalBytes());
                        values.put("firstFileName", task.getLabel());
                        values.put("numFiles", task.getTotalCount());
                        values.put("transferarchive", task.isAutoUpload() ? 1 : 0);
                        values.put("numFilesSkipped", task.getSkippedCount());
                        values.put("currentTransferSize", task.getTotalBytesSent());
                        // The row is built under the lock but inserted later on recordExecutor.
                        // values is final and is not touched again after this point.
                        recordExecutor.execute(new Runnable() {
                            @Override
                            public final void run() {
                                appContext.getContentResolver().insert(ASPMediaStore.FileTransferSessions.CONTENT_URI, values);
                            }
                        });

                        // The flag is set right after queueing the insert, so a second call for
                        // the same finished task finds isTransferFlag() true and skips the row.
                        task.setTransferFlag();

                        if (task.isAutoUpload() && !task.isAborted()) {
                            logger.debug("writeCompletedTaskRecord: isAutoUpload");
                        }
                    }
                    if (task.isAutoUpload()) {
                        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.AUTO_UPLOAD_STATE_CHANGED");
                        if (task.isAborted()) {
                            // Tells listeners of the state-changed broadcast that the auto-upload
                            // ended by abort rather than by completion.
                            intent.putExtra("pressedCancelButton", true);
                        }
                        appContext.sendBroadcast(intent);
                        if(!task.isStatusHiddenWhenSkipped()){
                            FileTransferSession fileTransferSession = (FileTransferSession) task;
                            showAutoUploadNotification(fileTransferSession);
                        }
                    }
                }
                // The in-progress flag and the service are left alone while an automatic retry is
                // pending, or when the task is hidden as skipped.
                if(!bAutoRetryAvailable && !task.isStatusHiddenWhenSkipped()){
                    persistTransferState();
                    ensureServiceRunning(task.isAutoUpload());
                }
            } finally {
                lock.unlock();
            }
            // This runs after the lock is released, so the completion broadcast and the
            // notification are sent without holding it.
            if (!bAutoRetryAvailable) {

                Intent intent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETED");
                // Only the target device id travels with the TRANSFER_COMPLETED broadcast.
                intent.putExtra("com.bridatix.asp.filetransfer.FileTransferManager.TRANSFER_COMPLETE_DEVICE_ID", task.getDevice().getId());
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
                if (!task.isStatusHiddenWhenSkipped() && !task.isAutoUpload()) {
                    addSession((FileTransferSession) task);
                }

                if (!task.isTransferController() && task.isAborted()) {
                    final String sessionId = task.getSessionId();
                    transferCompletedFlags.put(sessionId, 0);
                }
            } else {
                // The task has already been put into retryCache above. No completion broadcast or
                // listener event is sent for it now.
                task.scheduleAutoRetry();
            }
        }else{
            // Only the first running report of a visible task passes this check, because
            // setReady() flips isReady(). Later progress reports skip the service start and the
            // notification.
            if(!task.isReady() && !task.isStatusHiddenWhenSkipped()){
                task.setReady();
                ensureServiceRunning(task.isAutoUpload());
                // On KITKAT the service is still started, but no notification is posted from here.
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                    if(task.isAutoUpload()){
                        showAutoUploadNotification((FileTransferSession)task);
                    }else{
                        addSession((FileTransferSession)task);
                    }
                }
            }
        }
        // The event always carries true in the fourteenth position and false in the fifteenth,
        // whatever the task's state.
        if (!bAutoRetryAvailable) {
            dispatchEvent(new FileTransferEvent(task.getSessionId(), task.getTotalCount(),
                    task.getTotalBytes(), task.getTotalBytesSent(), task.getPercent(),
                    task.isRunning(), task.isStopped(), task.isAborted(), task.isDownload(),
                    task.getFiles(), task.isAutoUpload(), task.isStorageFull(),
                    task.isFileTooLarge(), true, false, task.isActive(),
                    task.isTargetOffline()));
        }

    }

    @Override
    public final void addSession(FileTransferSession result) {
        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        
        Intent intent = new Intent(appContext, FileTransferListActivity.class);
        intent.putExtra("isAutoUpload", result.isAutoUpload());
        intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", result.isThemeEnabled());
        // The request code is the intent's hashCode. FLAG_UPDATE_CURRENT rewrites the extras of an
        // existing PendingIntent that matches, instead of creating another.
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, intent.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ASPMediaStore.FileTransferState state = getTransferState(result);
        boolean isTransferCompleted = false;
        int titleMsgRes;
        int contentMsgRes;
        switch (state) {
        // A running task gets the completed string in both title and content. Only the title
        // number (current index of total) shows that it is still in progress.
        case PENDING:
        case IN_PROGRESS:
            titleMsgRes = R.string.file_transfer_completed;
            contentMsgRes = R.string.file_transfer_completed;
            break;
        case COMPLETE:
            // When getSkippedCount() equals getTotalCount(), e.g. 5 and 5, the content reads as
            // skipped.
            if (result.getTotalCount() == result.getSkippedCount()) {
                contentMsgRes = R.string.transfer_skipped;
            } else {
                contentMsgRes = R.string.file_transfer_completed;
            }
            isTransferCompleted = true;
            titleMsgRes = R.string.file_transfer_completed;
            break;
        case CANCELLED:
            titleMsgRes = R.string.quickpanel_transfer_cancel;
            contentMsgRes = R.string.quickpanel_transfer_cancel;
            break;
        case ERROR:
            titleMsgRes = R.string.transfer_error_title_msg;
            contentMsgRes = R.string.transfer_error;
            break;
        // getTransferState only returns the four states handled above, so this throw is reached
        // only if it gains a new result.
        default:
            throw new IllegalStateException(
                    "Expected task to be complete, but it was: " + state.name());
        }

        if (isNotificationNeeded(result, state)) {
            ensureServiceRunning(result.isAutoUpload());
            String fileName = result.getLabel();
            // Finished transfers show the total, e.g. 5 of 5; running ones show getCurrentFileIndex() of
            // the total.
            int smallInfoTxt = isTransferCompleted ? result.getTotalCount()
                    : result.getCurrentFileIndex();
            String titleStr = UiUtils.getTransferNotificationTitle(smallInfoTxt, result.getTotalCount(), false);
            logger.info("sendTaskCompletedNotification: fileTransfer " + state.name());

            Resources resources = appContext.getResources();
            String ticker = resources.getString(titleMsgRes);
            String contentText = resources.getString(contentMsgRes);
            Notification.Builder builder = new Notification.Builder(appContext);
            builder.setTicker(ticker);
            builder.setContentTitle(titleStr);
            builder.setContentText(contentText);
            builder.setSmallIcon(R.drawable.platform_transfer);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            Notification n;
            // Devices before Jelly Bean lack setPriority and build(), so they fall back to
            // getNotification().
            if (UiUtils.isJellyBeanOrLater()) {
                builder.setPriority(Notification.PRIORITY_MAX);
                n = builder.build();
            } else {
                n = builder.getNotification();
            }
            // Appending the session id gives each session its own notification. A later call for
            // the same session replaces it, because tag and id are the same.
            String tag = "com.bridatix.asp.filetransfer.FileTransferManagerImpl.TRANSFER_NOTIFICATION_TAG" + result.getSessionId();
            NotificationKey notificationKey = this.notificationQueue
                    .addLimited(this.new NotificationKey(tag, priorityLevel));
            if (notificationKey != null) {
                notificationManager.cancel(notificationKey.getTag(), notificationKey.getId());
            }
            notificationManager.notify(tag, priorityLevel, n);
        }
    }

    /**
     * Builds the auto-upload summary and hands it to AutoUploadNotifier instead of posting it
     * directly. The title counts completed uploads against all results since the last reset.
     */
    private void showAutoUploadNotification(FileTransferSession result) {
        Intent intent = new Intent(appContext, FileTransferListActivity.class);
        intent.putExtra("isAutoUpload", result.isAutoUpload());
        intent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", result.isThemeEnabled());
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, intent.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        int tickerTextMsgRes = R.string.file_transfer_completed;
        ASPMediaStore.FileTransferState state = getTransferState(result);
        boolean isTransferCompleted = false;
        boolean isTransferCanceled = false;
        int contentMsgRes;
        switch (state) {
        case PENDING:
        case IN_PROGRESS:
            // A running auto-upload never gets a notification. A running plain transfer falls
            // through with the completed string.
            if (result.isAutoUpload()) {
                return;
            }
            contentMsgRes = R.string.file_transfer_completed;
            break;
        case COMPLETE:
            isTransferCompleted = true;
            tickerTextMsgRes = R.string.auto_uploading_completed;
            contentMsgRes = R.string.auto_uploading_completed;
            break;
        case CANCELLED:
            // The cancelled case reuses the completed strings. It differs from COMPLETE only in
            // which counter it increments.
            isTransferCanceled = true;
            tickerTextMsgRes = R.string.auto_uploading_completed;
            contentMsgRes = R.string.auto_uploading_completed;
            break;
        case ERROR:
            tickerTextMsgRes = R.string.auto_uploading_error;
            contentMsgRes = R.string.auto_uploading_error;
            break;
        default:
            throw new IllegalStateException(
                    "Expected task to be complete, but it was: " + state.name());
        }
        if (isNotificationNeeded(result, state)) {
            ensureServiceRunning(result.isAutoUpload());

            // Each COMPLETE result raises completedCount and each CANCELLED result raises
            // canceledCount. ERROR and the running states only read them.
            int smallInfoTxt;
            if (isTransferCompleted) {
                smallInfoTxt = completedCount.incrementAndGet();
            } else {
                smallInfoTxt = completedCount.get();
            }

            int canceledInfoTxt;
            if (isTransferCanceled) {
                canceledInfoTxt = canceledCount.incrementAndGet();
            } else {
                canceledInfoTxt = canceledCount.get();
            }

            int totalCount;
            // An error result is not in either counter, so it adds 1 to the total. With 2
            // completed and 1 cancelled, an ERROR gives "2 of 4", while another COMPLETE gives "3
            // of 4".
            if (!isTransferCompleted && !isTransferCanceled) {
                totalCount = smallInfoTxt + canceledInfoTxt + 1;
            } else {
                totalCount = smallInfoTxt + canceledInfoTxt;
            }

            String fileName = result.getLabel();
            String titleStr = UiUtils.getTransferNotificationTitle(smallInfoTxt, totalCount, false);

            logger.info("sendTaskCompletedNotification: autoUpload " + state.name());
            Resources resources = appContext.getResources();
            String ticker = resources.getString(tickerTextMsgRes);
            String contentText = resources.getString(contentMsgRes);
            Notification.Builder builder = new Notification.Builder(appContext);
            builder.setTicker(ticker);
            builder.setContentTitle(titleStr);
            builder.setContentText(contentText);
            builder.setSmallIcon(R.drawable.platform_transfer);
            builder.setContentIntent(contentIntent);
            builder.setOngoing(false);
            builder.setAutoCancel(true);
            Notification n;
            if (UiUtils.isJellyBeanOrLater()) {
                builder.setPriority(Notification.PRIORITY_MAX);
                n = builder.build();
            } else {
                n = builder.getNotification();
            }

            pendingNotification = n;
            // Cancelling the queued notifier before rescheduling means a burst of results produces
            // a single post, carrying the newest pendingNotification and flags.
            this.mainHandler.removeCallbacks(this.autoUploadNotifier);
            autoUploadNotifier.setCompleted(isTransferCompleted);
            autoUploadNotifier.setCanceled(isTransferCanceled);

            // don't use delay for status other than Completed and Canceled
            if (isTransferCompleted || isTransferCanceled) {
                this.mainHandler.postDelayed(this.autoUploadNotifier, autoUploadNotifyDelayMillis);
            } else {
                this.mainHandler.post(this.autoUploadNotifier);
            }

        }
    }

    private static boolean isNotificationNeeded(FileTransferSession result, ASPMediaStore.FileTransferState state) {
        // For PENDING and IN_PROGRESS the last clause reduces to getTotalCount() != 1 &&
        // getCurrentFileIndex() != 0, because totalCount == 1 cannot hold beside != 1. E.g. 4 files at
        // progress 0 gives false and at progress 1 gives true. A single-file transfer notifies
        // only once it reaches a final state.
        return state.equals(ASPMediaStore.FileTransferState.COMPLETE)
                || state.equals(ASPMediaStore.FileTransferState.CANCELLED)
                || state.equals(ASPMediaStore.FileTransferState.ERROR)
                || (result.getTotalCount() != 1 && (result.getCurrentFileIndex() != 0 || result.getTotalCount() == 1));
    }

    /**
     * Mapping as coded: running and active gives PENDING, running and not active gives
     * IN_PROGRESS. Once not running, isAborted() gives CANCELLED, else isStopped() gives ERROR,
     * else COMPLETE. onSessionChanged and both notification switches branch on this same mapping.
     */
    private static ASPMediaStore.FileTransferState getTransferState(FileTransferSession session) {
        if (session.isRunning()) {
            return session.isActive() ? ASPMediaStore.FileTransferState.PENDING :
                    ASPMediaStore.FileTransferState.IN_PROGRESS;
        } else {
            return session.isAborted() ? ASPMediaStore.FileTransferState.CANCELLED :
                    session.isStopped() ? ASPMediaStore.FileTransferState.ERROR :
                            ASPMediaStore.FileTransferState.COMPLETE;
        }
    }

    @Override
    public void bytesTransferred(long bytesTransferred) {
        // do nothing
    }


    /**
     * Common start path for new and retried tasks. It begins the task, reports the change, submits
     * it to an executor, tracks it, and refreshes the persisted flag. The whole sequence runs
     * under the lock.
     */
    private void startTask(FileTransferTask task) {
        final NotificationManager notificationManager = (NotificationManager) this.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // dismiss the "previous transfer error" notification
        notificationManager.cancel(FileTransferManagerImpl.class.getName(), 1);
        lock.lock();
        try {
            task.beginTransfer();

            // Runs before the task is added to activeTasks. A task already not running at this
            // point is therefore finalized, and then still added below.
            onSessionChanged(task);

            // transferImmediately chooses between the shared cached pool and the single queued
            // thread.
            Future<?> future =
                    task.getOptions().transferImmediately ? cachedTransferExecutor.submit(task) : singleTransferExecutor.submit(task);

            task.setFuture(future);
            activeTasks.add(task);
            // The task was just added to activeTasks, so isActive() is true and the in-progress
            // flag is written as true if it was false.
            persistTransferState();

            // skipped has no notification
            if (!task.isStatusHiddenWhenSkipped()) {
                // Marking the task ready here means the first running report in onSessionChanged
                // finds isReady() true and skips its own setup.
                task.setReady();
                ensureServiceRunning(task.isAutoUpload());
            }
            // A new auto-upload task drops any queued auto-upload summary. The counters keep their
            // values.
            if(task.isAutoUpload()){
                mainHandler.removeCallbacks(this.autoUploadNotifier);
            }
        } finally {
            lock.unlock();
        }
    }

    private void startTransferService() {
        // Always sends startService, even for auto-uploads, which ensureServiceRunning would skip.
        appContext.startService(new Intent(appContext.getApplicationContext(), FileTransferService.class));
    }

    /**
     * Starts the service only when the argument is false. Callers pass isAutoUpload(), so auto-upload
     * tasks never start it through here.
     */
    private void ensureServiceRunning(boolean isController) {
        if (!isController) {
            appContext.startService(new Intent(appContext.getApplicationContext(), FileTransferService.class));
        }
    }

    @Override
    public final FileTransferTask createTransferFromCursor(Cursor targetUriCursor,
            Device sourceDevice, Device targetDevice, SlinkFileTransferUtils.TransferOptions options) {
        logger.trace("Enter ::transferAll(cursor, sourceDevice:{}, targetDevice:{}, options, isController:{})", sourceDevice, targetDevice, false);
        logger.trace("Enter ::transferAll(cursor, sourceDevice:{}, targetDevice:{}, onScanCompletedListener, options,isController:{})",
                sourceDevice, targetDevice, false);

        if (targetUriCursor.getCount() == 0) {
            throw new IllegalArgumentException(targetUriCursor + " is empty");
        }

        FileTransferTask task = createTask(sourceDevice, targetDevice, options);

        // moveToFirst() returning false after a non-zero count means no row is added, but the task
        // is still started.
        if (targetUriCursor.moveToFirst()) {
            do {
                task.addFromCursor(targetUriCursor, true);
            } while (targetUriCursor.moveToNext());
        }

        startTask(task);

        return task;
    }

    /**
     * Chooses the task class from which side is local: both local, only target local (download),
     * only source local (upload), or neither (three-box). The first setTransferType flag is false
     * on every path here and true on every path of createMediaSetTask.
     */
    private FileTransferTask createTask(Device sourceDevice, Device targetDevice, SlinkFileTransferUtils.TransferOptions options) {
        logger.trace("Enter ::buildFileTransferTask(sourceDevice:{}, targetDevice:{}, onScanCompletedListener, options, bIsController:{})",
                sourceDevice, targetDevice, false);
        FileTransferTask task;
        if (targetDevice.isLocal() && sourceDevice.isLocal()) {
            task = new LocalFileTransferTask(appContext, targetDevice, this, options);
        } else if (targetDevice.isLocal()) {
            // The download is created without a scan listener. The target device is not passed in,
            // because the local device is the target.
            task = new DownloadTask(appContext, this, null, cacheDir, options);
            task.setTransferType(false, true, false);
        } else if (sourceDevice.isLocal()) {
            task = new UploadTask(appContext, targetDevice, this, options);
            // Upload and three-box tasks are set to release their device when they finish.
            // Downloads and local copies are not.
            task.setReleaseDeviceOnFinish();
            task.setTransferType(false, false, false);
        } else {
            task = new ThreeBoxFileTransfer(appContext, targetDevice, this, options);
            task.setReleaseDeviceOnFinish();
            task.setTransferType(false, false, true);
        }
        return task;
    }

    @Override
    public final FileTransferTask createTransferFromItems(
            List<StorageGatewayFileInfo> storageGatewayFileInfoList,
            Device sourceDevice, SlinkFileTransferUtils.TransferOptions options) {
        logger.trace("Enter ::downloadCloudFiles(storageGatewayFileInfos, sourceDevice, options)");

        DownloadTask task = new DownloadTask(appContext, this, null, cacheDir, options);

        for (StorageGatewayFileInfo storageGatewayFileInfo : storageGatewayFileInfoList) {
            task.addStorageTask(storageGatewayFileInfo, sourceDevice);
        }

        startTask(task);

        return task;
    }

    @Override
    public final void sendMediaSet(SlinkMediaSet mediaSet, SlinkFileTransferUtils.TransferOptions options) {
        logger.trace("Enter ::download(mediaSet, options)");
        sendMediaSetToDevice(mediaSet, DeviceDataModel.getInstance().getLocalDevice(), options);
    }

    @Override
    public final FileTransferTask createTransferFromMediaSet(
            SlinkMediaSet mediaSet,
            MediaScannerConnection.OnScanCompletedListener onScanCompletedListener,
            SlinkFileTransferUtils.TransferOptions options) {
        logger.trace("Enter ::download(mediaSet, OnScanCompletedListener, options)");
        return createMediaSetTask(mediaSet, DeviceDataModel.getInstance().getLocalDevice(),
                onScanCompletedListener, options);
    }

    @Override
    public final void sendMediaSetToDevice(SlinkMediaSet mediaSet, Device targetDevice,
            SlinkFileTransferUtils.TransferOptions options) {
        logger.trace("Enter ::transfer(mediaSet, targetDevice:{}, options)", targetDevice);
        // The task is started inside createMediaSetTask. A failure to resolve a single source
        // device is logged and dropped, so the caller gets no signal.
        try {
            createMediaSetTask(mediaSet, targetDevice, null, options);
        } catch (IllegalArgumentException e) {
            logger.error("transfer IllegalArgumentException", e);
        }
    }

    /**
     * Builds the task, fills it from the media set and starts it, because addMediaSetEntries ends
     * with startTask. The returned task is therefore already running or queued.
     */
    private FileTransferTask createMediaSetTask(SlinkMediaSet mediaSet, Device targetDevice,
            MediaScannerConnection.OnScanCompletedListener onScanCompletedListener, SlinkFileTransferUtils.TransferOptions options) {
        logger.trace("Enter ::transfer(mediaSet, targetDevice:{}, scanListener, options)", targetDevice);
        logger.trace("Enter ::buildFileTransferTask(mediaSet:{}, targetDevice:{}, onScanCompletedListener, options, bIsController:{})",
                mediaSet, targetDevice, true);
        FileTransferTask task;
        if (targetDevice.isLocal()) {
            task = new DownloadTask(appContext, this, onScanCompletedListener, cacheDir, options);
            task.setTransferType(true, true, false);
        } else {
            MediaSetQuery mediaSetQuery = new MediaSetQuery();
            final DeviceDataModel deviceManager = DeviceDataModel.getInstance();
            Device sourceDevice = mediaSetQuery.resolveDevice(appContext.getContentResolver(), mediaSet, deviceManager);
            logger.trace("::buildFileTransferTask() : sourceDevice:{}", sourceDevice);
            // resolveDevice returns null when the set cannot be tied to one source device. Upload
            // and three-box transfers need exactly one.
            if (sourceDevice == null) {
                throw new IllegalArgumentException("can't upload or 3box transfer from multiple source devices");
            }
            if (sourceDevice.isLocal()) {
                task = new UploadTask(appContext, targetDevice, this, options);
                task.setTransferType(true, false, false);
            } else {
                task = new ThreeBoxFileTransfer(appContext, targetDevice, this, options);
                task.setTransferType(true, false, true);
            }
            task.setReleaseDeviceOnFinish();
        }

        logger.trace("::buildFileTransferTask() : ClientAppId:{}", mediaSet.getSlinkPlatformClientAppId());
        task.setClientAppId(mediaSet.getSlinkPlatformClientAppId());
        this.addMediaSetEntries(task, mediaSet);
        return task;
    }

    /**
     * Fills the task from one of three sources: local file paths, a file-browser list URI, or a
     * media query. The task is then started even if no file was added.
     */
    private void addMediaSetEntries(FileTransferTask task, SlinkMediaSet mediaSet) {
    	logger.trace("Enter FileTransferManagerImpl::transfer(task, mediaSet)");
        if (mediaSet.isLocalFilePathsMediaSet()) {
            DeviceDataModel deviceManager = DeviceDataModel.getInstance();
            String[] localFilePaths = mediaSet.getLocalFilePaths();
            for (int i = 0; i < localFilePaths.length; ++i) {
                // Each path is wrapped on its own, so one bad path is logged and skipped without
                // stopping the rest.
                try {
                    File file = new File(localFilePaths[i]);
                    LocalASPFile aspFile = new LocalASPFile(file);
                    task.addFile(aspFile, deviceManager.getLocalDevice());
                } catch (Exception e) {
                    logger.error("Unable to add File transfer task:", e);
                }
            }
        } else {
            if (SlinkMediaStore.FileBrowser.FileList.isFileListUri(mediaSet.getUri())) {
                DeviceDataModel deviceManager = DeviceDataModel.getInstance();

                Device sourceDevice = deviceManager.getDeviceById(
                        SlinkMediaStore.FileBrowser.FileList.getDeviceIdFromUri(mediaSet.getUri()));
                logger.trace("FileTransferManagerImpl::transfer():sourceDevice:{}", sourceDevice);
                String folderId = SlinkMediaStore.FileBrowser.FileList.getDirectoryIdFromUri(mediaSet.getUri());
                ASPFileSortType aspFileSortType =
                        ASPFileSortType.getSortTypeFromCursorSortOrder(mediaSet.getSortOrder());
                if (aspFileSortType == null) {
                    aspFileSortType = ASPFileSortType.getDefaultSortType();
                }

                FileBrowserManager.FileBrowserRef fileBrowserRef = null;
                try {
                    ASPFileProvider fileProvider =
                            FileProviderFactory.createProvider(appContext, sourceDevice);
                    fileBrowserRef = FileBrowserManager.getInstance().acquire(fileProvider, folderId, aspFileSortType);
                    if (fileBrowserRef != null) {
                        // The ids are copied before sorting, so the media set's own array keeps
                        // its order. The sort is required for the binarySearch below.
                        String[] ids = mediaSet.getIds().clone();
                        Arrays.sort(ids);
                        ASPFileBrowser<?> fileBrowser = fileBrowserRef.getBrowser();
                        final int jj = fileBrowser.getCount();
                        for (int ii = 0; ii < jj; ii++) {
                            ASPFile aspFile = fileBrowser.getFile(ii);
                            if (aspFile.isDirectory()) {
                                continue;
                            }
                            final String fileId = fileProvider.getStorageGatewayFileId(aspFile);
                            final boolean matchesId = Arrays.binarySearch(ids, fileId) >= 0;
                            // In include mode the listed ids are taken; in exclude mode every
                            // other file is taken. With ids {"a","c"} and files a, b, c, include
                            // adds a and c, and exclude adds b. Directories are never added.
                            if (matchesId == mediaSet.isInclude()) {
                                task.addFile(aspFile, sourceDevice);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("Unable to initiate FileBrowser based transfer for:" + mediaSet,
                            e);
                } finally {
                    // The browser reference is released in finally, so it is returned even when
                    // reading files throws.
                    if (fileBrowserRef != null) {
                        FileBrowserManager.getInstance().release(fileBrowserRef, sourceDevice.getId(), folderId,
                                aspFileSortType, null);
                    }
                }
            } else {
                final boolean isSlinkUri = mediaSet.isSlinkUri();
                // A one-element array gives the anonymous callback a flag it can set, since
                // captured locals must be final.
                final boolean[] didHandleIt = { false };

                MediaSetQuery mediaSetQuery = new MediaSetQuery();
                mediaSetQuery.forEachRow(appContext.getContentResolver(), mediaSet, null, new MediaSetQuery.CursorCallback() {
                    @Override
                    public final boolean onCursor(Cursor cursor) {
                    	logger.trace("Enter FileTransferManagerImpl::CursorRowHandler::handleCursorRow(cursor)");
                        task.addFromCursor(cursor, isSlinkUri);
                        didHandleIt[0] = true;
                        return true;
                    }
                });

                // When the query returned no rows for an upload of a local media set, the files
                // are looked up again by id and added with addFromCursor(cursor, false).
                if (!didHandleIt[0] && task instanceof UploadTask) {
                    if (MediaSetQuery.isLocalMediaSet(mediaSet)) {
                        MediaSetQuery.queryFilesByIds(appContext.getContentResolver(),
                                mediaSet.getIds(), null, new MediaSetQuery.CursorCallback() {
                            @Override
                            public final boolean onCursor(Cursor cursor) {
                                task.addFromCursor(cursor, false);
                                return true;
                            }
                        });
                    }
                }
            }
        }
        startTask(task);

        // Starting an auto-upload task clears the paused auto-upload list.
        if(task.isAutoUpload()){
            // Runs after startTask, so every earlier paused auto-upload entry is dropped once a
            // new auto-upload starts. The removed tasks are not cancelled here.
            pausedAutoUploads.evictAll();
        }
    }

    @Override
    public final <T extends ASPFile> FileTransferTask createTransferFromBrowser(ASPFileBrowser<T> fileBrowser,
            Device sourceDevice,
            Device targetDevice, SlinkFileTransferUtils.TransferOptions options) throws InterruptedException, IOException {
        logger.trace("Enter ::transferAllSelected(fileBrowser, sourceDevice:{}, targetDevice:{}, onScanCompletedListener, options)",
                sourceDevice, targetDevice);

        FileTransferTask task = createTask(sourceDevice, targetDevice, options);

        Iterator<Integer> it = fileBrowser.getSelectedFileIndexes();
        while (it.hasNext()) {
            T file = fileBrowser.getFile(it.next());
            if (file != null) {
                task.addFile(file, sourceDevice);
            }
        }
        startTask(task);

        return task;
    }

    /**
     * LinkedList kept in insertion order. remove() takes the head, which is the oldest key.
     */
    private class NotificationQueue<E> extends LinkedList<E> {
        private static final long serialVersionUID = 1L;
        private final int limit = 40;

        public NotificationQueue() {
        }

        // adds the element and returns the oldest one once the queue is over its limit
        public final E addLimited(E object) {
            E removed = null;
            // The size is checked before adding, so the queue grows to 41 keys. From then on each
            // add removes the head first: the 42nd call returns the first key that was added.
            if (this.size() > limit) {
                removed = super.remove();
            }
            super.add(object);
            return removed;
        }

    }

    /**
     * Holds a notification tag and id so an evicted entry can be cancelled. It has no equals or
     * hashCode, so each instance is a separate queue entry.
     */
    private final class NotificationKey {
        private final String tag;
        private final int id;

        public NotificationKey(String tag, int id) {
            this.tag = tag;
            this.id = id;
        }

        public final String getTag() {
            return tag;
        }

        public final int getId() {
            return id;
        }
    }

    /**
     * Runnable posted on mainHandler that shows pendingNotification under the fixed tag with id 2.
     * When the last result was completed or cancelled, it also starts a new count.
     */
    final class AutoUploadNotifier implements Runnable {
        boolean completed = false;
        boolean canceled = false;

        public final void setCompleted(boolean isCompleted) {
            this.completed = isCompleted;
        }

        public final void setCanceled(boolean isCanceled) {
            this.canceled = isCanceled;
        }

        @Override
        public final void run() {
            if (this.completed || this.canceled) {
                // Resetting here means the next summary counts from zero. Results that come only
                // as errors leave the counters running.
                int completed = completedCount.getAndSet(0);
                int canceled = canceledCount.getAndSet(0);
                logger.debug("showAutoUploadNotification: reset completed count of AutoUpload (" + (completed + canceled) + "(completed:" + completed + ",canceled:" + canceled + ") -> 0)");
            }
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationKey notificationKey = notificationQueue.addLimited(FileTransferManagerImpl.this.new NotificationKey(
                    "com.bridatix.asp.filetransfer.FileTransferManagerImpl.TRANSFER_NOTIFICATION_TAG", 2));
            if (notificationKey != null) {
                notificationManager.cancel(notificationKey.getTag(), notificationKey.getId());
            }
            notificationManager.notify("com.bridatix.asp.filetransfer.FileTransferManagerImpl.TRANSFER_NOTIFICATION_TAG", 2,
                    pendingNotification);
        }


    }

    @Override
    public final boolean isDeviceBusy(Device device) {
        boolean bIsBusy = false;
        for (FileTransferTask task : activeTasks) {
            if (task.getDevices().contains(device) || device.equals(task.getDevice())) {
                bIsBusy = true;
                break;
            }
        }
        return bIsBusy;
    }

    @Override
    public final boolean isActive() {
        boolean isRetryPending = false;
        Collection<FileTransferTask> tasks = retryCache.snapshot().values();
        for (FileTransferTask task : tasks) {
            if (task.isRetryPending()) {
                isRetryPending = true;
                break;
            }
        }

        boolean isRunning = true;
        if(!isRetryPending){
            if(activeTasks.isEmpty()){
                int count = 0;
                for (SaveFileSession handler : getHandlers()) {
                    if(handler.isRunning()) {
                        count++;
                    }
                }
                if(count <= 0){
                    isRunning = false;
                }
            }
        }
        return isRetryPending || isRunning;
    }

    /**
     * Writes only when the stored value differs from isActive(). commit() writes synchronously, so
     * the flag is on disk before the method returns.
     */
    private void persistTransferState() {
        SharedPreferences pref = appContext.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
        if (pref.getBoolean("fileTransferInProgress", false) != isActive()) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("fileTransferInProgress", isActive());
            editor.commit();
        }
    }

    @Override
    public final Set<FileTransferTask> getTransfers() {
        lock.lock();
        try {
            Set<FileTransferTask> activeCopy = new HashSet<FileTransferTask>(activeTasks);
            return activeCopy;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final FileTransferTask getTransfer(String transferId) {
        lock.lock();
        try {
            for (FileTransferTask transferTask : this.activeTasks) {
                if (transferTask.getSessionId().equals(transferId)) {
                    return transferTask;
                }
            }
        } finally {
            lock.unlock();
        }
        return null;
    }

    @Override
    public final LruCache<String, FileTransferTask> getTransferCache() {
        // Returns the live cache, not a copy. A caller's remove() passes evicted=false, so it
        // skips the onStart() callback.
        return retryCache;
    }

    @Override
    public final SaveFileSession getHandler(String uuid) {
        // LruCache.get also marks the session as recently used, which delays its eviction.
        return autoUploadCache.get(uuid);
    }
    
    @Override
    public final SaveFileSession findHandler(String uuid) {
        return completedAutoUploadCache.get(uuid);
    }

    @Override
    public final void addAutoUpload(SaveFileSession handler, boolean silence) {
        autoUploadCache.put(handler.getSessionId(), handler);
        // The silent path drops the auto-upload summary and always starts the service with
        // isAutoUpload, even for handlers that are not auto uploads.
        if(silence){
            NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel("com.bridatix.asp.filetransfer.FileTransferManagerImpl.TRANSFER_NOTIFICATION_TAG", 2);

            Intent intent = new Intent(appContext.getApplicationContext(), FileTransferService.class);
            intent.putExtra("isAutoUpload", true);
            appContext.startService(intent);
        }else{
            ensureServiceRunning(handler.isAutoUpload());
        }
    }

    @Override
    public final void moveToCompleted(SaveFileSession handler) {
        autoUploadCache.remove(handler.getSessionId());
        completedAutoUploadCache.put(handler.getSessionId(), handler);
        startTransferService();
    }

    @Override
    public final void release() {
        autoUploadCache.evictAll();
    }

    @Override
    public final Collection<SaveFileSession> getHandlers() {
        // snapshot() copies the cache, so the returned collection does not change when sessions
        // are later added or removed.
        return autoUploadCache.snapshot().values();
    }

    @Override
    public final LruCache<String, FileTransferTask> getCompletedTransferCache() {
        // Returns the live pausedAutoUploads cache, which holds auto-uploads that stopped with an
        // error.
        return pausedAutoUploads;
    }

    /**
     * Drops the paused entry and sends a global broadcast with pressedRetryButton. The task itself
     * is not restarted here.
     */
    public final void retryAutoUpload(String uuid) {
        pausedAutoUploads.remove(uuid);

        Intent intent = new Intent("com.samsung.android.sdk.samsunglink.AUTO_UPLOAD_STATE_CHANGED");
        intent.putExtra("pressedRetryButton", true);
        appContext.sendBroadcast(intent);
    }
}
