/*
 * Calls the SDK's own singletons (sign-in, user portal, file transfer, network manager) and the
 * provider's video URI call inside one Robolectric application. The first test points the fwkUrl
 * preference at the HTTP server from SharedFwkServer and sets the nts.stub.dir system property.
 * Both stay in effect for the rest of the run. Devices are created through Device.save, so their
 * ids can be passed straight to SDK methods that look devices up by id.
 */
package com.bridatix.asp.datamodel.calls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkFrameworkUserPortal;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkManager;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.FwkServerStandIn;
import standin.SharedFwkServer;
import standin.SignInStandIn;

/**
 * The SDK classes' own methods reach their handlers through the provider
 * (each of these names used to be refused, which the SDK reads as "platform disabled"). The app's
 * singletons keep the application of the first test, so the signed-in test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SdkCallsTest {
    /**
     * A class rule keeps one folder for the whole class. Its path is handed to the network core
     * through the nts.stub.dir property.
     */
    @ClassRule
    public static final TemporaryFolder RENDEZVOUS = new TemporaryFolder();

    private static final String EMAIL = "calls@example.com";
    private static final String PC = "IMEI:35000000000077";

    /**
     * Writing a body makes the request a POST. The helper requires a 200 response, so a rejected
     * registration fails the test right there.
     */
    private static void post(FwkServerStandIn server, String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    /**
     * The device is saved before it is returned, so it has an id that SDK lookups can find.
     */
    private static Device device(Application app, SlinkDeviceTransportType transport, boolean threeBox, boolean wakeable) {
        Device device = new Device(app);
        device.setTransportType(transport);
        device.setThreeBoxTransfer(threeBox);
        device.setRemoteWakeable(wakeable);
        device.save();
        return device;
    }

    /**
     * Sign-in status and auth info follow the account and the signed-in state; a signed-in user
     * renames a registered PC on the portal and wakes it; a wake lock brings the NTS core up.
     */
    @Test
    public void accountSignedInThroughTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        FwkServerStandIn server = SharedFwkServer.get();
        // The fwkUrl preference is pointed at the server's base URL, so portal requests from the
        // SDK go to it.
        app.getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", server.getBaseUrl()).commit();
        System.setProperty("nts.stub.dir", RENDEZVOUS.getRoot().getPath());
        SlinkSignInUtils signIn = SlinkSignInUtils.getInstance(app);
        SlinkFrameworkUserPortal portal = SlinkFrameworkUserPortal.getInstance(app);

        // With no account yet, the user is not signed in, there is no auth info, and a rename is
        // refused.
        assertFalse(signIn.isSignedIn());
        assertNull(signIn.getAuthInfo());
        assertFalse(portal.updateuserDeviceName("Den", PC));

        SignInStandIn.install(app);
        SignInStandIn.addAccount(app, EMAIL);
        String userId = SignInStandIn.userIdOf(EMAIL);
        String authInfo = signIn.getAuthInfo();
        // The assertion message is the auth info text itself, so a failure shows what came back.
        assertTrue(authInfo, authInfo.contains("userID = " + userId) && authInfo.contains("token = <Secret>"));
        // a token alone is not being signed in: the sign-in sync sets that
        assertFalse(signIn.isSignedIn());
        // The user counts as signed in only after AccessManager's flag is set.
        AccessManager.getInstance(app).setSignedIn(true);
        assertTrue(signIn.isSignedIn());

        // This registers the PC for the user directly on the server, so the portal rename below
        // has a device to find.
        post(server, "sup/device/adduserdevice.json", "<pcwDevice><userID>" + userId + "</userID><deviceTypeCode>PC</deviceTypeCode>"
                + "<devicePhysicalAddressText>" + PC + "</devicePhysicalAddressText><deviceName>Old</deviceName></pcwDevice>");
        assertTrue(portal.updateuserDeviceName("Den <PC>", PC));
        // The name is stored exactly as given, angle brackets included.
        assertEquals("Den <PC>", server.getDevices(userId).get(0).name);
        // An address not registered for the user gets false.
        assertFalse(portal.updateuserDeviceName("Den", "IMEI:35000000000099"));
        assertTrue(portal.turnOnDevice(PC));

        // a remote SLINK device makes the core worth starting; acquiring the lock requests it
        Device other = device(app, SlinkDeviceTransportType.SLINK, true, true);
        other.setPeerId("peerC65000000000000000000000000000000");
        other.save();
        SlinkNetworkManager network = SlinkNetworkManager.getInstance(app);
        assertFalse(network.isInitialized());
        SlinkNetworkManager.SlinkWakeLock lock = network.createWakeLock("SdkCallsTest");
        lock.acquire();
        // The test polls up to 150 times at 100 ms each, about 15 seconds, because initialization
        // completes after acquire returns. The lock is released before the assertion, so the check
        // is on whether the core came up while the lock was held.
        for (int i = 0; i < 150 && !network.isInitialized(); i++) {
            Thread.sleep(100);
        }
        lock.release();
        assertTrue(network.isInitialized());
    }

    /**
     * Permissions are reported as granted only once all are; 3box support between remote devices
     * follows the send-to rules.
     */
    @Test
    public void permissionsAndThreeBoxSupport() {
        Application app = RuntimeEnvironment.getApplication();
        SlinkSignInUtils signIn = SlinkSignInUtils.getInstance(app);
        // No permissions are granted yet. Five are granted next, and only after that is true
        // expected.
        assertFalse(signIn.isPlatformPermissionsGranted());
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.MANAGE_ACCOUNTS);
        assertTrue(signIn.isPlatformPermissionsGranted());

        SlinkFileTransferUtils transfer = SlinkFileTransferUtils.getInstance(app);
        // The arguments after the transport are the 3box flag and the wakeable flag. phone has
        // both, tablet has only 3box, oldPhone has only wakeable, and storage has neither.
        long phone = device(app, SlinkDeviceTransportType.SLINK, true, true).getId();
        long tablet = device(app, SlinkDeviceTransportType.SLINK, true, false).getId();
        long oldPhone = device(app, SlinkDeviceTransportType.SLINK, false, true).getId();
        long storage = device(app, SlinkDeviceTransportType.WEB_STORAGE, false, false).getId();
        // Expected results: phone to tablet succeeds; phone to oldPhone fails because oldPhone
        // lacks 3box; storage to phone succeeds; storage to the non-wakeable tablet fails; tablet
        // to storage fails; and an id with no device, 9999, fails.
        assertTrue(transfer.is3boxSupported(phone, tablet));
        assertFalse(transfer.is3boxSupported(phone, oldPhone));
        assertTrue(transfer.is3boxSupported(storage, phone));
        assertFalse(transfer.is3boxSupported(storage, tablet));
        assertFalse(transfer.is3boxSupported(tablet, storage));
        assertFalse(transfer.is3boxSupported(phone, 9999));
    }

    /**
     * A video of a known device, not on this access point, is reached through SCS only; it
     * has no same-access-point URIs.
     */
    @Test
    public void videoUriInfoOffTheAccessPointIsScsOnly() {
        Application app = RuntimeEnvironment.getApplication();
        // The device gets a peer id but no same-access-point information, which leaves SCS as its
        // only route.
        Device pc = device(app, SlinkDeviceTransportType.SLINK, true, true);
        pc.setPeerId("peerVideo00000000000000000000000000000");
        pc.save();
        ContentValues values = new ContentValues();
        values.put("device_id", pc.getId());
        values.put("source_media_id", "v1");
        values.put("_display_name", "holiday.mp4");
        values.put("full_uri", "/media/holiday.mp4");
        long video = ContentUris.parseId(app.getContentResolver().insert(ASPMediaStore.Video.Media.CONTENT_URI, values));

        Bundle args = new Bundle();
        args.putLong(SlinkMediaStore.CallMethods.GetVideoUriInfo.INTENT_ARG_CONTENT_ID, video);
        Bundle result = app.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
                SlinkMediaStore.CallMethods.GetVideoUriInfo.NAME, null, args);
        assertEquals("ntcl://" + pc.getPeerId() + ":8080/media/holiday.mp4", result.getBundle(SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_SCS_INFO)
                .getParcelable(SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_VIDEO_URI).toString());
        // No same-access-point bundle is returned at all, rather than an empty one.
        assertNull(result.getBundle(SlinkMediaStore.CallMethods.GetVideoUriInfo.KEY_RESULT_SAME_ACCESS_POINT_INFO));
    }
}
