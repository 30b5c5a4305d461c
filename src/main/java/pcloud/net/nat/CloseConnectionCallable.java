/*
 * Closes one connection by its id through the shared secLib on another thread, so a caller can
 * wait on the Future with a time limit.
 */
package pcloud.net.nat;

import java.util.concurrent.Callable;

final class CloseConnectionCallable implements Callable {
	final NetworkTraversal networkTraversal;
	final int conn_id;

	CloseConnectionCallable(NetworkTraversal networkTraversal, int conn_id) {
		this.networkTraversal = networkTraversal;
		this.conn_id = conn_id;
	}

	@Override
	public final Object call() throws Exception {
		return NetworkTraversal.secLib.close(this.conn_id, 0);
	}
}
