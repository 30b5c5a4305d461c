/*
 * Fetches a media item from a peer device over HTTP and copies the response body into a provider
 * pipe. Along the way it drives the PipeWriterBase state, so the opener thread knows when to hand
 * out or discard the pipe. The request URL is built from the item's label with fixed query values
 * and the current time as mtime. It is sent through a PeerHttpClient bound to the device's peer
 * id. Any failure before or during copying sets STATE_ERROR, and the client's connection manager
 * is shut down on every exit path.
 */
package com.bridatix.asp.media.pipe;

import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.media.MediaItemKey;
import com.bridatix.asp.nts.NtsUtils;
import com.sec.pcw.util.DebugLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

import pcloud.net.http.PeerHttpClient;

public final class RemoteMediaGetter extends PipeWriterBase {

	private static final String TAG = "mfl_ASP10RemoteMediaGetter";

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_MEDIA_PROVIDER;

	public RemoteMediaGetter(MediaItemKey item, ASPMediaStoreProvider provider) {
		super(item, provider);
	}

	@Override
	public final void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Object args) {
		// args is the MediaItemKey that PipeWriterBase.openDescriptor passes to openPipeHelper.
		MediaItemKey item = (MediaItemKey)args;
		Device device = item.getDevice();
		// The label becomes the path, and the current time in milliseconds becomes mtime, so two
		// requests for the same item made at different milliseconds produce different URLs.
		String remoteUrl = NtsUtils.getInstance().buildUrl(String.format("/%s?relay=%s&mtime=%s&fileName=%s&isThumbnail=%s&rotation=%s&orientation=%s",
																			item.getLabel(), "ON", String.valueOf(System.currentTimeMillis()), "TODO", "FALSE", "ON", "0"));
		if (logLevel.value() <= Log.DEBUG) {
			DebugLog.logDebug(TAG, "::writeDataToPipe:Requesting media: " + remoteUrl);
		}

		HttpClient remoteRequestClient = new PeerHttpClient(device.getPeerId());

		try {
			HttpResponse httpResp = null;
			try {
				HttpGet httpget = new HttpGet(remoteUrl);
				// trigger http request
				httpResp = remoteRequestClient.execute(httpget);

				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "Got response status line: " + httpResp.getStatusLine());
				}

				// Any status other than 200 is turned into an IOException, so the catch below sets
				// STATE_ERROR.
				if (httpResp.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("Received non-ok status for http request: " + httpResp.getStatusLine());
				}

				// get the Response entity that includes body as InputStream
				HttpEntity httpEntity = httpResp.getEntity();

				int read = 0;
				byte[] bytes = new byte[0x2000];
				InputStream responseStream = null;
				FileOutputStream fileOutput = null;
				try {
					responseStream = httpEntity.getContent();
					fileOutput = new FileOutputStream(output.getFileDescriptor());
					// Each non-empty chunk calls setState(STATE_FLOWING). After the first call,
					// setState finds no change and does not signal again.
					while ((read = responseStream.read(bytes)) >= 0) {
						if (read > 0) {
							setState(STATE_FLOWING);
							fileOutput.write(bytes, 0, read);
						}
					}
					// An empty body still releases the opener, which then reads an empty stream.
					setState(STATE_FLOWING);
				} finally {
					IOUtils.closeQuietly(responseStream);
					IOUtils.closeQuietly(fileOutput);
				}

			} catch (Exception e) {
				DebugLog.logErrorWithThrowable(TAG, "Trouble with http request", e);
				try {
					setState(STATE_ERROR);
				} catch (InterruptedException ie) {
				}
				return;
			}
		} finally {
			// This runs even after the early return in the catch, so the peer connection is
			// released on every path.
			remoteRequestClient.getConnectionManager().shutdown();
		}
	}


}
