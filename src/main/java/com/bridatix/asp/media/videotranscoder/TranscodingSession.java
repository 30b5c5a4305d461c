/*
 * Package-private contract for the live and completed sessions the manager tracks.
 */
package com.bridatix.asp.media.videotranscoder;

interface TranscodingSession {
	int getId();

	int getTargetDeviceId();

	Long getCompletionTime();

	void release();
}
