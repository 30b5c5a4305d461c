/*
 * Starts a named thread with its own Looper and returns a Handler bound to it, blocking the caller
 * until that Handler exists. The thread then keeps processing messages until its Looper is quit.
 */
package com.bridatix.asp.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates handlers that run on their own new looper threads.
 */
public final class HandlerExchanger {
    private static final HandlerExchanger instance = new HandlerExchanger();

    public static HandlerExchanger getInstance() {
        return instance;
    }

    private static final AtomicInteger counter = new AtomicInteger(1);

    private HandlerExchanger() {
        // singleton
    }

    public Handler createHandler(final Handler.Callback callback) throws InterruptedException {
        // Default names count up from 1 across all calls: Handler-1, Handler-2 and so on.
        final String name = "Handler-" + counter.getAndIncrement();
        return createHandler(name, callback);
    }

    public Handler createHandler(String name, final Handler.Callback callback) throws InterruptedException {
        final BlockingQueue<Handler> queue = new ArrayBlockingQueue<Handler>(1);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                // Built after Looper.prepare, so it binds to this thread's looper. It must be
                // queued before loop(), which blocks; take() below waits for it.
                queue.add(new Handler(callback));
                Looper.loop();
            }
        }, name).start();

        return queue.take();
    }
}
