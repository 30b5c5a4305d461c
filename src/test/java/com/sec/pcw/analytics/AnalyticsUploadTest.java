/*
 * Runs the analytics pipeline end to end. Two logged events straddle a forced rotation, made by
 * backdating the live log. A loopback HTTP server stands in for the upload endpoint, and Wi-Fi is
 * simulated. The uploader's work runs synchronously on the test thread. The posted multipart body
 * is then searched for the zip, whose single entry must hold the one event written before
 * rotation. The zip directory must end up empty while the live log stays. waitFor bridges the
 * background thread the logger writes on.
 */
package com.sec.pcw.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bridatix.asp.ServiceRegistry;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Logged events go to statistics.log, which rotates once a new 20-minute slot begins; on
 * Wi-Fi the uploader service zips the rotated logs, posts the zip to the (loopback) server the
 * fwkUrl setting names and drops it once the server answers "success".
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsUploadTest {

    @Test
    public void rotatedLogIsZippedUploadedAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AnalyticsSettings settings = new AnalyticsSettings(context);
        // Registered before the first log call, so the log directory read below comes from this
        // same settings object.
        ServiceRegistry.putService(settings, AnalyticsSettings.class);
        String dir = settings.getLogDirectory();
        File live = new File(dir, "statistics.log");

        AnalyticsLogger.log(context, AnalyticsLogger.AnalyticsCategory.SLINK_UI_APP, AnalyticsLogger.AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_PC);
        // The first event creates statistics.log; without waiting, the backdating below could run
        // on a file not yet written.
        waitFor(live, 1);
        // Setting the time one hour (3,600,000 ms) back puts the file three 20-minute slots in the
        // past. The next log call therefore sees a new slot and rotates the file.
        live.setLastModified(System.currentTimeMillis() - 3600000L);
        AnalyticsLogger.log(context, AnalyticsLogger.AnalyticsCategory.SLINK_UI_APP, AnalyticsLogger.AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_PC);
        // After rotation the directory holds the rotated log plus a fresh live log carrying the
        // second event, hence at least two entries.
        waitFor(new File(dir), 2);

        final List<byte[]> posts = new ArrayList<byte[]>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Only a POST is recorded, and it is answered with {"result":"success"}, the answer the
        // uploader needs before it drops the zip. Any other method gets an empty 200, where length
        // -1 means no body.
        server.createContext("/upload", exchange -> {
            if ("POST".equals(exchange.getRequestMethod())) {
                posts.add(IOUtils.toByteArray(exchange.getRequestBody()));
                byte[] body = "{\"result\":\"success\"}".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } else {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            // The port is known only after the server has bound, so the URL is built here rather
            // than in a constant.
            context.getSharedPreferences("slpf_pref_20", 0).edit().putString("fwkUrl", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
            // The uploader acts only on Wi-Fi. This registers a connected TYPE_WIFI network with
            // the shadow ConnectivityManager.
            NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
            Shadows.shadowOf(context.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
            // onHandleIntent is called directly, so the upload has finished when it returns and
            // the assertions below need no waiting.
            Robolectric.buildService(AnalyticsUploaderService.class).create().get().onHandleIntent(null);
        } finally {
            // Stopped in finally so the port is freed even when the service throws.
            server.stop(0);
        }

        assertEquals(1, posts.size());
        // ISO-8859-1 maps every byte to exactly one char. String offsets from indexOf therefore
        // equal byte offsets into the array, which the next line relies on.
        String body = new String(posts.get(0), "ISO-8859-1");
        assertTrue(body.contains("name=\"upload\";filename=\"STAT_"));
        // "PK\003\004" is the zip local-file-header signature. Reading starts at the first one,
        // skipping the multipart headers before it.
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(posts.get(0), body.indexOf("PK\003\004"), posts.get(0).length));
        ZipEntry entry = zip.getNextEntry();
        assertTrue(entry.getName().startsWith("statistics_"));
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        IOUtils.copy(zip, line);
        // Exactly one line is expected, because the second event went to the new live log and was
        // never zipped.
        assertTrue(line.toString("UTF-8").matches("\\d{14} 200 6\n"));
        // The uploaded zip is gone; only the live log is left.
        assertEquals(0, new File(dir, "zip").list().length);
        assertTrue(live.exists());
    }

    /** Waits (at most 5 s) for the background writer: for a file, until it exists; for a directory, until it holds that many files. */
    private static void waitFor(File f, int files) throws InterruptedException {
        // Each of the 100 rounds sleeps 50 ms, so the wait lasts at most 5 s. On timeout it
        // returns silently and leaves the failure to the assertions that follow.
        for (int i = 0; i < 100; i++) {
            if (f.isDirectory() ? f.list().length >= files : f.exists()) {
                return;
            }
            Thread.sleep(50);
        }
    }
}
