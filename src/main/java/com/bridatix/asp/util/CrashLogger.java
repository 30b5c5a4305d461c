/*
 * Sends a crash report over HTTP when saving logs on crash is enabled, then hands the crash on. As
 * an uncaught-exception handler, it starts a new thread that calls reportCrash and then the
 * handler that was the default when this object was built. reportCrash builds a plain-text body of
 * name=value lines: app version, account, OS release, device name, message, time and stack trace.
 * It appends recent logcat output, posts the body with an x-src header, and catches and logs any
 * failure.
 */
package com.bridatix.asp.util;

import android.os.Build;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.services.UserPortalManager;
import com.sec.pcw.util.DebugLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    /**
     * Bounds both the logcat -t argument and the number of lines read back.
     */
    private static int maxLogLines = 2000;

    /**
     * Read when the instance is created, so it holds whichever default handler was set at that
     * moment, possibly null.
     */
    private Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    public static void reportCrash(Throwable throwable) {
        // When this flag is off, nothing is built or sent.
        if (AspLogLevels.SAVE_LOG_ON_CRASH) {
            HttpPost httpPost = new HttpPost("https://reports.example/infoasp.php");

            try {
                StringBuilder params = new StringBuilder();
                appendParam(params, "f", "1");

                // An empty version falls back to "1.5" and spaces become underscores, so "2.0
                // beta" is sent as "2.0_beta".
                String productType = ServiceRegistry.getService(ASPApplication.class).getAppVersion();
                if (StringUtils.isEmpty(productType)) {
                    productType = "1.5";
                }
                productType = productType.replace(' ', '_');

                appendParam(params, "mfl0", "ASP");
                // mfl2 joins version and account, e.g. "2.0_beta_user"; with no account it ends in
                // a bare underscore.
                appendParam(params, "mfl2", productType + "_" + getAccountName());
                appendParam(params, "mfl1", productType);

                appendParam(params, "mfl7", "");

                String productVersion = Build.VERSION.RELEASE;
                if (StringUtils.isEmpty(productVersion)) {
                    productVersion = "";
                }
                appendParam(params, "mfl9", productVersion);

                String phoneModel = "";
                // A missing data model, local device or name leaves phoneModel empty, and
                // appendParam then skips mfl10.
                DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
                if (deviceDataModel != null) {
                    Device localDevice = deviceDataModel.getLocalDevice();
                    if (localDevice != null) {
                        phoneModel = localDevice.getName();
                    }

                    if (StringUtils.isEmpty(phoneModel)) {
                        phoneModel = "";
                    }
                }
                appendParam(params, "mfl10", phoneModel);

                // With a null throwable, the message, time and stack-trace fields are left out. A
                // null message alone is also skipped, since appendParam drops empty values.
                if(throwable!=null) {
                    String errorMsg = throwable.getMessage();
                    String errorDescription = ExceptionUtils.getStackTrace(throwable);
                    appendParam(params, "mfl11", errorMsg);
                    appendParam(params, "mfli3", String.valueOf(System.currentTimeMillis()));
                    appendParam(params, "mfl12", errorDescription);
                }

                // The logcat block goes in raw after the fields, not as a name=value pair.
                params.append("\n\nSTART LOGCAT:\n-----------------------------------------");
                params.append(readLogcat());
                params.append("\n\n-----------------------------------------\nEND LOGCAT\n\n\n\n\n\n\n\n\n");

                // Repeats the mfl2 computation, so the x-src header carries the same
                // version_account value.
                String appSrc = ServiceRegistry.getService(ASPApplication.class).getAppVersion();
                if (StringUtils.isEmpty(appSrc)) {
                	appSrc = "1.5";
                }
                appSrc = appSrc.replace(' ', '_');
                appSrc += "_" + getAccountName();
                httpPost.setHeader("x-src", appSrc);

                httpPost.setEntity(new StringEntity(params.toString()));
                HttpClient client = new DefaultHttpClient();
                // The response is ignored; shutting down the connection manager then releases this
                // one-off client's connections.
                client.execute(httpPost);
                client.getConnectionManager().shutdown();
            } catch (Throwable t) {
                DebugLog.logError("mfl_CrashLogger", "::log:failed to record crash: " + t.getMessage());
            }
        }
    }

    /**
     * Returns "" when the lookup throws or yields null, so callers can concatenate the result
     * directly.
     */
    private static String getAccountName() {
		String accountName = "";
    	try {
	        UserPortalManager.getInstance(ServiceRegistry.getService(ASPApplication.class));
	        accountName = UserPortalManager.getSamsungAccountName();
        } catch (Exception e) {
        }
        return accountName==null?"":accountName;
    }

    /**
     * Adds "name=value\n" only when both parts are non-empty: ("f", "1") adds "f=1\n", while
     * mfl7's empty value adds nothing.
     */
    private static void appendParam(StringBuilder params, String parmname, String val) {
        if (StringUtils.isNotEmpty(parmname) && StringUtils.isNotEmpty(val)) {
            params.append(parmname).append("=").append(val).append("\n");
        }
    }

    private static String readLogcat() {
        Process process = null;
        BufferedReader bufferedReader = null;
        StringBuilder lines = new StringBuilder();

        try {
            // -d dumps the current buffer and exits, -t keeps only the last maxLogLines lines, and
            // -v threadtime prefixes each line with time, process and thread ids.
            String cmd = "logcat -v threadtime -d -t " + maxLogLines;
            process = Runtime.getRuntime().exec(cmd);
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The loop caps the read as well; on any error, the lines read so far are returned.
            for (int i = 0; i < maxLogLines; i++) {
                String logLine = bufferedReader.readLine();
                if (logLine == null) {
                    break;
                }
                lines.append(logLine).append("\n");
            }
        } catch (Exception e) {
            // ignore
        } finally {
            IOUtils.closeQuietly(bufferedReader);

            if (process != null) {
                try {
                    process.destroy();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return lines.toString();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable throwable) {
        // The report is sent on a fresh thread, and the previous handler runs there after
        // reportCrash returns.
        new Thread(new Runnable() {
            @Override
            public void run() {
                reportCrash(throwable);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        }).start();
    }
}
