package com.bridatix.asp.dws;

import android.content.Context;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.dws.signing.CloudStreamHandler;
import com.bridatix.asp.dws.signing.NtsStreamHandler;
import com.bridatix.asp.dws.signing.UrlSigner;
import com.bridatix.asp.nts.NtsUtils;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;

import pcloud.net.NtclSocket;

public class MediaStreamingProxyServer extends Thread {

    private static final String logTag;
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_MEDIAPLAYER;

    /**
     * Port requested at bind time; 0 lets the system choose a free port, whose number is then read
     * into localPort.
     */
    private static int listenPort = 0;
    /**
     * Volatile because shutdown closes it from another thread while run is blocked in accept; null
     * means the last bind failed and run will retry.
     */
    private volatile ServerSocket serverSocket;
    private HttpParams httpParams;
    private HttpService httpService;
    /**
     * Set by shutdown and checked on every loop pass together with the thread's interrupt flag.
     */
    private boolean stopRequested = false;
    /**
     * Becomes true the first time the loop reaches accept with a bound socket, and stays true
     * until run exits through its finally block.
     */
    private volatile boolean accepting = false;
    /**
     * Port actually bound, read by getBaseUrl; it stays 0 until a bind succeeds.
     */
    private int localPort;
    private final Context appContext;

    static {
        // Log tag is "mfl_" followed by the simple name of a class taken from the call stack
        String className = Thread.currentThread().getStackTrace()[3].getClassName();
        logTag = "mfl_" + className.substring(className.lastIndexOf('.') + 1);
    }

    /**
     * @param application the Application context
     */
    public MediaStreamingProxyServer(Context application) {
        super(MediaStreamingProxyServer.class.getCanonicalName());

        // Only the application context is kept, and it is handed to every WorkerThread.
        this.appContext = application.getApplicationContext();
        // As a daemon, this thread does not keep the process alive on its own.
        setDaemon(true);
    }

    public final boolean isAccepting() {
        return accepting;
    }

    public final void shutdown() {
        // Set the flag to true so the thread will complete cleanly.
        // Then interrupt the thread, and close the socket so that a wait in ServerSocket.accept
        // ends and the port is freed.
        stopRequested = true;
        interrupt();
        IOUtils.closeQuietly(serverSocket);
    }

    private void openServerSocket() {
        try {
            serverSocket = new ServerSocket(listenPort, 0, InetAddress.getByName("127.0.0.1"));
            serverSocket.setReuseAddress(true);
            localPort = serverSocket.getLocalPort();
        } catch (IOException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable(logTag, "::MediaStreamingProxyServer:", e);
            }
            // When the ServerSocket constructor throws, serverSocket is left null, which the run
            // loop takes as the cue to wait and bind again.
            listenPort = 0;
        }
    }

    @Override
    public void run() {
        if (logLevel.canLog(Log.DEBUG)) {
            DebugLog.logDebug(logTag, "Starting MediaStreamingProxyServer...");
        }

        // A failed bind does not end run: setup continues, and the loop retries the bind every
        // five seconds.
        openServerSocket();
        try {
            HttpRequestHandlerRegistry registry;
            HttpProcessor httpProcessor;

            httpParams = new BasicHttpParams();
            // Each bound connection gets a 60-second read timeout and 8 KiB socket buffers;
            // TCP_NODELAY turns off Nagle batching, and the stale-connection check is disabled.
            httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 60000)
                    .setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024)
                    .setBooleanParameter(CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
                    .setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
                    .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");

            // Set up the HTTP protocol processor
            BasicHttpProcessor httpProcProto = new BasicHttpProcessor();
            // Request interceptors run in the order added, so every request is logged before its
            // signature is checked, and rejected requests still appear in the log.
            httpProcProto.addInterceptor(new RequestLoggingInterceptor());
            httpProcProto.addInterceptor(new RequestSignatureInterceptor());
            // ResponseConnControl sets the Connection header from the reuse strategy, and the
            // logging interceptor runs after it, so the logged headers include that value.
            httpProcProto.addInterceptor(new ResponseConnControl());
            httpProcProto.addInterceptor(new ResponseLoggingInterceptor());

            httpProcessor = httpProcProto;

            // Set up request handlers
            registry = new HttpRequestHandlerRegistry();
            // Requests are routed by path prefix; a path matching neither pattern gets no handler
            // from this registry.
            registry.register("/ntsstream/*", new NtsStreamHandler());
            registry.register("/cloudstream/*", new CloudStreamHandler());

            // Set up the HTTP service
            httpService = new HttpService(
                    httpProcessor,
                    new DefaultConnectionReuseStrategy(),
                    new DefaultHttpResponseFactory());
            httpService.setParams(httpParams);
            httpService.setHandlerResolver(registry);

            if (logLevel.value() <= Log.INFO && serverSocket != null) {
                DebugLog.logInfo(logTag, "::run: Listening on " + serverSocket.getLocalSocketAddress() + serverSocket.getLocalPort() + " - " + getBaseUrl());
            }

            // Each pass either retries a failed bind or accepts exactly one connection.
            while (!isInterrupted() && !stopRequested) {
                try {
                    if (serverSocket == null) {
                        // serverSocket would be null if there was some connection problem
                        // and we need to recreate it.
                        try {
                            // wait 5 seconds before trying to open the server socket again
                            Thread.sleep(5000);
                        } catch (InterruptedException e) {
                            // Do not propagate the interrupted exception
                            // as it will be handled by checking stopRequested.
                        }

                        openServerSocket();
                    } else {
                        accepting = true;
                        if (logLevel.value() <= Log.VERBOSE) {
                            DebugLog.logVerbose(logTag, "::run MediaStreamingProxyServer is accepting connections");
                        }
                        // Set up HTTP connection
                        Socket socket = serverSocket.accept();
                        // A null socket is skipped rather than bound, and the loop goes back to
                        // accept.
                        if (socket == null) {
                            if (logLevel.value() <= Log.DEBUG) {
                                DebugLog.logDebug(logTag, "::run: Incoming connection, but ignoring, because returned socket is null");
                            }
                            continue;
                        }
                        DefaultHttpServerConnection serverConnection = new DefaultHttpServerConnection();
                        if (logLevel.value() <= Log.DEBUG) {
                            // Connections arriving as NtclSocket are logged with their peer
                            // address; plain sockets are logged without one.
                            if (socket instanceof NtclSocket) {
                                DebugLog.logDebug(logTag, new StringBuilder().append("::run: Incoming connection from Peer Id: ").append(((NtclSocket) socket).getAddress()).append("").toString());
                            } else {
                                DebugLog.logDebug(logTag, new StringBuilder().append("::run: Incoming connection").toString());
                            }
                        }
                        // Binding applies httpParams to the accepted socket, including the
                        // 60-second read timeout and the buffer size.
                        serverConnection.bind(socket, httpParams);

                        // Start worker thread
                        Thread thread = new WorkerThread(appContext, httpService, serverConnection);
                        thread.setDaemon(true);
                        thread.start();
                    }
                } catch (InterruptedIOException ex) {
                    // An interrupted blocking call ends the server without logging an error.
                    break;
                } catch (IOException e) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(logTag, "::run: I/O error initialising connection thread: "
                                + e.getMessage());
                    }
                    // Any other I/O error, including the SocketException raised when shutdown
                    // closes the socket, is logged and ends the server; it does not go back to the
                    // retry branch.
                    break;
                }
            }
        } finally {
            accepting = false;
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(logTag, "::run MediaStreamingProxyServer is no longer accepting connections");
            }

            // Runs whichever way the loop ended, so the port is always released; closeQuietly
            // tolerates a null or already closed socket.
            IOUtils.closeQuietly(serverSocket);
        }

        if (logLevel.canLog(Log.DEBUG)) {
            DebugLog.logDebug(logTag, "Ending MediaStreamingProxyServer...");
        }
    }

    /**
     * Builds base/ntsstream/<encrypted ntsId>/<encrypted NTS URL>, with /fileId appended when
     * given. The NTS URL is first rebuilt by NtsUtils and then passed through
     * DeviceInfo.encryptString, like the id, and the whole URL is then signed.
     */
    public final String buildNtsStreamUrl(String ntsId, String ntsURL, String fileId) {
        String encryptedURL = NtsUtils.getInstance().buildUrl(ntsURL);

        String encryptedKey = DeviceInfo.encryptString(ntsId);
        encryptedURL = DeviceInfo.encryptString(encryptedURL);
        String url = this.getBaseUrl() + "ntsstream/" + encryptedKey + "/" + encryptedURL;
        // A null or empty fileId adds no trailing segment.
        if (StringUtils.isNotEmpty(fileId)) {
            url += "/" + fileId;
        }

        try {
            // If signing throws MalformedURLException, the error is only logged and the unsigned
            // URL is returned.
            url = UrlSigner.signUrl(url);
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug(logTag, "::buildNtsStreamUrl:" + url);
            }
        } catch (MalformedURLException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(logTag, "::buildNtsStreamUrl:Did not expect URL to be malformed");
            }
        }

        return url;
    }

    private String getBaseUrl() {
        return "http://127.0.0.1:" + localPort + "/";
    }

    /**
     * Builds a signed local URL that streams the given cloud media item through this proxy.
     */
    public final String buildCloudStreamUrl(final String deviceId, final int mediaType,
                                            final String sourceUrl, final String sourceId, String file) {
        String url;
        try {
            final String fileRequest;
            // With a file extension the path becomes mediastream.<ext in lower case>; for example
            // file "MP4" gives
            // mediastream.mp4?deviceId=...&mediaType=...&sourceId=...&sourceUrl=.... Without one
            // it is just mediastream followed by the same query.
            if (file != null) {
                fileRequest = String.format("mediastream.%s?%s=%s&%s=%s&%s=%s&%s=%s",
                        file.toLowerCase(Locale.US),
                        "deviceId", urlEncode(deviceId),
                        "mediaType", URLEncoder.encode(Integer.toString(mediaType), "UTF-8"),
                        "sourceId", urlEncode(sourceId),
                        "sourceUrl", urlEncode(sourceUrl));
            } else {
                fileRequest = String.format("mediastream?%s=%s&%s=%s&%s=%s&%s=%s",
                        "deviceId", urlEncode(deviceId),
                        "mediaType", URLEncoder.encode(Integer.toString(mediaType), "UTF-8"),
                        "sourceId", urlEncode(sourceId),
                        "sourceUrl", urlEncode(sourceUrl));
            }
            url = getBaseUrl() + "cloudstream/" + fileRequest;
        } catch (UnsupportedEncodingException e) {
            // This will never happen, UTF-8 is a required to be supported charset
            throw new RuntimeException("UTF-8 encoding isn't supported!?!?!?");
        } catch (Exception e) {
            // Any other failure while building the URL is rethrown unchecked, with every input in
            // the message, so the caller never receives a partly built URL.
            throw new RuntimeException(new StringBuilder().append("Could not encode: deviceId: ").append(deviceId).append(" mediaType: ").append(mediaType).append(" sourceUrl: ").append(sourceUrl).append(" sourceId: ").append(sourceId).append(" because: ").append(e.getMessage()).toString(), e);
        }

        try {
            // The full URL is signed, query included; on MalformedURLException the unsigned URL is
            // still returned.
            url = UrlSigner.signUrl(url);
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug(logTag, "::buildCloudStreamUrl: " + url);
            }
        } catch (MalformedURLException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(logTag, "::buildCloudStreamUrl:Did not expect URL to be malformed");
            }
        }
        return url;
    }

    private static String urlEncode(String val) throws UnsupportedEncodingException {
        // Null becomes an empty value, so a null sourceId yields sourceId= in the query;
        // URLEncoder's form encoding also turns spaces into '+'.
        return URLEncoder.encode(val != null ? val : "", "UTF-8");
    }
}
