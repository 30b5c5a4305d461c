/*
 * Output stream wrapper that reports the size of each write to a listener after the wrapped stream
 * accepts it, so a write that throws is not counted. A null listener is replaced with
 * NullStreamProgressListener, so the write methods never need a null check.
 */
package com.bridatix.asp.common.io.util;

import java.io.IOException;
import java.io.OutputStream;

public class ProgressUpdatingOutputStream extends OutputStream {
	private final StreamProgressListener streamProgressListener;
	private final OutputStream outstream;

	public ProgressUpdatingOutputStream(OutputStream wrappedOutstream, StreamProgressListener progressListener) {
		outstream = wrappedOutstream;
		streamProgressListener = (progressListener == null) ? new NullStreamProgressListener() : progressListener;
	}

	@Override
	public void write(int oneByte) throws IOException {
		outstream.write(oneByte);
		streamProgressListener.bytesTransferred(1);
	}

	@Override
	public void write(byte[] bytes) throws IOException {
		outstream.write(bytes);
		streamProgressListener.bytesTransferred(bytes.length);
	}

	@Override
	public void write(byte[] buffer, int offset, int count) throws IOException {
		outstream.write(buffer, offset, count);
		// Reports count, not buffer.length, since only that slice was written.
		streamProgressListener.bytesTransferred(count);
	}

	@Override
	public void flush() throws IOException {
		// Flush and close report nothing because they pass on no bytes of their own.
		outstream.flush();
	}

	@Override
	public void close() throws IOException {
		outstream.close();
	}
}
