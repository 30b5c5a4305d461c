/*
 * Shares one process-wide cached thread pool, which reuses idle threads and creates more when all
 * are busy.
 */
package com.bridatix.asp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundExecutor {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized ExecutorService getExecutor() {
        return executor;
    }

}
