/*
 * Callbacks through which a media load task reports its item count, progress, completion and
 * cancellation.
 */
package com.bridatix.asp.media;

public interface ProgressListener {
	void onStart(int count);

	void onProgress(int progress, int total);

	void onFinished(String album, int count);

	void onCancelled();
}
