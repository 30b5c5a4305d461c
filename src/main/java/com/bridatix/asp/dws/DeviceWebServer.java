/*
 * Runs one accept loop that serves HTTP over NtclServerSocket connections and hands each accepted
 * socket to its own daemon WorkerThread. run first retries creating the server socket every 10
 * seconds until it succeeds or a stop is requested. It then builds the HttpParams, the interceptor
 * chain and the path-to-handler registry once, and wraps them in a single HttpService that every
 * worker uses. requestStop sets the stopped flag and interrupts the thread, and both the retry
 * loop and the accept loop check for that. All handler instances sit in this one registry, so each
 * is shared by every worker thread at the same time.
 */
package com.bridatix.asp.dws;

import android.content.Context;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.handlers.GetSongListHandler;
import com.bridatix.asp.dws.handlers.MetadataSyncHandler;
import com.bridatix.asp.dws.handlers.AlbumArtHandler;
import com.bridatix.asp.dws.handlers.StorageSummaryHandler;
import com.bridatix.asp.dws.handlers.MediaItemListHandler;
import com.bridatix.asp.dws.handlers.RequestQueryHandler;
import com.bridatix.asp.dws.handlers.PlayerMetaInfoHandler;
import com.bridatix.asp.dws.handlers.TransferItemHandler;
import com.bridatix.asp.dws.handlers.VideoBookmarkHandler;
import com.bridatix.asp.dws.handlers.RequestSearchHandler;
import com.bridatix.asp.dws.handlers.ImageThumbnailHandler;
import com.bridatix.asp.dws.handlers.OkResponseHandler;
import com.bridatix.asp.dws.handlers.MkdirHandler;
import com.bridatix.asp.dws.handlers.NetworkModeChangedHandler;
import com.bridatix.asp.dws.handlers.RenameHandler;
import com.bridatix.asp.dws.handlers.RmdirHandler;
import com.bridatix.asp.dws.handlers.TransferSaveHandler;
import com.bridatix.asp.dws.handlers.SetSaveLocationHandler;
import com.bridatix.asp.dws.handlers.StorageDeviceListChangedHandler;
import com.bridatix.asp.dws.handlers.TransferRequestHandler;
import com.bridatix.asp.dws.handlers.VideoBookmarkHandler2;
import com.bridatix.asp.dws.handlers.VideoCaptionDownloadHandler;
import com.bridatix.asp.dws.handlers.VideoThumbnailDownloadHandler;
import com.bridatix.asp.dws.handlers.ServiceCallHandler;
import com.bridatix.asp.dws.handlers.AllowIpHandler;
import com.bridatix.asp.dws.handlers.ServiceInfoHandler;
import com.bridatix.asp.dws.handlers.WearableInfoHandler;
import com.bridatix.asp.dws.handlers.AutoUploadSettingsHandler;
import com.bridatix.asp.dws.handlers.ServiceStatusHandler;
import com.bridatix.asp.dws.handlers.FileListHandler;
import com.bridatix.asp.dws.handlers.RootPathHandler;
import com.bridatix.asp.dws.handlers.FilesInfoHandler;
import com.bridatix.asp.dws.handlers.FileItemsInfoHandler;
import com.bridatix.asp.dws.handlers.GetListDataHandler;
import com.bridatix.asp.dws.handlers.GetListInfoHandler;
import com.bridatix.asp.dws.handlers.GetListMetaHandler;
import com.bridatix.asp.dws.handlers.ContentChangedHandler;
import com.bridatix.asp.dws.handlers.DocumentDeleteHandler;
import com.bridatix.asp.dws.handlers.DeleteFileHandler;
import com.bridatix.asp.dws.handlers.AudioQueryHandler;
import com.bridatix.asp.dws.handlers.ImageQueryHandler;
import com.bridatix.asp.dws.handlers.VideoQueryHandler;
import com.bridatix.asp.dws.handlers.VideoDownloadHandler;
import com.bridatix.asp.dws.handlers.StartTransferHandler;
import com.bridatix.asp.dws.handlers.SessionStatusHandler;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

import com.sec.pcw.util.DebugLog;
import pcloud.net.NtclServerSocket;
import pcloud.net.NtclSocket;

/**
 * HTTP server thread that accepts device connections and dispatches requests to the registered handlers.
 */
public class DeviceWebServer extends Thread {
    /**
     * Sets the threshold for the debug and verbose logging below. A message is logged only when
     * this level's value is at or below Log.DEBUG or Log.VERBOSE, so at verbose level both kinds
     * are written.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;

    /**
     * Holds the application context for the life of the server and passes it into handlers and
     * workers.
     */
    private final Context context;
    /**
     * Stays null until an NtclServerSocket is built without an IOException, and is assigned only
     * once, in run.
     */
    private ServerSocket serverSocket;
    /**
     * Built in run before the accept loop and reused for every connection; bind applies these
     * params to each accepted socket.
     */
    private HttpParams params;
    /**
     * Built once in run and shared by every WorkerThread started from the accept loop.
     */
    private HttpService httpService;
    /**
     * Set only by requestStop; checked by the retry loop, once after socket creation, and on each
     * pass of the accept loop.
     */
    private boolean stopped = false;

    /**
     * Names the thread after the class and marks it daemon, so a running server does not keep the
     * JVM alive on its own. It stores context.getApplicationContext() rather than the context
     * passed in.
     */
    public DeviceWebServer(final Context context) {
        super(DeviceWebServer.class.getCanonicalName());
        this.context = context.getApplicationContext();
        setDaemon(true);
    }

    /**
     * Asks run to finish. The flag ends the retry and accept loops at their next check, and
     * interrupt cuts short the 10-second retry sleep, after which run returns at once.
     */
    public final void requestStop() {
        this.stopped = true;
        interrupt();
    }

    @Override
    public void run() {
        // Repeats until a server socket exists. If a stop was requested before the thread started,
        // the loop is skipped and the check below returns.
        while (this.serverSocket == null && !this.stopped) {
            try {
                this.serverSocket = new NtclServerSocket(this.context);
            } catch (IOException ioEx) {
                // Construction failures are logged only at debug level or finer, and the next
                // attempt follows after the sleep.
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebugWithThrowable("mfl_DeviceWebServer", "Trouble creating NtclServerSocket in DeviceWebServer - trying again in 10 seconds",
                            ioEx);
                }

                try {
                    // Waits 10000 ms before the next attempt. An interrupt here ends run without
                    // ever serving, even if stopped was not set.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    if (logLevel.value() <= Log.DEBUG) {
                        DebugLog.logDebug("mfl_DeviceWebServer", "Interrupted while waiting to attempt to create an NtclServerSocket");
                    }
                    return;
                }
            }
        }

        // A stop can arrive while a socket is being created. In that case no params, handlers or
        // workers are set up, and the socket stays unused.
        if (this.stopped) {
            return;
        }

        // The 5000 ms http.socket.timeout becomes each accepted socket's read timeout when bind
        // runs. 8 * 1024 = 8192 bytes sizes the connection buffers, stale checking is off and
        // TCP_NODELAY is on. http.origin-server is the text that ResponseServer writes as the
        // Server header.
        this.params = new BasicHttpParams() //
                .setIntParameter("http.socket.timeout", 5000) //
                .setIntParameter("http.socket.buffer-size", 8 * 1024) //
                .setBooleanParameter("http.connection.stalecheck", false) //
                .setBooleanParameter("http.tcp.nodelay", true) //
                .setParameter("http.origin-server", "HttpComponents/1.1");

        // Set up the HTTP protocol processor
        final BasicHttpProcessor httpProcessor = new BasicHttpProcessor();

        // Interceptors run in the order they are added. ResponseDate, ResponseServer,
        // ResponseContent and ResponseConnControl add the Date, Server, Content-Length or
        // Transfer-Encoding, and Connection headers. ResponseContent raises a protocol error if a
        // handler has already set Content-Length or Transfer-Encoding itself.
        httpProcessor.addInterceptor(new RequestLoggingInterceptor());
        httpProcessor.addInterceptor(new ResponseDate());
        httpProcessor.addInterceptor(new ResponseServer());
        httpProcessor.addInterceptor(new ResponseContent());
        httpProcessor.addInterceptor(new ResponseConnControl());
        httpProcessor.addInterceptor(new ConnectionInterceptor());
        httpProcessor.addInterceptor(new ResponseLoggingInterceptor());

        // Set up request handlers
        final HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();

        // The registry tries an exact path before any pattern ending in *. A fixed path such as
        // /v1/media/sync is therefore matched directly, and only otherwise is a wildcard pattern
        // considered.
        reqistry.register("/v1/media/sync", new MetadataSyncHandler());
        reqistry.register("/v1/media/download/*", new VideoDownloadHandler());
        reqistry.register("/v1/media/notification/contentChanged", new ContentChangedHandler());
        reqistry.register("/v1/media/notification/deviceListChanged", new StorageDeviceListChangedHandler(this.context));
        reqistry.register("/v1/video/thumbnail/*", new VideoThumbnailDownloadHandler());
        reqistry.register("/v1/images/thumbnail/*", new ImageThumbnailHandler());
        // Serves the v1/video/caption/ paths that the caption column in MediaColumns writes into
        // video JSON.
        reqistry.register("/v1/video/caption/*", new VideoCaptionDownloadHandler());
        reqistry.register("/v1/audio/albumart/*", new AlbumArtHandler());

        reqistry.register("/api/pCloud/device/info", new WearableInfoHandler());
        reqistry.register("/api/pCloud/device/networkModeChanged", new NetworkModeChangedHandler());
        reqistry.register("/api/pCloud/device/registration", new SetSaveLocationHandler());
        reqistry.register("/api/pCloud/device/uploadCameraRead", new AutoUploadSettingsHandler());
        reqistry.register("/api/pCloud/device/connection/keepAlive", new OkResponseHandler());
        reqistry.register("/api/pCloud/device/media", new StorageSummaryHandler());
        reqistry.register("/api/pCloud/device/media/list.meta", new GetListMetaHandler());
        reqistry.register("/api/pCloud/device/media/list.info", new GetListInfoHandler());
        reqistry.register("/api/pCloud/device/media/photo/images", new RequestQueryHandler());
        reqistry.register("/api/pCloud/device/media/video/clips", new RequestSearchHandler());
        reqistry.register("/api/pCloud/device/media/doc/files", new ServiceStatusHandler());
        // GetSongListHandler is registered several times, each with its own RequestType. The exact
        // songs path uses ALL, and the album, artist and genre wildcard paths use their matching
        // type. The bare albums, artists and genres paths go to other handlers.
        reqistry.register("/api/pCloud/device/media/music/songs", new GetSongListHandler(GetSongListHandler.RequestType.ALL));
        reqistry.register("/api/pCloud/device/media/music/albums", new ServiceCallHandler());
        reqistry.register("/api/pCloud/device/media/music/albums/*", new GetSongListHandler(GetSongListHandler.RequestType.ALBUM));
        reqistry.register("/api/pCloud/device/media/music/artists", new ServiceInfoHandler());
        reqistry.register("/api/pCloud/device/media/music/artists/*", new GetSongListHandler(GetSongListHandler.RequestType.ARTIST));
        reqistry.register("/api/pCloud/device/media/music/genres", new GetListDataHandler());
        reqistry.register("/api/pCloud/device/media/music/genres/*", new GetSongListHandler(GetSongListHandler.RequestType.GENRE));
        reqistry.register("/api/pCloud/device/media/photo/images/delete", new ImageQueryHandler());
        reqistry.register("/api/pCloud/device/media/music/songs/delete", new AudioQueryHandler());
        reqistry.register("/api/pCloud/device/media/video/clips/delete", new VideoQueryHandler());
        reqistry.register("/api/pCloud/device/media/video/clips/bookmark", new VideoBookmarkHandler());
        // The exact bookmark path above is matched first, so only paths with a further segment
        // after bookmark/ reach VideoBookmarkHandler2.
        reqistry.register("/api/pCloud/device/media/video/clips/bookmark/*", new VideoBookmarkHandler2());
        reqistry.register("/api/pCloud/device/media/doc/files/delete", new DocumentDeleteHandler());
        // One instance is registered for the three itemList paths, so any state it keeps is shared
        // across photo, video and music requests.
        MediaItemListHandler mediaItemListHandler = new MediaItemListHandler();
        reqistry.register("/api/pCloud/device/media/photo/images/itemList", mediaItemListHandler);
        reqistry.register("/api/pCloud/device/media/video/clips/itemList", mediaItemListHandler);
        reqistry.register("/api/pCloud/device/media/music/songs/itemList", mediaItemListHandler);
        reqistry.register("/api/pCloud/device/files", new RootPathHandler());
        reqistry.register("/api/pCloud/device/files.info", new FilesInfoHandler());
        // Any path under files/ that is not one of the exact entries below is matched by this
        // pattern. delete, list.meta, mkdir, rmdir and rename are exact paths, so they win over
        // it.
        reqistry.register("/api/pCloud/device/files/*", new FileListHandler());
        reqistry.register("/api/pCloud/device/files/delete", new DeleteFileHandler());
        reqistry.register("/api/pCloud/device/files/list.meta", new FileItemsInfoHandler());
        reqistry.register("/api/pCloud/device/files/mkdir", new MkdirHandler());
        reqistry.register("/api/pCloud/device/files/rmdir", new RmdirHandler());
        reqistry.register("/api/pCloud/device/files/rename", new RenameHandler());
        reqistry.register("/api/pCloud/device/player/metaInfo", new PlayerMetaInfoHandler());

        reqistry.register("/api/pCloud/transfer/save", new TransferSaveHandler(this.context));
        reqistry.register("/api/pCloud/transfer/save/sessions/*", new TransferItemHandler(this.context));
        reqistry.register("/api/pCloud/transfer/upload", new TransferRequestHandler(this.context));
        // One SessionStatusHandler is registered for both the transfer/upload and externalService
        // session paths, so both route families reach the same object.
        SessionStatusHandler sessionStatusHandler = new SessionStatusHandler(this.context);
        reqistry.register("/api/pCloud/transfer/upload/sessions/*", sessionStatusHandler);

        // Uses the same class as the plain transfer/upload route; the extra true argument is the
        // only difference in how it is built.
        reqistry.register("/api/pCloud/externalService/upload", new TransferRequestHandler(this.context, true));
        reqistry.register("/api/pCloud/externalService/sessions/*", sessionStatusHandler);
        // include and exclude use the same class and differ only in the first boolean: false for
        // include, true for exclude.
        reqistry.register("/api/pCloud/externalService/download/include", new StartTransferHandler(false, this.context));
        reqistry.register("/api/pCloud/externalService/download/exclude", new StartTransferHandler(true, this.context));
        reqistry.register("/api/pCloud/AllShare/DMR/*", new AllowIpHandler());

        // Combines the processor, registry and params into the one service that every worker runs
        // requests through. DefaultConnectionReuseStrategy uses the response's protocol version
        // and headers to decide whether a connection stays open for further requests.
        this.httpService = new HttpService(httpProcessor, new DefaultConnectionReuseStrategy(), new DefaultHttpResponseFactory());
        this.httpService.setParams(this.params);
        this.httpService.setHandlerResolver(reqistry);

        DebugLog.logInfo("mfl_DeviceWebServer", "Listening on port " + this.serverSocket.getLocalPort());
        // Each pass accepts one connection and starts a worker for it. The loop ends on interrupt,
        // on stop, or on the first I/O error from accept or bind.
        while (!isInterrupted() && !this.stopped) {
            try {
                // Set up HTTP connection
                final Socket socket = this.serverSocket.accept();

                // A null from accept skips this pass without binding or starting a worker.
                if (socket == null) {
                    if (logLevel.value() <= Log.DEBUG) {
                        DebugLog.logDebug("mfl_DeviceWebServer", "::run: Incoming connection, but ignoring, because returned socket is null");
                    }
                    continue;
                }

                final DefaultHttpServerConnection httpServerConnection = new DefaultHttpServerConnection();

                // Debug output uses getRemoteSocketAddress and verbose output uses getAddress.
                // Connections that are not an NtclSocket log no peer part.
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug("mfl_DeviceWebServer", "::run: Incoming connection" + ((socket instanceof NtclSocket) ? " from Peer Id: "
                            + ((NtclSocket) socket).getRemoteSocketAddress() : ""));
                }
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose("mfl_DeviceWebServer", "::run: Incoming connection" + ((socket instanceof NtclSocket) ? " from Peer Id: "
                            + ((NtclSocket) socket).getAddress() : ""));
                }

                // Applies the params to this socket, including the 5000 ms read timeout and
                // TCP_NODELAY, before any request is read from it.
                httpServerConnection.bind(socket, this.params);

                // Start worker thread
                final WorkerThread t = new WorkerThread(this.context, this.httpService, httpServerConnection, (socket instanceof NtclSocket) ? DeviceDataModel
                        .getInstance().getDeviceByAddress(((NtclSocket) socket).getAddress()) : null);

                // Each connection gets its own daemon worker, carrying the device looked up by the
                // NtclSocket's address, or null for other socket types. The accept loop neither
                // waits for the worker nor keeps a reference to it.
                t.setDaemon(true);
                t.start();
            } catch (final InterruptedIOException e) {
                // interrupted while setting up a connection, stop serving quietly
                break;
            } catch (final IOException ioEx) {
                // Any other I/O error is logged and ends the loop, so run returns and no further
                // connections are accepted. A Thread cannot be started twice, so serving again
                // needs a new DeviceWebServer.
                DebugLog.logError("mfl_DeviceWebServer", "I/O error initialising connection thread: " + ioEx.getMessage());
                break;
            }
        }
    }
}
