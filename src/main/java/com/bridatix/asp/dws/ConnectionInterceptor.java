/*
 * Adds a Keep-Alive header to responses that do not close the connection, deriving its timeout
 * from the socket timeout in the response parameters.
 */
package com.bridatix.asp.dws;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * Runs after ResponseConnControl. A peer connection is costly to set up, so when the connection
 * is kept open the response tells the peer how long this side waits for its next request (the
 * server's socket timeout), letting it reuse the connection or close it in time.
 */
public final class ConnectionInterceptor implements HttpResponseInterceptor {

    @Override
    public final void process(final HttpResponse response, final HttpContext context) throws HttpException, IOException {
        final Header connection = response.getFirstHeader(HTTP.CONN_DIRECTIVE);
        // An explicit Connection: close means the connection is not reused, so no hint is sent; a
        // missing Connection header counts as keeping it open.
        if (connection != null && HTTP.CONN_CLOSE.equalsIgnoreCase(connection.getValue())) {
            return;
        }
        final int timeoutMillis = HttpConnectionParams.getSoTimeout(response.getParams());
        // A zero socket timeout (no limit) or a Keep-Alive header that is already set leaves the
        // response unchanged.
        if (timeoutMillis > 0 && !response.containsHeader(HTTP.CONN_KEEP_ALIVE)) {
            // Milliseconds become whole seconds, rounded down but never below 1: 30000 gives
            // timeout=30, 1500 gives 1 and 400 gives 1 rather than 0.
            response.setHeader(HTTP.CONN_KEEP_ALIVE, "timeout=" + Math.max(1, timeoutMillis / 1000));
        }
    }
}
