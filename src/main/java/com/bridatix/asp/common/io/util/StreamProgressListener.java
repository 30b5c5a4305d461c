/*
 * One callback per chunk; a listener keeps the total by summing the counts, negative ones
 * included.
 */
package com.bridatix.asp.common.io.util;

/**
 * Told how many bytes moved through a stream, chunk by chunk. A negative count takes back bytes
 * counted before, as ProgressUpdatingFileEntity does when it writes its file a second time.
 */
public interface StreamProgressListener {
	void bytesTransferred(long bytes);
}
