/*
 * Runs a daemon HTTP server thread that listens on a fixed port and lets through only peers whose
 * address matches a known or allowed device. Each accepted connection goes to its own
 * WorkerThread. Before the accept loop starts, run builds one HttpParams and one HttpService, with
 * logging and standard response interceptors and three path-pattern handlers, and every
 * WorkerThread reuses them. stopServer is the only way to end the loop from outside: it sets a
 * flag, interrupts the thread and closes the listening socket.
 */
package com.bridatix.asp.dws;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.AspLogLevels.LogLevel;
import com.bridatix.asp.datamodel.AllowedDevice;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.handlers.VideoCaptionDownloadHandler;
import com.bridatix.asp.dws.handlers.VideoDownloadHandler;
import com.bridatix.asp.dws.handlers.VideoThumbnailDownloadHandler;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.io.IOUtils;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;

public class VideoWebServer extends Thread {
	private static LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	
	private final Context appContext;
	/**
	 * Checked before the socket is opened and on every pass of the accept loop, so a stop
	 * requested before run starts means no port is ever bound.
	 */
	private boolean stopRequested = false;
	/**
	 * volatile because stopServer reads and closes it from another thread while run assigns it and
	 * blocks in accept on it; it stays null if binding fails, and then run serves nothing.
	 */
	private volatile ServerSocket serverSocket;
	private HttpParams httpParams;
	private HttpService httpService;

	public VideoWebServer(final Context context) {
		super(VideoWebServer.class.getCanonicalName());
		
		appContext = context.getApplicationContext();

		// Daemon, so this thread alone does not keep the process alive.
		setDaemon(true);
	}

	/**
	 * The flag and the interrupt stop the loop only at its next check, and the thread is usually
	 * blocked in accept, which neither of them ends.
	 */
	public final void stopServer() {
		this.stopRequested = true;
		interrupt();
		// Closing the socket ends a wait in accept() and frees the port.
		IOUtils.closeQuietly(this.serverSocket);
	}

	@Override
	public void run() {
		if (logLevel.canLog(Log.DEBUG)) {
			DebugLog.logDebug("mfl_VideoWebServer", "Starting VideoWebServer.");
		}

		// Skips binding when stopServer already ran, which leaves serverSocket null so the rest of
		// run is skipped.
		if (!stopRequested) {
			try {
				// A null bind address binds the socket to all local network interfaces.
				this.serverSocket = new ServerSocket(16720, 0, null);
				this.serverSocket.setReuseAddress(true);
			}
			catch (IOException ex) {
				// A failed bind, such as the port already being in use, is only logged;
				// serverSocket stays null and the thread ends.
				DebugLog.logErrorWithThrowable("mfl_VideoWebServer", "::VideoWebServer:Failed to start VideoWebServer : ServerSocket(16720)",
						ex);
			}
		}

		if (this.serverSocket != null) {
			try {
				this.httpParams = new BasicHttpParams();
				// These params apply to the HttpService and, through conn.bind, to every accepted
				// socket: client reads time out after 5000 ms, buffers are 8 KB, Nagle's algorithm
				// is off and the stale-connection check is skipped.
				this.httpParams
						.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5000)
						.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE,
								8 * 1024)
						.setBooleanParameter(
								CoreConnectionPNames.STALE_CONNECTION_CHECK, false)
						.setBooleanParameter(CoreConnectionPNames.TCP_NODELAY, true)
						.setParameter(CoreProtocolPNames.ORIGIN_SERVER,
								"HttpComponents/1.1");

				// Set up the HTTP protocol processor
				final BasicHttpProcessor httpproc = new BasicHttpProcessor();
				httpproc.addInterceptor(new RequestLoggingInterceptor());
				
				httpproc.addInterceptor(new ResponseDate());
				httpproc.addInterceptor(new ResponseServer());
				httpproc.addInterceptor(new ResponseContent());
				httpproc.addInterceptor(new ResponseConnControl());
				
				// Response interceptors run in the order they are added, so this one runs after
				// the four standard ones and sees the headers they set.
				httpproc.addInterceptor(new ResponseLoggingInterceptor());

				// Set up request handlers, here
				final HttpRequestHandlerRegistry registry = new HttpRequestHandlerRegistry();
				// A trailing '*' matches any path with that prefix, e.g. /v1/video/caption/abc
				// goes to VideoCaptionDownloadHandler.
				registry.register("/v1/media/download/*",
						new VideoDownloadHandler());
				registry.register("/v1/video/caption/*",
						new VideoCaptionDownloadHandler());
				registry.register("/v1/video/thumbnail/*",
						new VideoThumbnailDownloadHandler());

				// Set up the HTTP service
				this.httpService = new HttpService(
						httpproc,
						new DefaultConnectionReuseStrategy(),
						new DefaultHttpResponseFactory());
				this.httpService.setParams(this.httpParams);
				this.httpService.setHandlerResolver(registry);

				if (this.serverSocket != null) {
					DebugLog.logInfo("mfl_VideoWebServer", "Listening on port "
							+ this.serverSocket.getLocalPort());
				}

				// isInterrupted tests the flag without clearing it; either condition ends the
				// loop, but only after accept returns.
				while (!isInterrupted() && !stopRequested) {
					try {
						// Set up HTTP connection
						final Socket socket = this.serverSocket.accept();
						if (socket == null) {
							if (logLevel.value() <= Log.DEBUG) {
								DebugLog.logDebug("mfl_VideoWebServer", "::run: Incoming connection, but ignoring, because returned socket is null");
							}
							continue;
						}

						// Stays null unless the peer matches; any null result below closes the
						// socket without a reply.
						Device device = null;
						try {
							final SocketAddress socketAddress = socket.getRemoteSocketAddress();
							if (socketAddress == null) {
								if (logLevel.value() <= Log.ERROR) {
									DebugLog.logError("mfl_VideoWebServer", "::findDeviceByAddress: socketAddress is null, how did that happen?");
								}
							} else {
								// Find the device with the connection
								device = (Device) CollectionUtils.find(
										DeviceDataModel.getInstance().getDevices(),
										new Predicate() {
							        		@Override
							        		public boolean evaluate(final Object object) {
							        			boolean rc = false;
							        			final Device device = (Device)object;

									        	final String localIP = device.getLocalIpAddress();
												if (!TextUtils.isEmpty(localIP)) {
													try {
														rc = InetAddress.getAllByName(localIP)[0].equals(((InetSocketAddress)socketAddress).getAddress());
													} catch (UnknownHostException ex) {
														// Ends the whole search: the exception leaves
														// CollectionUtils.find and is caught below, so one
														// unresolvable entry rejects the connection even if
														// a later entry would match.
														throw new RuntimeException("Could not get InetAddress for device. getLocalIp()= " + localIP + " device" + device);
													}
												}
												
												return rc;
							        		}
									 	} );
								if (device == null) {
									// The cast compiles because AllowedDevice is a Device, and a
									// matched allowed device is passed to the worker just like a
									// known one.
									device = (AllowedDevice) CollectionUtils.find( DeviceDataModel.getInstance().getAllowedDevices(), new Predicate() {
						        		@Override
						        		public boolean evaluate(final Object object) {
						        			boolean rc = false;
						        			final AllowedDevice device = (AllowedDevice)object;
		
								        	final String localIP = device.getLocalIpAddress();
											if (!TextUtils.isEmpty(localIP)) {
												try {
													rc = InetAddress.getAllByName(localIP)[0].equals(((InetSocketAddress)socketAddress).getAddress());
												} catch (UnknownHostException ex) {
													throw new RuntimeException("Could not get InetAddress for device. getLocalIp()= " + localIP + " device" + device);
												}
											}
											
											return rc;
						        		}
									} );
								}
							}							
						} catch (final RuntimeException ex) {
							// Any runtime failure during lookup, including those thrown by the
							// predicates, counts as no match.
							if (logLevel.value() <= Log.DEBUG) {
								DebugLog.logDebug("mfl_VideoWebServer", "::run: " + ex.getMessage());
							}
							device = null;
						}

						if (device == null) {
							if (logLevel.value() <= Log.DEBUG) {
								DebugLog.logDebug("mfl_VideoWebServer", "::run: Ignnoring incoming connection from non-whitelist address: " +  socket.getRemoteSocketAddress());
							}
							// Rejected peers get no HTTP response; the socket is just closed.
							IOUtils.closeQuietly(socket);
							
							continue;
						}
						
						final DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
						if (logLevel.value() <= Log.DEBUG) {
							DebugLog.logDebug("mfl_VideoWebServer", "::run: Incoming connection from address: " + socket.getRemoteSocketAddress());
						}
						// Applies the shared params, including the 5000 ms read timeout, to this
						// client socket.
						conn.bind(socket, this.httpParams);

						// Start worker thread
						final Thread t = new WorkerThread(this.appContext, this.httpService, conn, device);
						t.setDaemon(true);
						t.start();
					}
					catch (final InterruptedIOException ex) {
						break;
					}
					catch (final IOException ex) {
						DebugLog.logError("mfl_VideoWebServer",
								"I/O error initialising connection thread: "
										+ ex.getMessage());
						break;
					}
				}
			} finally {
				// Runs however the loop ends, so the port is freed even without stopServer;
				// closing an already closed socket here has no effect.
				IOUtils.closeQuietly(this.serverSocket);
			}
			if (logLevel.canLog(Log.DEBUG)) {
				DebugLog.logDebug("mfl_VideoWebServer", "Ending VideoWebServer...");
			}
		}
	}
}
