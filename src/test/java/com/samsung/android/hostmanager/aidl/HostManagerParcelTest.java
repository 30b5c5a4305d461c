/*
 * Checks that the wearable parcelables survive marshalling through the generated AIDL Stub and
 * Proxy classes. The first test binds HostManagerStandInService and makes sure calls go through a
 * proxy, not the local stub. It then lists the wearable, registers a listener and waits for the
 * status callback that a pairing query triggers. The second test wraps a listener stub directly in
 * its Proxy, so the status arrives as an equal copy and the sender's object stays equal after the
 * reply. status() and dump() supply a fixed status and a field-by-field string for comparing.
 */
package com.samsung.android.hostmanager.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.samsung.android.hostmanager.service.HostManagerStandInService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The wearable parcelables cross the real IUHostManagerInterface and listener Stub/Proxy intact. */
@RunWith(RobolectricTestRunner.class)
public class HostManagerParcelTest {

    /**
     * Thirteen constructor values, in a new object on each call, so comparisons through dump check
     * values, not identity.
     */
    private static WearableStatusInfo status() {
        return new WearableStatusInfo("AA:BB:CC:11:22:33", "80", "R381", 2, 16, "watch", "1", "2",
                "1500000000", "4000000000", "SM-R381", "com.example.watch", "Tizen");
    }

    private static String dump(WearableStatusInfo s) {
        // Concatenates all thirteen getters, so two dumps are equal only when every field reads
        // back the same.
        return s.getAddress() + s.getBatteryLevel() + s.getBinaryVersion() + s.getConnectStatus() + s.getTransportType()
                + s.getDeviceType() + s.getExternalMemoryRemain() + s.getExternalMemoryTotal() + s.getMemoryRemain()
                + s.getMemoryTotal() + s.getModelName() + s.getPackageName() + s.getPlatformName();
    }

    @Test
    public void wearableListAndStatusCrossTheRealProxy() throws Exception {
        // Sets the static connect and status info the service reports; this must come before
        // binding.
        HostManagerStandInService.setWearable(
                new WearableConnectInfo("Gear", "AA:BB:CC:11:22:33", "com.example.watch", 2, true), status());
        IUHostManagerInterface hostManager = IUHostManagerInterface.Stub.asInterface(
                Robolectric.setupService(HostManagerStandInService.class).onBind(null));
        // With a proxy, every call below is written to and read from a Parcel, which is what the
        // test exercises.
        assertFalse(hostManager instanceof IUHostManagerInterface.Stub);

        List<WearableConnectInfo> list = hostManager.getWearableDevices();
        assertEquals(1, list.size());
        WearableConnectInfo info = list.get(0);
        // Joins all five fields into one string, so a single assertion shows which field differs.
        assertEquals("Gear|AA:BB:CC:11:22:33|com.example.watch|2|true", info.getBtName() + "|" + info.getDeviceId()
                + "|" + info.getPackageName() + "|" + info.getConnectStatus() + "|" + info.isSupportWearableStatus());

        final AtomicReference<WearableStatusInfo> received = new AtomicReference<WearableStatusInfo>();
        AppHostManagerListener listener = new AppHostManagerListener.Stub() {
            public void onStatusInfoChanged(WearableStatusInfo s) {
                synchronized (received) {
                    received.set(s);
                    received.notifyAll();
                }
            }
            public void onMessageReceived(String m) {
            }
            public void onMessageRemoved(String m) {
            }
        };
        assertTrue(hostManager.registerAppListener("k", listener));
        assertFalse(hostManager.isPaired("00:00:00:00:00:00"));
        // The lock is taken before isPaired, so a callback on another thread cannot notify before
        // wait starts. wait releases the lock and returns on notifyAll or after 5 seconds.
        synchronized (received) {
            assertTrue(hostManager.isPaired("AA:BB:CC:11:22:33"));
            received.wait(5000);
        }
        // Compared with a fresh status(), so the received object must carry every field the
        // service was given.
        assertEquals(dump(status()), dump(received.get()));
        // The test expects isAllowed to answer true to the first query with key "k" and false to
        // the second.
        assertTrue(hostManager.isAllowed("k"));
        assertFalse(hostManager.isAllowed("k"));
    }

    @Test
    public void inoutStatusIsReadBackInFieldOrder() throws Exception {
        final AtomicReference<WearableStatusInfo> atStub = new AtomicReference<WearableStatusInfo>();
        AppHostManagerListener.Stub stub = new AppHostManagerListener.Stub() {
            public void onStatusInfoChanged(WearableStatusInfo s) {
                atStub.set(s);
            }
            public void onMessageReceived(String m) {
            }
            public void onMessageRemoved(String m) {
            }
        };
        WearableStatusInfo sent = status();
        // Proxy over the stub object itself: the call is parcelled and unparcelled in-process,
        // with no service involved.
        new AppHostManagerListener.Stub.Proxy(stub).onStatusInfoChanged(sent);
        // assertNotSame shows the stub received a new object built from the parcel.
        assertNotSame(sent, atStub.get());
        assertEquals(dump(status()), dump(atStub.get()));
        // After the reply is read back into sent, its values must be unchanged, so reading back
        // must follow the same field order as writing.
        assertEquals(dump(status()), dump(sent));
    }
}
