/*
 * Starts NetworkTraversal with a temporary rendezvous folder, a signed-in account and this
 * process's DeviceWebServer. It then saves a second device record with its own peer id and
 * registers both peers in that folder under the account. The files it creates go into the app
 * files folder, which serves as the other device's default folder and as the download target. The
 * test lists them through the provider and downloads one through DownloadActivity, stopping the
 * server in finally so a failed assertion does not leave it running.
 */
package com.bridatix.asp.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.DeviceWebServer;
import com.bridatix.asp.ui.DownloadActivity;
import com.bridatix.storage.StorageHelper;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import pcloud.net.nat.NetworkTraversal;
import standin.MediaScannerStandIn;
import standin.MediaStoreStandIn;
import standin.PeerRendezvous;
import standin.SignInStandIn;

/**
 * The folders of another instance of the account (whose registration names this
 * process's port, so this process's web server answers for it) are listed through the provider's
 * FileList URIs, and one of its files is downloaded through the modal download screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerStandIn.class)
public class PeerFolderDownloadTest {
    /**
     * One temporary folder serves the whole class; its path is handed over through a system
     * property.
     */
    @ClassRule
    public static final TemporaryFolder RENDEZVOUS = new TemporaryFolder();

    /** Names and document ids of the rows of a FileList URI. */
    private static Map<String, String> list(Application app, Uri uri) {
        Map<String, String> rows = new HashMap<>();
        Cursor c = app.getContentResolver().query(uri, new String[] {"_display_name", "document_id"}, null, null, null);
        while (c.moveToNext()) {
            rows.put(c.getString(0), c.getString(1));
        }
        c.close();
        return rows;
    }

    @Test
    public void listsTheOtherInstancesFoldersAndDownloadsOneOfItsFiles() throws Exception {
        // Set before the traversal is started and the peers are registered below.
        System.setProperty("nts.stub.dir", RENDEZVOUS.getRoot().getPath());
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the app's manifest requests, so permission checks along the way
        // pass.
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        SignInStandIn.install(app);
        SignInStandIn.addAccount(app, "one@example.com");
        // Initialization completes within this call, as the assertion right after it requires.
        NetworkTraversal.getInstance(app).startInitialization(true, true);
        assertTrue(NetworkTraversal.getInstance(app).isInitialized());
        DeviceWebServer server = new DeviceWebServer(app);
        server.start();
        Device other = new Device(app);
        other.setPeerId("peerB48000000000000000000000000000000");
        other.setTransportType(SlinkDeviceTransportType.SLINK);
        other.setNetworkMode(SlinkNetworkMode.WIFI);
        // save stores the record, which gives it the id used in the FileList URIs below.
        other.save();
        // Ties both peer ids to the account in the rendezvous folder, this device's first.
        PeerRendezvous.register(RENDEZVOUS.getRoot(), "one@example.com", DeviceDataModel.getInstance().getLocalDevice().getPeerId(), other.getPeerId());
        // its default folder holds a folder with two files (downloads land in the default folder of this one)
        File shared = new File(StorageHelper.getAppFilesDir(), "shared");
        FileUtils.writeStringToFile(new File(shared, "a.txt"), "aaa", "UTF-8");
        FileUtils.writeStringToFile(new File(shared, "b.txt"), "bbbb", "UTF-8");
        try {
            // The shared folder must be the only entry at the top; the map's text is the failure
            // message.
            Map<String, String> top = list(app, SlinkMediaStore.FileBrowser.FileList.getDefaultFileListUri(other.getId()));
            assertEquals(top.toString(), 1, top.size());
            String folder = top.get("shared");
            Map<String, String> files = list(app, SlinkMediaStore.FileBrowser.FileList.getFileListUri(other.getId(), folder));
            assertEquals(2, files.size());

            DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class, SlinkFileTransferUtils.getInstance(app).createModalDownloadActivityIntent(
                    SlinkMediaSet.createFromFileBrowserIds(other.getId(), folder, new String[] {files.get("b.txt")}, true, null), null, null, false, null)).setup().get();
            // Up to 200 rounds of idling the main looper and sleeping 50 ms, about ten seconds,
            // until the screen finishes.
            for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            // the screen returns the downloaded file, once the media scanner has taken it
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            String[] paths = shadowOf(activity).getResultIntent().getStringArrayExtra("paths");
            // The file lands directly in the app files folder, not under shared, with b.txt's four
            // bytes.
            assertEquals(new File(StorageHelper.getAppFilesDir(), "b.txt").getAbsolutePath(), paths[0]);
            assertEquals("bbbb", FileUtils.readFileToString(new File(paths[0]), "UTF-8"));
        } finally {
            server.requestStop();
        }
    }
}
