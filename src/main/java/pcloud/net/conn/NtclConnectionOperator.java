package pcloud.net.conn;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;

import org.apache.http.HttpHost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import pcloud.net.SignalFlag;
import pcloud.net.conn.ntcl.NtclSocketFactory;
import pcloud.net.nat.TurnNotSupportedException;

/**
 * {@link DefaultClientConnectionOperator} subclass that handles extra
 * connection parameters specific to NTCL connections.
 */
public final class NtclConnectionOperator extends DefaultClientConnectionOperator {
  /** @param schemes The scheme registry. */
  public NtclConnectionOperator(SchemeRegistry schemes) {
    super(schemes);
  }

  /**
   * Opens a NTCL connection to the peer given by the "peerId" parameter. The socket is
   * created and configured through {@link NtclSocketFactory}; the local address is not used.
   * On failure the socket is closed before the exception is passed on.
   *
   * @param conn          The connection to open
   * @param target        The host to connect to.
   * @param local         Not used.
   * @param context       The context object for passing parameters around.
   * @param params        The connection parameters.
   *
   * @throws IllegalArgumentException if the connection is {@code null}
   * @throws IllegalArgumentException if the target is {@code null}
   * @throws IllegalArgumentException if the parameters are {@code null}
   * @throws IllegalStateException if the connection is already open
   * @throws ConnectTimeoutException if the timeout expired before the
   *         connection was established
   * @throws HttpHostConnectException if the connection was refused
   * @throws TurnNotSupportedException if TURN is required but not supported
   * @throws IOException if any occur during setting up the connection.
   */
  @Override
  public final void openConnection(
      OperatedClientConnection conn,
      HttpHost target,
      InetAddress local,
      HttpContext context,
      HttpParams params) throws IOException {

    // All argument checks run before any socket is created, so a rejected call opens nothing.
    if (conn == null)
      throw new IllegalArgumentException("Connection may not be null");
    if (target == null)
      throw new IllegalArgumentException("Target host may not be null");
    if (params == null)
      throw new IllegalArgumentException("Parameters may not be null");
    if (conn.isOpen())
      throw new IllegalStateException("Connection must not be open");

    // No local here...

    final NtclSocketFactory sf = (NtclSocketFactory)
        this.schemeRegistry.getScheme(target.getSchemeName()).getSocketFactory();

    // A missing markActivity parameter counts as true. A missing peerId or destroySignal is passed
    // on as null.
    final Boolean markActivity = params.getBooleanParameter("markActivity", true);
    final SignalFlag destroySignal = (SignalFlag) params.getParameter("destroySignal");
    final Socket sock = NtclSocketFactory.connectToPeer(
        (String) params.getParameter("peerId"),
        markActivity, destroySignal
    );

    // Registering the socket before it is connected lets the connection be shut down while
    // connecting is still in progress.
    conn.opening(sock, target);

    Socket cfgSock = sock;

    try {
      // configureSocket performs the actual connect, so timeouts and TURN failures surface here.
      cfgSock = NtclSocketFactory.configureSocket(sock, params);

      // If configuration returns a different socket, the connection is pointed at that one so that
      // it is the socket later used and closed.
      if (sock != cfgSock) {
        conn.opening(cfgSock, target);
      }

      // The base class applies the remaining socket parameters, such as TCP_NODELAY and linger.
      prepareSocket(cfgSock, context, params);

      // isSecure reports false for any open socket, so NTCL connections are treated as plain ones.
      conn.openCompleted(sf.isSecure(cfgSock), params);
      return;

    } catch (TurnNotSupportedException tnse) {
      if (cfgSock != null) {
        cfgSock.close();
      }
      throw tnse;

    } catch (ConnectException ex) {
      if (cfgSock != null) {
        cfgSock.close();
      }
      throw new HttpHostConnectException(target, ex);

    } catch (ConnectTimeoutException ex) {
      if (cfgSock != null) {
        cfgSock.close();
      }
      throw ex;

    } catch (IOException ex) {
      if (cfgSock != null) {
        cfgSock.close();
      }
      throw ex;

    } catch (Exception ex) {
      // any other failure closes the socket and is reported as an unknown I/O error
      if (cfgSock != null) {
        cfgSock.close();
      }
      // The original exception is not attached; only the message "Unknown" is kept.
      throw new IOException("Unknown");
    }
  }
}
