/*
 * Adapts the NetworkTraversal send2 call to the OutputStream API for one NtclSocket. Single bytes
 * and whole arrays both end in natManager.send2 with the stored connection, connection id and the
 * socket's reusable flag, after a check that the owning socket is still open. close only drops the
 * socket reference, so later writes throw SocketException, and flush has nothing buffered to push.
 */
package pcloud.net;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;

import pcloud.net.nat.ConnectionInfo;
import pcloud.net.nat.NetworkTraversal;

/**
 * The OutputStream class that the {@link pcloud.net.NtclSocket} returns when
 * {@link pcloud.net.NtclSocket#getOutputStream()} is called.
 */
final class NtclOutputStream extends OutputStream {

    private final Context context;

    private final NetworkTraversal natManager;
    private final ConnectionInfo natConnection;
    private final int connId;

    private NtclSocket connection;

    NtclOutputStream(Context context,
                     ConnectionInfo natConnection,
                     int connId,
                     NtclSocket connection) {

        this.context = context.getApplicationContext();
        natManager = NetworkTraversal.getInstance(this.context);
        this.natConnection = natConnection;
        this.connId = connId;
        this.connection = connection;
    }

    @Override
    public final void write(int b) throws IOException {

        if (connection == null || connection.isClosed()) {
            connection = null;
            throw new SocketException("Socket already closed.");
        }

        // Only the low 8 bits of b are sent; for example 0x1FF goes out as 0xFF.
        byte[] buffer = new byte[]{(byte) b};
        natManager.send2(natConnection, buffer, buffer.length, connId, true, connection.isReusable());
    }

    @Override
    public final void write(byte[] buffer) throws IOException {
        this.write(buffer, 0, buffer.length);
    }

    @Override
    public final void write(byte[] buffer, int offset, int length) throws IOException {

        if (connection == null || connection.isClosed()) {
            connection = null;
            throw new SocketException("Socket already closed.");
        }

        if (buffer == null) {
            throw new NullPointerException();
        }
        // The last clause catches int overflow: offset 1 with length Integer.MAX_VALUE sums to a
        // negative number that the earlier clauses would not reject.
        if (offset < 0 || offset > buffer.length || length < 0
                || (offset + length) > buffer.length
                || (offset + length) < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (length != 0) {
            byte[] bufToUse;
            // send2 takes no offset, so a slice starting past 0 is copied out first; with offset 2
            // and length 3 the temporary array holds buffer[2..4]. At offset 0 the caller's array
            // is passed and length limits how much is sent.
            if (offset > 0) {
                // Copy portion we are writing's contents to a new buffer
                bufToUse = new byte[length];
                System.arraycopy(buffer, offset, bufToUse, 0, length);
            } else {
                bufToUse = buffer;
            }
            natManager.send2(natConnection, bufToUse, length, connId, true, connection.isReusable());
        }
    }

    @Override
    public final void close() throws IOException {
        // Nulling the reference is the whole close; nothing is sent or released on the connection.
        connection = null;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        connection = null;
    }

    @Override
    public final void flush() throws IOException {
        // OutputStream.flush does nothing, and every write has already gone to send2.
        super.flush();
    }
}
