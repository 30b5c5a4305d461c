/*
 * Robolectric tests that drive the app through sign-in, device-list refresh, the device check,
 * sign-out and a full account. Before each test, start clears the app's singletons by reflection,
 * grants every requested permission, starts a local FwkServerStandIn, points the fwkUrl setting at
 * it and installs SignInStandIn. Background work is awaited by idling the main looper in a polling
 * loop with a 20-second limit, and private fields of the app are read by reflection to check the
 * video server. Results are checked on the server, in shared preferences, in DeviceDataModel and
 * in the media provider.
 */
package com.bridatix.asp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.MediaStreamingProxyServer;
import com.bridatix.asp.dws.VideoWebServer;
import com.bridatix.asp.network.BroadcastReceiverManager;
import com.bridatix.asp.services.UserPortalManager;
import com.bridatix.asp.sync.DeviceListSyncManager;
import com.bridatix.asp.sync.SyncCoordinator;
import com.bridatix.asp.ui.AccountFullOnlySignInActivity;
import com.bridatix.asp.ui.SignInActivity;
import com.samsung.android.sdk.samsung.SamsungPrefs;
import com.samsung.android.sdk.samsung.wearable.WearableDeviceManager;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;
import com.sec.pcw.service.account.KeyProvider;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;

import standin.FwkServerStandIn;
import standin.SignInStandIn;

/**
 * Sign-in from the start (as AppLauncher starts the app): the sign-in screen gets the account's
 * token from the sign-in stand-in, this phone registers with the server stand-in (reached through
 * the fwkUrl setting), the full start-up runs, and signing out resets the credentials.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInTest {
    private static final String EMAIL = "user@example.org";
    /**
     * The user id is derived from the email by SignInStandIn, so the account added in signIn and
     * the server's records share one key.
     */
    private static final String USER = SignInStandIn.userIdOf(EMAIL);

    private Application app;
    private FwkServerStandIn server;

    /**
     * Robolectric keeps static fields from test to test of a class, so the app's singletons would
     * still hold the previous test's Application: they are dropped before this test's app is made
     * (lazily, in start).
     */
    private static void dropSingletons() throws Exception {
        // Each pair names a class and its static singleton field. The names must match the classes
        // exactly, or getDeclaredField throws NoSuchFieldException and every test fails in setup.
        Object[][] fields = { { SlinkSignInUtils.class, "sInstance" }, { AccessManager.class, "instance" },
                { DeviceDataModel.class, "instance" }, { DeviceListSyncManager.class, "instance" }, { SyncCoordinator.class, "instance" },
                { UserPortalManager.class, "instance" }, { SamsungPrefs.class, "instance" }, { WearableDeviceManager.class, "instance" },
                { BroadcastReceiverManager.class, "instance" }, { LocalBroadcastManager.class, "mInstance" } };
        for (Object[] f : fields) {
            Field field = ((Class<?>) f[0]).getDeclaredField((String) f[1]);
            field.setAccessible(true);
            // A null receiver sets a static field, so nothing from the previous test's run is
            // reached through these fields.
            field.set(null, null);
        }
    }

    @Before
    public void start() throws Exception {
        // Singletons are dropped before getApplication because, with lazy loading, that call
        // creates the application, which may touch them while it starts.
        dropSingletons();
        app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the app's permission checks pass as on
        // a device where the user allowed them all.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        server = new FwkServerStandIn(0);
        server.start();
        // fwkUrl is written before anything signs in, so the app's server calls reach this server;
        // commit writes synchronously, so the value is in place before the test body runs.
        app.getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", server.getBaseUrl()).commit();
        SignInStandIn.install(app);
    }

    @After
    public void stop() throws Exception {
        server.stop();
        // The field is null when the test never reached full start-up, and then there is nothing
        // to stop.
        if (videoServer() != null) {
            videoServer().stopServer(); // frees port 16720 for the next test's app
        }
    }

    private static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is wall-clock time: a condition that never comes true makes the caller's
        // assertTrue fail instead of hanging.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                return false;
            }
            // Each round advances the main looper's clock by 100 ms and runs the tasks due, then
            // sleeps 5 ms so background threads can post results; a condition met after three
            // rounds has advanced the looper by 300 ms.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        return true;
    }

    private VideoWebServer videoServer() throws Exception {
        // secondaryServer is private in ASPApplication, so it is read by reflection; the cast
        // requires it to hold a VideoWebServer or null.
        Field field = ASPApplication.class.getDeclaredField("secondaryServer");
        field.setAccessible(true);
        return (VideoWebServer) field.get(app);
    }

    /** True once the app's video server listens on its fixed port. */
    private boolean videoServerListens() {
        try {
            Field field = VideoWebServer.class.getDeclaredField("serverSocket");
            field.setAccessible(true);
            ServerSocket socket = videoServer() == null ? null : (ServerSocket) field.get(videoServer());
            // All three checks are needed: the socket exists, is still open and is bound to 16720;
            // getLocalPort returns -1 while the socket is unbound.
            return socket != null && !socket.isClosed() && socket.getLocalPort() == 16720;
        } catch (Exception e) {
            // Reflection failures become an AssertionError so they fail the test, because a
            // BooleanSupplier cannot throw checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** Other test runs on this machine may hold the video server's port 16720 for a while. */
    private static void awaitVideoPortFree() throws InterruptedException {
        // Tries to bind 16720 every 500 ms for up to three minutes, then fails the test.
        for (long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(3); System.nanoTime() < end; Thread.sleep(500)) {
            try {
                // A successful bind is closed at once, leaving the port free for the app; an
                // IOException means the port is still held, so the loop waits and tries again.
                new ServerSocket(16720).close();
                return;
            } catch (IOException held) {
            }
        }
        throw new AssertionError("port 16720 stays held");
    }

    private ServiceController<ContentAggregatorService> startAggregator(String action) {
        // A null action gives an Intent with no action, which is the plain start; startCommand(0,
        // 1) delivers it with no flags and start id 1.
        return Robolectric.buildService(ContentAggregatorService.class, new Intent(action)).create().startCommand(0, 1);
    }

    private ActivityController<SignInActivity> openSignIn() {
        // The intent comes from SlinkSignInUtils, as an SDK client would build it; setup takes the
        // activity through create, start, resume and visible.
        return Robolectric.buildActivity(SignInActivity.class, SlinkSignInUtils.getInstance(app).createSignInActivityIntent()).setup();
    }

    /** The user adds the account and signs in on the sign-in screen, which finishes with its result. */
    private SignInActivity signIn() throws InterruptedException {
        SignInStandIn.addAccount(app, EMAIL);
        // The account is added before the screen opens, so the screen does not ask for one as it
        // does in the no-account test.
        final SignInActivity activity = openSignIn().get();
        // isFinishing turns true once the screen has set its result and called finish.
        assertTrue(idleUntil(() -> activity.isFinishing()));
        return activity;
    }

    private FwkServerStandIn.DeviceRecord thisPhoneOnServer() {
        for (FwkServerStandIn.DeviceRecord device : server.getDevices(USER)) {
            // This phone is matched by its normalized register id, which the server keeps as the
            // device's encryptedAddress; null means this phone is not registered.
            if (KeyProvider.getNormalizedRegisterId(app).equals(device.encryptedAddress)) {
                return device;
            }
        }
        return null;
    }

    /** Without an account the service quits, sign-in sends the user to add one and is refused (with a notification if asked). */
    @Test
    public void withoutAccountSignInIsRefusedAndServiceQuits() throws Exception {
        // The other tests cast app to ASPApplication, so the manifest's application class must be
        // ASPApplication.
        assertTrue(app instanceof ASPApplication);
        assertTrue(shadowOf(startAggregator(null).get()).isStoppedBySelf());

        SignInActivity activity = openSignIn().get();
        // The first screen opened for a result is the add-account screen; cancelling it makes the
        // sign-in screen finish with RESULT_CANCELED.
        Intent addAccount = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("com.osp.app.signin.action.ADD_SAMSUNG_ACCOUNT", addAccount.getAction());
        shadowOf(activity).receiveResult(addAccount, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // A one-element array lets the anonymous receiver store a value the test can read; -1
        // stands for no broadcast yet, and the receiver also writes -1 when the extra is missing.
        final int[] result = { -1 };
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent.getIntExtra(DeviceListSyncManager.EXTRA_SIGN_IN_RESULT, -1);
            }
        }, new IntentFilter(DeviceListSyncManager.BROADCAST_SIGN_IN_SYNC_FINISHED));
        // signIn(true) asks for a notification on failure. The test expects result 1 and a
        // notification whose id is the unable_to_sign_in string id.
        SlinkSignInUtils.getInstance(app).signIn(true);
        assertTrue(idleUntil(() -> result[0] != -1));
        assertEquals(1, result[0]);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(idleUntil(() -> shadowOf(notifications).getNotification(R.string.unable_to_sign_in) != null));
        assertEquals(app.getString(R.string.unable_to_sign_in),
                shadowOf(notifications).getNotification(R.string.unable_to_sign_in).extras.getString(Notification.EXTRA_TITLE));
        assertFalse(SlinkSignInUtils.getInstance(app).isSignedIn());
        assertNull(SlinkSignInUtils.getInstance(app).getAuthInfo());
        // Nothing was registered on the server for the account.
        assertTrue(server.getDevices(USER).isEmpty());
    }

    /** Signing in registers this phone and enables it; the service then does its full start-up. */
    @Test
    public void signInRegistersThisPhoneAndStartsUp() throws Exception {
        // RESULT_OK must come together with an enabled server record for this phone and auth info
        // that names the user.
        assertEquals(Activity.RESULT_OK, shadowOf(signIn()).getResultCode());
        FwkServerStandIn.DeviceRecord phone = thisPhoneOnServer();
        assertNotNull(phone);
        assertTrue(phone.enabled);
        assertTrue(SlinkSignInUtils.getInstance(app).isSignedIn());
        assertTrue(SlinkSignInUtils.getInstance(app).getAuthInfo().contains(USER));

        ASPApplication aspApp = (ASPApplication) app;
        // wasHome, an aggregator that keeps running and the valid_user flag in asp_push_pref_15
        // together show that the full start-up ran.
        assertTrue(aspApp.wasHome());
        assertFalse(shadowOf(startAggregator(null).get()).isStoppedBySelf());
        assertTrue(app.getSharedPreferences("asp_push_pref_15", 0).getBoolean("valid_user", false));
    }

    /** A device-list sync brings this phone back as the local device and adds the account's other devices. */
    @Test
    public void deviceListSyncBringsThisPhoneBack() throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(signIn()).getResultCode());
        // The device is added on the server only after sign-in, so only the explicit refresh can
        // bring it into the app.
        server.addDevice(USER, "IMEI:other", "Other phone", "PHONE DEVICE", true);

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DeviceListSyncManager.ACTION_SYNC_ON_REFRESH_ALL));
        // Exactly one SLINK device is awaited because the local phone is not among them: it is
        // read through getLocalDevice.
        assertTrue(idleUntil(() -> DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.SLINK).size() == 1));
        List<Device> others = DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.SLINK);
        assertEquals("Other phone", others.get(0).getName());
        Device local = DeviceDataModel.getInstance().getLocalDevice();
        // The server keeps the registration date as text in this pattern; parsed in Locale.UK, it
        // must equal the local device's date in milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.UK).parse(thisPhoneOnServer().registrationDate).getTime(),
                local.getRegistrationDate());
        assertTrue(SlinkSignInUtils.getInstance(app).isSignedIn());
    }

    /** The refresh after another device of the account deregistered a device removes it, its media with it. */
    @Test
    public void refreshRemovesDeregisteredDeviceWithItsMedia() throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(signIn()).getResultCode());
        server.addDevice(USER, "IMEI:other", "Other phone", "PHONE DEVICE", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DeviceListSyncManager.ACTION_SYNC_ON_REFRESH_ALL));
        assertTrue(idleUntil(() -> DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.SLINK).size() == 1));
        // device_id ties the photo row to the other phone, so removing that device must also
        // remove the row.
        ContentValues photo = new ContentValues(); // as the other phone's metadata sync puts it in
        photo.put("device_id", DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.SLINK).get(0).getId());
        photo.put("source_media_id", "7");
        app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, photo);

        // Once the server forgets the device, a second refresh must drop it from DeviceDataModel
        // and leave the images table empty.
        server.removeDevice(USER, "IMEI:other");
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DeviceListSyncManager.ACTION_SYNC_ON_REFRESH_ALL));
        assertTrue(idleUntil(() -> DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.SLINK).isEmpty()));
        Cursor images = app.getContentResolver().query(ASPMediaStore.Images.Media.CONTENT_URI, null, null, null, null);
        assertEquals(0, images.getCount());
        images.close();
    }

    /** The device check reports this phone's details to the server. */
    @Test
    public void deviceCheckReportsThisPhone() throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(signIn()).getResultCode());
        // The shadow adapter reports the address set here, which the device check must send to the
        // server as the BTAddress info.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("00:11:22:33:44:55");
        startAggregator("com.samsung.android.sdk.samsunglink.ContentAggregatorService.DEVICE_CHECK");
        assertTrue(idleUntil(() -> "00:11:22:33:44:55".equals(thisPhoneOnServer().info.get("BTAddress"))));
    }

    /**
     * Signing out of the account resets the credentials; the service quits again; the video server and the
     * streaming proxy stop, so that signed in again the video server listens on its fixed port 16720 again; this device
     * has its peer id again.
     */
    @Test
    public void signOutResetsCredentials() throws Exception {
        // The port is checked before sign-in because another run may still hold it, and the video
        // server would then fail to bind it.
        awaitVideoPortFree();
        assertEquals(Activity.RESULT_OK, shadowOf(signIn()).getResultCode());
        assertTrue(idleUntil(this::videoServerListens));
        // The video server is used as a Thread here, so its end can be joined after sign-out.
        Thread video = videoServer();
        MediaStreamingProxyServer proxy = ServiceRegistry.getService(MediaStreamingProxyServer.class);
        assertTrue(idleUntil(proxy::isAccepting));

        // Kept to check that signing in again gives the local device the same peer id.
        String peerId = DeviceDataModel.getInstance().getLocalDevice().getPeerId();
        SignInStandIn.removeAccount(app, EMAIL);
        // The account is removed before the broadcast, so the app's sign-out handling finds no
        // account, as after a real sign-out.
        app.sendBroadcast(new Intent("android.intent.action.SAMSUNGACCOUNT_SIGNOUT_COMPLETED"));
        assertTrue(idleUntil(() -> !((ASPApplication) app).wasHome()));
        assertNull(AccessManager.getInstance(app).getCachedAuthInfo());
        assertFalse(SlinkSignInUtils.getInstance(app).isSignedIn());
        assertTrue(shadowOf(startAggregator(null).get()).isStoppedBySelf());
        // Each join waits at most five seconds; a thread still alive after that fails the assert
        // below.
        video.join(5000);
        proxy.join(5000);
        assertFalse(video.isAlive() || proxy.isAlive());

        awaitVideoPortFree();
        app.getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", server.getBaseUrl()).commit(); // the reset cleared it
        assertEquals(Activity.RESULT_OK, shadowOf(signIn()).getResultCode());
        assertTrue(idleUntil(this::videoServerListens));
        assertEquals(peerId, DeviceDataModel.getInstance().getLocalDevice().getPeerId()); // the peer-connection core needs it
    }

    /** An account with six other devices is full: sign-in answers so and opens the account-full screen. */
    @Test
    public void fullAccountIsNotSignedIn() throws Exception {
        // The other devices exist on the server before sign-in, so the very first registration
        // attempt meets a full account.
        for (int i = 0; i < 6; i++) {
            server.addDevice(USER, "IMEI:" + i, "Phone " + i, "PHONE DEVICE", true);
        }
        SignInActivity activity = signIn();
        assertEquals(SlinkSignInUtils.SIGN_IN_RESULT_ACCOUNT_FULL, shadowOf(activity).getResultCode());
        // Besides the result code, the sign-in screen must have started
        // AccountFullOnlySignInActivity as its next activity.
        assertEquals(AccountFullOnlySignInActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(thisPhoneOnServer());
        assertFalse(SlinkSignInUtils.getInstance(app).isSignedIn());
    }
}
