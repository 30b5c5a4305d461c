/*
 * Output stream wrapper that refuses each write and flush once the current thread is interrupted,
 * throwing InterruptedIOException before touching the wrapped stream. The check does not clear the
 * flag. close has no check, so the stream can still be released on an interrupted thread.
 */
package com.bridatix.asp.common.io.util;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

public class InterruptibleOutputStream extends OutputStream {
	private final OutputStream outstream;

	public InterruptibleOutputStream(OutputStream wrappedOutstream) {
		outstream = wrappedOutstream;
	}

	@Override
	public void write(int oneByte) throws IOException {
		checkForInterrupt();
		outstream.write(oneByte);
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		checkForInterrupt();
		outstream.write(bytes);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		checkForInterrupt();
		outstream.write(buffer, offset, count);
	}

	@Override
	public void flush() throws IOException {
		checkForInterrupt();
		outstream.flush();
	}

	private void checkForInterrupt() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException();
		}
	}

	@Override
	public void close() throws IOException {
		outstream.close();
	}
}
