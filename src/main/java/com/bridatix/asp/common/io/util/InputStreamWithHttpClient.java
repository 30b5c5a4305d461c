/*
 * Wraps an HTTP response body stream so that closing it also shuts down the HttpClient's
 * connection manager, and so that an interrupted thread stops reading. Before available, reset,
 * skip and, through ProxyInputStream, each read, beforeRead checks the interrupt flag, aborts the
 * pending request and throws InterruptedIOException. The consumeContent flag picks the close
 * order: close the body and then shut down, or shut down and then abort the request and close the
 * body.
 */
package com.bridatix.asp.common.io.util;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import org.apache.commons.io.input.ProxyInputStream;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;

public class InputStreamWithHttpClient extends ProxyInputStream {
	/**
	 * Public and mutable, so other code may reassign the threshold; each log call here runs only
	 * when its value is at or below Log.VERBOSE.
	 */
	public static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_HTTPINPUTSTREAM;
	private static final String TAG = "mfl_" + InputStreamWithHttpClient.class.getSimpleName();

	private static final boolean DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN = true;

	/**
	 * Null, so the constructors without a request leave nothing to abort on interrupt or close.
	 */
	private static final HttpRequestBase DEFAULT_REQUEST = null;
	private final boolean closeBeforeShutdown;
	private final HttpClient mClient;
	/**
	 * Not final because it is set to null after an interrupt abort, so a later check or close does
	 * not abort it again.
	 */
	private HttpRequestBase request;

	public InputStreamWithHttpClient(InputStream in, HttpClient client) {
		this(in, client, DEFAULT_REQUEST, DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN);
	}

	public InputStreamWithHttpClient(InputStream in, HttpClient client, HttpRequestBase request) {
		this(in, client, request, DEFAULT_CONSUME_CONTENT_BEFORE_SHUTDOWN);
	}

	public InputStreamWithHttpClient(InputStream in, HttpClient client, boolean consumeContent) {
		this(in, client, DEFAULT_REQUEST, consumeContent);
	}

	public InputStreamWithHttpClient(InputStream in, HttpClient client, HttpRequestBase request, boolean consumeContent) {
		// consumeContent is stored as closeBeforeShutdown: true closes the body stream before the
		// connection manager shuts down.
		super(in);
		mClient = client;
		this.request = request;
		closeBeforeShutdown = consumeContent;
	}

	@Override
	public void close() throws IOException {
		if (LOG_LEVEL.value() <= Log.VERBOSE) {
			Log.v(TAG, "close()ing inputStream");
		}

		// abort the pending request if the thread was interrupted
		if (Thread.currentThread().isInterrupted()) {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "thread was interrupted");
			}
			if (request != null) {
				// Any exception from abort is ignored so close still goes on to close the stream
				// and shut the client down.
				try {
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "aborting request");
					}
					request.abort();
					request = null;
				} catch (Exception e) {
					// ignore.
				}
			}
		}

		// Default order: the wrapped stream is closed while its connection manager is still
		// running.
		if (closeBeforeShutdown) {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "super.close()");
			}
			super.close();
		}

		if (mClient != null) {
			if (LOG_LEVEL.value() <= Log.VERBOSE) {
				Log.v(TAG, "shutting down connection manager");
			}
			// Shutting down the manager closes every connection it holds, so the client passed in
			// must belong to this stream alone.
			mClient.getConnectionManager().shutdown();
		}

		// The connection is already shut down here, so abort or close may throw SocketException, or
		// IllegalStateException where the stream hands its connection back to the shut-down manager.
		// Only these are logged and swallowed; other IOExceptions still propagate.
		if (!closeBeforeShutdown) {
			try {
				if (request != null) {
					if (LOG_LEVEL.value() <= Log.VERBOSE) {
						Log.v(TAG, "aborting request");
					}
					request.abort();
				}
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "super.close()");
				}
				super.close();
			} catch (SocketException | IllegalStateException e) {
				if (LOG_LEVEL.value() <= Log.VERBOSE) {
					Log.v(TAG, "exception in request.abort() or super.close()", e);
				}
			}
		}
	}

	@Override
	public int available() throws IOException {
		// beforeRead ignores its argument, so -1 carries no meaning; the call only adds the
		// interrupt check before delegating.
		beforeRead(-1);
		return super.available();
	}

	@Override
	public synchronized void mark(final int readlimit) {
		super.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return super.markSupported();
	}

	@Override
	public synchronized void reset() throws IOException {
		beforeRead(-1);
		super.reset();
	}

	@Override
	public long skip(long n) throws IOException {
		beforeRead(-1);
		return super.skip(n);
	}

	/**
	 * Checks the interrupt flag without clearing it, so the thread is still interrupted for its
	 * caller after the InterruptedIOException.
	 */
	@Override
	public void beforeRead(int n) throws InterruptedIOException {
		// abort the pending request if the thread was interrupted
		if (Thread.currentThread().isInterrupted()) {
			if (request != null) {
				// Any exception from abort is ignored so the InterruptedIOException below is still
				// thrown.
				try {
					request.abort();
					request = null;
				} catch (Exception e) {
					// ignore.
				}
			}
			throw new InterruptedIOException();
		}
	}
}
