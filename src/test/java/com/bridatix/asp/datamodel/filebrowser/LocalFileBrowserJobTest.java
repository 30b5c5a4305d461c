/*
 * Builds a small folder tree under external storage, then reads it back through the provider's
 * file-list query for the local device and checks row values, ordering, document-id round trips
 * and refusals. Each test calls DeviceDataModel.initInstance before getInstance. A folder is named
 * by the id that LocalFileBrowser.encodePath produces, and decodeFile reverses it.
 */
package com.bridatix.asp.datamodel.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local device's folders listed through the provider's FileBrowser URIs. */
@RunWith(RobolectricTestRunner.class)
public class LocalFileBrowserJobTest {

    @Test
    public void listsFolderWithNamesSizesDatesAndSpecialTypes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // initInstance must run before getInstance; the local device's id is the first part of
        // every file-list URI below.
        DeviceDataModel.initInstance(context);
        Device local = DeviceDataModel.getInstance().getLocalDevice();
        assertNotNull(local);

        File dir = new File(Environment.getExternalStorageDirectory(), "Browse");
        new File(dir, "Sub").mkdirs();
        write(new File(dir, "b.pdf"), 5, 1500000000000L);
        write(new File(dir, "a.jpg"), 3, 1600000000000L);
        // The dot-file is written but not expected back, which is why the count below is three:
        // Sub, a.jpg and b.pdf.
        write(new File(dir, ".hidden"), 1, 1600000000000L);
        // encodePath turns the folder into the document id the FileList URI takes; decodeFile
        // further down maps a row's id back to a file.
        String dirId = LocalFileBrowser.encodePath(new LocalASPFile(dir));

        Cursor c = context.getContentResolver().query(
                SlinkMediaStore.FileBrowser.FileList.getFileListUri(local.getId(), dirId),
                new String[] {"_display_name", "_size", "last_modified", "mime_type", "document_id"},
                null, null, "_display_name");
        assertNotNull(c);
        assertEquals(3, c.getCount());
        StringBuilder rows = new StringBuilder();
        while (c.moveToNext()) {
            rows.append(c.getString(0)).append('|').append(c.getString(3)).append('|');
            // Only files have their size and date checked, since the folder row's values come from
            // the filesystem and not from this test.
            if (!"Sub".equals(c.getString(0))) {
                rows.append(c.getLong(1)).append('|').append(c.getLong(2));
            }
            rows.append('\n');
        }
        // After the loop the cursor is past its end; moving back to the first row, which the
        // expected text shows to be Sub, lets its document id be checked.
        c.moveToFirst();
        assertEquals("Sub", LocalFileBrowser.decodeFile(c.getString(4)).getFile().getName());
        c.close();
        assertEquals("Sub|vnd.android.document/directory|\n"
                + "a.jpg|image/jpeg|3|1600000000000\n"
                + "b.pdf|application/pdf|5|1500000000000\n", rows.toString());

        // The device root lists the storage with its special type: a localized name and icon.
        c = context.getContentResolver().query(
                SlinkMediaStore.FileBrowser.FileList.getFileListUri(local.getId(), "ROOT"),
                new String[] {"_display_name", "icon"}, null, null, null);
        assertNotNull(c);
        c.moveToFirst();
        assertEquals(context.getString(R.string.file_device_root), c.getString(0));
        assertEquals(R.drawable.list_ic_internal_memory, c.getLong(1));
        c.close();
    }

    @Test
    public void refusesFolderOutsideStorageAndGivesNoCursorForMissingOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DeviceDataModel.initInstance(context);
        long localId = DeviceDataModel.getInstance().getLocalDevice().getId();
        // /proc lies outside the external storage directory, so the query throws instead of
        // listing it.
        String outside = LocalFileBrowser.encodePath(new LocalASPFile(new File("/proc")));
        try {
            context.getContentResolver().query(SlinkMediaStore.FileBrowser.FileList.getFileListUri(localId, outside), null, null, null, null);
            fail("listed a folder outside the storage root");
        } catch (IllegalArgumentException expected) {
        }
        String missing = LocalFileBrowser.encodePath(new LocalASPFile(new File(Environment.getExternalStorageDirectory(), "none")));
        // A folder that is inside storage but absent gives a null cursor rather than an exception.
        assertNull(context.getContentResolver().query(SlinkMediaStore.FileBrowser.FileList.getFileListUri(localId, missing), null, null, null, null));
    }

    private static void write(File file, int size, long modified) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        // The date is set only after the stream is closed, since writing would change it again;
        // the listing test expects these exact millisecond values.
        file.setLastModified(modified);
    }
}
