package com.sec.pcw.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsung.SamsungPrefs;
import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.service.push.util.PushPrefs;
import com.sec.spp.push.IPushClientService;
import com.sec.spp.push.PushClientStandInService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
 * SPP registration through the push-client stand-in reaches the server; a DLR push makes the
 * device list sync run, and an NTF push shows the notification its delivery report answer carries.
 * An account change stores the account; only a new one is announced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ASPApplication.class)
public class PushReceiverTest {

    /**
     * Used as the message id in the "id|client|action" push strings and as the key for the
     * server's delivery-report answer.
     */
    private static final String MESSAGE_ID = "000000000000000000000000000001";
    /**
     * Assigned only in the first test; post reads it, so post works only after that assignment.
     */
    private FwkServerStandIn server;

    /**
     * Like Callable<Boolean> but free to throw checked exceptions, which the queryToken condition
     * needs.
     */
    private interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Polls for at most 15 s, advancing the main looper 50 ms per round so queued broadcasts and
     * callbacks run. The final assert evaluates the condition once more, so a timeout fails the
     * test.
     */
    private static void idleUntil(Condition condition) throws Exception {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!condition.holds() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(condition.holds());
    }

    /**
     * setDoOutput makes HttpURLConnection send a POST. Any status other than 200 fails the test.
     */
    private void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        c.setDoOutput(true);
        OutputStream out = c.getOutputStream();
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void registrationReachesServerAndPushesAreHandled() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        server = SharedFwkServer.get();
        app.getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", server.getBaseUrl()).commit();
        SignInStandIn.install(app);
        SignInStandIn.addAccount(app, "user@example.com");
        // requestAuthInfo runs on its own thread because the test thread must keep pumping the
        // main looper, inside idleUntil, for the sign-in to complete.
        Future<String> signIn = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() {
                return AccessManager.getInstance(app).requestAuthInfo().getUserId();
            }
        });
        idleUntil(new Condition() {
            public boolean holds() {
                return signIn.isDone();
            }
        });
        String userId = signIn.get();
        // Initialised after sign-in, so the model starts with the signed-in account.
        DeviceDataModel.initInstance(app);

        // The push client is installed: its request receiver and its bound service.
        ComponentName receiver = new ComponentName("com.sec.spp.push", "com.sec.spp.push.RequestReceiver");
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter("com.sec.spp.action.SPP_REQUEST"));
        ComponentName service = new ComponentName("com.sec.spp.push", PushClientStandInService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.sec.spp.push.IPushClientService"));
        // An in-process binder, so asInterface returns the stub itself and calls on client skip
        // Parcel marshalling.
        final IPushClientService client = IPushClientService.Stub.asInterface(
                Robolectric.setupService(PushClientStandInService.class).onBind(null));
        // Any bind to the service component is answered with this same binder.
        shadowOf(app).setComponentNameAndServiceForBindService(service, client.asBinder());

        PushMsgHandler.requestPushRegistrationId(app, "SPP");
        final String deviceId = KeyProvider.getRegisterId(app);
        idleUntil(new Condition() {
            public boolean holds() throws Exception {
                // The server must hold "SPP:" followed by the token the client issued for this app
                // id, which shows the registration reached it.
                return ("SPP:" + client.queryToken("YOUR_SPP_APP_ID")).equals(server.pushRegistrations.get(deviceId));
            }
        });

        // Another device of the account, known to the server only until the list syncs.
        post("sup/device/adduserdevice.json", "<pcwDevice><userID>" + userId + "</userID><deviceTypeCode>PHONE DEVICE</deviceTypeCode>"
                + "<devicePhysicalAddressText>IMEI:35000000000001</devicePhysicalAddressText><deviceName>Other phone</deviceName></pcwDevice>");
        // DLR is the action code that must start the device list sync. deliver returning false
        // fails immediately.
        assertTrue(PushClientStandInService.deliver(app, "YOUR_SPP_APP_ID", MESSAGE_ID + "|WS|DLR"));
        idleUntil(new Condition() {
            public boolean holds() {
                for (Device device : DeviceDataModel.getInstance().getDevices()) {
                    if ("Other phone".equals(device.getName())) {
                        return true;
                    }
                }
                return false;
            }
        });

        SamsungPrefs.getInstance(app).setServiceInfoChecked(true);
        // The delivery-report answer for MESSAGE_ID carries this Action. Its title "Hello+there"
        // is URL-decoded, with + becoming a space, to give the "Hello there" ticker checked below.
        server.afterData.put(MESSAGE_ID, "<Action><type>1</type><title>Hello+there</title><subText>News</subText></Action>");
        assertTrue(PushClientStandInService.deliver(app, "YOUR_SPP_APP_ID", MESSAGE_ID + "|WS|NTF"));
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(new Condition() {
            public boolean holds() {
                return shadowOf(notifications).getAllNotifications().size() == 1;
            }
        });
        // A non-null contentView shows the notification uses a custom layout.
        assertNotNull(shadowOf(notifications).getAllNotifications().get(0).contentView);
        assertEquals("Hello there", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
    }

    @Test
    public void accountChangeStoresTheAccountAndAnnouncesItOnce() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // A com.google account added to the shadow AccountManager, which the account-changed
        // handler stores.
        shadowOf(AccountManager.get(app)).addAccount(new Account("user@example.com", "com.google"));
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        idleUntil(new Condition() {
            public boolean holds() {
                return "user@example.com".equals(PushPrefs.getGoogleAccount(app));
            }
        });
        // A second change with the same account must be stored again but not announced.
        app.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        shadowOf(Looper.getMainLooper()).idle();
        int announced = 0;
        // Every broadcast the app sent so far is counted by action; exactly one announcement must
        // exist.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            announced += "android.intent.action.GOOGLEACCOUNT_REGISTED".equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(1, announced);
    }

    /**
     * A push with the client type or the action code missing is answered with its reply
     * code. Signed out, the report stays pending, where its code can be read.
     */
    @Test
    public void incompletePushesAreAnsweredWithAReplyCode() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Signing out keeps the delivery report pending in preferences, where the loop below reads
        // its error code.
        AccessManager.getInstance(app).resetAccessCredential();
        // "id|" lacks the client type and must give RCV-0200. "id|WS" has the client but lacks the
        // action code and must give RCV-0203.
        final String[][] cases = { { MESSAGE_ID + "|", "RCV-0200" }, { MESSAGE_ID + "|WS", "RCV-0203" } };
        for (final String[] push : cases) {
            // Sent as the push client would send it, addressed to this app id.
            app.sendBroadcast(new Intent("com.sec.spp.action.PUSH_MESSAGE").putExtra("appId", "YOUR_SPP_APP_ID").putExtra("msg", push[0]));
            idleUntil(new Condition() {
                public boolean holds() {
                    // Matching on the errorCode element ties each pending report to the case just
                    // sent.
                    return app.getSharedPreferences("asp_push_pref_15", 0).getString("delivery_report_body", "")
                            .contains("<errorCode>" + push[1] + "</errorCode>");
                }
            });
        }
    }
}
