/*
 * Logs each incoming request's URI at debug level and, at verbose level, each request header on
 * its own line. It is the first request interceptor registered by the proxy server, so it sees
 * every request, including ones the signature check later rejects, and it never alters or rejects
 * a request itself.
 */
package com.bridatix.asp.dws;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public final class RequestLoggingInterceptor implements HttpRequestInterceptor {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

    @Override
    public final void process(final HttpRequest request,
                              final HttpContext context) throws HttpException, IOException {

        // Lower LogLevel values mean more output, as in android.util.Log where VERBOSE is below
        // DEBUG, so the verbose branch sits inside the debug one.
        if (logLevel.value() <= Log.DEBUG) {
            final String logTag = "mfl_RequestLoggingInterceptor";
            DebugLog.logDebug(logTag, request.getRequestLine().getUri());

            if (logLevel.value() <= Log.VERBOSE) {
                for (final Header header : request.getAllHeaders()) {
                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(logTag, new StringBuilder().append("::process:Request Header - ").append(header.getName()).append(":").append(header.getValue()).toString());
                    }
                }
            }
        }
    }
}
