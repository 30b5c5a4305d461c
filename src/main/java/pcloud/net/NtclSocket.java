/*
 * Implements java.net.Socket on top of NetworkTraversal connections instead of a platform socket.
 * A socket built from a connection id is open at once; the other constructor leaves it closed
 * until connectWithTimeout borrows a connection from natManager. getInputStream and
 * getOutputStream lazily create stream wrappers that share natConnection and hold a reference back
 * to this socket, so they stop working once it closes. close returns the connection to natManager,
 * drops both streams and marks the socket closed. One closed flag guarded by closeLock drives
 * isClosed, isConnected and both shutdown queries.
 */
package pcloud.net;

import android.content.Context;

import com.bridatix.asp.util.ProcessorManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.channels.SocketChannel;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pcloud.net.nat.ConnectionInfo;
import pcloud.net.nat.NetworkTraversal;

/**
 * A {@link java.net.Socket} employing nts-lib for it's underlying socket representation.
 */
public final class NtclSocket extends Socket {
    /**
     * The logger is registered under NetworkTraversal's class, so these messages appear in that
     * category.
     */
    private static Logger logger = LoggerFactory.getLogger(NetworkTraversal.class);
    private final Context context;
    private final NetworkTraversal natManager;
    private ConnectionInfo natConnection;
    private final String address;
    private final int connectTimeout;
    private final int port;
    private int timeout;
    /**
     * Both constructors set this to null, so the lock branches in connectWithTimeout and close are
     * skipped.
     */
    private final ProcessorManager.ProcessorLock lock;

    /**
     * Forwarded through isReusable to every receive and send2 call the streams make.
     */
    private final boolean reusable;

    // Variable holding on to whether the socket has been closed
    private final Object closeLock = new Object();

    /**
     * Starting as true keeps a client socket reporting closed until connectWithTimeout succeeds;
     * the connection-id constructor sets it to false.
     */
    private boolean closed = true;

    private NtclInputStream inputStream;
    private NtclOutputStream outputStream;
    /**
     * Only the client constructor sets this; on sockets built from a connection id it stays null
     * and close skips the destroy branch.
     */
    private SignalFlag destroySignal;
    private final boolean pooled;

    /**
     * Initialize a socket by simply storing its conn id
     * (useful for servers receiving connections).
     *
     * @param context The calling application
     * @param address The address to connect to
     * @param connId  The connection number assigned to the connection
     */
    public NtclSocket(Context context, String address, int connId) {
        pooled = false;
        this.context = context.getApplicationContext();
        this.natManager = NetworkTraversal.getInstance(this.context);
        // The connection is built locally from the id instead of borrowed, yet close still hands
        // it to returnConnection like a borrowed one.
        this.natConnection = new ConnectionInfo(true);
        this.natConnection.setConn_id(connId);
        this.address = address;
        this.closed = false;
        // Adopted connections get 60 seconds here, against 30 seconds in the client constructor.
        this.connectTimeout = 60000;
        this.port = 8080;
        this.reusable = true;
        this.lock = null;
    }

    public NtclSocket(Context context, String address, boolean reusable, SignalFlag destroySignal) throws IOException {
        pooled = false;
        this.context = context.getApplicationContext();
        this.natManager = NetworkTraversal.getInstance(context);
        this.address = address;
        connectTimeout = 30 * 1000;
        port = 8080;
        this.reusable = reusable;
        lock = null;
        this.destroySignal = destroySignal;
    }

    public final boolean isReusable() {
        return reusable;
    }

    @Override
    public final void connect(SocketAddress remoteAddr) throws IOException {
        // Both standard connect overloads always throw, so clients must call connectWithTimeout or
        // connectWithDefaultTimeout.
        throw new IOException("Function is not available does not support");
    }

    @Override
    public final void connect(SocketAddress remoteAddr, int newTimeout) throws IOException {
        throw new IOException("Function is not available does not support");
    }

    public final void connectWithDefaultTimeout() throws IOException {
        // 15000 ms is used, not the 30-second connectTimeout set in the constructor.
        connectWithTimeout(15000);
    }

    /**
     * Connect with a given timeout.
     *
     * @param toMs timeout in milliseconds
     * @throws IOException
     */
    public final void connectWithTimeout(int toMs) throws IOException {
        timeout = toMs;
        // Only the text before the first ':' is used as the host and the port is always the 8080
        // field; for "host:9000" the borrow goes to "host" at 8080.
        String[] parts = address.split(":");
        // If borrowConnection throws, closed is never cleared and the socket stays unconnected,
        // though timeout has already been overwritten.
        natConnection = natManager.borrowConnection(parts[0],
                port, timeout);
        if (lock != null && natConnection.isServerConnection()) {
            // The new Exception is passed only so the log shows the calling stack trace.
            logger.debug("::connect got a server connection. Lock:" + lock, new Exception());
        }
        // Clearing closed is what makes isConnected true and allows the stream getters to succeed.
        closed = false;
    }

    @Override
    public final void bind(SocketAddress localAddr) throws IOException {
        throw new IOException("Function is not available does not support");
    }

    @Override
    public final InetAddress getInetAddress() {
        return super.getInetAddress();
    }

    @Override
    public final InetAddress getLocalAddress() {
        return super.getLocalAddress();
    }

    @Override
    public final int getPort() {
        return super.getPort();
    }

    @Override
    public final int getLocalPort() {
        return super.getLocalPort();
    }

    @Override
    public final SocketAddress getRemoteSocketAddress() {
        return super.getRemoteSocketAddress();
    }

    @Override
    public final SocketAddress getLocalSocketAddress() {
        return super.getLocalSocketAddress();
    }

    @Override
    public final SocketChannel getChannel() {
        return super.getChannel();
    }

    @Override
    public final InputStream getInputStream() throws IOException {
        // isConnected and isInputShutdown are both derived from isClosed, so in practice only this
        // first check can fire.
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (!isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        if (isInputShutdown()) {
            throw new SocketException("Socket input is shutdown");
        }
        // The stream is created once and cached; only shutdownInput clears it, after which a new
        // one is built on the next call.
        if (inputStream == null) {
            try {
                final NtclSocket self = this;
                inputStream = AccessController
                        .doPrivileged(new PrivilegedExceptionAction<NtclInputStream>() {
                            public NtclInputStream run() throws Exception {
                                return new NtclInputStream(context, natConnection, connectTimeout, self);
                            }
                        });
            } catch (PrivilegedActionException e) {
                // doPrivileged wraps checked exceptions from the constructor, so the cause is
                // unwrapped and rethrown as the caller's IOException.
                throw (IOException) e.getException();
            }
        }
        return inputStream;
    }

    @Override
    public final OutputStream getOutputStream() throws IOException {
        if (isClosed()) {
            throw new SocketException("Socket is closed");
        }
        if (!isConnected()) {
            throw new SocketException("Socket is not connected");
        }
        if (isOutputShutdown()) {
            throw new SocketException("Socket output is shutdown");
        }
        // The output stream is cached and rebuilt under the same rules as the input stream.
        if (outputStream == null) {
            try {
                final NtclSocket self = this;
                outputStream = AccessController
                        .doPrivileged(new PrivilegedExceptionAction<NtclOutputStream>() {
                            public NtclOutputStream run() throws Exception {
                                return new NtclOutputStream(context, natConnection, connectTimeout, self);
                            }
                        });
            } catch (PrivilegedActionException e) {
                throw (IOException) e.getException();
            }
        }
        return outputStream;
    }

    @Override
    public final void setTcpNoDelay(boolean on) throws SocketException {
        super.setTcpNoDelay(on);
    }

    @Override
    public final boolean getTcpNoDelay() throws SocketException {
        return super.getTcpNoDelay();
    }

    /**
     * Throws a @code{SocketException}.
     * Current implementation is not aware about such a function.
     */
    @Override
    public final void setSoLinger(boolean on, int timeout)
            throws SocketException {
        throw new SocketException("Function is not available does not support.");
    }

    /**
     * Throws a @code{SocketException}.
     * Current implementation is not aware about such a function.
     */
    @Override
    public final int getSoLinger() throws SocketException {
        throw new SocketException("Function is not available does not support.");
    }

    /**
     * Throws a @code{IOException}.
     * Current implementation is not aware about such a function.
     */
    @Override
    public final void sendUrgentData(int data) throws IOException {
        throw new IOException("Function is not available does not support.");
    }

    /**
     * Throws a @code{SocketException}.
     * Current implementation is not aware about such a function.
     */
    @Override
    public final void setOOBInline(boolean on) throws SocketException {
        throw new SocketException("Function is not available does not support.");
    }

    /**
     * See {@link java.net.Socket#setSoTimeout(int timeout)}.
     */
    @Override
    public final synchronized void setSoTimeout(int to) throws SocketException {
        // The value is only stored; the next connectWithTimeout overwrites it, and the streams
        // never read it.
        this.timeout = to;
    }

    /**
     * See {@link java.net.Socket#getSoTimeout()}.
     */
    @Override
    public final synchronized int getSoTimeout() throws SocketException {
        return timeout;
    }

    @Override
    public final synchronized void setSendBufferSize(int size) throws SocketException {
        super.setSendBufferSize(size);
    }

    @Override
    public final synchronized int getSendBufferSize() throws SocketException {
        return super.getSendBufferSize();
    }

    @Override
    public final synchronized void setReceiveBufferSize(int size) throws SocketException {
        super.setReceiveBufferSize(size);
    }

    @Override
    public final synchronized int getReceiveBufferSize() throws SocketException {
        return super.getReceiveBufferSize();
    }

    @Override
    public final void setKeepAlive(boolean on) throws SocketException {
        super.setKeepAlive(on);
    }

    @Override
    public final void setTrafficClass(int tc) throws SocketException {
        super.setTrafficClass(tc);
    }

    @Override
    public final int getTrafficClass() throws SocketException {
        return super.getTrafficClass();
    }

    @Override
    public final void setReuseAddress(boolean on) throws SocketException {
        super.setReuseAddress(on);
    }

    @Override
    public final boolean getReuseAddress() throws SocketException {
        return super.getReuseAddress();
    }

    @Override
    public final synchronized void close() throws IOException {
        // isClosed also locks closeLock, so other threads asking for the state, including stream
        // reads checking it, wait until close finishes.
        synchronized (closeLock) {
            if (!isClosed()) {
                // A signalled destroySignal has enableKeepAlive called on the connection before it
                // is handed back, the step the log line calls destroying.
                if (destroySignal != null && destroySignal.isSignalled() && natConnection != null) {
                    logger.debug("destroying connection {} because destroySignal is signalled", natConnection);
                    natConnection.enableKeepAlive();
                }
                logger.debug("returning connection {} to the pool", natConnection);
                // The connection is returned before the streams are dropped, and closed is set
                // only afterwards; the isClosed check makes a second close do nothing.
                natManager.returnConnection(natConnection);
                this.shutdownInput();
                this.shutdownOutput();
                closed = true;
                if (lock != null) {
                    lock.release();
                }
            }
        }
    }

    @Override
    public final void shutdownInput() throws IOException {
        if (inputStream != null) {
            // The field is cleared before the old stream closes, and shutdownInput alone does not
            // set closed, so a later getInputStream creates a fresh stream.
            NtclInputStream tobeClosed = inputStream;
            inputStream = null;
            tobeClosed.close();
        }
    }

    @Override
    public final void shutdownOutput() throws IOException {
        if (outputStream != null) {
            // Same sequence as shutdownInput: clear the field, then close the old stream so it
            // drops its socket reference.
            NtclOutputStream tobeClosed = outputStream;
            outputStream = null;
            tobeClosed.close();
        }
    }

    @Override
    public final String toString() {
        return super.toString();
    }

    @Override
    public final boolean isConnected() {
        // A socket built from a connection id reports connected from construction, because its
        // closed flag starts false.
        return !isClosed();
    }

    @Override
    public final boolean isBound() {
        return super.isBound();
    }

    @Override
    public final boolean isClosed() {
        synchronized (closeLock) {
            return closed;
        }
    }

    @Override
    public final boolean isInputShutdown() {
        return isClosed();
    }

    @Override
    public final boolean isOutputShutdown() {
        return isClosed();
    }

    @Override
    public final void setPerformancePreferences(int connectionTime, int latency, int bandwidth) {
        super.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    public final String getAddress() {
        // This is the full string given to the constructor, including any ":port" suffix that
        // connectWithTimeout ignores.
        return address;
    }

}
