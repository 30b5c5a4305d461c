/*
 * Serves every HTTP request on one accepted connection on a thread of its own, using the
 * HttpService and params shared by VideoWebServer. The matched device and the connection are
 * stored in a new HttpContext so that handlers can read them. A processor lock from
 * ProcessorManager is held for the whole life of the connection.
 */
package com.bridatix.asp.dws;

import android.content.Context;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.AspLogLevels.LogLevel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.util.ProcessorManager;
import com.bridatix.asp.util.ProcessorManager.ProcessorLock;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpServerConnection;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpService;

class WorkerThread extends Thread {
    private static LogLevel logLevel = AspLogLevels.LOGLEVEL_SYNC;

	/**
	 * Shared by all workers so each thread name gets its own suffix, e.g. the first three are
	 * named ...WorkerThread-0, -1 and -2.
	 */
	private static final AtomicInteger threadCounter = new AtomicInteger();
	
    private final Context appContext;
    private final HttpService httpService;
    private final HttpServerConnection connection;
    private final Device device;

    public WorkerThread(
    	final Context context,
        final HttpService httpService, 
        final HttpServerConnection connection) {
        // Leaves device null, so run omits the peer id from its shutdown log.
        this(context, httpService, connection, null);
    }
    
    public WorkerThread(
    		final Context context,
            final HttpService httpService, 
            final HttpServerConnection connection,
            final Device device) {
        super(WorkerThread.class.getCanonicalName() + "-" + threadCounter.getAndIncrement());
        this.httpService = httpService;
        this.connection = connection;
        this.device = device;
        this.appContext = context.getApplicationContext(); 
    }

    @Override
    public void run() {
    	// One context per connection: attributes set while handling one request stay visible to
    	// later requests on the same keep-alive connection, never to other connections.
    	final HttpContext localContext = new BasicHttpContext(null);
    	localContext.setAttribute("MFL_ATTR_DEVICE", this.device);
    	localContext.setAttribute("MFL_ATTR_CONN", this.connection);
    	
    	// Taken before the first request and released only in finally, so the lock covers every
    	// request on this connection.
    	final ProcessorLock processorLock = ProcessorManager.getInstance(appContext).acquireProcessorLock(1);
        try {
	        // Each handleRequest reads and answers one request, so the loop serves keep-alive
	        // traffic until the connection closes; Thread.interrupted clears the flag as it tests
	        // it, and a read timeout throws into the generic catch.
	        while (!Thread.interrupted() && this.connection.isOpen()) {	        
	            this.httpService.handleRequest(this.connection, localContext);
	        }
        } catch (ConnectionClosedException e) {
        	if (logLevel.value() <= Log.DEBUG) {
        		DebugLog.logDebug("mfl_WorkerThread", "::run:Client closed connection");
        	}
        } catch (Exception e) {
        	if (logLevel.value() <= Log.WARN) { 
        		DebugLog.logWarningWithThrowable("mfl_WorkerThread", "::run:Trouble handling request", e);
        	}
        } finally {	
	        try {
	        	if (this.device != null) {
	        		DebugLog.logDebug("mfl_WorkerThread", "::run:Client connection shutting down for " + this.device.getPeerId());
	        	}
	            // Force-closes the socket, which also ends any response still being streamed.
	            this.connection.shutdown();
	        } catch (IOException ignore) {
	        }
	        // Runs even when shutdown fails, because that IOException is swallowed by its own try.
	        processorLock.release();
        }	        
    }
}
