/*
 * Task keyed by an arbitrary object that can hold a MediaOpener set after construction.
 */
package com.bridatix.asp.media;

import com.bridatix.asp.media.pipe.MediaOpener;

public final class MediaTask extends ThreadBoundTask {

	private MediaOpener item = null;

	public MediaTask(Object key) {
		super(key);
	}

	public final void setItem(MediaOpener item) {
		this.item = item;
	}

}
