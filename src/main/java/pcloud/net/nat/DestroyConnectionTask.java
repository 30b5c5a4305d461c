/*
 * Closes a connection on an executor thread once the pool destroys it, so the pool does not wait
 * on secLib; exceptions from the close are logged, not rethrown.
 */
package pcloud.net.nat;

final class DestroyConnectionTask implements Runnable {
	final NetworkTraversal.ConnectionPoolFactory poolFactory;
	final ConnectionInfo connectionInfo;

	DestroyConnectionTask(NetworkTraversal.ConnectionPoolFactory poolFactory, ConnectionInfo connectionInfo) {
		this.poolFactory = poolFactory;
		this.connectionInfo = connectionInfo;
	}

	@Override
	public final void run() {
		try {
			NetworkTraversal.secLib.close(this.connectionInfo.getConn_id(), 0);
		} catch (Exception e) {
			NetworkTraversal.LOG.debug("Exception while closing {}", this.connectionInfo, e);
		}
	}
}
