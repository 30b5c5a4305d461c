/*
 * Keeps a process-wide cookie store and fetches JSON over HTTP. Building the single instance on
 * the first getInstance call installs a CookieManager as the default CookieHandler. From then on,
 * HttpURLConnection requests store and send cookies through cookieStore, and clearCookies empties
 * it. fetchJson is static and does not create the instance, so cookies are kept only once
 * getInstance has run.
 */
package com.bridatix.asp.util;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class HttpCookieManager {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_TRANSPORT;

    public final CookieStore cookieStore;

    public static HttpCookieManager getInstance() {
        return Holder.instance;
    }

    private HttpCookieManager() {
        CookieManager cookieManager = new CookieManager();
        CookieHandler.setDefault(cookieManager);
        cookieStore = cookieManager.getCookieStore();
    }

    /**
     * The holder class is loaded only on first access, which gives lazy, thread-safe creation
     * without locking.
     */
    private static final class Holder {
        private static final HttpCookieManager instance = new HttpCookieManager();
    }

    public static JSONObject fetchJson(URL url) throws IOException, JSONException {
        return requestJson(url);
    }

    private static JSONObject requestJson(URL url) throws IOException, JSONException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        String requestBody = null;

        try {
            if (StringUtils.isNotEmpty(requestBody)) {
                conn.setDoOutput(true);

                String contentType = null;
                if (StringUtils.isNotEmpty(contentType)) {
                    conn.addRequestProperty("Content-Type", contentType + "; charset=UTF-8");
                }

                String guid = null;
                if (StringUtils.isNotEmpty(guid)) {
                    conn.addRequestProperty("Guid", guid);
                }

                String token = null;
                if (StringUtils.isNotEmpty(token)) {
                    conn.addRequestProperty("Token", token);
                }

                byte[] data = requestBody.getBytes(UTF8);
                conn.setFixedLengthStreamingMode(data.length);

                OutputStream outputStream = conn.getOutputStream();
                outputStream.write(data);
                outputStream.flush();
            }

            int responseCode = conn.getResponseCode();

            // Any status other than 200 fails, including other 2xx codes. A 404, for example,
            // gives "Received 404 response for request to <url>: " followed by the server's reason
            // phrase.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                String message = conn.getResponseMessage();
                throw new IOException("Received " + responseCode + " response for request to " + url + ": " + message);
            }

            InputStream inputStream = conn.getInputStream();
            // The whole body is read as UTF-8, and it is logged in full only when the transport
            // log level is verbose or lower.
            String responseString = IOUtils.toString(inputStream, "UTF-8");
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose("mfl_HttpHelper", "::sendRestRequest: Received http response for request to " + url + ":\n" + responseString);
            }

            // Throws JSONException if the body is not a JSON object; the disconnect in finally
            // runs on success and on every failure.
            return new JSONObject(responseString);
        } finally {
            conn.disconnect();
        }
    }

    public void clearCookies() {
        cookieStore.removeAll();
    }
}
