/*
 * Checks that the thumbnail prefetch service pulls a web-storage image through that device's
 * plugin and stores it in the thumbnail cache. The plugin is a dynamic proxy whose getThumbnail
 * returns a stream of a locally written JPEG. The image row is inserted for the storage device,
 * and the service is started with an intent naming that device. The test first shows the cache has
 * nothing for the row, then lets the host run the service and polls the cache for up to ten
 * seconds.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.launch.Host;
import com.bridatix.asp.media.ThumbnailCache;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The prefetch service fills the thumbnail cache with the images of a web storage whose
 * plugin serves local image files.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailPrefetchJobTest {

    @Test
    public void prefetchFillsTheThumbnailCache() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        DeviceDataModel.initInstance(app);
        // Puts the local device in Wi-Fi network mode before the service runs, so prefetch is
        // exercised under that connection state.
        DeviceDataModel.getInstance().getLocalDevice().setNetworkMode(SlinkNetworkMode.WIFI);

        final File jpeg = new File(app.getFilesDir(), "cloud.jpg");
        final FileOutputStream out = new FileOutputStream(jpeg);
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();

        final Device storage = new Device(app);
        storage.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
        storage.setAliasName("storage");
        // Saved so the device exists in the device model; its id is what the image row and the
        // start intent refer to below.
        storage.save();
        // The plugin stand-in: every thumbnail is the local file.
        storage.setCloudStorageSync((CloudStorageSync) Proxy.newProxyInstance(CloudStorageSync.class.getClassLoader(),
                new Class<?>[] { CloudStorageSync.class }, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        // Each getThumbnail call opens a fresh stream on the same file, so every
                        // read starts at the first byte; every other method returns null.
                        return "getThumbnail".equals(method.getName()) ? new FileInputStream(jpeg) : null;
                    }
                }));

        // The row carries no _data path, only the storage device's id. Its width and height match
        // the 64x48 JPEG.
        final ContentValues image = new ContentValues();
        image.put("device_id", storage.getId());
        image.put("source_media_id", "cloud-1");
        image.put("media_type", 1);
        image.put("_display_name", jpeg.getName());
        image.put("mime_type", "image/jpeg");
        image.put("width", 64);
        image.put("height", 48);
        final Uri row = app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, image);
        final long rowId = Long.parseLong(row.getLastPathSegment());
        final ThumbnailCache cache = ThumbnailCache.getInstance(app);
        // Baseline: nothing is cached for the row before the service runs, so a hit afterwards
        // comes from the prefetch.
        assertNull(cache.getFileById(rowId, 1));

        // An explicit intent (component set) carrying the prefetch action and the storage device's
        // id under DEVICE_ID.
        app.startService(new Intent("com.bridatix.asp.sync.ASPThumbnailPrefetcherService.ACTION_PREFETCH_DEVICE", null, app,
                ASPThumbnailPrefetcherService.class).putExtra("DEVICE_ID", storage.getId()));
        new Host().turn();

        final long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, idling the main looper each time so work posted back to it runs. It
        // stops after 10 seconds even if the cache is still empty, and the final assert then
        // fails.
        while (cache.getFileById(rowId, 1) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(cache.getFileById(rowId, 1));
    }
}
