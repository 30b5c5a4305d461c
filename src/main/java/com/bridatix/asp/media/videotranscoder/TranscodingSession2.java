/*
 * Runs one video transcode on a background executor and lets a reader stream its output while it
 * is still being written. openStream submits a task that configures and starts the transcoder (and
 * seeks if asked) and publishes the first DataState. start submits a task that samples the
 * transcoder's offset and size every 500 ms until progress leaves 0..100 or the task is
 * interrupted, and then publishes a final state with a finish time. start then submits a task that
 * stops the transcoder and deletes the output file. Readers block in getTotalSize and
 * bytesAvailable on one lock and condition until a matching state is published.
 */
package com.bridatix.asp.media.videotranscoder;

import static com.sec.pcw.util.DebugLog.logDebug;
import static com.sec.pcw.util.DebugLog.logError;
import static com.sec.pcw.util.DebugLog.logErrorWithThrowable;
import static com.sec.pcw.util.DebugLog.logVerbose;

import android.os.SystemClock;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.media.videotranscoder.VideoTranscodingManager.TimedValuePoller;
import com.bridatix.asp.media.videotranscoder.VideoTranscodingManager.TranscoderCallableTask;
import com.bridatix.asp.media.videotranscoder.VideoTranscodingManager.TranscoderTask;
import com.lorsavel.transcode.Transcoder;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final class TranscodingSession2 extends AbstractTranscodingSession {
    final static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

    private final String logTag = "mfl_TranscodingSession";

    static public interface SessionReleaseListener {
        public void onSessionReleased(final TranscodingSession2 session);
    }

    /**
     * Immutable snapshot of the output file. updateDataState replaces the whole object, so a
     * reader always sees one consistent set of values.
     */
    static public final class DataState {
        private final long initialOffset;
        private final long offset;
        private final long totalSize;
        /**
         * SystemClock.elapsedRealtime() in milliseconds at the final update, or null while
         * transcoding is still running; a non-null value is what marks the state finished.
         */
        private final Long finishedAt;

        public DataState(final long initialOffset, final long offset, final long totalSize, final Long finishedAt) {

            this.initialOffset = initialOffset;
            this.offset = offset;
            this.totalSize = totalSize;
            this.finishedAt = finishedAt;
        }

        public final boolean isFinished() {
            return finishedAt != null;
        }

        /**
         * Returns the total size reported by the transcoder, not offset minus initialOffset.
         */
        public final long getTranscodedBytes() {
            return totalSize;
        }

        public final Long getFinishTime() {
            return isFinished() ? finishedAt : null;
        }

        /**
         * Readable bytes form the half-open range [initialOffset, offset). Example: initialOffset
         * 0 and offset 1000 give 600 for a request at 400, and 0 for a request at 1000 or beyond.
         * A request below initialOffset also gives 0.
         */
        public final long getAvailableBytes(final long requestedOffset) {
            return requestedOffset >= initialOffset && requestedOffset < offset ? offset - requestedOffset : 0;
        }
    }

    private final SessionReleaseListener owner;
    private final int targetDeviceId;

    final File sourceFile;
    final File outputFile;
    final int width;
    final int height;
    final int bitrate;
    final int seekTimeMs;

    /**
     * Only one reader is tracked; a second setListener replaces the first without any
     * notification.
     */
    private TranscodedVideoInputStream listener;

    /**
     * Null until openStream's start task publishes the first state. It is written only under lock
     * but is volatile so the monitor task's log lines can read it without locking.
     */
    private volatile DataState dataState;

    private Future<?> executionFuture = null;

    /**
     * Guards dataState publication; dataChanged is signalled on every new state so blocked readers
     * re-check their condition.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition dataChanged = lock.newCondition();

    public TranscodingSession2(final SessionReleaseListener owner, final File sourceFile, final File outputFile, final int width, final int height,
            final int bitrate, final int seekTimeMs, final int targetDeviceId) {
        this.sourceFile = sourceFile;
        this.outputFile = outputFile;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.seekTimeMs = seekTimeMs;
        this.owner = owner;
        this.targetDeviceId = targetDeviceId;
    }

    public final void setListener(final TranscodedVideoInputStream listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener argument cannot be null");
        }
        this.listener = listener;
    }

    /**
     * Ignores any stream other than the current one, so a stale reader closing late cannot release
     * the session. On a match it clears the listener and reports the release to the owner.
     */
    public final void removeListener(final TranscodedVideoInputStream listener) {
        if (this.listener == listener) {
            this.listener = null;
            if (owner != null) {
                owner.onSessionReleased(this);
            }
        }
    }

    /* (non-Javadoc)
     * @see com.bridatix.asp.media.videotranscoder.AbstractTranscodingSession#getTargetDeviceId() */
    @Override
    public final int getTargetDeviceId() {
        return targetDeviceId;
    }

    /**
     * cancel(true) interrupts the monitor task's thread. Its sleep or the Thread.interrupted check
     * then sets the interrupted flag, the loop ends, and its finally block publishes the finished
     * state that unblocks readers. Before start is called there is no future, so this does
     * nothing.
     */
    @Override
    public final void release() {
        if (logLevel.value() <= Log.DEBUG) {
            logDebug(logTag, "::interrupt: Interrupting Session. mExecutionFuture.isDone()=" + (executionFuture == null ? null : executionFuture.isDone()));
        }
        if (executionFuture != null) {
            executionFuture.cancel(true);
        }
    }

    public void start() {
        executionFuture = new TranscoderTask() {
            @Override
            public void run() {
                Integer progress = null;
                boolean interrupted = false;
                try {
                    if (logLevel.value() <= android.util.Log.DEBUG) {
                        logDebug(logTag, "::run: Starting transcoding session " + TranscodingSession2.this.hashCode() + " for file: " + sourceFile.getAbsolutePath());
                    }
                    // -- monitor progress in the executor thread.
                    progress = this.transcoder.getTranscodingPercent();
                    // Loops while the transcoder reports a percentage from 0 through 100; any
                    // value outside that range is treated as the end of transcoding.
                    while (!interrupted && progress >= 0 && progress <= 100) {
                        try {
                            Thread.sleep(500);
                        } catch (final InterruptedException e) {
                            if (logLevel.value() <= android.util.Log.VERBOSE) {
                                logVerbose(logTag, "::run: Sleep interrupted while waiting for transcoder.");
                            }
                            interrupted = true;
                        }

                        // -- take a snapshot of current stream length.
                        updateDataState(this.transcoder, null, null);
                        if (logLevel.value() <= android.util.Log.VERBOSE) {
                            logVerbose(logTag, "::run: Active stream updated - intial: " + dataState.initialOffset + " offset: " + dataState.offset + " total: " + dataState.totalSize);
                        }

                        // -- get next progress value.
                        progress = this.transcoder.getTranscodingPercent();

                        // Thread.interrupted also clears the flag. This catches an interrupt that
                        // arrived outside the sleep so the loop still stops on the next check.
                        if (interrupted || Thread.interrupted()) {
                            interrupted = true;
                        }
                    }
                } finally {
                    // -- update final data state
                    if (logLevel.value() <= android.util.Log.VERBOSE) {
                        logVerbose(logTag, "::run: Doing final datastate update");
                    }
                    // Runs even if the loop throws, so a finish time is always recorded and
                    // readers waiting in bytesAvailable wake up and see the end of the stream.
                    updateDataState(this.transcoder, null, SystemClock.elapsedRealtime());
                }
                if (logLevel.value() <= android.util.Log.DEBUG) {
                    logDebug(logTag, "::run: Transcoding session " + TranscodingSession2.this.hashCode() + " done - interrupted:" + interrupted + " progress:" + progress + " final offset:" + dataState.offset);
                }
            }
        }.submit();
        // Second task, submitted after the monitor task: it stops the transcoder and then removes
        // the output file.
        new TranscoderTask() {
            @Override
            public void run() {
                if (logLevel.value() <= android.util.Log.DEBUG) {
                    logDebug(logTag, "::run: Stopping transcoder");
                }
                final Transcoder b1 = this.transcoder;
                // Calls stop() repeatedly through the poller helper with the given timing values
                // instead of a single call.
                new TimedValuePoller() {
                    @Override
                    protected Object produceValue() {
                        return b1.stop();
                    }
                }.waitUntilChanged(8, TimeUnit.SECONDS.toMillis(1), TimeUnit.MILLISECONDS.toMillis(250));
                if (logLevel.value() <= android.util.Log.DEBUG) {
                    logDebug("mfl_TranscodingSession", "::run: Transcoder stopped");
                }
                File file = outputFile;
                if (file == null) {
                    if (logLevel.value() <= Log.ASSERT) {
                        logError(logTag, "::executeSession: session's target file is null when finishing session.");
                    }
                } else {
                    if (logLevel.value() <= Log.VERBOSE) {
                        logVerbose(logTag, "::run: deleting transcoded file: " + file.getAbsolutePath());
                    }
                    // The delete result is not checked; the log line that follows is written
                    // either way.
                    file.delete();
                    if (logLevel.value() <= Log.VERBOSE) {
                        logVerbose(logTag, "::run: deleted transcoded file: " + file.getAbsolutePath());
                    }
                }
            }

        }.submit();
    }

    /**
     * Blocks the caller until the start task finishes. It returns true only when setParam, start
     * and any seek all return 0. An interrupted, failed or cancelled task is logged and yields
     * false.
     */
    public boolean openStream() {
        // -- wait for init to finish
        final Future<Boolean> future = new TranscoderCallableTask() {
            @Override
            public Object call() throws Exception {
                if (logLevel.value() <= Log.DEBUG) {
                    logDebug(logTag, "::call: Attempting to start transcoder");
                }

                final Transcoder b1 = transcoder;
                // Repeats setParam through the poller until it returns 0 or the poller gives up.
                // The last value decides whether start is attempted.
                int params = (Integer) new TimedValuePoller() {
                    @Override
                    protected Object produceValue() {
                        return b1.setParam(0, width, height, bitrate, sourceFile.getAbsolutePath(), outputFile.getAbsolutePath());
                    }
                }.waitUntilEqual(0, TimeUnit.SECONDS.toMillis(1), TimeUnit.MILLISECONDS.toMillis(250));

                logStartResult(params, "setParam", null);
                if (params == 0) {
                    params = transcoder.start();
                    logStartResult(params, "start", null);
                    final int seekTimeMs = TranscodingSession2.this.seekTimeMs;
                    // A seek is only tried for a positive offset; with 0 or less, the start result
                    // alone decides success.
                    if (seekTimeMs > 0) {
                        final Transcoder b2 = transcoder;
                        params = (Integer) new TimedValuePoller() {
                            @Override
                            protected Object produceValue() {
                                logDebug(logTag, "::doStart: Trying seek()");
                                return b2.seek(seekTimeMs, 0);
                            }
                        }.waitUntilChanged(8, TimeUnit.SECONDS.toMillis(3), TimeUnit.MILLISECONDS.toMillis(500));
                        logStartResult(params, "seek", "initialTime=" + seekTimeMs + "ms.");
                    }
                }

                // Publishes the first state with initialOffset 0 even if setParam or start failed.
                // This wakes threads blocked in getTotalSize.
                updateDataState(transcoder, 0l, null);

                return params == 0;
            }

            private void logStartResult(final int startResult, final String operationName, final String extraDetails) {
                if (logLevel.value() <= Log.DEBUG) {
                    final StringBuilder bldr = new StringBuilder();
                    bldr.append("::doStart: Transcoder ");
                    bldr.append(operationName);
                    if (startResult == 0) {
                        bldr.append(" succeeded.");
                    } else {
                        bldr.append(" failed. Error == ");
                        bldr.append(startResult);
                        bldr.append(".");
                    }
                    if (extraDetails != null) {
                        bldr.append(" ");
                        bldr.append(extraDetails);
                    }
                    logDebug(logTag, bldr.toString());
                }
            }
        }.submit();

        // Starts as false, so every catch branch falls through to return false.
        Boolean didStart = false;
        try {
            // -- if we failed to start, we'll have to abort.
            didStart = future.get();
            if (!didStart) {
                return false;
            }
        } catch (final InterruptedException e) {
            if (logLevel.value() <= Log.ERROR) {
                logError(logTag, "::openStream: Transcoder start task was interrupted");
            }
            if (logLevel.value() <= Log.ERROR) {
                logErrorWithThrowable(logTag, "::initSession:", e);
            }
        } catch (final ExecutionException e) {
            if (logLevel.value() <= Log.ERROR) {
                logError(logTag, "::openStream: Transcoder start task generated an exception");
            }
            if (logLevel.value() <= Log.ERROR) {
                logErrorWithThrowable(logTag, "::initSession:", e);
            }
        } catch (final CancellationException e) {
            if (logLevel.value() <= Log.ERROR) {
                logError(logTag, "::openStream: Transcoder start task was cancelled");
            }
            if (logLevel.value() <= Log.ERROR) {
                logErrorWithThrowable(logTag, "::initSession:", e);
            }
        }

        return didStart;
    }

    /**
     * Blocks until openStream has published a state. Interrupts are swallowed and waiting resumes,
     * so this never returns early.
     */
    public final long getTotalSize() {
        lock.lock();
        try {
            // -- wait till session init finishes.
            while (dataState == null) {
                try {
                    dataChanged.await();
                } catch (final InterruptedException e) {
                }
            }
            return dataState.totalSize;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Needs a published state, because dataState is read without a null check. It waits until
     * bytes exist at the offset or the session is finished. It returns a positive count, -100 when
     * finished before reaching totalSize, and -1 when the stream is exhausted. Example: finished
     * with offset 800, totalSize 1000 and a request at 900 gives -100; a request at 1000 gives -1.
     */
    public final long bytesAvailable(long offset) {
        lock.lock();
        try {
            DataState dataState = this.dataState;
            long availableBytes = dataState.getAvailableBytes(offset);
            // Rechecks after every wake-up, because signalAll fires for any change, not just for
            // growth at this offset. Interrupts are ignored.
            while (dataState.getAvailableBytes(offset) == 0 && !dataState.isFinished()) {

                try {
                    if (logLevel.value() <= Log.VERBOSE) {
                        logVerbose(logTag, "::bytesAvailable: awaiting data");
                    }
                    dataChanged.await();
                    if (logLevel.value() <= Log.VERBOSE) {
                        logVerbose(logTag, "::bytesAvailable: wait finished");
                    }
                } catch (final InterruptedException e) {
                }
                // Re-reads the field because updateDataState swaps in a new object rather than
                // mutating the old one.
                dataState = this.dataState;
                availableBytes = dataState.getAvailableBytes(offset);
            }

            if (availableBytes < 0) {
                throw new IllegalStateException("Not expecting negative return values from DataState.bytesAvailable");
            }

            if (availableBytes > 0) {
                return availableBytes;
            }

            if (dataState.isFinished()) {
                if (offset < dataState.totalSize) {
                    return -100;
                } else {
                    if (logLevel.value() <= Log.DEBUG) {
                        logDebug(logTag, "::read: Stream exhausted. " + dataState.getTranscodedBytes() + " bytes transcoded");
                    }
                    return -1;
                }
            }
            // -- should never happen
            throw new IllegalStateException("No data to return, but session is not finished. We shouldn't have stopped waiting for data.");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Null both before openStream publishes a state and while transcoding is still running.
     */
    @Override
    public final Long getCompletionTime() {
        lock.lock();
        try {
            return dataState == null ? null : dataState.getFinishTime();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Sole writer of dataState, and it holds the lock for the whole update. A null initialOffset
     * keeps the previous one and requires an existing state. A null finishedAt means still
     * running. Once a finished state exists, any further call throws.
     */
    final void updateDataState(final Transcoder transcoder, Long initialOffset, Long finishedAt) {
        lock.lock();
        try {
            if (logLevel.value() <= android.util.Log.DEBUG) {
                logDebug(logTag, "::setDatatState: updating data state");
            }

            if (dataState != null && dataState.isFinished()) {
                throw new IllegalStateException("Session already finished");
            }

            if (initialOffset == null) {
                if (dataState == null) {
                    throw new IllegalStateException("Session not started, but no initialOffset was provided");
                }
                initialOffset = dataState.initialOffset;
            }
            final long offset = transcoder.getTranscodingCurOffset(), totalSize = transcoder.getTranscodingTotalSize();
            // Skips creating a state and signalling when nothing changed. This avoids waking
            // readers every 500 ms while the transcoder is stalled.
            if (dataState != null && dataState.finishedAt == finishedAt && dataState.initialOffset == initialOffset && dataState.offset == offset && dataState.totalSize == totalSize) {
                if (logLevel.value() <= android.util.Log.VERBOSE) {
                    logVerbose(logTag, "::setDatatState: not changing data state. All values are the same");
                }
                return;
            }

            dataState = new DataState(initialOffset, offset, totalSize, finishedAt);

            if (logLevel.value() <= android.util.Log.VERBOSE) {
                logVerbose(logTag, "::setDatatState: data state updated. Signalling lock condition");
            }
            // signalAll rather than signal, since several readers and getTotalSize may wait on the
            // same condition with different offsets.
            dataChanged.signalAll();
        } finally {
            lock.unlock();
        }
    }

}
