package pcloud.net.nat;

import com.solvalor.seclib.PeerInfo;

/**
 * Connectivity event handler for P2P connections described by {@link PeerInfo}s.
 */
public interface PeerEventHandler {
  /**
   * Handles a peer-specific event.
   *
   * @param peerInfo  The peer for which the event applies.
   * @param accId     An integer value passed with the event.
   * @param event     The event to process.
   *
   * @return the handler's result code
   */
  int handlePeerEvent(PeerInfo peerInfo, int accId, char event);
}
