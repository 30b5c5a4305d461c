/*
 * Writes a 64x48 JPEG to the app's files directory and inserts an image row for the local device
 * that points to it. It then drives SlinkImageLoader three ways: a device icon, a request built
 * from a cursor with a listener that shows a placeholder, and loadImageFromCursor with a 16x16
 * bound. The results arrive asynchronously, so each check polls and runs the main looper until the
 * ImageView holds a BitmapDrawable or a time limit passes.
 */
package com.samsung.android.sdk.samsunglink.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * SlinkImageLoader puts the local device's icon and the thumbnail of a local image, both
 * read through the provider, into ImageViews; from a cursor, at the size asked for.
 */
@RunWith(RobolectricTestRunner.class)
public class SlinkImageLoaderJobTest {

    @Test
    public void loadsDeviceIconAndLocalImageThumbnailThroughTheProvider() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // initInstance must run before getInstance so that a local device exists whose id the
        // image row and the icon request use.
        DeviceDataModel.initInstance(app);
        final long localId = DeviceDataModel.getInstance().getLocalDevice().getId();

        final File jpeg = new File(app.getFilesDir(), "photo.jpg");
        final FileOutputStream out = new FileOutputStream(jpeg);
        // The bitmap's 64x48 size is what the later checks measure against: the full width of 64
        // for the first thumbnail and a scaled-down size for the 16x16 bound.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        final ContentValues image = new ContentValues();
        image.put("device_id", localId);
        image.put("source_media_id", "5");
        image.put("media_type", 1);
        image.put("_data", jpeg.getAbsolutePath());
        image.put("_display_name", jpeg.getName());
        image.put("mime_type", "image/jpeg");
        // These width and height columns match the bitmap that was written.
        image.put("width", 64);
        image.put("height", 48);
        final Uri row = app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, image);
        assertNotNull(row);

        final SlinkImageLoader loader = new SlinkImageLoader(app, null);
        final ImageView icon = new ImageView(app);
        loader.loadDeviceIcon(localId, SlinkMediaStore.Device.IconSize.SMALL, SlinkMediaStore.Device.IconTheme.LIGHT,
                new int[0], icon);

        // Only the columns the request needs: no local path, so the thumbnail comes through the
        // provider's thumbnail entry.
        final Cursor c = app.getContentResolver().query(row, new String[] { "_id", "media_type", "orientation" },
                null, null, null);
        assertTrue(c.moveToFirst());
        // The 200x200 request is larger than the 64x48 source, and the check further down expects
        // the bitmap at its own width of 64 rather than enlarged.
        final SlinkImageRequest request = SlinkImageRequest.createFromCursor(c, 200, 200, 0);
        // The cursor is closed right after the request is built, so the request must keep the
        // values it read.
        c.close();
        final ImageView thumb = new ImageView(app);
        loader.loadImage(request, new SlinkImageViewImageListener(thumb, android.R.drawable.ic_menu_gallery,
                android.R.drawable.ic_delete), null);
        // the loading placeholder shows while the thumbnail loads
        assertEquals(android.R.drawable.ic_menu_gallery, shadowOf(thumb.getDrawable()).getCreatedFromResId());

        final long end = System.currentTimeMillis() + 10000;
        // The loop goes on while either the icon is not yet a bitmap or the thumbnail still shows
        // the placeholder. Each pass sleeps 20 ms and runs the main looper's pending tasks, so
        // that results posted there reach the views.
        while ((!(icon.getDrawable() instanceof BitmapDrawable)
                || shadowOf(thumb.getDrawable()).getCreatedFromResId() == android.R.drawable.ic_menu_gallery)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The loop also ends at the 10 s deadline, so a load that never finishes fails on these
        // assertions.
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());

        // from a cursor by the columns given, no larger than the size asked for
        final Cursor rows = app.getContentResolver().query(row, new String[] { "width", "media_type", "_id" },
                null, null, null);
        assertTrue(rows.moveToFirst());
        final ImageView small = new ImageView(app);
        // A new loader reads the row from a cursor with the columns in a different order, bounded
        // to 16x16, which is smaller than the 64x48 source.
        new SlinkImageLoader(app, null).loadImageFromCursor(rows, small, 2, 1, 0, 16, 16);
        rows.close();
        // Up to 500 passes of 20 ms, about 10 s, wait for the bitmap.
        for (int i = 0; i < 500 && !(small.getDrawable() instanceof BitmapDrawable); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        final Bitmap shown = ((BitmapDrawable) small.getDrawable()).getBitmap();
        // Both sides must fit the 16x16 bound, so the 64x48 source had to be scaled down.
        assertTrue(shown.getWidth() <= 16 && shown.getHeight() <= 16);
    }
}
