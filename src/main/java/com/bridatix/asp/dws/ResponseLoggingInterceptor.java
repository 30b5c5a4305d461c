/*
 * Logs each outgoing response after ResponseConnControl has set its headers: the status line at
 * debug level and, at verbose level, all headers on one line plus either the body or its size. It
 * only reads the response and never changes its status, headers or entity.
 */
package com.bridatix.asp.dws;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

public final class ResponseLoggingInterceptor implements HttpResponseInterceptor {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

    @Override
    public final void process(final HttpResponse response,
                              final HttpContext context) throws HttpException, IOException {

        if (logLevel.value() <= Log.DEBUG) {
            final String logTag = "mfl_ResponseLoggingInterceptor";
            DebugLog.logDebug(logTag, response.getStatusLine().toString());

            // If it is verbose, log the response headers:
            if (logLevel.value() <= Log.VERBOSE) {

                final StringBuilder sb = new StringBuilder();

                sb.append("Response Headers: ");

                final Header[] headers = response.getAllHeaders();
                for (final Header header : headers) {
                    // Headers are joined as "Name = value, " pairs, for example "Response Headers:
                    // Connection = Close, ", and the line ends with a trailing separator.
                    sb.append(header.getName()).append(" = ").append(header.getValue()).append(", ");
                }

                DebugLog.logVerbose(logTag, sb.toString());
            }

            // if it is need to output body contents
            if (logLevel.value() <= Log.VERBOSE) {
                final HttpEntity entity = response.getEntity();
                if (entity != null) {
                    final long length = entity.getContentLength();
                    // Only repeatable entities are read, because consuming a one-shot stream here
                    // would leave nothing to send to the client; a repeatable body is copied whole
                    // into memory.
                    if (entity.isRepeatable()) {
                        // The buffer is presized to the declared length, or to 100 bytes when the
                        // length is unknown (-1) or zero, and grows as needed.
                        final ByteArrayOutputStream buf = new ByteArrayOutputStream((int) (length > 0 ? length : 100));
                        IOUtils.copy(entity.getContent(), buf);
                        // The body is decoded as UTF-8 whatever its declared charset, so binary
                        // content shows up as replacement characters in the log.
                        DebugLog.logVerbose(logTag, new StringBuilder().append("Response: (").append(Long.toString(length)).append(" bytes): ").append(new String(buf.toByteArray(), "UTF-8")).toString());
                    } else {
                        // For a non-repeatable entity only the declared length is logged, which is
                        // -1 when unknown.
                        DebugLog.logVerbose(logTag, new StringBuilder().append("Response: size: ").append(Long.toString(length)).append(" bytes").toString());
                    }
                }
            }
        }
    }
}
