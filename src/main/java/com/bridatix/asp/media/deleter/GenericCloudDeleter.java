/*
 * Cloud deleter that adds no per-file work and only supplies the type code used for cloud deletes.
 */
package com.bridatix.asp.media.deleter;

import android.net.Uri;

import com.bridatix.asp.datamodel.Device;

public final class GenericCloudDeleter extends CloudMediaDeleter {

	public GenericCloudDeleter(Device device, Uri contentUri) {
		super(device, contentUri);
	}

	@Override
	protected int getMediaType() {
		return 1;
	}

}
