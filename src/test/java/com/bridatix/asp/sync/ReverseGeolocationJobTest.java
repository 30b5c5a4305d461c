/*
 * Checks reverse geocoding end to end under Robolectric. A JPEG with GPS EXIF tags is written and
 * scanned into the provider registered from MediaStoreStandIn, and the SDK call starts the
 * service. A host loop then drives started services and the main looper until the location-update
 * broadcast appears. The test reads locality and country back from the app's image table by the
 * scanned id and checks that the broadcast lists exactly that id. The static image count is set
 * before the service starts, so the sync takes its small-library path.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.launch.Host;
import com.samsung.android.sdk.samsunglink.SlinkSignInUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.GeocoderShadow;
import standin.MediaStoreStandIn;

/**
 * An app asks for reverse geolocation (startReverseGeocodeService); the local sync then
 * hands the geotagged photo to the reverse geolocation service, which gives the provider's row the
 * locality the host's geocoder answers and tells S Finder of the photo's location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderShadow.class)
public class ReverseGeolocationJobTest {

    @Test
    public void startReverseGeocodeServiceGivesAGeotaggedPhotoItsLocality() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so no permission check on the sync path
        // can stop it.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Registers MediaStoreStandIn under the "media" authority, so the scan and the later
        // provider reads reach it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // a photo taken in Seoul (37°34'N 126°58'E)
        final File photo = new File(app.getFilesDir(), "DCIM/seoul.jpg");
        photo.getParentFile().mkdirs();
        final FileOutputStream out = new FileOutputStream(photo);
        // A real 16x16 JPEG is written first because ExifInterface saves attributes into an
        // existing JPEG file.
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        final ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF stores each coordinate as three rationals (degrees, minutes, seconds) with the
        // hemisphere in the separate REF tag: 37/1,34/1,0/1 with N is 37°34'0" north.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "37/1,34/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "126/1,58/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        // The id parsed from the scanned URI is both the source_media_id the app row is found by
        // and the id the broadcast must carry.
        final long mediaId = ContentUris.parseId(MediaStoreStandIn.scan(app, photo));
        // a library of under 1000 photos: the sync does not wait for the host's CPU (HeatManager)
        LocalDeviceMetadataSyncManager.imageCount = 1;

        // Clears services recorded during setup, so only the ones started from here on are run by
        // the host.
        shadowOf(app).clearStartedServices();
        SlinkSignInUtils.getInstance(app).startReverseGeocodeService();
        // the host runs the services the app starts until S Finder is told of the location
        final Host host = new Host();
        Intent finder = null;
        // Runs up to 200 rounds, each one host turn, a 50 ms real sleep for background threads and
        // one second of main-looper time. All recorded broadcasts are rescanned every round, and
        // the last match wins.
        for (int i = 0; i < 200 && finder == null; i++) {
            host.turn();
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                if ("com.samsung.android.app.galaxyfinder.tag.media_location_update_action".equals(broadcast.getAction())) {
                    finder = broadcast;
                }
            }
        }
        final Cursor row = app.getContentResolver().query(ASPMediaStore.Images.Media.CONTENT_URI,
                new String[] {"geo_loc_locality", "geo_loc_country"}, "source_media_id=?", new String[] {Long.toString(mediaId)}, null);
        row.moveToFirst();
        assertEquals("Seoul", row.getString(0));
        assertEquals("South Korea", row.getString(1));
        row.close();
        // The extra is an integer list, so the long id is cast to int; a one-element list means
        // only this photo was reported.
        assertEquals(Collections.singletonList((int) mediaId), (List<Integer>) finder.getIntegerArrayListExtra("media_ids"));
    }
}
