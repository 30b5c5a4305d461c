/*
 * Inserts a PDF row for the local device into the documents table, asks SlinkViewerUtils for the
 * viewer intent for that row id, and starts StartDocumentViewerActivity with it. Only create() is
 * run, so the test checks what onCreate does: start an ACTION_VIEW activity on the row's entry URI
 * with the row's MIME type, then finish.
 */
package com.bridatix.asp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkViewerUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * The document viewer intent SlinkViewerUtils builds for a row opens that file's entry
 * URI with its MIME type in a viewer, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class StartDocumentViewerActivityTest {

    @Test
    public void viewerIntentOpensTheRowsEntryUriWithItsMimeType() {
        final Application app = RuntimeEnvironment.getApplication();
        DeviceDataModel.initInstance(app);
        final ContentValues doc = new ContentValues();
        doc.put("device_id", DeviceDataModel.getInstance().getLocalDevice().getId());
        doc.put("source_media_id", "9");
        doc.put("media_type", 15);
        doc.put("_data", "/sdcard/report.pdf");
        doc.put("_display_name", "report.pdf");
        doc.put("mime_type", "application/pdf");
        final Uri row = app.getContentResolver().insert(ASPMediaStore.Documents.Media.CONTENT_URI, doc);
        // The provider returns the new row's URI; its last segment is the _id passed to the viewer
        // utility and used for the expected entry URI.
        final long rowId = Long.parseLong(row.getLastPathSegment());

        final Intent start = SlinkViewerUtils.getInstance(app).createStartDocumentViewerIntent(rowId);
        final ActivityController<StartDocumentViewerActivity> controller =
                Robolectric.buildActivity(StartDocumentViewerActivity.class, start).create();

        // The shadow records started activities instead of launching them; this takes the first
        // one recorded.
        final Intent view = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The expected entry URI is built from the same row id, so it matches only if the activity
        // resolved this row.
        assertEquals(SlinkMediaStore.Files.getEntryUri(rowId), view.getData());
        // The type must equal the row's mime_type column, set above to application/pdf.
        assertEquals("application/pdf", view.getType());
        assertTrue(controller.get().isFinishing());
    }
}
