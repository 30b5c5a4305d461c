/*
 * Records a playback bookmark for one video on one device, first in the app's video table and then
 * on the device side. For SLINK devices the bookmark is sent to the peer as an HTTP PUT. For local
 * devices it is written into the platform media store with a fresh modification time. Other
 * transports get only the app-side update. The method makes blocking provider and network calls.
 */
package com.bridatix.asp.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.http.PeerHttpClient;

public final class VideoBookmarkUpdateTask implements Runnable {
	private final static Logger log = LoggerFactory.getLogger("mfl_VideoBookmarkUpdateTask");

	private final int deviceId;
	private final String mediaId;
	private final long bookmark;
	private final long duration;

	public VideoBookmarkUpdateTask(int deviceId, String mediaId, long bookmark, long duration) {
		this.deviceId = deviceId;
		this.mediaId = mediaId;
		this.bookmark = bookmark;
		this.duration = duration;
	}

	@Override
	public final void run() {
		Device device = DeviceDataModel.getInstance().getDeviceById(deviceId);
		// An unknown device id does nothing.
		if (device != null) {
			ContentResolver resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
			String args[] = new String[]{mediaId};
			ContentValues values = new ContentValues();
			values.put("bookmark", bookmark);
			// Duration is written only when positive, so zero or a negative value keeps the stored
			// duration.
			if (duration > 0) {
				values.put("duration", duration);
			}

			resolver.update(ASPMediaStore.Video.Media.getContentUriForDevice(deviceId), values, "source_media_id=?", args);

			if (device.getTransportType() == SlinkDeviceTransportType.SLINK) {
				NtsUtils.getInstance();
				// The path carries the bookmark divided by 1000 using integer division, so 125500
				// becomes 125.
				String url = NtsUtils.buildUrl("/api/pCloud/device/media/video/clips/bookmark/" + mediaId + "/" + bookmark / 1000);
				HttpClient client = new PeerHttpClient(device.getPeerId());
				HttpPut req = new HttpPut(url);

				try {
					log.trace("Updating remote bookmark: " + url);
					HttpResponse response = client.execute(req);
					StatusLine statusLine = response.getStatusLine();
					// The status is only logged, so a failed PUT neither retries nor undoes the
					// local update.
					log.trace("Got response status line: " + statusLine);
				} catch (IOException e) {
					log.trace("Error in executing request", e);
				} finally {
					// Releases the client's connections whether or not the request succeeded.
					client.getConnectionManager().shutdown();
				}
			} else if (device.getTransportType() == SlinkDeviceTransportType.LOCAL) {
				// Reuses the same values with DATE_MODIFIED added in seconds, and targets the
				// platform row whose _ID equals mediaId.
				values.put(MediaStore.MediaColumns.DATE_MODIFIED, System.currentTimeMillis() / 1000);
				resolver.update(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values, MediaStore.MediaColumns._ID + "=?", args);
			}
		}
	}
}
