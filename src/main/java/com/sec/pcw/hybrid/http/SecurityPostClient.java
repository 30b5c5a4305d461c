/*
 * Sends signed XML or JSON POST requests to the hybrid server through one shared HTTP client.
 * doSecurityPost builds the request with createPost, which sets the body, the content and accept
 * headers, and the OAuth headers that OAuthHeaderGenerator makes from the given AuthInfo. It then
 * adds agent, version and caller headers before executing the request. The connection manager is
 * thread-safe, and its pool is shared by every caller of the singleton. Request, header and timing
 * logs depend on the static log level, and the Authorization value is never written out.
 */
package com.sec.pcw.hybrid.http;

import android.os.SystemClock;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.hybrid.signin.OAuthHeaderGenerator;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public final class SecurityPostClient {
    private final DefaultHttpClient httpClient;

    /**
     * Created eagerly when the class loads, so the connection settings below apply to every
     * request.
     */
    private static SecurityPostClient instance = new SecurityPostClient();

    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

    private SecurityPostClient() {
        HttpParams params = new BasicHttpParams();
        // At most five pooled connections in total; further requests wait for one to be freed.
        ConnManagerParams.setMaxTotalConnections(params, 5);
        // 10 s to open a connection, and 10 s (next line) to wait for a free pooled connection.
        HttpConnectionParams.setConnectionTimeout(params, 10000);
        ConnManagerParams.setTimeout(params, 10000);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ClientConnectionManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);
        this.httpClient = new DefaultHttpClient(cm, params);
        // Retries a failed request up to five times, including requests whose body was already
        // sent (second argument true).
        this.httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(5, true));
    }

    public static SecurityPostClient getInstance() {
        return instance;
    }

    /**
     * Returns the raw response; as usual with this HttpClient, the caller must consume or release
     * the entity so the pooled connection goes back to the pool. Keys and values in aspHeaders are
     * cast to String. IOException from execution propagates once retries are used up.
     */
    public final HttpResponse doSecurityPost(String path, String postData, AuthInfo authInfo, String consumerKey, Map aspHeaders) throws IOException {

        // Thread time, so the logged duration counts only time this thread was running.
        long startTime = SystemClock.currentThreadTimeMillis();

        HttpResponse response = null;
        HttpPost postRequest = createPost(path, postData, authInfo, consumerKey);
        ASPApplication application = ServiceRegistry.getService(ASPApplication.class);
        // Needs an ASPApplication to be registered, since the lookup result is used directly.
        postRequest.addHeader("x-pcw-agent", "SamsungLinkPlatform/" + application.getAppVersion());
        postRequest.addHeader("version", "p" + application.getHybridVersion());

        /* add the caller's extra headers */
        if (aspHeaders != null) {
            // Entries whose key or value is null or empty are skipped; the others are appended
            // with addHeader, so a name already set above gets a second header instead of being
            // replaced.
            Set aspHeaderKeys = aspHeaders.keySet();
            Iterator iter = aspHeaderKeys.iterator();
            while (iter.hasNext()) {
                String key = (String) iter.next();
                String value = (String) aspHeaders.get(key);
                if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(value)) {
                    postRequest.addHeader(key, value);
                }
            }
        }

        if (postRequest != null) {


            // Android log priorities rise from VERBOSE to ERROR, so <= DEBUG enables these logs at
            // DEBUG or VERBOSE, and the nested block runs only at VERBOSE.
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_AccessManager", "::doSecurityPost: REQUEST: " + postRequest.getURI());

                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose("mfl_AccessManager", "::doSecurityPost: postData: " + postData);
                    StringBuilder sbHttpHeadersLog = new StringBuilder();
                    Header[] allHeader = postRequest.getAllHeaders();
                    for (Header header : allHeader) {
                        // the Authorization header carries the OAuth token, keep it out of the log
                        String headerValue = "Authorization".equalsIgnoreCase(header.getName()) ? "<Secret>" : header.getValue();
                        sbHttpHeadersLog.append(header.getName()).append(" = ").append(headerValue).append(", ");
                    }
                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose("mfl_AccessManager", "::doSecurityPost: headers: " + sbHttpHeadersLog.toString());
                    }
                }
            }
            response = httpClient.execute(postRequest);

            if (logLevel.value() <= Log.DEBUG) {
                long elapsed = SystemClock.currentThreadTimeMillis() - startTime;
                // The status code is logged only when a status line is present.
                if ((response != null) && (response.getStatusLine() != null)) {
                    DebugLog.logDebug("mfl_AccessManager", "::doSecurityPost: RESPONSE: " + elapsed + "ms (" + postRequest.getURI()
                            + "), response code: " + response.getStatusLine().getStatusCode());
                } else {
                    DebugLog.logDebug("mfl_AccessManager", "::doSecurityPost: RESPONSE: " + elapsed + "ms (" + postRequest.getURI() + ")");
                }
            }
        }
        return response;
    }

    /**
     * Builds a UTF-8 text/xml POST to hybridPath with OAuth headers signed over the same body, and
     * returns null if the UTF-8 entity cannot be created. URI.create throws
     * IllegalArgumentException on a malformed path before anything else runs.
     */
    private static HttpPost createPost(String hybridPath, String originalPostData, AuthInfo authInfo, String consumerKey) {
        HttpPost httppost = null;
        URI hybridServerURI = URI.create(hybridPath);
        try {
            String postData = originalPostData;
            StringEntity requestEntity = new StringEntity(postData, HTTP.UTF_8);
            requestEntity.setContentType("text/xml");
            requestEntity.setContentEncoding(HTTP.UTF_8);

            httppost = new HttpPost(hybridServerURI);
            httppost.setEntity(requestEntity);
            httppost.addHeader("Content-Encoding", HTTP.UTF_8);
            httppost.addHeader("Content-Type", "text/xml");

            // Only the end of the path picks the accept type: a path ending in list.json asks for
            // application/json, and any other path asks for text/xml.
            if (hybridPath.endsWith("json")) {
                httppost.addHeader("Accept-Type", "application/json");
            } else {
                httppost.addHeader("Accept-Type", "text/xml");
            }
            // Sends the default locale in Java's form, for example en_US.
            httppost.addHeader("Accept-Language", Locale.getDefault().toString());

            String method = httppost.getMethod();
            StringBuilder urlBuilder = new StringBuilder();
            // Scheme plus scheme-specific part leaves out any fragment; the query is handed to the
            // signer separately.
            urlBuilder.append(hybridServerURI.getScheme()).append(":").append(hybridServerURI.getSchemeSpecificPart());
            String baseURI = urlBuilder.toString();
            String query = hybridServerURI.getQuery();
            // The signature covers exactly the body placed in the entity.
            String postDataForOAuth = postData;
            List<Header> headers = OAuthHeaderGenerator.generateSecurityHeaders(authInfo, consumerKey, method, baseURI, query, postDataForOAuth);
            for (Header header : headers) {
                httppost.addHeader(header);
            }
            ASPApplication application = ServiceRegistry.getService(ASPApplication.class);
            // Adds the dseq header only when the application has a non-empty device setting.
            if (StringUtils.isNotEmpty(application.getDeviceSetting())) {
                httppost.addHeader("dseq", application.getDeviceSetting());
            }

        } catch (UnsupportedEncodingException e) {
            DebugLog.logError("mfl_CloudAppHTTPManger", "HttpPost create and Content Encoding set UTF-8. but fail.\n" + e);
        }

        return httppost;
    }

}
