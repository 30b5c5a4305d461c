/*
 * Presents incoming NetworkTraversal peer connections as a ServerSocket. The constructor registers
 * this object as the peer listener, handlePeerEvent wraps each reported connection id in an
 * NtclSocket and queues it, and accept blocks on that queue. No platform port is ever bound, since
 * both bind overrides are empty, and close unregisters the listener before closing the base
 * socket. Most other overrides pass straight through to ServerSocket.
 */
package pcloud.net;

import android.content.Context;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.solvalor.seclib.PeerInfo;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.ServerSocketChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.IOUtils;

import pcloud.net.nat.NetworkTraversal;
import pcloud.net.nat.PeerEventHandler;

/**
 * NtclServerSocket can be thought of as a special blocking queue.
 * <p/>
 * NTS notifies us of incoming connections through {@link pcloud.net.nat.PeerEventHandler}.
 * We then store these connections in the blocking queue {@link #pendingSockets}.
 * <p/>
 * {@link #accept()} then dequeues the stored connections, wrapped into {@link pcloud.net.NtclSocket}
 * objects.
 * <p/>
 */
public final class NtclServerSocket extends ServerSocket implements PeerEventHandler {

    private static final String TAG = "mfl_nts_NtclServerSocket";

    /**
     * Each message is written only when this level's value is at or below the matching
     * android.util.Log constant, so raising the level silences the lower-priority messages.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_NTS;

    // Instance variables used to interact with the NTS PeerService
    private final NetworkTraversal natManager;
    private final Context context;

    /**
     * The queue is unbounded, so handlePeerEvent's put never waits for capacity and sockets pile
     * up if accept is not being called.
     */
    private final BlockingQueue<Socket> pendingSockets = new LinkedBlockingQueue<Socket>();

    public NtclServerSocket(Context context) throws IOException {
        // The no-argument ServerSocket constructor leaves the base socket unbound.
        super();

        this.context = context.getApplicationContext();
        this.natManager = NetworkTraversal.getInstance(this.context);

        // Registration happens at construction, so peers arriving before the first accept are held
        // in the queue until taken.
        natManager.setPeerListener(this);

        if (logLevel.value() <= Log.DEBUG) {
            DebugLog.logDebug(TAG, "::NtclServerSocket:CallbackRegistered!");
        }
    }


    @Override
    public final Socket accept() throws IOException {
            Socket socket = null;
            try {
                    // take waits with no limit and ignores setSoTimeout; if it is interrupted or
                    // fails, the error is logged and accept returns null instead of throwing, so
                    // callers must handle a null socket.
                    socket = pendingSockets.take();
            }
            catch(Exception e) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logErrorWithThrowable(TAG, "::accept:", e);
                }
            }

            return socket;
    }

    @Override
    public final void bind(SocketAddress endpoint) throws IOException {
        /* does nothing */
    }

    @Override
    public final void bind(SocketAddress endpoint, int backlog)
            throws IOException {
        /* does nothing */
    }

    @Override
    public final void close() throws IOException {
        // Unregistering comes first so no new sockets are queued during close; sockets already
        // waiting in the queue are left as they are.
        natManager.setPeerListener(null);
        super.close();
    }

    @Override
    public final ServerSocketChannel getChannel() {
        return super.getChannel();
    }

    @Override
    public final InetAddress getInetAddress() {
        return super.getInetAddress();
    }

    @Override
    public final int getLocalPort() {
        // This fixed value is returned whether or not anything is bound.
        return 30000;
    }

    @Override
    public final SocketAddress getLocalSocketAddress() {
        return super.getLocalSocketAddress();
    }

    @Override
    public final synchronized int getReceiveBufferSize() throws SocketException {
        return super.getReceiveBufferSize();
    }

    @Override
    public final boolean getReuseAddress() throws SocketException {
        return super.getReuseAddress();
    }

    @Override
    public final synchronized int getSoTimeout() throws IOException {
        return super.getSoTimeout();
    }

    @Override
    public final boolean isBound() {
        return super.isBound();
    }

    @Override
    public final boolean isClosed() {
        return super.isClosed();
    }

    @Override
    public final void setPerformancePreferences(int connectionTime, int latency,
                                      int bandwidth) {
        super.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    @Override
    public final synchronized void setReceiveBufferSize(int size) throws SocketException {
        super.setReceiveBufferSize(size);
    }

    @Override
    public final void setReuseAddress(boolean reuse) throws SocketException {
        super.setReuseAddress(reuse);
    }

    @Override
    public final synchronized void setSoTimeout(int timeout) throws SocketException {
            // The stored timeout is never consulted by accept.
            super.setSoTimeout(timeout);
    }

    @Override
    public final int handlePeerEvent(PeerInfo info, int conn_id, char conn_type) {
        NtclSocket s = null;

        try {
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug(TAG, "::onPeerConnected:CallbackReceived!");
            }
            // The peer id becomes the socket's address and the conn_id is adopted directly; that
            // constructor marks the socket open at once, without a connect call.
            s = new NtclSocket(context, info.getPeer_id(), conn_id);
            pendingSockets.put(s);

            if (logLevel.value() <= Log.INFO) {
                // conn_type is cast to int so it logs as a number rather than as a character.
                DebugLog.logInfo(TAG, "::onPeerConnected:conn_id: " + conn_id + ", conn_type: " + (int) conn_type);
            }

            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG,
                        "::onPeerConnected:PeerID: " + info.getPeer_id() +
                                ", conn_id: " + conn_id + ", conn_type: " + (int) conn_type);
            }
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable(TAG, "::onPeerConnected:" + e.getMessage(), e);
            }
            // closeQuietly tolerates a null s, which covers failure inside the NtclSocket
            // constructor; the -1 return tells the caller the event failed, while 0 marks success.
            IOUtils.closeQuietly(s);
            return -1;
        }

        return 0;
    }
}
