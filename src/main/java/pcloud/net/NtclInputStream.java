/*
 * Adapts the NetworkTraversal receive call to the InputStream API for one NtclSocket. The
 * single-byte and whole-array reads both funnel into the three-argument read, which checks that
 * the owning socket is still open, validates the bounds, and asks natManager to receive into the
 * array for the stored connection, connection id and the socket's reusable flag. close only drops
 * the socket reference, after which every read throws SocketException.
 */
package pcloud.net;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;

import pcloud.net.nat.ConnectionInfo;
import pcloud.net.nat.NetworkTraversal;

/**
 * The InputStream class that the {@link pcloud.net.NtclSocket} returns when
 * {@link pcloud.net.NtclSocket#getInputStream()} is called.
 */
final class NtclInputStream extends InputStream {

    private final Context context;

    private final NetworkTraversal natManager;
    private final ConnectionInfo natConnection;
    private final int connId;

    private NtclSocket connection = null;

    NtclInputStream(Context context,
                    ConnectionInfo natConnection, int connId, NtclSocket connection) {
        this.context = context.getApplicationContext();
        natManager = NetworkTraversal.getInstance(this.context);
        this.natConnection = natConnection;
        this.connId = connId;
        this.connection = connection;
    }

    @Override
    public final int read() throws IOException {
        byte[] buffer = new byte[1];
        // Masking with 0xFF maps the signed byte into 0..255, so data never collides with the -1
        // end marker; a byte of -1 is returned as 255.
        if (read(buffer) < 0) {
            return -1;
        }
        return buffer[0] & 0xFF;
    }

    @Override
    public final int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public final int read(byte[] buffer, int offset, int length) throws IOException {
        int bytesRead = 0;
        // The open check runs before argument checks, and a closed socket's reference is cleared
        // so this stream stays closed from then on.
        if (connection == null || connection.isClosed()) {
            connection = null;
            throw new SocketException("Socket already closed.");
        }
        if (buffer == null) {
            throw new NullPointerException();
        }
        if (offset < 0 || length < 0 || length > buffer.length - offset) {
            throw new IndexOutOfBoundsException();
        }
        if (length != 0) {
            byte[] bufToUse;
            // receive is given no offset and fills from index 0, so a nonzero offset goes through
            // a temporary array of exactly length bytes, and only the bytes actually received are
            // copied into place.
            if (offset > 0) {
                bufToUse = new byte[length];
            } else {
                bufToUse = buffer;
            }
            try {
                bytesRead = natManager.receive(natConnection, bufToUse, length, connId, connection.isReusable());
                if (offset > 0 && bytesRead > 0) {
                    System.arraycopy(bufToUse, 0, buffer, offset, bytesRead);
                }
            } catch (Exception e) {
                // Every failure from receive, runtime exceptions included, reaches the caller as
                // an IOException naming the connection.
                throw new IOException("Trouble reading data on " + natConnection, e);
            }
        }
        // A zero length returns 0 without calling receive.
        return bytesRead;
    }

    @Override
    public final int available() throws IOException {
        return super.available();
    }

    @Override
    public final void close() throws IOException {
        connection = null;
    }

    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        connection = null;
    }
}
