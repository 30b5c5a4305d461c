/*
 * Immutable key for a media item that carries its device, local id, URI and label but compares
 * only by id, media type, offset and limit. Keys built through the public constructor all share
 * offset 0 and limit -1, so for them equality reduces to id and media type.
 */
package com.bridatix.asp.media;

import android.net.Uri;

import com.bridatix.asp.datamodel.Device;

import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class MediaItemKey {
	
	private final long id;
	private final String localId;
	private final Device device;
	private final int mediaType;
	private final Uri uri;
	private final long offset;
	private final long limit;
	private final String label;

	public MediaItemKey(long id, Device device, int mediaType, String localId, Uri uri, String label) {
		this(id, device, mediaType, localId, uri, label, 0, -1);
	}

	private MediaItemKey(long id, Device device, int mediaType, String localId, Uri uri, String label, long offset, long limit) {
		this.id = id;
		this.device = device;
		this.mediaType = mediaType;
		this.localId = localId;
		this.uri = uri;
		this.label = label;
		this.offset = offset;
		this.limit = limit;
	}

	public final String getLocalId() {
		return localId;
	}

	public final Device getDevice() {
		return device;
	}

	public final int getMediaType() {
		return mediaType;
	}

	public final Uri getUri() {
		return uri;
	}

	public final String getLabel() {
		return label;
	}

	@Override
	public final String toString() {
		return "_ID:" + id + " local id:" + localId + " uri:" + uri;
	}

	@Override
	public final boolean equals(Object o) {
		// Two keys with the same id and media type but different URIs, devices or labels are equal
		// here.
		return (o == this)
				|| (o instanceof MediaItemKey) && ((((MediaItemKey) o).id == id)
						&& (((MediaItemKey) o).mediaType == mediaType)
						&& (((MediaItemKey) o).offset == offset) && (((MediaItemKey) o).limit == limit));
	}

	@Override
	public final int hashCode() {
		// Hashes exactly the fields equals compares, so equal keys always produce equal hash
		// codes.
		return new HashCodeBuilder().append(id).append(mediaType).append(offset).append(limit).hashCode();
	}

}
