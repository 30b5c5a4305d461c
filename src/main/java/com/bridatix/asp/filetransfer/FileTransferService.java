/*
 * Shows an ongoing foreground notification while the FileTransferManager has a non-auto-upload
 * session that is active or waiting to retry, and stops the service otherwise. Each onStartCommand
 * call works as a polling tick. The first tick goes to the foreground and asks for another start
 * two seconds later. Later ticks rebuild the title and an animated dots status text, then queue
 * restartRunnable on the main looper three seconds ahead. state, startTime and lastProgress carry
 * progress from one tick to the next, and stopTransfer resets all three before the service stops
 * itself.
 */
package com.bridatix.asp.filetransfer;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.bridatix.asp.dws.handlers.SaveFileSession;
import com.bridatix.asp.ui.FileTransferListActivity;
import com.bridatix.asp.util.UiUtils;
import com.sec.pcw.util.DebugLog;
import com.samsung.android.sdk.samsunglink.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferService extends Service {
    private static final Logger logger = LoggerFactory.getLogger(FileTransferService.class);

    /**
     * LocalBinder adds no members, so bound clients get only a plain Binder.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * The notification is rebuilt from notificationBuilder on each tick and posted under the same
     * id, which replaces the one already shown.
     */
    private android.app.Notification notification;
    private Notification.Builder notificationBuilder;
    /**
     * Starts as the in-progress string and gains one dot per tick, so it keeps changing while a
     * transfer runs.
     */
    private String statusText;

    private long startTime = 0;
    /**
     * -1 means no file index is recorded; it is reset whenever the generic in-progress title is
     * shown and when the service stops.
     */
    private int lastProgress = -1;

    /**
     * Ticks are queued on the main looper, so each restart goes through startService and comes
     * back into onStartCommand.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * INITIAL leads to the first foreground post, STARTING waits for the two-second mark, and
     * IN_PROGRESS is set after each full notification update; STARTING and IN_PROGRESS behave the
     * same on a tick.
     */
    private enum STATE {
        INITIAL,
        STARTING,
        IN_PROGRESS
    }

    private STATE state = STATE.INITIAL;

    /**
     * A single shared runnable so that removeCallbacks can find and cancel a poll that is already
     * queued.
     */
    private final Runnable restartRunnable = new Runnable() {
        @Override
        public final void run() {
            startService(new Intent(getApplicationContext(), FileTransferService.class));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        notificationBuilder = new Notification.Builder(this);
        statusText = getResources().getString(R.string.status_in_progress);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {

        logger.info("onStartCommand {}", intent);

        // A sticky restart by the system can deliver a null intent, which is treated as not being
        // an auto-upload.
        final boolean isAutoUpload = intent != null ? intent.getBooleanExtra("isAutoUpload", false) : false;
        final FileTransferManager instance = FileTransferManagerProvider.getInstance(this);
        // With no manager or no active or retry-pending session there is nothing to show, so the
        // service ends.
        if (instance == null) {
            stopTransfer();
        } else if (findActiveSession(instance) == null) {
            stopTransfer();
        } else {
            final FileTransferSession previousActiveSession = findActiveSession(instance);

            // Auto-upload sessions, whether flagged on the session or on the intent, and an
            // inactive manager all end the service, so these transfers never get this
            // notification.
            if (instance == null || !instance.isActive() || previousActiveSession == null || previousActiveSession.isAutoUpload() || isAutoUpload) {
                stopTransfer();

            } else {

                switch (state) {
                    case INITIAL:
                        notificationBuilder.setTicker(getResources().getString(R.string.trans_start_msg));
                        notificationBuilder.setContentTitle(getResources().getString(R.string.trans_start_msg));
                        notificationBuilder.setSmallIcon(R.drawable.platform_transfer);

                        state = STATE.STARTING;
                        // startTime marks the first tick, and later ticks measure the two-second
                        // wait from it.
                        startTime = System.currentTimeMillis();

                        // Notification.Builder.build exists only from Jelly Bean on, so older
                        // releases use the deprecated getNotification.
                        if (UiUtils.isJellyBeanOrLater()) {
                            notification = notificationBuilder.build();
                        } else {
                            //noinspection deprecation
                            notification = notificationBuilder.getNotification();
                        }

                        final Handler handler = new Handler(Looper.getMainLooper());
                        startForeground(R.id.file_transfer_in_progress, notification);

                        // One start about two seconds later moves the service out of STARTING;
                        // after that, ticks are scheduled through restartRunnable.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                startService(new Intent(getApplicationContext(), FileTransferService.class));
                            }
                        }, 2000);
                        break;

                    case IN_PROGRESS:
                    // fall through
                    case STARTING:
                        final long ellapsedTime = (System.currentTimeMillis() - startTime);

                        // A tick in the first two seconds, or one that finds no session, changes
                        // nothing and schedules no further tick.
                        if (ellapsedTime >= 2000) {
                            final FileTransferSession currentSession = findActiveSession(instance);
                            // This is true only when a running transfer task and a running save
                            // handler exist together; in that case the title is the generic
                            // in-progress text and not a file count.
                            boolean isTransferActiveBeforeDelay = isTransferActive(instance);
                            // Adds a dot on each tick and drops all three at once after the third,
                            // so "X" cycles through "X.", "X..", "X..." and back to "X".
                            if (statusText.contains("...")) {
                                statusText = statusText.replace("...", "");
                            } else {
                                statusText = statusText + ".";
                            }
                            if (currentSession != null) {
                                String contentTitle;
                                if (isTransferActiveBeforeDelay) {
                                    contentTitle = getResources().getString(R.string.status_in_progress);
                                    lastProgress = -1;
                                } else {
                                    // getCurrentFileIndex is zero-based. Adding 1 gives the user-facing
                                    // number, which is clamped to the total: progress 4 of 5 shows
                                    // 5, and progress 5 of 5 also shows 5.
                                    int progress = (currentSession.getCurrentFileIndex() + 1);
                                    if (currentSession.getTotalCount() < progress) {
                                        progress = currentSession.getTotalCount();
                                    }
                                    final String path = currentSession.getLabel();
                                    contentTitle = UiUtils.getTransferNotificationTitle(progress, currentSession.getTotalCount(), !currentSession.isAutoUpload());
                                }
                                notificationBuilder.setContentTitle(contentTitle);

                                notificationBuilder.setContentText(statusText);

                                final Intent notificationIntent = new Intent(getApplication(), FileTransferListActivity.class);

                                DebugLog.logDebug("mfl_FileTransferService", "Make fileTransfer notificationIntent : startedTask is UiAppTheme() : " + currentSession.isThemeEnabled());

                                notificationIntent.putExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", currentSession.isThemeEnabled());

                                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent
                                // and refreshes its theme extra on each tick.
                                final PendingIntent pendingIntent = PendingIntent.getActivity(getApplication(), 0,
                                        notificationIntent,
                                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                notificationBuilder.setContentIntent(pendingIntent);
                                notificationBuilder.setSmallIcon(R.drawable.platform_transfer);
                                state = STATE.IN_PROGRESS;
                                if (UiUtils.isJellyBeanOrLater()) {
                                    notification = notificationBuilder.build();
                                } else {
                                    //noinspection deprecation
                                    notification = notificationBuilder.getNotification();
                                }
                                final int previousProgess = lastProgress;
                                final int currentProgress = currentSession.getCurrentFileIndex();
                                startForeground(R.id.file_transfer_in_progress, notification);
                                // The file index is recorded only while the count title is shown;
                                // the generic title leaves lastProgress at -1.
                                if (isTransferActiveBeforeDelay) {
                                    // DONT update the last progress
                                } else {
                                    // track the last progress
                                    lastProgress = currentSession.getCurrentFileIndex();
                                }
                                // check back on the transfer every now and then
                                // (i.e., reschedule onStartCommand())

                                mainHandler.removeCallbacks(restartRunnable);
                                // removeCallbacks first keeps at most one poll queued, even when
                                // other startService calls arrive between ticks.
                                mainHandler.postDelayed(restartRunnable, 1000 * 3);

                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed; the recreated call
        // may carry a null intent, which is handled above.
        return START_STICKY;
    }

    /**
     * Resetting the fields lets a later start begin again from INITIAL, and stopForeground(true)
     * also removes the notification.
     */
    private void stopTransfer() {
        state = STATE.INITIAL;
        startTime = 0;
        lastProgress = -1;
        stopForeground(true);
        stopSelf();
    }

    /**
     * Returns true only if both loops find a session that is active and running; either list
     * having none gives false.
     */
    private static boolean isTransferActive(final FileTransferManager instance) {
        boolean hasActiveFile = false;
        for (final FileTransferTask session : instance.getTransfers()) {
            if (session.isActive() && session.isRunning()) {
                hasActiveFile = true;
                break;
            }
        }
        boolean hasActiveSave = false;
        for (final SaveFileSession session : instance.getHandlers()) {
            if (session.isActive() && session.isRunning()) {
                hasActiveSave = true;
                break;
            }
        }
        return hasActiveFile && hasActiveSave;
    }

    /**
     * Search order: the first active transfer task, then the first active save handler, then the
     * first cached task with a retry pending. Returns null when none match.
     */
    private static FileTransferSession findActiveSession(final FileTransferManager instance) {
        for (final FileTransferTask session : instance.getTransfers()) {
            if (session.isActive()) {
                return session;
            }
        }
        for (final SaveFileSession session : instance.getHandlers()) {
            if (session.isActive()) {
                return session;
            }
        }
        for (final FileTransferTask session : instance.getTransferCache().snapshot().values()) {
            if (session.isRetryPending()) {
                return session;
            }
        }
        return null;
    }

    // ======================================================================
    // Binder class
    // ======================================================================

    public final class LocalBinder extends Binder {
    }
}
