/*
 * Tests peer presence, a device info request over the peer connection, and the storing of a large
 * drive capacity. setUp signs in, saves the other device and starts NetworkTraversal with the
 * rendezvous folder set. register then writes the other peer's entry, and deleting that entry's
 * file takes the peer away again. waitFor advances the main looper so the broadcasts and device
 * updates that follow can be observed. The class shares one rendezvous folder, so a test deletes
 * the entry it created once it is done.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.DeviceWebServer;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.nts.NtsUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.solvalor.seclib.PeerInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pcloud.net.nat.NetworkTraversal;
import standin.PeerRendezvous;
import standin.SignInStandIn;

/**
 * Two instances of one account on this machine: this app (signed in, NTS core up through the peer-connection
 * library) and a second instance registered in the same rendezvous folder under its own peer id. Its
 * registration names this process's port, so the second instance's requests are served here.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerPresenceAndDeviceInfoTest {
    /**
     * Shared by all tests of the class; each peer entry is a file in it named by peer id.
     */
    @ClassRule
    public static final TemporaryFolder RENDEZVOUS = new TemporaryFolder();

    private Application app;
    private Device local;
    /**
     * The account's folder in the rendezvous folder, named by the user id of the signed-in
     * account.
     */
    private File groupDir;

    /** Signs in, adds the other device to the device list and brings the NTS core up. */
    private Device setUp(String otherPeerId) throws Exception {
        System.setProperty("nts.stub.dir", RENDEZVOUS.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        SignInStandIn.install(app);
        SignInStandIn.addAccount(app, "one@example.com");
        local = DeviceDataModel.getInstance().getLocalDevice();
        Device other = new Device(app);
        other.setPeerId(otherPeerId);
        other.setTransportType(SlinkDeviceTransportType.SLINK);
        other.save();
        NetworkTraversal.getInstance(app).startInitialization(false, true);
        assertTrue(NetworkTraversal.getInstance(app).isInitialized());
        // Peer entries are files in this folder, named by peer id.
        groupDir = new File(RENDEZVOUS.getRoot(), SignInStandIn.userIdOf("one@example.com"));
        return other;
    }

    /** The other instance comes up: its registration carries this process's port and pid. */
    private void register(Device other) throws Exception {
        // Writes the other peer's entry, naming the local peer id, into the account's folder.
        PeerRendezvous.register(RENDEZVOUS.getRoot(), "one@example.com", local.getPeerId(), other.getPeerId());
    }

    /** Runs the main looper (and the clock) until the condition holds, for at most 10 s. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A peer that comes up is seen online (Wi-Fi), and forced OFF once it leaves the peer list. */
    @Test
    public void presenceFollowsThePeerList() throws Exception {
        Device other = setUp("peerB80000000000000000000000000000000");
        // the peer status the library last reported for the other device
        final AtomicInteger reported = new AtomicInteger(-1);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PeerInfo info = (PeerInfo) intent.getSerializableExtra("PEER_INFO_EXTRA");
                // Reports for other peers are ignored.
                if (other.getPeerId().equals(info.getPeer_id())) {
                    reported.set(info.getPeer_status());
                }
            }
        }, new IntentFilter(LifecycleManagingNetworkTraversal.PEER_STATUS_CHANGED_ACTION));
        PresenceSyncManager presence = new PresenceSyncManager(app);
        // Presence syncing is started before the peer registers, so it sees the peer arrive.
        presence.start(new Intent("com.bridatix.asp.DataModel.REFRESH_ALL"));
        try {
            register(other);
            // A status of 1 and a Wi-Fi mode are both awaited, since they come by separate paths.
            waitFor(() -> reported.get() == 1 && other.getNetworkMode() == SlinkNetworkMode.WIFI);
            assertTrue(other.isOnline());

            // Deleting the entry file takes the peer off the peer list.
            Files.delete(new File(groupDir, other.getPeerId()).toPath());
            // Once the peer is gone, a status of 0 and a network mode of OFF are awaited.
            waitFor(() -> reported.get() == 0 && other.getNetworkMode() == SlinkNetworkMode.OFF);
        } finally {
            // Stopped in finally, so presence syncing ends even when a wait fails.
            presence.stop(new Intent());
        }
    }

    /** GET api/pCloud/device/info through PeerHttpClient reaches the other instance's DeviceWebServer. */
    @Test
    public void deviceInfoFetchedOverPeerConnection() throws Exception {
        Device other = setUp("peerB89000000000000000000000000000000");
        DeviceWebServer server = new DeviceWebServer(app);
        // Started before the registration, so the other instance's request is served by this
        // process's web server.
        server.start();
        register(other);
        try {
            JSONObject info = NtsUtils.get(other, "api/pCloud/device/info");
            // the serving instance answers with its own identity
            String served = info.getJSONObject("phone").getString("physicalAddress").replace(":", "");
            assertTrue(served + " vs " + local.getPeerId(), local.getPeerId().startsWith(served));
        } finally {
            server.requestStop();
            // Removes this test's entry, so later tests in the class do not see this peer.
            Files.deleteIfExists(new File(groupDir, other.getPeerId()).toPath());
        }
    }

    /** A drive capacity the device info gave (5 GB, above the int range) survives the device's reload and next save. */
    @Test
    public void largeDriveCapacitySurvivesReload() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Device pc = new Device(app);
        pc.setPeerId("peerB89100000000000000000000000000000");
        pc.setTransportType(SlinkDeviceTransportType.SLINK);
        // 5,000,000,000 is above Integer.MAX_VALUE (2,147,483,647); cut to 32 bits it would read
        // 705,032,704.
        pc.setSmallestDriveCapacity(5_000_000_000L);
        pc.save();
        // loaded from its row as at start-up, then saved again after a change
        Cursor c = app.getContentResolver().query(ASPMediaStore.Device.getDeviceEntryUri(pc.getId()), null, null, null, null);
        assertTrue(c.moveToFirst());
        // Built from the stored row, as a device is loaded at start-up.
        Device reloaded = new Device(app, c);
        c.close();
        reloaded.setAliasName("Office PC");
        // A changed alias makes this save write the row again, including the capacity read from
        // the cursor.
        reloaded.save();
        c = app.getContentResolver().query(ASPMediaStore.Device.getDeviceEntryUri(pc.getId()),
                new String[] {ASPMediaStore.Device.SMALLEST_DRIVE_CAPACITY}, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals(5_000_000_000L, c.getLong(0));
        c.close();
    }
}
