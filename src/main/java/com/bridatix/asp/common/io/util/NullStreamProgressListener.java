/*
 * Ignores every byte count; ProgressUpdatingOutputStream puts it in place of a null listener so it
 * needs no null checks.
 */
package com.bridatix.asp.common.io.util;

public class NullStreamProgressListener implements StreamProgressListener {
	@Override
	public void bytesTransferred(long bytes) {
		// do nothing
	}
}
