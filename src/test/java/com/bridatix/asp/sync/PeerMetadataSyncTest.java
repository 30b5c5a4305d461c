package com.bridatix.asp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.JournalHelper;
import com.bridatix.asp.dws.DeviceWebServer;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pcloud.net.nat.NetworkTraversal;
import standin.PeerRendezvous;
import standin.SignInStandIn;

/**
 * The metadata sync of another instance of the account (a sync server), whose
 * registration in the rendezvous folder names this process's port, so this process's web server
 * answers its POST /v1/media/sync, and the device list change this instance tells it.
 */
@RunWith(RobolectricTestRunner.class)
public class PeerMetadataSyncTest {
    @ClassRule
    public static final TemporaryFolder RENDEZVOUS = new TemporaryFolder();

    private Application app;

    /** The one photo row the metadata sync gave the device. */
    private long photoRowId(Device device) {
        Cursor c = app.getContentResolver().query(ASPMediaStore.Images.Media.getContentUriForDevice(device.getId()),
                new String[] {"_id"}, null, null, null);
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** A second sync continues from its key, so the unchanged photo keeps its row; a sync whose device is deleted ends. */
    @Test
    public void secondSyncContinuesFromItsKeyAndSyncOfADeletedDeviceEnds() throws Exception {
        System.setProperty("nts.stub.dir", RENDEZVOUS.getRoot().getPath());
        app = RuntimeEnvironment.getApplication();
        SignInStandIn.install(app);
        SignInStandIn.addAccount(app, "one@example.com");
        NetworkTraversal.getInstance(app).startInitialization(true, true);
        assertTrue(NetworkTraversal.getInstance(app).isInitialized());
        Device local = DeviceDataModel.getInstance().getLocalDevice();
        // a photo of this instance, with its journal entry as the local sync records it
        ContentValues values = new ContentValues();
        values.put("device_id", local.getId());
        values.put("source_media_id", "7");
        values.put("_display_name", "beach.jpg");
        values.put("mime_type", "image/jpeg");
        app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values);
        app.getContentResolver().applyBatch(SlinkMediaStore.AUTHORITY,
                new ArrayList<>(Arrays.asList(JournalHelper.createInsertOperation(new ASPMediaStore.Images.Journal(), "7"))));
        DeviceWebServer server = new DeviceWebServer(app);
        server.start();
        // the other instance, online over Wi-Fi
        Device other = new Device(app);
        other.setPeerId("peerB81000000000000000000000000000000");
        other.setTransportType(SlinkDeviceTransportType.SLINK);
        other.setNetworkMode(SlinkNetworkMode.WIFI);
        other.save();
        PeerRendezvous.register(RENDEZVOUS.getRoot(), "one@example.com", local.getPeerId(), other.getPeerId());
        try {
            DeviceMetadataSyncManager2 sync = new DeviceMetadataSyncManager2(app, other);
            Intent refresh = new Intent("com.bridatix.asp.DataModel.REFRESH_ALL");
            sync.performSync(refresh);
            long first = photoRowId(other);
            sync.performSync(refresh);
            assertEquals(first, photoRowId(other));

            // a web storage sign-out here is told to the other instance, whose server starts a refresh
            CountDownLatch refreshed = new CountDownLatch(1);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshed.countDown();
                }
            }, new IntentFilter("com.bridatix.asp.DataModel.REFRESH_ALL"));
            Device storage = new Device(app);
            storage.setTransportType(SlinkDeviceTransportType.WEB_STORAGE);
            storage.setWebStorageType("folderstorage");
            storage.setWebStorageSignedIn(true);
            storage.save();
            storage.setWebStorageSignedIn(false);
            ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
            for (int i = 0; i < 500 && refreshed.getCount() > 0; i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(0, refreshed.getCount());

            FutureTask<Void> deleted = new FutureTask<Void>(() -> {
                other.remove();
                sync.performSync(refresh);
                return null;
            });
            Thread thread = new Thread(deleted);
            thread.setDaemon(true);
            thread.start();
            deleted.get(20, TimeUnit.SECONDS);
        } finally {
            server.requestStop();
        }
    }
}
