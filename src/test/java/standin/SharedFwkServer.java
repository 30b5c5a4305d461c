/*
 * Lazily creates one FwkServerStandIn (constructed with 0), starts it, and hands that same
 * instance to every caller.
 */
package standin;

import java.io.IOException;

/**
 * One server stand-in for all tests of a run. The app's singletons (AccessManager, UserPortalManager,
 * DeviceDataModel) keep the application and settings of the first test that made them, so later tests
 * must reach the same server.
 */
public final class SharedFwkServer {

    /**
     * Null until the first get(); nothing here resets it, so it lasts for the whole run.
     */
    private static FwkServerStandIn server;

    /**
     * Synchronized so that concurrent first calls create and start only one server.
     */
    public static synchronized FwkServerStandIn get() throws IOException {
        if (server == null) {
            server = new FwkServerStandIn(0);
            server.start();
        }
        return server;
    }
}
