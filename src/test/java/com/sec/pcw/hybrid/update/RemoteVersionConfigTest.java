/*
 * Three tests on the remote version file. The first parses a cached copy and checks which markets
 * and version codes apply for a given model and SDK. The second checks that a failed download
 * clears the values an earlier load set. The third serves the file from a loopback server, fakes
 * both app stores as installed, and runs UpgradeManager's update check until the update
 * notification appears. It then follows the notification's content intent into UpgradeActivity and
 * checks the market link it opens.
 */
package com.sec.pcw.hybrid.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.bridatix.asp.ui.UpgradeActivity;
import com.bridatix.asp.util.UpgradeManager;
import com.samsung.android.sdk.samsunglink.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The version file rules UpdateFromMarketManager rests on: model markets only for the own model and SDK, defaults, failed loads.
 * An update the check finds shows the notification, which opens UpgradeActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteVersionConfigTest {
    /**
     * Gives each test fresh files that are deleted after it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * SM-A is limited to sdk 23, while SM-B has no sdk attribute. There is no AlternateVersionCode
     * element, so that value must fall back to its default.
     */
    private static final String XML = "<VersionConfig><ForceUpdateVersion>7</ForceUpdateVersion>"
            + "<GlobalMarkets><Market>GooglePlay</Market><Market>SamsungApps</Market></GlobalMarkets>"
            + "<Model name=\"SM-A\" sdk=\"23\"><Market>SamsungApps</Market></Model>"
            + "<Model name=\"SM-B\"><Market>GooglePlay</Market></Model><PreferredVersionCode>9</PreferredVersionCode></VersionConfig>";

    @Test
    public void marketsAndVersionsForModelAndSdk() throws Exception {
        File cache = tmp.newFile();
        Files.write(cache.toPath(), XML.getBytes(StandardCharsets.UTF_8));

        RemoteVersionConfig config = new RemoteVersionConfig("SM-A", 23);
        // With a null uri nothing is downloaded, and the values come from the cache file alone.
        config.load(cache, null);
        assertEquals(7, config.getForceUpdateVersion());
        // The getters return Enumerations, which Collections.list turns into Lists so equals
        // compares contents.
        assertEquals(Collections.singletonList("SamsungApps"), Collections.list(config.getModelMarkets()));
        assertEquals(2, Collections.list(config.getGlobalMarkets()).size());
        assertEquals(9, config.getPreferredVersionCode());
        // The element is absent from XML, so -1 is the expected default.
        assertEquals(-1, config.getAlternateVersionCode());

        // Same model but SDK 24, which is not the 23 the SM-A entry names, so no model market
        // applies.
        RemoteVersionConfig otherSdk = new RemoteVersionConfig("SM-A", 24);
        otherSdk.load(cache, null);
        assertFalse(otherSdk.hasModelMarket());
        // SM-B's entry has no sdk attribute and so applies to any SDK, here 30.
        RemoteVersionConfig anySdk = new RemoteVersionConfig("SM-B", 30);
        anySdk.load(cache, null);
        assertTrue(anySdk.hasModelMarket());
    }

    @Test
    public void failedDownloadLeavesNoEarlierValues() throws Exception {
        File cache = tmp.newFile();
        Files.write(cache.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        RemoteVersionConfig config = new RemoteVersionConfig("SM-A", 23);
        config.load(cache, null);
        try {
            // Nothing listens on loopback port 1, so the download fails and load throws.
            // Afterwards the values from the first load must be gone: force update is 0 and there
            // is no model market.
            config.load(cache, Uri.parse("http://127.0.0.1:1/web/version_slpf2.xml"));
            fail("nothing listens on port 1");
        } catch (Exception expected) {
        }
        assertEquals(0, config.getForceUpdateVersion());
        assertFalse(config.hasModelMarket());
    }

    @Test
    public void updateFoundByTheCheckShowsTheNotificationThatOpensTheUpgrade() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so the update check is not stopped by a
        // permission check.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        final byte[] xml = ("<VersionConfig><ForceUpdateVersion>7</ForceUpdateVersion><GlobalMarkets><Market>SamsungApps</Market>"
                + "<Market>GooglePlay</Market></GlobalMarkets><PreferredVersionCode>9</PreferredVersionCode></VersionConfig>").getBytes(StandardCharsets.UTF_8);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The path is appended to the baseUrl set below. The handler sends the whole file with its
        // exact length and then closes the exchange.
        server.createContext("/web/version_slpf2.xml", exchange -> {
            exchange.sendResponseHeaders(200, xml.length);
            exchange.getResponseBody().write(xml);
            exchange.close();
        });
        server.start();
        // baseUrl points the update check at this server.
        app.getSharedPreferences("slpf_pref_20", 0).edit().putString("baseUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        // Both stores are installed; Samsung Apps' update server (samsungapps_url) is not reachable here.
        ComponentName samsungApps = new ComponentName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
        // Samsung Apps is made resolvable through ACTION_MAIN.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(samsungApps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(samsungApps, new IntentFilter(Intent.ACTION_MAIN));
        // Google Play is made resolvable for VIEW intents with a market: uri. UpgradeActivity's
        // start of such an intent is what the end of the test checks.
        ComponentName googlePlay = new ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(googlePlay);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(googlePlay, market);

        // UpgradeManager keeps a static singleton, and reflection is the only way shown to clear
        // it so getInstance builds one for this application.
        Field instance = UpgradeManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null); // kept from an earlier test's application
        UpgradeManager.getInstance(app).checkForUpdate();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Polls for up to 20 s. Each pass advances the main looper by 100 ms so work posted there
        // runs, then sleeps 10 ms so background threads can progress.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
        while (shadowOf(notifications).getNotification(R.id.update_notification_prompt) == null && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        server.stop(0);
        // Null here if the wait timed out, which makes the next line throw.
        Notification notification = shadowOf(notifications).getNotification(R.id.update_notification_prompt);
        assertEquals(app.getString(R.string.dialog_msg_update), notification.tickerText.toString());

        // getSavedIntent exposes the Intent wrapped in the notification's PendingIntent.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(UpgradeActivity.class.getName(), tap.getComponent().getClassName());
        // setup runs the activity through create, start and resume. By then it must have started
        // the market activity and be finishing.
        UpgradeActivity activity = Robolectric.buildActivity(UpgradeActivity.class, tap).setup().get();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), shadowOf(activity).getNextStartedActivity().getData());
        assertTrue(activity.isFinishing());
        // Opening the upgrade must have cancelled the notification.
        assertEquals(0, shadowOf(notifications).size());
    }
}
