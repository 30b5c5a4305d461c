/*
 * Base for transcoding sessions with a fixed id, drawn by the no-argument constructor from
 * VideoTranscodingManager's shared counter. Subclasses supply the target device and completion
 * time, and toString reports both.
 */
package com.bridatix.asp.media.videotranscoder;

import android.os.SystemClock;

public abstract class AbstractTranscodingSession implements TranscodingSession {
	protected final int sessionId;

	public AbstractTranscodingSession() {
		this(VideoTranscodingManager.nextSessionId());
	}
	
	public AbstractTranscodingSession(int sessionId) {
		this.sessionId = sessionId;
	}
	
	@Override
	public final int getId() {
		return sessionId;
	}
	
	@Override
	public String toString() {
		Long completionTime = getCompletionTime();
		String completionTimeAgoStr = "";
		
		if (completionTime != null) {
			// The completion time is treated as SystemClock.elapsedRealtime milliseconds;
			// completed at 10000 and printed at 12500 gives " (2500ms ago)".
			completionTimeAgoStr = " (" + (SystemClock.elapsedRealtime() - completionTime) + "ms ago)";
		}
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(getClass().getSimpleName())
			.append(" [")
			.append("id: ").append(sessionId)
			.append(" targetDeviceId: ").append(getTargetDeviceId())
			.append(" completionTime: ").append(completionTime)
			.append(completionTimeAgoStr)
			.append("]");
		
		return sb.toString();
	}

	@Override
	public abstract int getTargetDeviceId();

	@Override
	public abstract Long getCompletionTime();
}
