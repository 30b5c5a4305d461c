package com.bridatix.asp.util;

import android.app.NotificationManager;

import com.sec.pcw.util.DebugLog;

import java.lang.Thread.UncaughtExceptionHandler;

/**
 * A class that installs an UncaughtExceptionHandler, so that in case of any
 * uncaught exception, all notifications issued through the provided
 * {@link NotificationManager} instance are cancelled.
 */
public final class NotificationCanceler implements UncaughtExceptionHandler {
    /**
     * {@link NotificationManager} instance to be used in order to cancel all
     * notifications.
     */
    private final NotificationManager notificationManager;

    /** Previous {@link UncaughtExceptionHandler} used. */
    private UncaughtExceptionHandler previousHandler = null;

    /**
     * Constructs a new {@link NotificationCanceler} instance. A notification
     * canceler instance does nothing to install itself as an
     * {@link UncaughtExceptionHandler}; this needs to explicitly be done by
     * calling the {@link #install()} method.
     *
     * @param notificationManager the {@link NotificationManager} instance to be
     *            used in order to cancel all notifications.
     */
    public NotificationCanceler(NotificationManager notificationManager) {
        this.notificationManager = notificationManager;
    }

    /**
     * Installs this object as an {@link UncaughtExceptionHandler}.
     */
    public void install() {
        // The current default is saved before it is replaced, so the chain continues.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        DebugLog.logWarningWithThrowable("mfl_CrashNotificationCanceler", "Cancelling notifications due to crash", ex);
        // Notifications are cancelled before delegating, since the previous handler may terminate
        // the process.
        notificationManager.cancelAll();
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

}
