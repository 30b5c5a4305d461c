/*
 * IOException for a request that did not return 200; it carries the HTTP status code and the
 * response body so callers can inspect both.
 */
package com.bridatix.asp.nts;

import java.io.IOException;

public class NonOkHttpResponseException extends IOException {
    private static final long serialVersionUID = -1711196381706624284L;

    private final int responseStatusCode;
    private final String responseBody;

    public NonOkHttpResponseException(String message, int statusCode, String response) {
        super(message);
        responseStatusCode = statusCode;
        responseBody = response;
    }

    public final int getResponseStatusCode() {
        return responseStatusCode;
    }

    public final String getResponseBody() {
        return responseBody;
    }
}
