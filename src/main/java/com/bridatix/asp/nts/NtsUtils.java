package com.bridatix.asp.nts;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.DefaultHttpClientHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.util.JsonEntity;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import pcloud.net.http.PeerHttpClient;

public final class NtsUtils {

    /**
     * Compared with android.util.Log levels: request and error lines are logged when its value is
     * at most Log.DEBUG, and full response bodies only when it is at most Log.VERBOSE.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;

    /**
     * Holder idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static final class InstanceHolder {
        static final NtsUtils INSTANCE = new NtsUtils();
    }

    public static NtsUtils getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private NtsUtils() {
    }

    public static String buildUrl(String serviceUrl) {
        return "ntcl://host" + (serviceUrl.startsWith("/") ? "" : "/") + serviceUrl;
    }

    public static JSONObject get(Device slinkDevice, String urlStr) throws IOException, JSONException {
        String requestUrl = buildUrl(urlStr);
        HttpGet request = new HttpGet(requestUrl);
        return execute(request, slinkDevice);
    }

	public static JSONObject getWithLongTimeout(Device slinkDevice, String urlStr) throws IOException, JSONException {
        String requestUrl = buildUrl(urlStr);
        HttpGet request = new HttpGet(requestUrl);
		// 120000 ms is a two minute connection timeout; the other helpers pass null and keep the
		// client's default.
		return executeRequest(request, slinkDevice, null, 120000, true);
	}

    public static JSONObject post(Device device, String url, JSONObject data) throws IOException, JSONException {
        String requestUrl = buildUrl(url);
        HttpPost postRequest = new HttpPost(requestUrl);
        postRequest.setEntity(new JsonEntity(data));
        return execute(postRequest, device);
    }

    public static JSONObject put(Device device, String url, JSONObject data) throws IOException, JSONException {
        String requestUrl = buildUrl(url);
        HttpPut request = new HttpPut(requestUrl);
        request.setEntity(new JsonEntity(data));
        return execute(request, device);
    }

    /**
     * Differs from put only by passing ntcl as false to PeerHttpClient; the keep-alive round uses
     * it.
     */
    public static JSONObject putRaw(Device device, String url, JSONObject data) throws IOException, JSONException {
        String requestUrl = buildUrl(url);
        HttpPut request = new HttpPut(requestUrl);
        request.setEntity(new JsonEntity(data));
        return executeRequest(request, device, null, null, false);
    }

    public static JSONObject delete(Device device, String url) throws IOException, JSONException {
        String requestUrl = buildUrl(url);
        HttpDelete request = new HttpDelete(requestUrl);
        return execute(request, device);
    }

    public static JSONObject execute(HttpUriRequest request, Device device) throws IOException, JSONException {
        return executeRequest(request, device, null, null, true);
    }

    public static JSONObject execute(HttpUriRequest request, Device device, HttpRequestRetryHandler retryHandler) throws IOException, JSONException {
        return executeRequest(request, device, retryHandler, null, true);
    }

    /**
     * A null retryHandler or connectionTimeout keeps the client's defaults, and ntcl is passed
     * straight to PeerHttpClient.
     */
    public static JSONObject executeRequest(HttpUriRequest request, Device device, HttpRequestRetryHandler retryHandler, Integer connectionTimeout, boolean ntcl)
            throws IOException, JSONException {
        if (LOG_LEVEL.value() <= Log.DEBUG) {
            DebugLog.logDebug("mfl_nts_NTSUtils", "Requesting " + device.getName() + ": " + request.getURI());
        }
        // A new client is created for each call, so no connection is shared between requests; the
        // finally block shuts its connection manager down on every path.
        final PeerHttpClient httpClient = new PeerHttpClient(device.getPeerId(), ntcl);
        if (connectionTimeout != null) {
        	HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), connectionTimeout);
        }
        DefaultHttpClientHelper.addGzipCompressionSupport(httpClient);
        if (retryHandler != null) {
            httpClient.setHttpRequestRetryHandler(retryHandler);
        }
        try {
            HttpResponse response = httpClient.execute(request);
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_nts_NTSUtils", "Got response status line from " + device.getName() + " for request " + request.getURI() + ": "
                        + response.getStatusLine());
            }
            // The body is read before the status check so a NonOkHttpResponseException can carry
            // it; a reply without an entity gives a null body.
            String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "UTF-8") : null;
            if (LOG_LEVEL.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_nts_NTSUtils", "Received response from " + device.getName() + " for request " + request.getURI() + 

                ": " + body);
            }
            // Only 200 counts as success; a 201 or 204 reply also throws, with its status code and
            // body in the exception.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new NonOkHttpResponseException("Received non-ok status from " + device.getName() + " for request " + request.getURI() + ": "
                        + response.getStatusLine(), response.getStatusLine().getStatusCode(), body);
            }

            // Callers must therefore handle a null result even on success.
            if (StringUtils.isEmpty(body)) {
                // An empty body is returned as null
                return null;
            }

            // A body that is not a JSON object throws JSONException, which skips the IOException
            // catch below but still reaches the finally block.
            return new JSONObject(body);
        } catch (IOException e) {
            if (LOG_LEVEL.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_nts_NTSUtils", "ERROR getting response from " + device.getName() + " for request " + request.getURI());
            }
            throw e;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
    }

}
