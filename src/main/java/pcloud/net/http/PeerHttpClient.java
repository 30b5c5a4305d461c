/*
 * Builds an HTTP client bound to one peer. The constructors store the peer id, the
 * activity-marking flag and an optional destroy signal. createClientConnectionManager copies these
 * values into the client's shared HttpParams and registers the http, https and ntcl schemes.
 * NtclConnectionOperator later reads those same parameter names when it opens a connection, so the
 * names must match on both sides. Unless the parameters name another connection manager factory
 * class, NtclConnectionManager is used.
 */
package pcloud.net.http;

import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionManagerFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;

import pcloud.net.SignalFlag;
import pcloud.net.conn.NtclConnectionManager;
import pcloud.net.conn.ntcl.NtclSocketFactory;

/**
 * A {@link DefaultHttpClient} that registers an "ntcl" scheme and passes the peer id,
 * activity marking and destroy signal to its connection manager through the client parameters.
 */
public final class PeerHttpClient extends DefaultHttpClient {
  private final String                          peerId;
  private final boolean                         markActivity;
  private final SignalFlag                      destroySignal;

  public PeerHttpClient(String peerId) {
    // Defaults to marking activity and to no destroy signal.
    this(peerId, true);
  }

  public PeerHttpClient(String peerId, boolean markActivity) {
    this(peerId, markActivity, null);
  }

  public PeerHttpClient(String peerId, SignalFlag destroySignal) {
    this(peerId, true, destroySignal);
  }

  private PeerHttpClient(String peerId, boolean markActivity, SignalFlag destroySignal) {
    this.peerId = peerId;
    this.markActivity = markActivity;
    this.destroySignal = destroySignal;
  }

  /** {@inheritDoc} */
  @Override
  protected final ClientConnectionManager createClientConnectionManager() {
    final SchemeRegistry registry = new SchemeRegistry();

    registry.register(new Scheme("http",  PlainSocketFactory.getSocketFactory(), 80));
    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
    // Port 30000 is only this scheme's default. The ntcl socket factory ignores host and port,
    // because the operator connects by peer id.
    registry.register(new Scheme("ntcl",  NtclSocketFactory.create(), 30000));

    HttpParams params = getParams();
    // These keys must match the ones NtclConnectionOperator reads. markActivity is autoboxed to a
    // Boolean so that getBooleanParameter can read it.
    params.setParameter("peerId", peerId);
    params.setParameter("markActivity", markActivity);
    params.setParameter("destroySignal", destroySignal);

    // A factory class named in the parameters overrides the NTCL manager. That factory still
    // receives the same params and registry, ntcl scheme included.
    final String clsName = (String) params.getParameter(ClientPNames.CONNECTION_MANAGER_FACTORY_CLASS_NAME);
    ClientConnectionManagerFactory factory = null;
    if (clsName != null) {
      try {
        // Reflection failures are rethrown as unchecked errors, so a bad class name surfaces when
        // the manager is created.
        factory = (ClientConnectionManagerFactory) Class.forName(clsName).newInstance();
      } catch (ClassNotFoundException cnf) {
        throw new IllegalStateException("Invalid class name: "+ clsName);
      } catch (IllegalAccessException iae) {
        throw new IllegalAccessError(iae.getMessage());
      } catch (InstantiationException ie) {
        throw new InstantiationError(ie.getMessage());
      }
    }

    return factory != null
      ? factory.newInstance(params, registry)
      : new NtclConnectionManager(params, registry);
  }
}
