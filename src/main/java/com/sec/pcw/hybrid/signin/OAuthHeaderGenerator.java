/*
 * Produces the authentication headers for one request from an AuthInfo: an OAuth 1.0 style
 * Authorization header plus matching x-osp and x-pcw identity headers. The parameter string is
 * built first and passed, with the method, URI, query and body, to OAuthSigner to get the
 * signature base string. That string is signed with HMAC-SHA1 using the token secret, unless the
 * AuthInfo reports protocol version 2, where both the signature method and the signature are
 * _NONE_.
 */
package com.sec.pcw.hybrid.signin;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.OAuthSigner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

public final class OAuthHeaderGenerator {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_TRANSPORT;

    /**
     * A null authInfo throws inside the try and so yields an empty list, like any other exception
     * here.
     */
    public static List<Header> generateSecurityHeaders(AuthInfo authInfo, String consumerKey, String httpMethod, String baseURI, String query, String postData) {
        List<Header> headers = new ArrayList();
        try {
            String signatureMethod = "HmacSHA1";
            String oauthToken = authInfo.getToken();
            String oauthTokenSecret = authInfo.getTokenSecret();

            StringBuilder sb = new StringBuilder();
            // Parameters are comma-separated name=value pairs, with no encoding, always in this
            // order.
            sb.append("oauth_consumer_key").append("=").append(consumerKey);
            sb.append(',');
            sb.append("oauth_token").append("=").append(oauthToken);
            sb.append(',');
            sb.append("oauth_signature_method").append("=");
            if (authInfo.isOspVersion2()) {
                sb.append("_NONE_");
            } else {
                sb.append(signatureMethod);
            }
            sb.append(',');
            sb.append("oauth_timestamp").append("=")
                    .append(Calendar.getInstance(TimeZone.getTimeZone("GMT")).getTimeInMillis() / 1000L);
            sb.append(',');
            // 32 hex characters from a random UUID with its dashes removed.
            sb.append("oauth_nonce").append("=").append(UUID.randomUUID().toString().replaceAll("-", ""));
            sb.append(',');
            sb.append("oauth_version").append("=").append("1.0");

            String header = sb.toString();
            String urlString = header;

            // The parameter string sent in the header is the one that gets signed, so the two must
            // stay identical.
            String signatureBaseString = OAuthSigner.createSignatureBaseString(httpMethod, baseURI, query,
                    urlString, postData);
            String oauthSignature;
            if (authInfo.isOspVersion2()) {
                oauthSignature = "_NONE_";
            } else {
                oauthSignature = OAuthSigner.hmacSha1(oauthTokenSecret, signatureBaseString);
            }

            // Example result: OAuth
            // oauth_consumer_key=k,oauth_token=t,oauth_signature_method=HmacSHA1,oauth_timestamp=...,oauth_nonce=...,oauth_version=1.0,oauth_signature=s.
            sb = new StringBuilder();
            sb.append("OAuth ");
            sb.append(header);
            sb.append(',');
            sb.append("oauth_signature").append("=").append(oauthSignature);

            headers.add(new BasicHeader("x-osp-appId", consumerKey));
            headers.add(new BasicHeader("x-osp-userId", authInfo.getUserId()));
            headers.add(new BasicHeader("x-osp-version", "v1"));

            headers.add(new BasicHeader("x-pcw-appId", consumerKey));
            headers.add(new BasicHeader("x-pcw-userId", authInfo.getUserId()));
            headers.add(new BasicHeader("x-pcw-version", "v1"));

            String deviceId = authInfo.getDeviceId();
            // The device id headers are left out when AuthInfo has no device id.
            if (deviceId != null) {
                headers.add(new BasicHeader("x-osp-deviceId", deviceId));
            }

            deviceId = authInfo.getDeviceId();
            if (deviceId != null) {
                headers.add(new BasicHeader("x-pcw-deviceId", deviceId));
            }
            // Version 2 adds the auth type and sends the email as the login id.
            if (authInfo.isOspVersion2()) {
                headers.add(new BasicHeader("x-pcw-authType", "osp2"));
                headers.add(new BasicHeader("x-pcw-loginid", authInfo.getEmailId()));
            }

            // Added last, after all identity headers.
            headers.add(new BasicHeader("Authorization", sb.toString()));
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable("mfl_HeaderGenerator", "::generateSecurityHeaders:", e);
            }
            // on failure no headers are returned
            headers.clear();
        }
        return headers;
    }
}
