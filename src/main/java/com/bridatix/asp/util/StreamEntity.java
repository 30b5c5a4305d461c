package com.bridatix.asp.util;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.entity.AbstractHttpEntity;

import pcloud.net.SignalFlag;

/**
 * A streamed, non-repeatable entity that obtains its content from
 * an {@link InputStream}.
 */
public final class StreamEntity extends AbstractHttpEntity {
    /**
     * Read once and closed by writeTo, so the entity cannot be repeated.
     */
    private final InputStream content;

    private final SignalFlag signalFlag;

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

    private final long contentLength;


    /**
     * Creates an entity with a fixed length.  A fixed length is
     * useful if the {@link InputStream} provides more bytes
     * than an entity component should use, for example, when
     * reading a part from a multipart stream.
     *
     * @param inputStream   the content stream.
     * @param contentLength the number of bytes the entity should
     *                      contain, or negative for unknown length.
     */
    public StreamEntity(final InputStream inputStream, final long contentLength) {
        this(inputStream, contentLength, null);
    }

    /**
     * Creates an entity with a fixed length.  A fixed length is
     * useful if the {@link InputStream} provides more bytes
     * than an entity component should use, for example, when
     * reading a part from a multipart stream.
     *
     * @param inputStream   the content stream.
     * @param contentLength the number of bytes the entity should
     *                      contain, or negative for unknown length.
     * @param signalFlag    An SignalFlag object signalled when the copy does not complete normally
     */
    public StreamEntity(final InputStream inputStream, final long contentLength, final SignalFlag signalFlag) {
        super();
        if (inputStream == null) {
            throw new IllegalArgumentException
                    ("Source input stream may not be null");
        }

        this.content = inputStream;
        this.contentLength = contentLength;
        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug("mfl_InputStreamEntityFixed", "InputStreamEntityFixed created; length = " + contentLength);
        }

        this.signalFlag = signalFlag;
    }


    public boolean isRepeatable() {
        return false;
    }

    public long getContentLength() {
        return contentLength;
    }


    public InputStream getContent() throws IOException {
        return content;
    }

    /**
     * Copies the content to outStream and always closes the input stream afterwards.
     */
    public void writeTo(final OutputStream outStream) throws IOException {
        if (outStream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }

        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug("mfl_InputStreamEntityFixed", "copying " + contentLength + " byte(s)");
        }

        // flag to determine whether to invalidate the socket (`true` means it shouldn't be invalidated)
        boolean isClean = false;
        System.currentTimeMillis();
        final InputStream instream = this.content;

        try {
            final byte[] buffer = new byte[2048];
            long remaining = contentLength;
            // A negative length means unknown, so everything is copied until end of stream.
            if (contentLength < 0) {
                int l;
                while ((l = instream.read(buffer)) != -1) {
                    outStream.write(buffer, 0, l);
                }
            } else {
                while (remaining > 0) {
                    // The cast cannot overflow because the value is at most 2048. At most
                    // contentLength bytes are copied, even if the stream holds more.
                    int l = instream.read(buffer, 0, (int) Math.min(buffer.length, remaining));
                    // The copy stops early at end of stream without reporting an error.
                    if (l == -1) {
                        break;
                    } else if (l == 0) {
                        continue;
                    } else {
                        outStream.write(buffer, 0, l);
                        remaining -= l;
                    }
                }
            }

            // no problems were detected on the socket, it seems reusable
            isClean = true;
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_InputStreamEntityFixed", "normal termination of copying loop");
            }
        } catch (IOException e) {
            // A connection reset is swallowed, but isClean stays false, so signalFlag is still
            // signalled.
            if (e instanceof SocketException && StringUtils.contains(e.getMessage(), "ECONNRESET")) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebugWithThrowable("mfl_InputStreamEntityFixed", "::writeTo: ignoring ECONNRESET", e);
                }
            } else {
                throw e;
            }
        } finally {
            if (logLevel.value() <= Log.INFO) {
                System.currentTimeMillis();
            }

            // Signalled on any abnormal exit, whether the exception was swallowed or rethrown.
            if (!isClean && (signalFlag != null)) {
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug("mfl_InputStreamEntityFixed", "::writeTo: invalidating NTS socket");
                }
                signalFlag.signal();

            }
            instream.close();
        }
    }

    public boolean isStreaming() {
        return true;
    }


    @Deprecated
    public void consumeContent() throws IOException {
        content.close();
    }

}
