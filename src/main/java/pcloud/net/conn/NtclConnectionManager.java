/*
 * Keeps the single-connection behaviour of its parent but plugs in NtclConnectionOperator, so each
 * connection is opened from the peer parameters in the client's HttpParams.
 */
package pcloud.net.conn;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpParams;

/**
 * Specialized {@link SingleClientConnManager} subclass that is NTCL-aware.
 */
public final class NtclConnectionManager extends SingleClientConnManager {
  public NtclConnectionManager(HttpParams params, SchemeRegistry schemes) {
    super(params, schemes);
  }

  /** Creates an {@link NtclConnectionOperator}. */
  @Override
  protected final ClientConnectionOperator createConnectionOperator(SchemeRegistry schreg) {
    // The parent class obtains its operator through this hook, so every connection it opens goes
    // through NtclConnectionOperator.
    return new NtclConnectionOperator(schreg);
  }
}
