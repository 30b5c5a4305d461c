/*
 * HTTP file entity that counts the bytes it writes and forwards each count to an optional
 * listener. writeTo wraps the target stream so data passes an interrupt check and then a counting
 * stream, which reports back to this entity's bytesTransferred.
 */
package com.bridatix.asp.common.io.util;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.FileEntity;

public class ProgressUpdatingFileEntity extends FileEntity implements StreamProgressListener {
	private OutputStream outstream;
	private final StreamProgressListener streamProgressListener;
	private long totalBytesTransferred = 0;

	public ProgressUpdatingFileEntity(File file, String contentType, StreamProgressListener progressListener) {
		super(file, contentType);
		streamProgressListener = progressListener;
	}

	@Override
	public void writeTo(OutputStream outstream) throws IOException {
		// A repeated writeTo first reports the previous total as a negative count so the
		// listener's sum returns to zero; after 4096 bytes it sends -4096.
		if (totalBytesTransferred != 0) {
			if (null != streamProgressListener) {
				streamProgressListener.bytesTransferred(-totalBytesTransferred);
			}
			totalBytesTransferred = 0;
		}
		this.outstream = new ProgressUpdatingOutputStream(outstream, this);
		// wrap our ProgressUpdatingOutputStream in an InterruptibleOutputStream
		this.outstream = new InterruptibleOutputStream(this.outstream);

		super.writeTo(this.outstream);
	}

	@Override
	public void bytesTransferred(long numBytes) {
		totalBytesTransferred += numBytes;
		if (null != streamProgressListener) {
			streamProgressListener.bytesTransferred(numBytes);
		}
	}

	public long getTotalBytesTransferred() {
		return totalBytesTransferred;
	}
}
