/*
 * Value identifying a media item by numeric id and media type code. Equality needs both to match
 * and the exact class, so a subclass instance never equals one of this class.
 */
package com.bridatix.asp.common.datasource;

public class AspMediaId {
	private int mId;
	private int mMediaType;

	public static final int MEDIA_TYPE_NONE = 0;
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_AUDIO = 2;
	public static final int MEDIA_TYPE_VIDEO = 3;
	public static final int MEDIA_TYPE_ALBUM = 12;
	public static final int MEDIA_TYPE_CAPTION = 13;
	public static final int MEDIA_TYPE_CAPTION_INDEX = 14;
	public static final int MEDIA_TYPE_DOCUMENT = 15;

	private AspMediaId() {
	}

	@Override
	public boolean equals(Object o) {
		if (null == o) {
			return false;
		}
		if (this == o) {
			return true;
		}
		// Comparing getClass rather than using instanceof keeps equals symmetric if subclasses
		// exist.
		if (o.getClass() == AspMediaId.class) {
			AspMediaId id = (AspMediaId) o;
			return (id.mMediaType == this.mMediaType) && (id.mId == this.mId);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// The type goes into the top bits: image type 1 with id 5 gives (1 << 28) ^ 5 = 268435461.
		return (mMediaType << 28) ^ mId;
	}

	public final int getId() {
		return mId;
	}

	public final int getMediaType() {
		return mMediaType;
	}

	/**
	 * Returns null for MEDIA_TYPE_NONE and any unknown code, so toString then prints "null" for
	 * the type.
	 */
	public static final String mediaTypeDesc(int mediaType) {
		switch (mediaType) {
			case MEDIA_TYPE_IMAGE:
				return "Image";
			case MEDIA_TYPE_AUDIO:
				return "Audio";
			case MEDIA_TYPE_VIDEO:
				return "Video";
			case MEDIA_TYPE_ALBUM:
				return "Album";
			case MEDIA_TYPE_CAPTION:
				return "Caption";
			case MEDIA_TYPE_CAPTION_INDEX:
				return "CaptionIndex";
			case MEDIA_TYPE_DOCUMENT:
				return "Document";
			default:
				return null;
		}
	}

	@Override
	public String toString() {
		return "AspMediaId: " + mediaTypeDesc(mMediaType) + ":" + mId;
	}
}
