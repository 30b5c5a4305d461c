/*
 * Checks the folder storage plug-in end to end: a provider record names the plug-in's main class,
 * a web-storage device of that type syncs the files of its user's folder into the media provider,
 * and a later sync drops a removed file. The same file is then fetched through a
 * MediaStreamingProxyServer by a signed URL, in part by a byte range, and the URL without its
 * signature is refused. setUp must run first, because the sync checks the shared CloudSyncState
 * that it refreshes.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.dws.MediaStreamingProxyServer;
import com.bridatix.asp.services.StorageProviderDatabase;
import com.bridatix.asp.services.StorageProviderInfo;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A storage device of the folder plug-in, found by its class name, signs in and
 * lists its folder into the provider; its files stream through the media proxy by a signed URL.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderStorageTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Every query in the test goes through this application's content resolver.
        context = RuntimeEnvironment.getApplication();
        // Registers ASPMediaStoreProvider under SlinkMediaStore.AUTHORITY, so the ASPMediaStore
        // content URIs queried below reach it.
        Robolectric.setupContentProvider(ASPMediaStoreProvider.class, SlinkMediaStore.AUTHORITY);
        // cloud sync runs only while the UI app holds the platform's private access
        final PackageInfo ui = new PackageInfo();
        ui.packageName = "com.sec.pcw";
        ui.requestedPermissions = new String[] { "com.samsung.android.sdk.samsunglink.permission.PRIVATE_ACCESS" };
        ui.requestedPermissionsFlags = new int[] { PackageInfo.REQUESTED_PERMISSION_GRANTED };
        // The package is installed with its permission marked granted before the refresh, so
        // CloudSyncState reads it on the next line.
        shadowOf(context.getPackageManager()).installPackage(ui);
        CloudSyncState.getInstance(context).refresh();
    }

    /**
     * Reads the row count and closes the cursor in finally, so the cursor is closed even if
     * getCount throws.
     */
    private static int count(Cursor c) {
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void signsInListsFilesAndStreamsThemThroughTheProxy() throws Exception {
        final StorageProviderInfo provider = new StorageProviderInfo();
        provider.setSpName("folderstorage");
        provider.setNameKey("Folder storage");
        provider.setMain("com.bridatix.cloud.folder.FolderStorageSync");
        provider.setJarname("folderstorage.jar");
        // Saved before the device exists; the device's web storage type below matches this spName.
        StorageProviderDatabase.getInstance(context).saveProvider(provider);

        // The folder path is made of the plug-in's spName and the user id set on the device below.
        final File folder = new File(context.getFilesDir(), "folderstorage/ann");
        // Ten bytes, so the size column reads 10 and the range 2-5 reads "2345".
        FileUtils.writeStringToFile(new File(folder, "beach.jpg"), "0123456789", "UTF-8");
        // A file in a subfolder, which the sync lists as a document.
        FileUtils.writeStringToFile(new File(folder, "docs/plan.txt"), "plan", "UTF-8");

        final Device device = new Device(context);
        device.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        device.setWebStorageType("folderstorage");
        device.setWebStorageUserId("ann");
        device.setWebStoragePw("secret");
        // The device is saved before the manager is built on it.
        device.save();

        final CloudStorageSyncManager manager = new CloudStorageSyncManager(context, device);
        final Intent intent = new Intent("com.bridatix.asp.DataModel.REFRESH_ALL");
        // A REFRESH_ALL intent must be accepted for this device before performSync is called with
        // it.
        assertTrue(manager.shouldSync(intent));
        manager.performSync(intent);

        assertTrue(device.isWebStorageSignedIn());
        Cursor c = context.getContentResolver().query(ASPMediaStore.Images.Media.getContentUriForDevice(device.getId()),
                new String[] { "_display_name", "_size" }, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("beach.jpg", c.getString(0));
        // The size is the byte length of "0123456789".
        assertEquals(10, c.getLong(1));
        c.close();
        assertEquals(1, count(context.getContentResolver().query(ASPMediaStore.Documents.Media.getContentUriForDevice(device.getId()),
                null, null, null, null)));

        // a file gone from the folder leaves the provider at the next sync
        new File(folder, "docs/plan.txt").delete();
        // Same manager and intent; only the folder changed since the first sync.
        manager.performSync(intent);
        assertEquals(0, count(context.getContentResolver().query(ASPMediaStore.Documents.Media.getContentUriForDevice(device.getId()),
                null, null, null, null)));

        final MediaStreamingProxyServer proxy = new MediaStreamingProxyServer(context);
        proxy.start();
        try {
            // Polls up to 100 times with 20 ms sleeps, about 2 s, for the proxy to accept
            // connections.
            for (int i = 0; i < 100 && !proxy.isAccepting(); i++) {
                Thread.sleep(20);
            }
            final String url = proxy.buildCloudStreamUrl(String.valueOf(device.getId()), 1, "beach.jpg", "beach.jpg", "jpg");
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // The range is inclusive, so bytes 2 to 5 of "0123456789" are the four characters
            // "2345", answered with 206 Partial Content.
            conn.setRequestProperty("Range", "bytes=2-5");
            assertEquals(206, conn.getResponseCode());
            final InputStream in = conn.getInputStream();
            assertEquals("2345", IOUtils.toString(in, "UTF-8"));
            in.close();

            // without its signature the same request is refused
            conn = (HttpURLConnection) new URL(url.replaceAll("&xsig=[^&]*", "")).openConnection();
            assertTrue(conn.getResponseCode() >= 400);
        } finally {
            // Shut down in finally, so a failed assertion still stops the server.
            proxy.shutdown();
        }
    }
}
