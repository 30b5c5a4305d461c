package pcloud.net.nat;

import android.os.SystemClock;

import com.solvalor.seclib.ConnInfo;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * {@link ConnInfo} extension. The main decoration added is the {@link #isAlive()}
 * behavior, which allows assumptions about the liveness of the connection.
 */
public final class ConnectionInfo extends ConnInfo {
  /**
   * Stays true until the first recordActivity call. While it is true, isAlive ignores
   * lastActivityMillis.
   */
  private boolean newConnection = true;    // this is a runtime state bit
  private boolean keepAlive;
  private long    lastActivityMillis;
  private final boolean isServerConnection;

  public ConnectionInfo(boolean serverConnection) {
    this.isServerConnection = serverConnection;
  }

  /** {@inheritDoc} */
  @Override
  public final String toString() {
    final ToStringBuilder sb = new ToStringBuilder(this)
      .append("connectionId",    getConn_id())
      .append("remotePeerId",    getRemote_peer_id())
      .append("isServerConnection", isServerConnection);

    final String type;
    switch (getConn_type()) {
    case 0x01:
      type = "TCP (1)";
      break;
    case 0x02:
      type = "UDP (2)";
      break;
    case 0x04:
      type = "TURN (4)";
      break;
    default:
      // An unlisted type is shown by its number, e.g. "UNKNOWN (3)".
      type = "UNKNOWN (" + String.valueOf((int) getConn_type()) + ")";
    }

    return sb.append("type", type).toString();
  }

  public final boolean isServerConnection() {
    return isServerConnection;
  }

  /**
   * Sets the keep-alive flag. Once it is set, {@link #isAlive()} reports {@code false}.
   */
  public final void enableKeepAlive() {
    keepAlive = true;
  }

  /**
   * No-op method.
   */
  public static void warmUp() {}

  /**
   * Records the current time as the last activity time for this connection and marks
   * the connection as no longer new.
   */
  public final void recordActivity() {
    // elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not shift the
    // timeout.
    lastActivityMillis = SystemClock.elapsedRealtime();
    newConnection = false;
  }

  /**
   * Determines if the connection represented by this object may be presumed to <i>still
   * be alive</i>. A new connection is alive; otherwise a TCP connection is alive for
   * 45 seconds after its last activity, a UDP or TURN connection for 15 seconds.
   *
   * @return {@code true} if this connection may be presumed to be alive; {@code false}
   * otherwise.
   */
  public final boolean isAlive() {
    // once the keep-alive flag is set, the connection is reported as not alive
    if (keepAlive) {
    	// Checked before newConnection, so a connection with keep-alive set is never reported
    	// alive, even before any activity.
    	return false;
    } else {
    	// if connection has not started, keep it alive until it get started
        if(newConnection) {
        	return true;
        }
    	// from here, the connection is alive only if there was activity
    	// within the timeout period
    }

    // Example: activity 30000 ms ago is alive for TCP (limit 45000) but dead for UDP or TURN
    // (limit 15000). Exactly at the limit still counts as alive.
    final long elapsed = SystemClock.elapsedRealtime() - lastActivityMillis;

    final long timeout;
    switch (getConn_type()) {
    case 0x01: /* TCP */
      timeout = 45000;
      break;
    case 0x02: /* UDP */
    case 0x04: /* TURN*/
      timeout = 15000;
      break;
    default:
      return false;    // all other cases => dead connection
    }

    return elapsed <= timeout;
  }

}
