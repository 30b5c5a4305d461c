/*
 * Thread-bound task keyed by an ImageInfo, so requests compare equal when their infos do, holding
 * a ThumbnailGetter2 source.
 */
package com.bridatix.asp.media;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.media.thumbnail.ThumbnailGetter2;

public final class ThumbnailRequest extends ThreadBoundTask {

	public final ThumbnailGetter2 source;

	public ThumbnailRequest(ImageInfo key, ThumbnailGetter2 src) {
		super(key);
		source = src;
	}

}
