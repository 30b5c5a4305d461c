/*
 * Drives TransferRequestHandler directly with an Apache request and response, with no web server,
 * after setting the local device's peer id to the targetId the requests name. The first test waits
 * on a manager listener, then polls the SDK session info and the transfer list activity until they
 * show the session. The second inserts three songs into the media provider and sends an album
 * selection narrowed to one song.
 */
package com.bridatix.asp.filetransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.handlers.TransferRequestHandler;
import com.bridatix.asp.ui.FileTransferListActivity;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaStoreStandIn;

/**
 * A controller asks this device to send two of its files to itself; the
 * manager runs a local copy, the session is reported through the SDK's getSessionInfo, and the
 * transfer list shows it completed.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalTransferTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Registers the app's provider under the SDK authority, so SDK and activity queries in
        // these tests reach it.
        Robolectric.setupContentProvider(ASPMediaStoreProvider.class, SlinkMediaStore.AUTHORITY);
    }

    @Test
    public void localCopyCompletesAndShowsInTheTransferList() throws Exception {
        final Device local = DeviceDataModel.getInstance().getLocalDevice();
        // The same peer id appears as targetId in upload, so the request points this device at
        // itself.
        local.setPeerId("local-peer");
        final File source = new File(context.getFilesDir(), "send");
        final File target = new File(context.getFilesDir(), "received");
        FileUtils.deleteQuietly(target);
        FileUtils.writeStringToFile(new File(source, "a.txt"), "alpha", "UTF-8");
        FileUtils.writeStringToFile(new File(source, "b.txt"), "bravo!", "UTF-8");
        // c.txt sits in the same folder but is left out of items, so its absence in target shows
        // that only listed items are copied.
        FileUtils.writeStringToFile(new File(source, "c.txt"), "not sent", "UTF-8");

        final FileTransferManager manager = FileTransferManagerProvider.getInstance(context);
        final CountDownLatch done = new CountDownLatch(1);
        manager.addListener(new FileTransferListener() {
            @Override
            public void onTransferEvent(FileTransferEvent event) {
                // Counts down on the first event that no longer reports downloading.
                if (!event.isDownloading()) {
                    done.countDown();
                }
            }
        });

        final JSONObject body = new JSONObject();
        // The source folder goes as URL-safe Base64 without line breaks, and items names files
        // inside it.
        body.put("path", Base64.encodeToString(source.getAbsolutePath().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP));
        body.put("items", new org.json.JSONArray().put("a.txt").put("b.txt"));
        final JSONObject reply = upload("FILE", target, body);
        final String sessionId = reply.getString("sessionId");
        assertEquals(2, reply.getInt("noOfTotalFiles"));

        // Waits at most 10 seconds; a false result fails the test instead of blocking it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("alpha", FileUtils.readFileToString(new File(target, "a.txt"), "UTF-8"));
        assertEquals("bravo!", FileUtils.readFileToString(new File(target, "b.txt"), "UTF-8"));
        assertTrue(!new File(target, "c.txt").exists());

        // the history row is written off the caller's thread
        SlinkFileTransferUtils.SlinkFileTransferSessionInfo info = null;
        // Up to 100 tries 50 ms apart, about five seconds in all.
        for (int i = 0; i < 100 && info == null; i++) {
            info = SlinkFileTransferUtils.getInstance(context).getSessionInfo(sessionId);
            if (info == null) {
                Thread.sleep(50);
            }
        }
        assertNotNull(info);
        assertEquals(SlinkFileTransferUtils.SlinkFileTransferSessionInfo.SlinkFileTransferState.COMPLETE, info.getFileTransferState());
        // alpha has 5 bytes and bravo! has 6, so the total is 11.
        assertEquals(11, info.getTotalBytes());

        final FileTransferListActivity activity = Robolectric.buildActivity(FileTransferListActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list);
        // Idling the main looper between sleeps lets the activity's posted results reach the
        // adapter.
        for (int i = 0; i < 100 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, list.getAdapter().getCount());
        // The adapter's item is its cursor, moved to row 0.
        final android.database.Cursor row = (android.database.Cursor) list.getAdapter().getItem(0);
        assertEquals(sessionId, row.getString(row.getColumnIndex("uuid")));
        assertEquals("COMPLETE", row.getString(row.getColumnIndex("state")));
        assertEquals(2, row.getInt(row.getColumnIndex("numFiles")));
    }

    /** An album view naming one song of an album (depth2 only) sends that song alone. */
    @Test
    public void albumSelectionSendsOnlyTheChosenSong() throws Exception {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        DeviceDataModel.getInstance().getLocalDevice().setPeerId("local-peer");
        final File target = new File(context.getFilesDir(), "songs");
        Uri chosen = null;
        for (String name : new String[] {"one", "two", "three"}) {
            final File song = new File(context.getFilesDir(), "music/" + name + ".mp3");
            FileUtils.writeStringToFile(song, name, "UTF-8");
            final ContentValues values = new ContentValues();
            values.put("_data", song.getAbsolutePath());
            values.put("title", name);
            values.put("album", "one".equals(name) ? "Blue" : "Red");
            values.put("is_music", 1);
            final Uri uri = context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            chosen = "two".equals(name) ? uri : chosen;
        }
        // album_id is assigned by the provider on insert, so it is read back rather than chosen.
        final android.database.Cursor row = context.getContentResolver().query(chosen, new String[] {"album_id"}, null, null, null);
        row.moveToFirst();
        final long album = row.getLong(0);
        row.close();

        // depth2 is sent as a JSON string holding the chosen song's album with only that song's
        // id, the last segment of its URI; two and three share album Red, so a count of 1 shows
        // the item list narrows the album.
        final JSONObject body = new JSONObject().put("view", "ALBUM").put("depth2", new org.json.JSONArray().put(new JSONObject()
                .put("id", album).put("status", "INCLUDE").put("items", new org.json.JSONArray().put(Long.parseLong(chosen.getLastPathSegment())))).toString());
        assertEquals(1, upload("MUSIC", target, body).getInt("noOfTotalFiles"));
        // Polls up to about five seconds for the copied file.
        for (int i = 0; i < 100 && !new File(target, "two.mp3").exists(); i++) {
            Thread.sleep(50);
        }
        assertEquals("two", FileUtils.readFileToString(new File(target, "two.mp3"), "UTF-8"));
    }

    /** Posts a transfer request to this device, as a controller does, and returns the reply. */
    private JSONObject upload(String tab, File target, JSONObject body) throws Exception {
        final BasicHttpEntityEnclosingRequest request = new BasicHttpEntityEnclosingRequest("POST",
                "/api/pCloud/transfer/upload?targetId=local-peer&currentTab=" + tab + "&baseTargetPath=" + target.getAbsolutePath());
        request.setEntity(new StringEntity(body.toString(), "UTF-8"));
        final BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        // The handler runs in-process and writes its JSON reply into the response's entity.
        new TransferRequestHandler(context).handle(request, response, new BasicHttpContext());
        return new JSONObject(EntityUtils.toString(response.getEntity()));
    }
}
