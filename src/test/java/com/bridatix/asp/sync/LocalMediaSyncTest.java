/*
 * Runs a full local metadata sync over four media files, one photo, one video, one song and one
 * PDF, that were scanned into a media provider at the platform "media" authority. It then checks
 * one row per media type in the app's provider, four digest service starts, and the exact digest
 * written for the photo. The permissions, the account and the signed-in state are set before the
 * sync starts, because songs and documents are only synced for a signed-in user. Both waiting
 * loops share one 120 s deadline.
 */
package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.launch.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import standin.MediaStoreStandIn;
import standin.SignInStandIn;

/**
 * A full local sync takes the media store's photo, video, song and PDF into the
 * app's provider, and sends them to the digest service, which writes each file's SHA-1.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalMediaSyncTest {
    /**
     * A fresh folder for each test, deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void fullSyncCataloguesAndDigestsLocalMedia() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests, so the sync can read the media.
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // Registers the provider under the platform media authority, so media store queries reach
        // it.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        final File photo = folder.newFile("photo.jpg");
        final FileOutputStream out = new FileOutputStream(photo);
        // A real JPEG of 64×48 pixels, so the file is valid image data.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        for (String name : new String[] { "clip.mp4", "song.mp3", "notes.pdf" }) {
            Files.write(folder.newFile(name).toPath(), ("bytes of " + name).getBytes("UTF-8"));
        }
        for (File f : folder.getRoot().listFiles()) {
            // Each file in the folder is scanned into the media provider before the sync starts.
            MediaStoreStandIn.scan(app, f);
        }
        // songs and documents are synced for a signed-in user only
        SignInStandIn.addAccount(app, "user@example.org");
        AccessManager.getInstance(app).setSignedIn(true);

        // Starts the local metadata sync through the service registry with a full refresh intent.
        ServiceRegistry.getService(LocalDeviceMetadataSyncManager.class).start(new Intent("com.bridatix.asp.DataModel.REFRESH_ALL"));
        final int local = DeviceDataModel.getInstance().getLocalDevice().getId();
        final Uri[] uris = { ASPMediaStore.Images.Media.getContentUriForDevice(local), ASPMediaStore.Video.Media.getContentUriForDevice(local),
                ASPMediaStore.Audio.Media.getContentUriForDevice(local), ASPMediaStore.Documents.Media.getContentUriForDevice(local) };
        // One deadline for both waits below, so the test takes at most about 120 s.
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(120);
        // Waits for the document row, advancing the main looper by 100 ms and sleeping 100 ms per
        // round.
        while (count(app, uris[3], null) == 0 && System.nanoTime() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        for (Uri uri : uris) {
            // The URI is the assertion message, so a failure names the media type that was missed.
            assertEquals(uri.toString(), 1, count(app, uri, null));
        }

        // the digest service gets the batches the sync sent
        int batches = 0;
        for (Intent started : Shadows.shadowOf(app).getAllStartedServices()) {
            // Counts the started services whose component is LocalMediaDigestService.
            batches += LocalMediaDigestService.class.getName().equals(started.getComponent().getClassName()) ? 1 : 0;
        }
        assertEquals(4, batches);
        new Host().turn();
        // Waits until both the photo row and the song row carry a digest, within the same
        // deadline.
        while (count(app, uris[0], "file_digest IS NOT NULL") + count(app, uris[2], "file_digest IS NOT NULL") < 2 && System.nanoTime() < end) {
            Thread.sleep(100);
        }
        // partial digest: the file (under 512 KiB) and its length as a 512-byte trailer
        final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(Files.readAllBytes(photo.toPath()));
        // Arrays.copyOf pads with zero bytes; a length of 2000 gives the four bytes of "2000"
        // followed by 508 zeros.
        sha1.update(java.util.Arrays.copyOf(Long.toString(photo.length()).getBytes("UTF-8"), 512));
        final Cursor c = app.getContentResolver().query(uris[0], new String[] { "file_digest" }, null, null, null);
        assertTrue(c.moveToFirst());
        // BigInteger(1, ...) reads the 20 bytes as a positive number, and %040x prints it as 40
        // lowercase hex digits, leading zeros included.
        assertEquals(String.format("%040x", new BigInteger(1, sha1.digest())), c.getString(0));
        c.close();
        assertEquals(1, count(app, uris[2], "file_digest IS NOT NULL"));
    }

    /**
     * Projects only _id; a null selection counts every row of the URI.
     */
    private static int count(Application app, Uri uri, String selection) {
        final Cursor c = app.getContentResolver().query(uri, new String[] { "_id" }, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
