/*
 * Logs the app and package version with a fixed description whenever an uncaught exception reaches
 * the default handler, then passes the exception on. Creating an instance installs it as the
 * process-wide default handler and keeps the handler it replaced, so several instances chain,
 * newest first.
 */
package com.bridatix.asp.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

public class VersionExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_VERSION;
    private final String description;
    private final String versionInfo;
    private Thread.UncaughtExceptionHandler previousHandler;

    public VersionExceptionHandler(String description) {
        this.description = description;
        String appVersion = ServiceRegistry.getService(ASPApplication.class).getAppVersion();
        String versionInfo;
        // The version text is built once here; if the package lookup throws, only the app version
        // and a failure note are kept.
        try {
            Application application = ServiceRegistry.getService(ASPApplication.class);
            final PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            versionInfo = appVersion + " PackageInfo versionName: " + packageInfo.versionName + " versionCode: " + packageInfo.versionCode;
        } catch (final Exception e) {
            versionInfo = appVersion + " Failed to retrieve package info";
        }
        this.versionInfo = versionInfo;
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (logLevel.value() <= Log.ERROR) {
            DebugLog.logError("mfl_VersionLogger", "ASP Version: " + versionInfo + ": " + description);
        }
        // The exception goes on to the handler this one replaced; with no previous handler,
        // nothing else runs.
        if(previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
