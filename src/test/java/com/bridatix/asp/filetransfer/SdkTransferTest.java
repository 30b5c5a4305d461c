/*
 * Runs one account's two devices in a single Robolectric process and checks three SDK flows in
 * order: downloading a remote photo, sending local files to the other device, and fetching the
 * photo through the streaming proxy. The second device is a saved Device row whose peer
 * registration lives in the class's temporary folder, so every peer request it answers is served
 * by this process's DeviceWebServer. The scenarios share state: the image row inserted for the
 * download is reused by the proxy check, and the Device object is changed before the chooser is
 * built. Queued service starts only run when the Host is turned. Both servers are stopped in the
 * finally block, whichever assertion fails.
 */
package com.bridatix.asp.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.DeviceWebServer;
import com.bridatix.asp.dws.MediaDirectoryResolver;
import com.bridatix.asp.dws.MediaStreamingProxyServer;
import com.bridatix.asp.dws.MediaUrls;
import com.bridatix.asp.launch.Host;
import com.bridatix.asp.ui.FileTransferListActivity;
import com.bridatix.asp.ui.SendToActivity;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pcloud.net.nat.NetworkTraversal;
import standin.PeerRendezvous;
import standin.SignInStandIn;

/**
 * An app asks through the SDK for a photo of another instance of the
 * account (on this machine) to be downloaded; the starter service hands it to the manager, whose
 * download fetches the bytes from that instance's web server over a peer connection, and the
 * transfer list shows the session completed. With local file paths, the send-to
 * chooser lists that instance, and two files sent to it arrive there. The photo's proxy
 * URL relays it from that instance, whole and by a range.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkTransferTest {
    /**
     * Created once before the class runs and deleted after it, so its root stays valid for the
     * whole test; the peer registration files are written under it.
     */
    @ClassRule
    public static final TemporaryFolder RENDEZVOUS = new TemporaryFolder();

    @Test
    public void sdkDownloadFromAnotherInstanceCopiesThePhotoAndShowsInTheTransferList() throws Exception {
        // Published before the traversal is initialized below, so the folder path is already set
        // when initialization begins.
        System.setProperty("nts.stub.dir", RENDEZVOUS.getRoot().getPath());
        final Application app = RuntimeEnvironment.getApplication();
        // The account is signed in before traversal starts, and the same account is named again
        // when the peer pair is registered.
        SignInStandIn.install(app);
        SignInStandIn.addAccount(app, "one@example.com");
        // The assertion straight after shows initialization has finished by the time this call
        // returns; every peer step below relies on that.
        NetworkTraversal.getInstance(app).startInitialization(true, true);
        assertTrue(NetworkTraversal.getInstance(app).isInitialized());
        // Started before any transfer, because both the download and the proxy fetch get their
        // bytes from this server.
        final DeviceWebServer server = new DeviceWebServer(app);
        server.start();
        // Taken from the registry now but started only at the end; the finally block shuts it down
        // even when it was never started.
        final MediaStreamingProxyServer proxy = ServiceRegistry.getService(MediaStreamingProxyServer.class);
        // the other instance of the account: its registration names this process's port, so this
        // process's web server answers for it
        final Device other = new Device(app);
        // The peer id is used as given; only its pairing with the local peer id in the
        // registration matters to the test.
        other.setPeerId("peerB67000000000000000000000000000000");
        other.setTransportType(SlinkDeviceTransportType.SLINK);
        // save() gives the row the id that getId() returns, which the media row, the send and the
        // chooser check all use, so it must come first.
        other.save();
        // Pairs the local device's peer id with the other device's peer id under the rendezvous
        // root for this account.
        PeerRendezvous.register(RENDEZVOUS.getRoot(), "one@example.com", DeviceDataModel.getInstance().getLocalDevice().getPeerId(), other.getPeerId());
        try {
            final File photo = new File(app.getFilesDir(), "camera/beach.jpg");
            // The content is 23 characters, so the range check at the end can name exact offsets
            // into it.
            FileUtils.writeStringToFile(photo, "jpeg bytes of the beach", "UTF-8");
            final ContentValues values = new ContentValues();
            // device_id marks the photo as belonging to the other device even though _data points
            // to a local file.
            values.put("device_id", other.getId());
            values.put("source_media_id", "3");
            values.put("_data", photo.getAbsolutePath());
            // full_uri is derived from the absolute file path, so the download request names a
            // path this process's server can resolve.
            values.put("full_uri", MediaUrls.toDownloadPath(photo.getAbsolutePath()));
            values.put("_display_name", "beach.jpg");
            values.put("_size", photo.length());
            values.put("mime_type", "image/jpeg");
            // The row id is parsed from the URI that insert returns; the SDK media set and the
            // proxy lookup both use it.
            final long rowId = ContentUris.parseId(app.getContentResolver().insert(ASPMediaStore.Images.Media.CONTENT_URI, values));

            // Counts down on the first event that is no longer downloading; progress keeps
            // whatever the latest event reported.
            final CountDownLatch done = new CountDownLatch(1);
            final AtomicInteger progress = new AtomicInteger();
            // Registered before downloadFiles is called, so no event from the transfer can arrive
            // before the listener is in place.
            FileTransferManagerProvider.getInstance(app).addListener(new FileTransferListener() {
                @Override
                public void onTransferEvent(FileTransferEvent event) {
                    progress.set(event.getProgress());
                    if (!event.isDownloading()) {
                        done.countDown();
                    }
                }
            });
            final SlinkFileTransferUtils.TransferOptions options = new SlinkFileTransferUtils.TransferOptions();
            options.targetDirectory = new File(app.getFilesDir(), "downloaded");
            // Clearing first ensures the check below sees only the service start caused by the SDK
            // call.
            shadowOf(app).clearStartedServices();
            // The target directory is set on the options; the file keeps its display name there,
            // which the content check relies on.
            SlinkFileTransferUtils.getInstance(app).downloadFiles(SlinkMediaSet.createFromSlinkMediaStoreIds(new long[] {rowId}), options);
            // The SDK call only queues a start of FileTransferStarterService; nothing transfers
            // until the host is turned.
            assertEquals(FileTransferStarterService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
            final Host host = new Host();
            host.turn();

            // Waits up to 20 seconds; a progress of 100 then shows that the last event reported
            // completion.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            assertEquals(100, progress.get());
            assertEquals("jpeg bytes of the beach", FileUtils.readFileToString(new File(options.targetDirectory, "beach.jpg"), "UTF-8"));

            final FileTransferListActivity activity = Robolectric.buildActivity(FileTransferListActivity.class).setup().get();
            final ListView list = (ListView) activity.findViewById(R.id.list);
            // The list fills asynchronously: it polls up to 100 times at 50 ms, about 5 seconds,
            // idling the main looper each time so queued results reach the adapter.
            for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(1, list.getAdapter().getCount());
            // Each adapter item is a cursor positioned on one session row, so the state is read by
            // column name.
            final android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(0);
            assertEquals("COMPLETE", row.getString(row.getColumnIndex("state")));

            // With local file paths: the chooser lists the other instance, and the
            // two files sent to it through the SDK arrive there
            other.setPhysicalType(SlinkDevicePhysicalType.DEVICE_PHONE);
            other.setNetworkMode(SlinkNetworkMode.WIFI);
            final File a = new File(app.getFilesDir(), "send/a.txt");
            final File b = new File(app.getFilesDir(), "send/b.txt");
            FileUtils.writeStringToFile(a, "alpha", "UTF-8");
            FileUtils.writeStringToFile(b, "bravo!", "UTF-8");
            final SlinkMediaSet paths = SlinkMediaSet.createFromLocalFilePaths(new String[] {a.getAbsolutePath(), b.getAbsolutePath()});
            final Intent sendTo = new Intent("com.samsung.android.sdk.samsunglink.filetransfer.SendTo");
            // The two local paths travel in the intent, as a client app would pass them.
            paths.writeToIntent(sendTo);
            final SendToActivity chooser = Robolectric.buildActivity(SendToActivity.class, sendTo).setup().get();
            // device1_layout is the chooser's first device slot; it must be visible and show this
            // device's name.
            final View first = chooser.findViewById(R.id.device1_layout);
            assertEquals(View.VISIBLE, first.getVisibility());
            assertEquals(other.getName(), ((TextView) first.findViewById(R.id.device_name)).getText().toString());

            // Cleared again so the transfer's service start is the one the host runs next.
            shadowOf(app).clearStartedServices();
            SlinkFileTransferUtils.getInstance(app).transferFiles(paths, other.getId(), null);
            host.turn();
            final File received = MediaDirectoryResolver.getDirectoryForType("FILE");
            // Polls up to 400 times at 50 ms, about 20 seconds, for b.txt; both files are read
            // only after that.
            for (int i = 0; i < 400 && !new File(received, "b.txt").exists(); i++) {
                Thread.sleep(50);
            }
            assertEquals("alpha", FileUtils.readFileToString(new File(received, "a.txt"), "UTF-8"));
            assertEquals("bravo!", FileUtils.readFileToString(new File(received, "b.txt"), "UTF-8"));

            // The photo's proxy URL from the provider relays it from the other instance,
            // whole and by a range
            proxy.start();
            // Polls isAccepting up to 100 times at 20 ms, about 2 seconds, so the first request
            // does not race the listener.
            for (int i = 0; i < 100 && !proxy.isAccepting(); i++) {
                Thread.sleep(20);
            }
            final Bundle args = new Bundle();
            args.putLong(SlinkMediaStore.CallMethods.GetImageUriInfo.INTENT_ARG_CONTENT_ID, rowId);
            // The provider call looks up the row id and returns a Bundle whose parcelable is the
            // proxy URI for the photo.
            final Uri proxied = app.getContentResolver().call(SlinkMediaStore.CallMethods.CONTENT_URI,
                    SlinkMediaStore.CallMethods.GetImageUriInfo.NAME, null, args)
                    .getParcelable(SlinkMediaStore.CallMethods.GetImageUriInfo.KEY_RESULT_HTTP_PROXY_URI);
            HttpURLConnection conn = (HttpURLConnection) new URL(proxied.toString()).openConnection();
            assertEquals("jpeg bytes of the beach", IOUtils.toString(conn.getInputStream(), "UTF-8"));
            // A new connection is needed because a connection's request headers cannot be changed
            // after its response has been read.
            conn = (HttpURLConnection) new URL(proxied.toString()).openConnection();
            conn.setRequestProperty("Range", "bytes=5-9");
            // Range 5-9 is inclusive, so five bytes are expected: offsets 5 to 9 of "jpeg bytes of
            // the beach" are "bytes", and a partial answer is code 206.
            assertEquals(206, conn.getResponseCode());
            assertEquals("bytes", IOUtils.toString(conn.getInputStream(), "UTF-8"));
        } finally {
            // Runs whether or not the assertions pass, so neither server outlives the test.
            proxy.shutdown();
            server.requestStop();
        }
    }
}
