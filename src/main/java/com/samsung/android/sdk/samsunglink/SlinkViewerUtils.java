package com.samsung.android.sdk.samsunglink;

import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.util.Log;

public class SlinkViewerUtils {

    /**
     * Action ID to use with an intent to view a file
     */
    public static final String ACTION_VIEW = "android.intent.action.START_SLINK_PLAYBACK";

    /**
     * Action ID to use with an intent to view a file (API level 23 and above)
     */
    public static final String ACTION_VIEW_MOS = "com.samsung.intent.action.START_SLINK_PLAYBACK";

    /**
     * Action ID to use with an intent to Connect and attach to a PCMode device
     */
    public static final String CONNECT_ATTACH_ACTION_ID = "com.samsung.android.sdk.samsunglink.attachment.Attach";

    /**
     * Action ID to use with an intent to start document viewer
     */
    public static final String ACTION_START_DOCUMENT_VIEWER = "com.samsung.android.sdk.samsunglink.StartDocumentViewer";

    /**
     * Indicates autoplay media when started
     */
    public static final String EXTRA_PLAY_OPTION_AUTOPLAY = "autoplay";

    /**
     * Indicates the selection clause of the query when started.
     * <p>Type: String
     */
    public static final String EXTRA_SELECTION = "selection";

    /**
     * Indicates the selection arguments when started.
     * <p>Type: String[]
     * <p>Replace the question marks (?) in the {@link #EXTRA_SELECTION} expression.
     */
    public static final String EXTRA_SELECTION_ARGS = "selectionArgs";

    /**
     * Indicates the sort order of the query when started.
     * <p>Type: String
     */
    public static final String EXTRA_SORT_ORDER = "sortOrder";

    /**
     * Indicates the source device ID when started.
     * <p>Type: long
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";

    /**
     * Indicates attachment mode
     *
     * @deprecated No longer recommended.
     */
    @Deprecated
    public static final String EXTRA_ATTACHMENT_MODE = "attachmentMode";

    /**
     * Indicates a specific row by rowId when started.
     * <p>Type: long
     */
    public static final String EXTRA_ROW_ID = "rowId";

    /**
     * Indicates a specific row by column value when started.
     * <p>Type: String
     * <p>If this is specified, the cursor is moved to the row whose {@link #EXTRA_SELECTED_ID_COLUMN} value matches.
     */
    public static final String EXTRA_SELECTED_ID = "selectedId";

    /**
     * Indicates the column name related to {@link #EXTRA_SELECTED_ID}
     */
    public static final String EXTRA_SELECTED_ID_COLUMN = "selectedIdColumn";

    /**
     * Indicates the activity that shows a guide to help the user in registering
     */
    public static final String HELP_TO_REGISTER = "com.samsung.android.sdk.samsunglink.register.HowToUse";

    private static SlinkViewerUtils sInstance;
    private final Context mContext;

    /**
     * Returns the {@link SlinkViewerUtils} instance singleton.
     *
     * @param context The context for creating {@link SlinkViewerUtils}
     * @return {@link SlinkViewerUtils} instance
     */
    public static synchronized SlinkViewerUtils getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        if (sInstance == null) {
            sInstance = new SlinkViewerUtils(context);
        }

        return sInstance;
    }

    private SlinkViewerUtils(final Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Check if the intent is for Slink viewer
     *
     * @param intent
     * @return true, if the intent is a Link viewer intent
     */
    public boolean isSlinkViewIntent(final Intent intent) {
        final String action;

        // From API 23 only the MOS action matches, and below it only the older one, so an intent
        // built with the other action returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            action = ACTION_VIEW_MOS;
        }
        else {
            action = ACTION_VIEW;
        }

        // Calling equals on the constant turns a missing action into false; the intent itself must
        // not be null.
        return action.equals(intent.getAction());

    }

    /**
     * Returns a {@code Cursor} from Viewer intent
     *
     * @param intent An {@code android.content.Intent} object which created by {@link SlinkViewerUtils}
     * @return Cursor {@code android.database.Cursor} object or {@code null} if it fails
     * @see SlinkMediaSet#writeToIntent(Intent intent)
     * @see #isSlinkViewIntent(Intent)
     * @see #getSourceDeviceIdFromViewIntent(Intent)
     */
    public Cursor getCursorFromViewIntent(final Intent intent) {
        return getCursorFromViewIntent(intent, null);
    }

    /**
     * Returns a {@code Cursor} from Viewer intent
     *
     * @param intent An {@code android.content.Intent} object which created by {@link SlinkViewerUtils}
     * @param cancellationSignal A signal {@code android.os.CancellationSignal} to cancel the query.
     * @return Cursor {@code android.database.Cursor} object or {@code null} if it fails
     * @see SlinkMediaSet#writeToIntent(Intent intent)
     * @see #isSlinkViewIntent(Intent)
     * @see #getSourceDeviceIdFromViewIntent(Intent)
     */
    public Cursor getCursorFromViewIntent(final Intent intent, final CancellationSignal cancellationSignal) {
        Cursor cursor = null;
        // Without a data URI there is nothing to query, so null comes back and no provider is
        // contacted.
        if (intent.getData() == null) {
            return cursor;
        }

        // A null projection asks for all columns. Any selection, argument or sort extra that is
        // missing is passed as null.
        cursor = mContext.getContentResolver().query(
                intent.getData(),
                null,
                intent.getStringExtra(EXTRA_SELECTION),
                intent.getStringArrayExtra(EXTRA_SELECTION_ARGS),
                intent.getStringExtra(EXTRA_SORT_ORDER),
                cancellationSignal
        );

        if (cursor != null) {
            final String selectedId =
                    intent.getStringExtra(EXTRA_SELECTED_ID);
            if (selectedId != null) {
                // Looked up only when a selected id is given. This throws if the named column is
                // absent from the result.
                final int selectedIdColumn = cursor.getColumnIndexOrThrow(intent.getStringExtra(EXTRA_SELECTED_ID_COLUMN));
                if (cursor.moveToFirst()) {
                    do {
                        // A linear scan where the first match wins. A null cell never equals the
                        // id, so it is skipped.
                        if (selectedId.equals(cursor.getString(selectedIdColumn))) {
                            // The cursor comes back already positioned on the matching row.
                            return cursor;
                        }
                    } while (cursor.moveToNext());
                }
            }
            // No selected row found: start at the first row
            cursor.moveToFirst();
        }
        return cursor;
    }

    /**
     * Returns a new CursorLoader, which will execute {@link #getCursorFromViewIntent(Intent, CancellationSignal)}.
     *
     * @param intent An {@code android.content.Intent} object which created by {@link SlinkViewerUtils}
     * @return CursorLoader {@code android.content.CursorLoader} object
     * @see SlinkMediaSet#writeToIntent(Intent intent)
     * @see #isSlinkViewIntent(Intent)
     * @see #getSourceDeviceIdFromViewIntent(Intent)
     */
    public CursorLoader createCursorLoaderFromViewIntent(final Intent intent) {
        // The loader gets the application context, which the singleton also holds.
        return new SlinkViewerCursorLoader(mContext, intent);
    }

    /**
     * Returns the source device ID from Viewer intent
     *
     * @param intent An {@code android.content.Intent} object which created by {@link SlinkViewerUtils}
     * @return ID of the source device, -1 if it fails
     * @see #isSlinkViewIntent(Intent)
     * @see #EXTRA_DEVICE_ID
     */
    public long getSourceDeviceIdFromViewIntent(final Intent intent) {
        // A missing extra gives -1, the documented failure value.
        return intent.getLongExtra(EXTRA_DEVICE_ID, -1);
    }

    /**
     * Returns an Intent to connect and attach to a PCMode device.
     *
     * @param deviceId ID of the device to attach
     * @return Intent object, which is used to connect and attach to a PCMode device.
     * @see #CONNECT_ATTACH_ACTION_ID
     */
    public Intent createConnectAttachViewIntent(final long deviceId) {
        final Intent intent = new Intent(CONNECT_ATTACH_ACTION_ID);
        intent.setComponent(new ComponentName("com.sec.pcw",
                "com.bridatix.asp.ui.ContentsActivity"));
        intent.putExtra(EXTRA_DEVICE_ID, deviceId);
        // Android applies this flag only together with FLAG_ACTIVITY_NEW_TASK when the task is
        // launched.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /**
     * Create an intent to launch the registration guide activity
     *
     * @return The Intent to launch the registration guide activity
     */
    public Intent createHowToUseViewIntent() {
        final Intent intent = new Intent(HELP_TO_REGISTER);
        intent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink",
                "com.bridatix.asp.ui.common.GuideAddOthersActivity"));
        SlinkCommonUtils.getInstance(mContext).addAppIdToIntent(intent);

        return intent;
    }

    /**
     * Returns whether the application user interface is available in Samsung App Store
     *
     * @return true, if the application user interface is available
     */
    public boolean isUIAppAvailableInSamsungAppStore() {
        Bundle b = null;
        boolean available = false;

        try {

            // A method name string here must match what the provider expects; no argument or
            // extras are sent.
            b = mContext.getContentResolver()
                    .call(
                            SlinkMediaStore.CallMethods.CONTENT_URI,
                            "com.sec.samsunglink.api.SamsungLinkMediaStore.CallMethods.GetUIAppAvailabilityInSamsungAppStore.NAME",
                            null,
                            null
                    );

        } catch (IllegalArgumentException e) {
            // If the provider rejects the call, the result stays false.
            Log.e("slinklib"
                    , "::isUIAppAvailableInSamsungAppStore maybe platform is disabled");
        }

        if (b != null) {
            // A bundle without "method_result" also yields false.
            available = b.getBoolean("method_result");
        }

        return available;
    }

    /**
     * Returns an Intent to start document viewer for the file of the rowId
     *
     * @param rowId Row ID of the file
     * @return Intent object, which is used to start document viewer activity
     * @see #ACTION_START_DOCUMENT_VIEWER
     */
    public Intent createStartDocumentViewerIntent(final long rowId) {
        final Intent intent = new Intent(ACTION_START_DOCUMENT_VIEWER);
        intent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink",
                "com.bridatix.asp.ui.StartDocumentViewerActivity"));
        intent.putExtra(EXTRA_ROW_ID, rowId);
        SlinkCommonUtils.getInstance(mContext).addAppIdToIntent(intent);

        return intent;
    }

    /**
     * Returns an Intent to start document viewer for the file of SlinkMediaSet
     *
     * @param   mediaSet SlinkMediaSet object that refers the document file to pass.
     * @return  Intent object, which is used to start document viewer activity
     * @see     #ACTION_START_DOCUMENT_VIEWER
     */
    public Intent createStartFileViewerIntent(final SlinkMediaSet mediaSet) {
        final Intent intent = new Intent(ACTION_START_DOCUMENT_VIEWER);
        intent.setComponent(new ComponentName("com.samsung.android.sdk.samsunglink"
                , "com.bridatix.asp.ui.StartDocumentViewerActivity"));

        // A null media set throws here. Whatever it writes decides what the viewer opens.
        mediaSet.writeToIntent(intent);
        SlinkCommonUtils.getInstance(mContext).addAppIdToIntent(intent);

        return intent;
    }

    /**
     * This works like CursorLoader's own background load, except the query comes from a view
     * intent through getCursorFromViewIntent. That means the selected-row positioning is applied.
     */
    private static class SlinkViewerCursorLoader extends CursorLoader {

        /**
         * Registered on every loaded cursor, so a change in the provider's content forces a
         * reload.
         */
        private final Loader<Cursor>.ForceLoadContentObserver mObserver;
        private CancellationSignal mCancellationSignal;

        private final Intent mViewIntent;

        public SlinkViewerCursorLoader(final Context context, final Intent viewIntent) {
            super(context);

            mViewIntent = viewIntent;
            mObserver = new ForceLoadContentObserver();
        }

        @Override
        public Cursor loadInBackground() {
            Cursor cursor;

            // The lock guards mCancellationSignal, which cancelLoadInBackground touches from
            // another thread. Checking for cancel before creating the signal makes an early cancel
            // throw instead of starting a query.
            synchronized (this) {
                if (isLoadInBackgroundCanceled()) {
                    throw new OperationCanceledException();
                }

                mCancellationSignal = new CancellationSignal();
            }

            try {

                // getContext() is the application context passed in, so this resolves to the same
                // singleton.
                cursor = SlinkViewerUtils.getInstance(getContext()).getCursorFromViewIntent(mViewIntent, mCancellationSignal);
                if (cursor != null) {
                    // Ensure the cursor window is filled
                    cursor.getCount();
                    cursor.registerContentObserver(mObserver);
                }
            } finally {
                synchronized (this) {
                    // Cleared in finally, so a cancel arriving after the query ends, or after it
                    // throws, does nothing.
                    mCancellationSignal = null;
                }
            }
            return cursor;
        }


        @Override
        public void cancelLoadInBackground() {
            // super marks the load canceled first. Cancelling the signal then aborts a query
            // already in flight, which surfaces as OperationCanceledException from
            // loadInBackground.
            super.cancelLoadInBackground();

            synchronized (this) {
                if (mCancellationSignal != null) {
                    mCancellationSignal.cancel();
                }
            }
        }
    }

}
