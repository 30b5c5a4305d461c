/*
 * Resolves the request to one row of the files table, keeping that row's id and MIME type. It then
 * opens a view intent on the row's entry URI with read permission granted. onCreate always
 * finishes the activity, whether or not a viewer started. Both lookup paths go through readRow,
 * and a negative rowId after them means no document was found.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;

import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.util.MediaSetQuery;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.samsung.android.sdk.samsunglink.SlinkViewerUtils;
import com.sec.pcw.util.DebugLog;

/**
 * Started by SlinkViewerUtils (action StartDocumentViewer) with the row id of a file or with a
 * media set; hands the file's entry URI and MIME type to a viewer app and finishes. With a media
 * set, the first row it selects is opened.
 */
public class StartDocumentViewerActivity extends Activity {

	private static final String TAG = "mfl_StartDocumentViewerActivity";

	private static final String[] PROJECTION = { "_id", "mime_type" };

	/**
	 * Stays -1 until readRow runs. The check after the lookups and the media-set callback both
	 * test for a negative value.
	 */
	private long rowId = -1;
	private String mimeType;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Intent intent = getIntent();
		if (intent.hasExtra(SlinkViewerUtils.EXTRA_ROW_ID)) {
			final Cursor cursor = getContentResolver().query(SlinkMediaStore.Files.CONTENT_URI, PROJECTION, "_id=?",
					new String[] { Long.toString(intent.getLongExtra(SlinkViewerUtils.EXTRA_ROW_ID, -1)) }, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						readRow(cursor);
					}
				} finally {
					cursor.close();
				}
			}
		} else {
			final SlinkMediaSet mediaSet = SlinkMediaSet.createFromIntent(intent);
			if (mediaSet != null) {
				MediaSetQuery.forEachRow(getContentResolver(), mediaSet, PROJECTION, new MediaSetQuery.CursorCallback() {
					@Override
					public boolean onCursor(final Cursor cursor) {
						// Only the first row the callback sees is read; later rows leave rowId and
						// mimeType unchanged.
						if (rowId < 0) {
							readRow(cursor);
						}
						return true;
					}
				});
			}
		}

		if (rowId < 0) {
			DebugLog.logWarning(TAG, "::onCreate: no document found for " + intent);
		} else {
			final Intent viewIntent = new Intent(Intent.ACTION_VIEW);
			viewIntent.setDataAndType(SlinkMediaStore.Files.getEntryUri(rowId), mimeType);
			// Lets the viewer app read this one URI without holding a permission of its own on the
			// provider.
			viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(viewIntent);
			} catch (ActivityNotFoundException e) {
				// No app handles the MIME type: the failure is logged and the activity still
				// finishes.
				DebugLog.logWarning(TAG, "::onCreate: no viewer for " + mimeType);
			}
		}
		finish();
	}

	private void readRow(final Cursor cursor) {
		// Overwrites both fields, which is why the media-set callback checks rowId first to keep
		// the first row.
		rowId = CursorUtils.getLongOrThrow(cursor, "_id");
		mimeType = CursorUtils.getString(cursor, "mime_type");
	}
}
