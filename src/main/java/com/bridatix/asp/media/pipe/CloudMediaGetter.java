/*
 * Streams a cloud-stored media item into a provider pipe for the opener waiting in
 * PipeWriterBase.openDescriptor. writeDataToPipe first resolves the item's device, that device's
 * CloudStorageSync and the file's input stream. Any failure there sets STATE_ERROR, so the opener
 * closes the pipe and throws. Otherwise it copies the stream into the pipe and sets STATE_FLOWING
 * on the first non-empty chunk, which lets the opener return the read end while copying continues.
 */
package com.bridatix.asp.media.pipe;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.media.MediaItemKey;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public final class CloudMediaGetter extends PipeWriterBase implements ContentProvider.PipeDataWriter {

	public CloudMediaGetter(MediaItemKey item, ASPMediaStoreProvider provider) {
		super(item, provider);
	}

	@Override
	public final void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Object args) {
		InputStream cloudStream = null;
		// One 8 KiB buffer is reused for every read.
		byte[] bytes = new byte[0x2000];

		try {
			MediaItemKey item = getItem();
			Device cloudDevice = item.getDevice();
			CloudStorageSync css = cloudDevice.getCloudStorageSync();
			// Each null along the lookup chain becomes a FileNotFoundException, so the IOException
			// handler below reports it as STATE_ERROR.
			if (css == null) {
				throw new FileNotFoundException("CloudStorageSync instance not found.");
			}
			CloudStreamInfo streamInfo = css.getFile(item.getMediaType(), item.getLabel(), item.getLocalId());
			if (streamInfo == null) {
				throw new FileNotFoundException("Null streamInfo returned.");
			}
			cloudStream = streamInfo.getInputStream();
			if (cloudStream == null) {
				throw new FileNotFoundException("Null InputStream returned.");
			}
		} catch (IOException ie) {
			// The opener blocks until the state leaves STATE_OBTAINED, so every early return must
			// set a state. An interrupt while setting it is swallowed.
			try {
				setState(STATE_ERROR);
			} catch (InterruptedException e) {
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			try {
				setState(STATE_ERROR);
			} catch (InterruptedException ie) {
			}
			return;
		}

		FileOutputStream fileOutput = null;
		boolean flowing = false;
		try {
			fileOutput = new FileOutputStream(output.getFileDescriptor());
			int read = 0;
			// read() returns -1 at end of stream. Zero-length reads are skipped without
			// signalling.
			while ((read = cloudStream.read(bytes)) >= 0) {
				if (read > 0) {
					try {
						setState(STATE_FLOWING);
						flowing = true;
					} catch (InterruptedException ie) {
					}
					fileOutput.write(bytes, 0, read);
				}
			}
			// An empty source never reaches the branch above, so the state is set here. The
			// waiting opener then returns an empty pipe instead of blocking.
			if (!flowing) {
				try {
					setState(STATE_FLOWING);
				} catch (InterruptedException ie) {
				}
			}
		} catch (IOException ie) {
			// Once data has flowed, the opener already holds the pipe, so a later failure only
			// ends the copy and the reader sees the stream close early.
			if (!flowing) {
				try {
					setState(STATE_ERROR);
				} catch (InterruptedException e) {
				}
			}
		} finally {
			IOUtils.closeQuietly(cloudStream);
			IOUtils.closeQuietly(fileOutput);
		}
	}
}
