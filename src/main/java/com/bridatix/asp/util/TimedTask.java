package com.bridatix.asp.util;

import android.os.AsyncTask;
import android.os.SystemClock;

import java.util.concurrent.TimeUnit;

/**
 * A task whose background work takes at least a minimum duration.
 */
public abstract class TimedTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private final long minDurationMillis;

    /**
     * The minimum is one unit of the given TimeUnit. For example, TimeUnit.SECONDS gives 1000 ms.
     */
    public TimedTask(TimeUnit minimumDuration) {
        this.minDurationMillis = minimumDuration.toMillis(1);
    }

    /**
     * Performs the actual work.
     *
     * @return A result, defined by the subclass.
     */
    protected abstract Result doWork();

    @Override
    protected final Result doInBackground(Params... params) {
        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the padding.
        long beginTime = SystemClock.elapsedRealtime();

        Result result = doWork();

        // Sleep for minimum remaining sleep time
        long duration = SystemClock.elapsedRealtime() - beginTime;
        long sleepTime = minDurationMillis - duration;

        // Work that takes longer than the minimum returns without sleeping. An interrupt cuts the
        // sleep short.
        if (sleepTime > 0) {
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        return result;
    }
}
