package com.bridatix.asp.dws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.util.Base64;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.filetransfer.FileTransferSession;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.bridatix.asp.filetransfer.ContentRangeFormBodyPart;
import com.bridatix.asp.filetransfer.multipart.MultipartUploadEntity;

/**
 * DeviceWebServer with its own handler registry, listening on a loopback
 * socket in place of the peer socket, driven by plain HTTP.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceWebServerTest {
    private Context context;
    private DeviceWebServer server;
    /**
     * Scheme, loopback host and port of the listening socket; each request path is appended to it.
     */
    private String base;
    private File dir;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ASPMediaStoreProvider.class, SlinkMediaStore.AUTHORITY);
        final Field instance = DeviceDataModel.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        DeviceDataModel.initInstance(context);

        // Port 0 takes any free port, with a backlog of 10, and binding to loopback keeps the
        // server off other interfaces.
        final ServerSocket socket = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
        server = new DeviceWebServer(context);
        // The socket is written through reflection before start, so the server listens on it.
        final Field serverSocket = DeviceWebServer.class.getDeclaredField("serverSocket");
        serverSocket.setAccessible(true);
        serverSocket.set(server, socket);
        server.start();
        base = "http://127.0.0.1:" + socket.getLocalPort();
        // dir is wiped and recreated for each test, so files from an earlier run cannot change
        // results.
        dir = new File(context.getFilesDir(), "dws");
        FileUtils.deleteQuietly(dir);
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        // Closing the socket after requestStop releases any thread blocked on it, and join waits
        // at most 5000 ms.
        server.requestStop();
        final Field serverSocket = DeviceWebServer.class.getDeclaredField("serverSocket");
        serverSocket.setAccessible(true);
        ((ServerSocket) serverSocket.get(server)).close();
        server.join(5000);
    }

    /**
     * Connect timeout of 5 s and read timeout of 10 s, so a server that never answers fails the
     * test instead of hanging it.
     */
    private HttpURLConnection open(String path) throws Exception {
        final HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        return c;
    }

    private static byte[] read(HttpURLConnection c) throws Exception {
        // Statuses of 400 and above are read from the error stream, because getInputStream throws
        // for them; a null stream gives an empty array.
        final InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return in == null ? new byte[0] : IOUtils.toByteArray(in);
    }

    /**
     * URL-encodes a query value as UTF-8, so for example the slashes of a path become %2F.
     */
    private static String q(String s) throws Exception {
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    /** The documents of this device in the provider are listed as JSON. */
    @Test
    public void listsDocumentRowsOfTheProvider() throws Exception {
        final ContentValues values = new ContentValues();
        // The row belongs to the local device, whose documents the listing endpoint serves.
        values.put("device_id", DeviceDataModel.getInstance().getLocalDevice().getId());
        values.put("source_media_id", "7");
        values.put("_data", new File(dir, "notes.pdf").getAbsolutePath());
        values.put("_display_name", "notes.pdf");
        values.put("title", "notes");
        values.put("_size", 1234L);
        values.put("mime_type", "application/pdf");
        context.getContentResolver().insert(ASPMediaStore.Documents.Media.CONTENT_URI, values);

        // maxItems=10 caps the list; each entry of the files array holds name, fileSize and the
        // source_media_id 7 as id.
        final HttpURLConnection c = open("/api/pCloud/device/media/doc/files?maxItems=10");
        assertEquals(200, c.getResponseCode());
        final JSONObject json = new JSONObject(new String(read(c), "UTF-8"));
        final JSONObject file = json.toString().contains("\"files\"") ? json.getJSONArray("files").getJSONObject(0) : null;
        assertEquals("notes.pdf", file.getString("name"));
        assertEquals(1234L, file.getLong("fileSize"));
        assertEquals(7, file.getInt("id"));
    }

    /** A file's bytes by its Base64 path, whole and by Range (206 with Content-Range). */
    @Test
    public void servesFileBytesWithRange() throws Exception {
        final File f = new File(dir, "clip.txt");
        FileUtils.writeStringToFile(f, "0123456789", "UTF-8");
        // The file's absolute path, Base64-encoded in the URL-safe alphabet without line breaks,
        // is the last path segment.
        final String path = "/v1/media/download/" + Base64.encodeToString(f.getAbsolutePath().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);

        HttpURLConnection c = open(path);
        assertEquals(200, c.getResponseCode());
        assertEquals("0123456789", new String(read(c), "UTF-8"));

        c = open(path);
        // bytes=2-5 includes both ends, so four bytes, 2345, come back and Content-Range reports
        // 2-5 of a total of 10.
        c.setRequestProperty("Range", "bytes=2-5");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 2-5/10", c.getHeaderField("Content-Range"));
        assertEquals("2345", new String(read(c), "UTF-8"));

        // an end past the file's end is cut to its last byte (the read timeout fails a wait for more)
        c = open(path);
        // End 99 lies past the last index 9, so the range becomes 5-9 and five bytes come back.
        c.setRequestProperty("Range", "bytes=5-99");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 5-9/10", c.getHeaderField("Content-Range"));
        assertEquals("56789", new String(read(c), "UTF-8"));
    }

    /** A folder is created, renamed and removed; a missing parameter is refused. */
    @Test
    public void createsRenamesAndRemovesAFolder() throws Exception {
        // the rename rescans the platform's media store, which is a stand-in here
        Robolectric.setupContentProvider(standin.MediaStoreStandIn.class, "media");
        // mkdir takes the parent folder as loc and the new folder's name as dir.
        assertEquals(200, open("/api/pCloud/device/files/mkdir?loc=" + q(dir.getPath()) + "&dir=albums").getResponseCode());
        assertTrue(new File(dir, "albums").isDirectory());
        // a sibling folder whose name starts alike keeps its media store row
        final File sibling = new File(dir, "albums2/b.txt").getCanonicalFile();
        FileUtils.writeStringToFile(sibling, "b", "UTF-8");
        standin.MediaStoreStandIn.scan(context, sibling);

        // rename takes the parent folder as path, with oldname and newname inside it.
        assertEquals(200, open("/api/pCloud/device/files/rename?path=" + q(dir.getPath()) + "&oldname=albums&newname=trips").getResponseCode());
        assertFalse(new File(dir, "albums").exists());
        assertTrue(new File(dir, "trips").isDirectory());
        // Looking up the sibling by its exact _data path still finds one row, so the rename left
        // it as it was.
        final android.database.Cursor row = context.getContentResolver().query(android.provider.MediaStore.Files.getContentUri("external"),
                null, "_data=?", new String[] {sibling.getPath()}, null);
        assertEquals(1, row.getCount());
        row.close();

        FileUtils.writeStringToFile(new File(dir, "trips/a.txt"), "a", "UTF-8");
        // not recursive: a folder with a file stays
        assertEquals(500, open("/api/pCloud/device/files/rmdir?path=" + q(new File(dir, "trips").getPath())).getResponseCode());
        // With isRecursive=true the folder goes with its file, where the same call without it
        // answered 500.
        assertEquals(200, open("/api/pCloud/device/files/rmdir?path=" + q(new File(dir, "trips").getPath()) + "&isRecursive=true").getResponseCode());
        assertFalse(new File(dir, "trips").exists());

        // Without loc, mkdir answers 400.
        assertEquals(400, open("/api/pCloud/device/files/mkdir?dir=x").getResponseCode());
    }

    /**
     * A multipart post as FileUploader builds it lands in the target folder, and its
     * session reports completion; a post that breaks off is resumed with Content-Range.
     */
    @Test
    public void receivesMultipartUploadAndResumesACutFile() throws Exception {
        // Two sources of 10 and 16 bytes; the second is the file cut off after 6 bytes, the length
        // of "second".
        final File src1 = new File(dir, "src/one.jpg");
        final File src2 = new File(dir, "src/two.jpg");
        FileUtils.writeStringToFile(src1, "first file", "UTF-8");
        FileUtils.writeStringToFile(src2, "second file body", "UTF-8");
        final File target = new File(dir, "target");
        // Session id s1 ties the cut post, the status query and the resumed post together; files=2
        // announces two files and baseTargetPath names the folder they land in.
        final String url = "/api/pCloud/transfer/save?sessionId=s1&files=2&currentTab=PHOTO&deviceProgress=VISIBLE&baseTargetPath=" + q(target.getPath());

        // the first post carries only the first file whole and the first 6 bytes of the second
        MultipartUploadEntity entity = new MultipartUploadEntity(HttpMultipartMode.STRICT, Charset.forName("UTF-8"));
        entity.addBodyPart(part(src1, 0));
        // The raw post answers 500 because its second part ends early; the first file is already
        // stored whole, and two.jpg is not created.
        assertEquals(500, post(url, entity, "second".getBytes("UTF-8"), src2));
        assertEquals("first file", FileUtils.readFileToString(new File(target, "one.jpg"), "UTF-8"));
        assertFalse(new File(target, "two.jpg").exists());

        // the sender asks where to resume
        HttpURLConnection c = open("/api/pCloud/transfer/save/sessions/s1");
        // The session reports STOPPED at file index 1, two.jpg, with 6 bytes received, so the
        // sender resumes at offset 6; targetId is the local device's peer id.
        final JSONObject status = new JSONObject(new String(read(c), "UTF-8"));
        assertEquals("STOPPED", status.getString("status"));
        assertEquals(1, status.getInt("indexOfFile"));
        assertEquals("two.jpg", status.getString("currentFile"));
        assertEquals(6, status.getLong("currentBytesSent"));
        assertEquals(DeviceDataModel.getInstance().getLocalDevice().getPeerId(), status.getString("targetId"));

        entity = new MultipartUploadEntity(HttpMultipartMode.STRICT, Charset.forName("UTF-8"));
        // part(src2, 6) sends bytes 6 to 15 under a Content-Range of 6-15 of 16.
        entity.addBodyPart(part(src2, 6));
        // The resumed post leaves files=2 out of the URL and still finishes session s1.
        c = open(url.replace("&files=2", ""));
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", entity.getContentType().getValue());
        final OutputStream out = c.getOutputStream();
        entity.writeTo(out);
        out.close();
        // The answer is 200 with status COMPLETED, two.jpg holds all 16 bytes, and the s1 handler
        // in FileTransferManagerProvider is also COMPLETED.
        assertEquals(200, c.getResponseCode());
        assertEquals("COMPLETED", new JSONObject(new String(read(c), "UTF-8")).getString("status"));
        assertEquals("second file body", FileUtils.readFileToString(new File(target, "two.jpg"), "UTF-8"));
        assertEquals(FileTransferSession.Status.COMPLETED, FileTransferManagerProvider.getInstance(context).findHandler("s1").getStatus());
    }

    /** A part as FileUploader makes it: File-Index and Content-Length, and Content-Range from an offset. */
    private static FormBodyPart part(File file, long offset) {
        // Offset 0 sends the whole file as a plain FileBody; any other offset sends the tail
        // through OffsetFileBody inside a ContentRangeFormBodyPart running from the offset to the
        // last byte.
        final FormBodyPart part = offset == 0 ? new FormBodyPart("file", new FileBody(file, "image/jpeg"))
                : new ContentRangeFormBodyPart("file", new com.bridatix.asp.filetransfer.OffsetFileBody(file, "image/jpeg", offset), offset, file.length() - 1, file.length());
        // File-Index is 0 for names starting with one and 1 otherwise, following the order of the
        // files in the session.
        part.addField("File-Index", file.getName().startsWith("one") ? "0" : "1");
        // Content-Length is that of the body: 10 for the whole first file, and also 10 for the
        // second file from offset 6.
        part.addField("Content-Length", "" + part.getBody().getContentLength());
        return part;
    }

    /**
     * Posts the entity and then the start of one more part, and closes the connection without
     * end: the part holds fewer bytes than its Content-Length field says. Returns the status.
     */
    private int post(String path, MultipartUploadEntity entity, byte[] partial, File file) throws Exception {
        // The entity is rendered to memory and handled as ISO-8859-1 text, which maps each byte to
        // one char and back, so the bytes survive the string edits.
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        entity.writeTo(body);
        String text = new String(body.toByteArray(), "ISO-8859-1");
        // The boundary is taken from the Content-Type value: everything after boundary= up to any
        // semicolon.
        final String boundary = entity.getContentType().getValue().replaceAll(".*boundary=([^;]+).*", "$1");
        // drop the closing boundary and start another part that is cut short
        text = text.substring(0, text.lastIndexOf("--" + boundary + "--"));
        // The extra part declares the file's full length in its Content-Length field but carries
        // only the partial bytes, and no closing boundary follows.
        text += "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
                + "\"\r\nFile-Index: 1\r\nContent-Length: " + file.length() + "\r\n\r\n" + new String(partial, "ISO-8859-1");
        // A raw socket writes the request line, headers and truncated body exactly as built; the
        // 10-second read timeout bounds the wait for a reply.
        final java.net.Socket s = new java.net.Socket("127.0.0.1", new URL(base).getPort());
        s.setSoTimeout(10000);
        final OutputStream out = s.getOutputStream();
        final byte[] bytes = text.getBytes("ISO-8859-1");
        // The HTTP Content-Length matches the bytes actually sent, so only the inner part is
        // short, and Connection: close lets the reply be read until the server closes.
        out.write(("POST " + path + " HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Type: " + entity.getContentType().getValue()
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
        out.write(bytes);
        out.flush();
        final String reply = new String(IOUtils.toByteArray(s.getInputStream()), "ISO-8859-1");
        s.close();
        // Characters 9 to 11 of a status line such as "HTTP/1.1 500 ..." are the three-digit
        // status code.
        return Integer.parseInt(reply.substring(9, 12));
    }
}
