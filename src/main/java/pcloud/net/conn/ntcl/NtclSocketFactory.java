package pcloud.net.conn.ntcl;

import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import pcloud.net.NtclSocket;
import pcloud.net.SignalFlag;
import pcloud.net.nat.TurnNotSupportedException;

/**
 * Specialized socket "factory" for NTCL-based connections. Note that the
 * {@link #createSocket()} method is not meaningful in NTCL, so this implementation
 * will always return {@code null}. The {@link #connectToPeer(String, Boolean, SignalFlag)}
 * method is used instead.
 */
public final class NtclSocketFactory implements SocketFactory {
  /**
   * connectToPeer logs its failures only while this level's value is at most 6.
   */
  private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_NTS;

  /** Creates a new NTCL socket factory. */
  public static NtclSocketFactory create() {
    return new NtclSocketFactory();
  }

  /** {@inheritDoc} */
  @Override
  public final Socket createSocket() {
    // Not meaningful for NTCL connections
    return null;
  }

  /**
   * Creates the NtclSocket; configureSocket does the connect later. A null markActivity counts as
   * true. An IOException is logged and null is returned instead of throwing.
   */
  public static Socket connectToPeer(String peerId, Boolean markActivity, SignalFlag destroySignal) {
    try {
      return new NtclSocket(
          ServiceRegistry.getService(ASPApplication.class),
          peerId, markActivity != null ? markActivity : true, destroySignal);

    } catch (IOException ioe) {

      if (logLevel.value() <= Log.ERROR) {
        DebugLog.logErrorWithThrowable("mfl_nts_NtclSchemeSocketFactory", "::createSocket:", ioe);
      }
    }

    return null;
  }

  /**
   * The socket must be an NtclSocket. The read timeout is set before connecting. A connection
   * timeout of 0 or less uses the socket's default connect timeout. The same socket is returned.
   */
  public static Socket configureSocket(Socket socket, HttpParams params) throws SocketException, IOException {
    final int timeout = HttpConnectionParams.getConnectionTimeout(params);
    final int soTimeout = HttpConnectionParams.getSoTimeout(params);

    try {
      socket.setSoTimeout(soTimeout);

      if (timeout > 0) ((NtclSocket) socket).connectWithTimeout(timeout);
      else ((NtclSocket) socket).connectWithDefaultTimeout();

    } catch (TurnNotSupportedException tnse) {
      throw tnse;
    } catch (SocketException ex) {
      throw ex;
    } catch (SocketTimeoutException ex) {
      // SocketTimeoutException is not a SocketException, so it reaches this catch and becomes a
      // plain IOException. The operator then handles it in its IOException branch, not as
      // ConnectTimeoutException.
      throw new IOException(ex);
    } catch (IOException ex) {
      throw ex;
    }

    return socket; // return socket for consistent handling with calling method
  }

  /**
   * {@inheritDoc}
   *
   * @throws IllegalArgumentException if the {@code socket} is {@code null}
   * @throws IllegalArgumentException if the {@code socket} is closed
   */
  @Override
  public final boolean isSecure(Socket socket) throws IllegalArgumentException {
    if (socket == null) {
      throw new IllegalArgumentException("Socket may not be null.");
    }

    if (socket.isClosed()) {
      throw new IllegalArgumentException("Socket is closed.");
    }

    // Any open socket is reported as not secure.
    return false;
  }

  @Override
  public final Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException, UnknownHostException, ConnectTimeoutException {
    // Not used for NTCL connections
    return null;
  }
}
