/*
 * Opens a media item stored on this device by treating the item's label as a file path and
 * returning a read-only descriptor on that file, with FileNotFoundException when nothing is
 * returned.
 */
package com.bridatix.asp.media.pipe;

import android.os.ParcelFileDescriptor;

import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.media.MediaItemKey;

import java.io.File;
import java.io.FileNotFoundException;

public final class LocalMediaGetter extends MediaOpener {

	public LocalMediaGetter(MediaItemKey item, ASPMediaStoreProvider provider) {
		super(item, provider);
	}

	@Override
	protected final ParcelFileDescriptor openDescriptor() throws FileNotFoundException {
		ParcelFileDescriptor ret = ParcelFileDescriptor.open(new File(getItem().getLabel()), ParcelFileDescriptor.MODE_READ_ONLY);
		if (ret == null) {
			throw new FileNotFoundException("Local image not found.");
		}
		return ret;
	}

}
