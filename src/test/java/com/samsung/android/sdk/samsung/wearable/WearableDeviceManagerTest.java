/*
 * Runs the wearable registration flow against FwkServerStandIn. The test points the app at that
 * server's URL, signs in an account and fetches its user id, registers the wearable-disconnected
 * receiver, and installs a host manager package whose service binds to HostManagerStandInService.
 * It then asks WearableDeviceManager for the wearable and checks the device fields. Next it polls
 * the server until a record with the wearable's MAC appears, disconnects the wearable, and polls
 * until the device's network mode turns OFF. Blocking calls run on another thread through
 * runWhileIdling, so the main looper keeps turning.
 */
package com.samsung.android.sdk.samsung.wearable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.network.BroadcastReceiverManager;
import com.samsung.android.hostmanager.aidl.WearableConnectInfo;
import com.samsung.android.hostmanager.aidl.WearableStatusInfo;
import com.samsung.android.hostmanager.service.HostManagerStandInService;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.FwkServerStandIn;
import standin.SharedFwkServer;
import standin.SignInStandIn;

/**
 * A wearable the host manager reports becomes a device of the account with its
 * model, battery and memory, is registered with the server, and goes off when it disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ASPApplication.class)
public class WearableDeviceManagerTest {

    /**
     * Bluetooth address shared by the connect info, the status info and the expected server
     * record.
     */
    private static final String ADDRESS = "AA:BB:CC:11:22:33";
    private FwkServerStandIn server;

    /**
     * Runs call on a new single-thread executor while this thread advances the main looper in 50
     * ms steps with 10 ms real sleeps, so work the call waits on from the main thread can finish.
     * Idling stops after 20 s. future.get then waits at most one more second and throws
     * TimeoutException if the call is still running, or ExecutionException carrying its failure.
     */
    private static <T> T runWhileIdling(Callable<T> call) throws Exception {
        Future<T> future = Executors.newSingleThreadExecutor().submit(call);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!future.isDone() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return future.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void wearableBecomesRegisteredDeviceAndGoesOffWhenDisconnected() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        server = SharedFwkServer.get();
        // Writes the server's base URL as fwkUrl in that preferences file. commit writes it
        // synchronously, before the sign-in steps read it.
        app.getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", server.getBaseUrl()).commit();
        SignInStandIn.install(app);
        SignInStandIn.addAccount(app, "user@example.com");
        // The user id returned here keys the server's device lookup further down.
        final String userId = runWhileIdling(new Callable<String>() {
            public String call() {
                return AccessManager.getInstance(app).requestAuthInfo().getUserId();
            }
        });
        DeviceDataModel.initInstance(app);
        BroadcastReceiverManager receivers = BroadcastReceiverManager.getInstance(app);
        // The receiver is registered with the disconnected filter, so the later
        // setConnected(false) can reach the manager.
        app.registerReceiver(receivers.getBroadcastReceiver(), BroadcastReceiverManager.createWearableDisconnectedFilter());

        // Battery "80", memory remaining 1500000000 of a total of 4000000000, and model "SM-R381"
        // feed the assertions below.
        HostManagerStandInService.setWearable(new WearableConnectInfo("Gear", ADDRESS, "com.example.watch", 2, true),
                new WearableStatusInfo(ADDRESS, "80", "R381", 2, 2, "watch", "0", "0", "1500000000", "4000000000",
                        "SM-R381", "com.example.watch", "Tizen"));
        PackageInfo hostManager = new PackageInfo();
        hostManager.packageName = "com.samsung.android.hostmanager";
        hostManager.versionCode = 2114070303;
        hostManager.applicationInfo = new ApplicationInfo();
        hostManager.applicationInfo.packageName = hostManager.packageName;
        hostManager.applicationInfo.enabled = true;
        // Installs an enabled package under the host manager's name, with the service declared
        // under it and answering its action, so the app can find and bind it.
        shadowOf(app.getPackageManager()).installPackage(hostManager);
        ComponentName service = new ComponentName(hostManager.packageName, HostManagerStandInService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(HostManagerStandInService.ACTION));
        // Binding to that component returns the service's binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(service,
                Robolectric.setupService(HostManagerStandInService.class).onBind(null));

        Device wearable = runWhileIdling(new Callable<Device>() {
            public Device call() {
                return WearableDeviceManager.getInstance(app).getWearableDevice("WearableDeviceManager.getWearableList");
            }
        });
        assertNotNull(wearable);
        // Model "SM-R381", battery "80" parsed to 80, and capacity equal to the total of
        // 4000000000.
        assertEquals("SM-R381", wearable.getModelId());
        assertEquals(80, wearable.getBatteryPercent());
        assertEquals(4000000000L, wearable.getCapacityInBytes());
        // Used capacity is total minus remaining: 4000000000 − 1500000000 = 2500000000.
        assertEquals(2500000000L, wearable.getUsedCapacityInBytes());
        assertEquals(SlinkNetworkMode.BLUETOOTH, wearable.getNetworkMode());

        FwkServerStandIn.DeviceRecord record = null;
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // Registration is asynchronous, so the user's devices on the server are polled for up to
        // 10 s. The record is matched by "MAC:" plus the address with colons removed, so
        // AA:BB:CC:11:22:33 becomes MAC:AABBCC112233.
        while (record == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            for (FwkServerStandIn.DeviceRecord r : server.getDevices(userId)) {
                if ("MAC:AABBCC112233".equals(r.physicalAddress)) {
                    record = r;
                }
            }
            Thread.sleep(10);
        }
        assertNotNull(record);
        assertEquals("WEARABLE DEVICE", record.typeCode);

        // join waits up to 5 s on what setConnected(false) returns, before polling for the change.
        HostManagerStandInService.setConnected(false).join(5000);
        end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (wearable.getNetworkMode() != SlinkNetworkMode.OFF && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        // Re-reads the device from the model by id, so OFF must be the model's state and not only
        // a field of the local reference.
        assertEquals(SlinkNetworkMode.OFF, DeviceDataModel.getInstance().getDeviceById(wearable.getId()).getNetworkMode());
    }
}
