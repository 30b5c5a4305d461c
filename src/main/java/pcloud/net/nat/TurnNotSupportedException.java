package pcloud.net.nat;

import java.net.ConnectException;

/** {@link ConnectException} subclass that signals that a TURN connection is not supported. */
public class TurnNotSupportedException extends ConnectException {
  /**
   * A fixed serial version keeps serialized instances compatible across rebuilds.
   */
  private static final long serialVersionUID = -3775632874060649305L;
}
