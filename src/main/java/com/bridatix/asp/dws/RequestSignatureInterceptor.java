/*
 * Rejects proxy requests whose URL is not properly signed by throwing AuthenticationException,
 * which stops the request before any handler runs. The request URI is given a scheme and host so
 * that UrlSigner can parse it as a URL. The timestamp is checked first, then the signature on the
 * URL itself, then, as a fallback, the signature on the Referer header. Paths under /diag and
 * /favicon.ico skip every check.
 */
package com.bridatix.asp.dws;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.signing.UrlSigner;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.net.MalformedURLException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.protocol.HttpContext;

public final class RequestSignatureInterceptor implements HttpRequestInterceptor {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_HTTPSERVER;

    @Override
    public final void process(final HttpRequest request,
                              final HttpContext context) throws HttpException, IOException {

        try {
            final String logTag = "mfl_RequestSignatureInterceptor";
            String resourceUrl = "http://ignore" + request.getRequestLine().getUri();

            // If not a file request, validate the URL
            if (!resourceUrl.startsWith("http://ignore/diag") && !resourceUrl.startsWith("http://ignore/favicon.ico")) {

                // Check to see if the signature is in the correct format on the URL
                // as a query parameter named: xsig
                // If there is no signature found, then check for a referer header,
                // and check that signature.
                boolean isValid;
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(logTag, "::process:checking signature for: " + resourceUrl);
                }
                // A timestamp that UrlSigner rejects fails the request here, before any signature
                // check, and the referer fallback below cannot rescue it.
                if (!UrlSigner.isTimestampValid(resourceUrl)) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(logTag, "::process:Invalid timestamp for Media Proxy. [" + resourceUrl + "]");
                    }
                    throw new AuthenticationException("Invalid Timestamp");
                }

                if (UrlSigner.isSignatureValid(resourceUrl)) {
                    isValid = true;
                }
                else if(resourceUrl.contains("&amp;")) {
                    // Retry with '&amp;' decoded to '&'.
                    resourceUrl = resourceUrl.replace("&amp;","&");
                    // This covers URLs whose ampersands arrive HTML-escaped, so ?a=1&amp;xsig=...
                    // is checked again as ?a=1&xsig=...; the decoded form is also what later
                    // checks and the error log use.
                    isValid = UrlSigner.isSignatureValid(resourceUrl);
                }
                else {
                    isValid = false;
                }

                // The referer is tried only when the URL has no &xsig= parameter, so a URL that
                // carries a bad signature is never accepted through its referer. An xsig that is
                // the first query parameter (?xsig=) does not match this test, so such a URL still
                // reaches the referer check.
                if (!isValid && !resourceUrl.contains("&xsig=")) {
                    final Header header = request.getFirstHeader("referer");
                    if (header != null) {
                        if (logLevel.value() <= Log.VERBOSE) {
                            DebugLog.logVerbose(logTag, "::process:request contains referer header: " + header);
                        }
                        // The whole referer URL is validated, so a request made from a page whose
                        // own URL is signed is accepted.
                        if (UrlSigner.isSignatureValid(header.getValue())) {
                            isValid = true;
                            if (logLevel.value() <= Log.INFO) {
                                DebugLog.logInfo(logTag, "::process:referer signature is good.");
                            }
                        } else if (logLevel.value() <= Log.DEBUG) {
                            DebugLog.logDebug(logTag, "::process:referer signature is not valid.");
                        }
                    }
                }

                if (!isValid) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(logTag, "::process:Invalid Signature for Media Proxy. [" + resourceUrl + "]");
                    }
                    throw new AuthenticationException("Invalid Signature");
                }
            }
        } catch (final MalformedURLException e) {
            // this shouldn't happen, so throw out the request as unauthorized
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError("mfl_RequestSignatureInterceptor", "::buildCloudStreamUrl:Did not expect URL to be malformed");
            }
            // A URL that UrlSigner cannot parse is treated the same as a bad signature.
            throw new AuthenticationException("Invalid Signature");
        }
    }
}
