/*
 * Relays a media request to a peer device through a PeerHttpClient. The request path holds an
 * encrypted peer id and either a literal content path or an encrypted one, and handle turns them
 * into a GET for that peer. The peer's status line, headers and body stream are copied into this
 * response, and the body is read only as the response is written. Incoming Range headers are
 * forwarded so that partial requests reach the peer.
 */
package com.bridatix.asp.dws.signing;

import android.net.Uri;
import android.util.Log;

import com.bridatix.asp.common.io.util.InputStreamWithHttpClient;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.AspLogLevels.LogLevel;
import com.bridatix.asp.util.StreamEntity;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;

import pcloud.net.SignalFlag;
import pcloud.net.http.PeerHttpClient;

public final class NtsStreamHandler implements HttpRequestHandler {
	private static LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

	@Override
	public final void handle(final HttpRequest request, final HttpResponse response,
	                   final HttpContext context)
		throws HttpException, IOException {

		String contentPath = null;
		String peerId = null;

		try {
			final String originalRequest = request.getRequestLine().getUri();
			final Uri uri = Uri.parse(originalRequest);
			final List<String> pathSegments = uri.getPathSegments();
			// Segment 0 is not used; segment 1 is the encrypted peer id, and segment 2 is either
			// the word 'contents' or an encrypted content path.
			peerId = DeviceInfo.decryptString(pathSegments.get(1));
			final String tmp = pathSegments.get(2);
			// Keeps the request text from five characters after where 'proxy.ts' starts, e.g.
			// .../proxy.ts?x=1 gives '.ts?x=1', which is appended to the content path below.
			final String suffix = originalRequest.contains("proxy.ts") ? originalRequest.substring(originalRequest.indexOf("proxy.ts") + 5) : null;
			if (tmp.equals("contents")) {
				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logError("mfl_NTSStreamHandler", "::handle:Hmm, we should not see this request anymore for TS files. " + tmp);
				}
				final String contentUri = originalRequest.substring(originalRequest.indexOf("/contents"));
				contentPath = "ntcl://host" + contentUri;
			} else {
				String decrypted = DeviceInfo.decryptString(tmp);

				if (!(decrypted.startsWith("http:") || decrypted.startsWith("ntcl:"))) {
					decrypted = "ntcl://host/" + decrypted;
				}
				contentPath = decrypted;
			}

			if (suffix != null) {
				contentPath += suffix;

			}
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_NTSStreamHandler", "::handle:Original Request: " + originalRequest);
				DebugLog.logVerbose("mfl_NTSStreamHandler", "::handle:NTS Request     : " + contentPath);
			}
		} catch (final NullPointerException ignore) {
			contentPath = null;
			peerId = null;
		}
		if (contentPath != null && peerId != null) {
			// The same flag is given to both the PeerHttpClient and the response entity.
			final SignalFlag cancelFlag = new SignalFlag();
			final HttpClient httpClient = new PeerHttpClient(peerId, cancelFlag);
			final HttpGet httpGet = new HttpGet(contentPath);

			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_NTSStreamHandler", "NTS request to " + httpGet.getRequestLine());
			}

			for (final Header header : request.getHeaders("Range")) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_NTSStreamHandler", "Adding Range header to NTS request: " + header);
				}
				// setHeader overwrites a header of the same name, so if several Range headers
				// arrive only the last is sent.
				httpGet.setHeader(header);
			}

			HttpResponse ntsResponse = null;
			try {
				ntsResponse = httpClient.execute(httpGet);
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_NTSStreamHandler", "NTS response: " + ntsResponse.getStatusLine());
				}
				final HttpEntity entity = ntsResponse.getEntity();

				// On success the client is not shut down here; it is passed to
				// InputStreamWithHttpClient along with the peer's body stream, and the length
				// comes from the peer's entity.
				response.setEntity(new StreamEntity(new InputStreamWithHttpClient(entity.getContent(), httpClient, false), entity.getContentLength(), cancelFlag));
				final Header[] allHeader = ntsResponse.getAllHeaders();

				for (final Header header : allHeader) {
					// Overwrites by name, so when the peer repeats a header name only its last
					// value is kept.
					response.setHeader(header);
				}
				// Copies the peer's status code and protocol version, e.g. a 206 from the peer is
				// returned as 206.
				response.setStatusLine(ntsResponse.getStatusLine());
			} catch (final Exception e) {
				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logErrorWithThrowable("mfl_NTSStreamHandler", "Trouble with NTS request", e);
				}
				// Any failure, including a missing entity, closes the peer client and answers 404
				// with a short text body.
				httpClient.getConnectionManager().shutdown();
				final String failureMessage = "Failed to establish NTS connection.";
				response.setEntity(new StringEntity(failureMessage, "UTF-8"));
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
			} catch (final OutOfMemoryError oome) {
				if (logLevel.value() <= Log.ERROR) {
					DebugLog.logErrorWithThrowable("mfl_NTSStreamHandler", "Trouble with NTS request", oome);
				}
				System.gc();
				httpClient.getConnectionManager().shutdown();
				final String failureMessage = "Failed to establish NTS connection.";
				response.setEntity(new StringEntity(failureMessage, "UTF-8"));
				response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
			}
		} else {
			response.setEntity(new StringEntity("No peerId or nts url was provided to retrieve via NTS.", "UTF-8"));
			response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
		}
	}
}
