/*
 * Immutable value object: every field is final and set once in the constructor, so one event can
 * go to several listeners without copying. The getters answer from the stored flags alone, and
 * isError and isRetryable each combine several of them. A flag set wrongly when the event is built
 * therefore shows up in more than one answer.
 */
package com.bridatix.asp.filetransfer;

import java.io.File;
import java.util.List;

/**
 * A snapshot of one transfer session, built by FileTransferManagerImpl each time the session
 * changes and handed to every FileTransferListener. The arguments follow the task's own getters:
 * totalBytes from getTotalBytes, transferredBytes from getTotalBytesSent and progress, the whole
 * percent, from getPercent, as in FileTransferTask. Only what the listeners read is kept.
 */
public final class FileTransferEvent {
    /**
     * Stored as given. The constructor does not clamp it, so the 0 to 100 range depends on the
     * value passed in.
     */
    private final int progress;
    private final boolean running;
    private final boolean stopped;
    private final boolean aborted;
    private final boolean storageFull;
    private final boolean fileTooLarge;
    private final boolean retryable;
    private final boolean cancelled;

    /**
     * @param running    the task is sending
     * @param stopped    the task stopped before completing (its error flag)
     * @param aborted    the task is done: cancelled or interrupted (isAborted)
     * @param download   the task receives files (isDownload)
     * @param autoUpload the task is an auto upload (isAutoUpload)
     * @param retryable  the manager may retry the session
     * @param cancelled  the user cancelled the session
     * @param active     the task has started
     */
    public FileTransferEvent(String sessionId, int totalCount, long totalBytes, long transferredBytes, int progress,
            boolean running, boolean stopped, boolean aborted, boolean download, List<File> files, boolean autoUpload,
            boolean storageFull, boolean fileTooLarge, boolean retryable, boolean cancelled, boolean active,
            boolean targetOffline) {
        this.progress = progress;
        this.running = running;
        this.stopped = stopped;
        this.aborted = aborted;
        this.storageFull = storageFull;
        this.fileTooLarge = fileTooLarge;
        this.retryable = retryable;
        this.cancelled = cancelled;
    }

    /**
     * A session that is no longer sending and stopped short: not cancelled by the user, and not
     * merely done (getTransferState's ERROR).
     */
    public boolean isError() {
        // Example: running=false, stopped=true, aborted=false and cancelled=false gives true. The
        // same flags with cancelled=true give false, so a cancel by the user is never reported as
        // an error.
        return !running && stopped && !aborted && !cancelled;
    }

    /**
     * A full storage or a file too large for the target fails again on a retry.
     */
    public boolean isRetryable() {
        // Example: retryable=true with storageFull=true gives false. retryable=false always gives
        // false, whatever the other two flags are.
        return retryable && !storageFull && !fileTooLarge;
    }

    public boolean isDownloading() {
        // True exactly when the event was built with running set.
        return running;
    }

    /**
     * Whole percent of the session's bytes, 0 to 100.
     */
    public int getProgress() {
        return progress;
    }
}
