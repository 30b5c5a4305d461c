/*
 * Shows the file transfer list for one mode, regular or auto-upload, chosen by the "autoUpload"
 * argument. A CursorLoader builds a FileTransferCursor that puts live sessions from the
 * FileTransferManager first (running ones first, then by start time) and archived rows from the
 * content provider after them (newest end time first). The cursor listens for transfer events so
 * that the loader reloads when a transfer changes. The CursorAdapter picks one of three row
 * layouts from the TYPE column and wires cancel, retry, remove and clear actions. Confirmed
 * dialogs come back through onDialogResult, and reloads after an action go through
 * scheduleRefresh, which merges several requests into one posted reload.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ActivityNotFoundException;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.AbstractCursor;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.filetransfer.FileTransferEvent;
import com.bridatix.asp.filetransfer.FileTransferListener;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.filetransfer.FileTransferSession;
import com.bridatix.asp.filetransfer.FileTransferTask;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.bridatix.asp.ui.hover.BackgroundHoverListener;
import com.bridatix.asp.ui.hover.EllipsisChecker;
import com.bridatix.asp.util.UiUtils;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkLaunchUtils;
import com.sec.pcw.hybrid.update.CarrierInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uses the raw LoaderCallbacks type, so onLoadFinished receives an Object and casts it. The loader
 * id R.id.loader_fileTransfer is used both to start the loader and to look it up when a refresh is
 * needed. ResultListener is how confirmed dialogs report back, keyed by the message string id that
 * was used as the request code.
 */
public class FileTransferListFragment extends Fragment implements LoaderManager.LoaderCallbacks, ResultListener {
    private static final Logger LOG = LoggerFactory.getLogger(FileTransferListFragment.class);

    /**
     * Created in onCreateView, so onLoadFinished and onLoaderReset rely on the view having been
     * created before the loader delivers anything.
     */
    private FileTransferAdapter transferAdapter;
    /**
     * Read from the arguments in onCreate. It selects the "_uiapp" button drawables, the plain
     * (non "_w") file icons and the hover color of each row header.
     */
    private boolean uiAppTheme = false;
    private View bannerView;
    /**
     * Set only when the fragment has no arguments, and then copied from
     * ASPApplication.notificationOverride. When arguments exist it stays false.
     */
    private boolean whiteIcons = false;
    /**
     * Written by updateHasTransfers and read in bindView, where it moves the tooltip away from the
     * first live row when archived rows exist.
     */
    private boolean hasArchivedTransfers = false;

    /**
     * The loader owns the cursors it delivers, which is why the new cursor is swapped in instead
     * of using changeCursor. CursorLoader closes the previous cursor after it delivers a new one,
     * and FileTransferCursor.close then also removes that cursor from the transfer manager's
     * listeners.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        final Cursor newCursor = (Cursor) data;
        this.transferAdapter.swapCursor(newCursor);
    }

    /**
     * Returns false when there are no arguments. The loader, the archive query and every row
     * action use this same value, so the rows shown and the rows deleted always belong to the same
     * mode.
     */
    private boolean isAutoUpload() {
        boolean autoUpload = false;
        if (getArguments() != null) {
            autoUpload = getArguments().getBoolean("autoUpload", false);
        }
        return autoUpload;
    }

    /**
     * Static, so it is shared by all instances. It is refreshed in each onCreate and only decides
     * whether bindView may show the tooltip.
     */
    private static String carrierCode;

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // The theme branches below are exclusive. Fragments with arguments take their theme from
        // the flag, and fragments without arguments take the white-icon choice from the
        // application.
        this.setHasOptionsMenu(true);

        if (getArguments() != null) {
            uiAppTheme = getArguments().getBoolean("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);
        } else {

            if (ASPApplication.notificationOverride) {
                whiteIcons = true;
            } else {
                whiteIcons = false;
            }
        }

        // Read before super.onCreate, so the value is already set when the first rows are bound.
        carrierCode = CarrierInfo.getCarrierCode();
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.file_transfer_list, container, false);

        // The adapter has to exist before initLoader, because initLoader can deliver an existing
        // result straight to onLoadFinished when the loader already holds data.
        transferAdapter = new FileTransferAdapter();
        final ListView listView = (ListView) rootView.findViewById(R.id.list);
        listView.setItemsCanFocus(true);
        listView.setAdapter(transferAdapter);
        // The empty view appears whenever the merged cursor has a count of zero, that is, with no
        // live sessions and no archived rows for this mode.
        listView.setEmptyView(rootView.findViewById(R.id.empty));

        bannerView = rootView.findViewById(R.id.banner);
        // The banner starts hidden, and its cancel button only hides it again.
        bannerView.setVisibility(View.GONE);
        final TextView bannerText = (TextView) rootView.findViewById(R.id.banner_msg);
        bannerText.setText(R.string.quickpanel_auto_upload_text);
        final Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                bannerView.setVisibility(View.GONE);
            }
        });
        final Button uploadButton = (Button) rootView.findViewById(R.id.download_button);
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
            }
        });

        // Runs a synchronous provider query on the calling thread so that hasArchivedTransfers is
        // set before the first rows are bound.
        updateHasTransfers();

        this.getLoaderManager().initLoader(R.id.loader_fileTransfer, null, this);

        return rootView;
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        FileTransferLoader loader = new FileTransferLoader(getActivity(), isAutoUpload());
        loader.setUpdateThrottle(TimeUnit.SECONDS.toMillis(1L));
        return loader;
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // Drops the adapter's reference before the loader closes the cursor, so the list never
        // reads a closed cursor.
        this.transferAdapter.swapCursor(null);
    }

    /**
     * Uses the same selection and sort order as the loader's archive query, but only the row count
     * is used. A null cursor counts as no archive, and the cursor is closed on both branches.
     */
    private void updateHasTransfers() {
        Cursor c = getActivity().getContentResolver().query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, "transferarchive=?", new String[]{isAutoUpload() ? "1" : "0"},
                "endTime DESC");
        if (c == null || c.getCount() == 0) {
            if (c != null) {
                c.close();
            }
            hasArchivedTransfers = false;
        } else {
            c.close();
            hasArchivedTransfers = true;
        }
    }

    /**
     * A virtual cursor. Positions below sessions.size() read from the in-memory sessions, and
     * higher positions read from the archive cursor. For example, with 3 sessions and 5 archived
     * rows the count is 8, and position 4 reads archive row 1. The constructor registers the
     * cursor as a transfer listener and close unregisters it, so every instance has to be closed.
     */
    private static final class FileTransferCursor extends AbstractCursor implements FileTransferListener {
        private final List<FileTransferSession> sessions;
        private final Cursor archiveCursor;
        private final FileTransferManager sessionManager;
        /**
         * The index of each name is the column number used in the switch statements below.
         * Archived rows are read by looking up the same name in the archive cursor. TYPE and
         * IS_FIRST_COMPLETE are always computed here, even for archived rows.
         */
        private final static String[] columnNames = new String[]{
                "_id", "uuid", "state", "createdTime",
                "endTime", "sourceDeviceId", "targetDeviceId",
                "transferSize", "firstFileName", "numFiles",
                "numFilesSkipped", "currentTransferSize", "TRANSFERRED_BYTES", "PROGRESS",
                "TYPE", "IS_FIRST_COMPLETE", "IS_DOWNLOAD", "IS_PAUSED"
        };

        public FileTransferCursor(final List<FileTransferSession> sessions, final Cursor archiveCursor, final FileTransferManager sessionManager) {
            this.sessions = sessions;
            this.archiveCursor = archiveCursor;
            this.sessionManager = sessionManager;
            this.sessionManager.addListener(this);
        }

        @Override
        public String[] getColumnNames() {
            return columnNames;
        }

        @Override
        public int getCount() {
            // Assumes archiveCursor is non-null, because the loader passes the provider result in
            // unchanged.
            return sessions.size() + archiveCursor.getCount();
        }

        @Override
        public boolean onMove(final int oldPosition, final int newPosition) {
            // Archived rows follow the in-memory sessions
            archiveCursor.moveToPosition(newPosition - sessions.size());
            // For example, with 3 sessions, newPosition 5 moves the archive to its row 2.
            // Positions inside the session range give negative archive positions and leave the
            // archive before its first row, and that return value is ignored.
            return super.onMove(oldPosition, newPosition);
        }

        @Override
        public double getDouble(final int column) {
            // getDouble, getFloat and getShort return 0 for every column. Only the int, long and
            // String getters carry data.
            return 0;
        }

        @Override
        public float getFloat(final int column) {
            return 0;
        }

        @Override
        public int getInt(final int column) {
            // A live session answers only columns 0, 9, 10 and 13 to 17, and any other column
            // throws. Column 0 is the String hashCode of the session id, so the _id of a live row
            // is derived from its id and not stored.
            final int pos = this.getPosition();
            if (pos < sessions.size()) {
                final FileTransferSession session = sessions.get(pos);
                switch (column) {
                    case 0:
                        return session.getSessionId().hashCode();
                    case 9:
                        return session.getTotalCount();
                    case 10:
                        return session.getSkippedCount();
                    case 13:
                        return session.getPercent();
                    case 14:
                        // TYPE decides the row layout in the adapter and must be 0, 1 or 2 to
                        // match getViewTypeCount. A session gets 2 when it is aborted, otherwise 1
                        // when it is stopped, otherwise 0.
                        return session.isAborted() ? 2 : session.isStopped() ? 1 : 0;
                    case 15:
                        return 0;
                    case 16:
                        return session.isDownload() ? 1 : 0;
                    case 17:
                        return session.isPaused() ? 1 : 0;
                    default:
                        throw new IllegalArgumentException("Invalid column " + column);
                }
            } else {
                switch (column) {
                    case 14:
                        // Every archived row uses layout 2, the complete layout, whatever value
                        // its state column holds.
                        return 2;
                    case 15:
                        // Only the first archived row, at position sessions.size(), is flagged.
                        // For example, with 2 live sessions, row 2 gets 1. The adapter shows the
                        // section header on that row.
                        return pos == sessions.size() ? 1 : 0;
                    default:
                        // Every other column of an archived row is read by name from the archive
                        // cursor's current row, which onMove has already positioned.
                        return CursorUtils.getInt(archiveCursor, columnNames[column]);
                }
            }
        }

        @Override
        public long getLong(final int column) {
            // A live session answers columns 0, 3, 4, 5, 6, 7, 11 and 12, and any other column
            // throws.
            final int pos = this.getPosition();
            if (pos < sessions.size()) {
                final FileTransferSession session = sessions.get(pos);
                switch (column) {
                    case 0:
                        return session.getSessionId().hashCode();
                    case 3:
                        return session.getStartTime();
                    case 4:
                        return session.getEndTime();
                    case 5: {
                        final Set<Device> devices = session.getDevices();
                        // Gives 0 when the session has no devices, -98 when it has more than one,
                        // and otherwise the single device's id. For example, two source devices
                        // give -98, which bindView shows as a multiple-source label.
                        return devices.isEmpty() ? 0 : devices.size() > 1 ? -98L : devices.iterator().next().getId();
                    }
                    case 6:
                        // A session without a target device reports 0, which bindView shows as an
                        // unknown device.
                        return session.getDevice() == null ? 0 : session.getDevice().getId();
                    case 7: {
                        final long firstValue = session.getTotalBytes();
                        final long secondValue = session.getTotalBytesSent();
                        // For a COMPLETED session the value is the smaller of the total bytes and
                        // the bytes sent. In every other status it is the total bytes. For example,
                        // total 1500 and sent 1200 gives 1200 when completed and 1500 otherwise.
                        return session.getStatus().equals(FileTransferSession.Status.COMPLETED) && firstValue > secondValue ? secondValue : firstValue;
                    }
                    case 11:
                        return session.getCurrentBytesSent();
                    case 12:
                        return session.getTotalBytesSent();
                    default:
                        throw new IllegalArgumentException("Invalid column " + column);
                }
            } else {
                // Archived rows read every long column by name, including _id, which comes from
                // the archive's own _id.
                return CursorUtils.getLong(archiveCursor, columnNames[column]);
            }
        }

        @Override
        public short getShort(final int column) {
            return 0;
        }

        @Override
        public String getString(final int column) {
            // A live session answers columns 1, 2 and 8, and any other column throws.
            final int pos = this.getPosition();
            if (pos < sessions.size()) {
                final FileTransferSession session = sessions.get(pos);
                switch (column) {
                    case 1:
                        return session.getSessionId();
                    case 2:
                        // A session that is active or not running maps to CANCELLED when aborted,
                        // otherwise ERROR when stopped, otherwise IN_PROGRESS. A session that is
                        // running but not active maps to PENDING, which bindView shows as a
                        // waiting-to-start message.
                        return (session.isActive() || !session.isRunning()) ? (session.isAborted() ? ASPMediaStore.FileTransferState.CANCELLED.toString() : session.isStopped() ? ASPMediaStore.FileTransferState.ERROR.toString() : ASPMediaStore.FileTransferState.IN_PROGRESS.toString())
                                : ASPMediaStore.FileTransferState.PENDING.toString();
                    case 8: {
                        String name = null;
                        // getLabel can throw IndexOutOfBoundsException. The fallback
                        // "Waiting.file" is the same placeholder that bindView uses when the name
                        // is null.
                        try {
                            name = session.getLabel();
                        } catch (IndexOutOfBoundsException e) {
                            LOG.error("getString FIRST_FILE_NAME IndexOutOfBoundsException", e);
                            name = "Waiting.file";
                        }
                        return name;
                    }
                    default:
                        throw new IllegalArgumentException("Invalid column " + column);
                }
            } else {
                return CursorUtils.getString(archiveCursor, columnNames[column]);
            }
        }

        @Override
        public boolean isNull(final int column) {
            return false;
        }

        @Override
        public void close() {
            // Closes the archive cursor and unregisters the listener before calling super.close,
            // releasing both resources the constructor took.
            this.archiveCursor.close();
            this.sessionManager.removeListener(this);
            super.close();
        }

        @Override
        public void onTransferEvent(final FileTransferEvent event) {
            // The event's contents are ignored. Any event marks the cursor as changed, and the
            // observer registered by the loader turns that into a reload.
            this.onChange(false);
        }
    }

    /**
     * Rebuilds the merged cursor on each load. The mode is fixed when the loader is created.
     */
    private static final class FileTransferLoader extends CursorLoader {
        private final boolean autoUpload;

        public FileTransferLoader(final Context context, final boolean autoUpload) {
            super(context);
            this.autoUpload = autoUpload;
        }

        @Override
        public Cursor loadInBackground() {
            final FileTransferManager transferManager = FileTransferManagerProvider.getInstance(getContext());
            final ArrayList<FileTransferSession> allSessions = new ArrayList<FileTransferSession>();

            // Collection holds this loader's own monitor, so two loads of the same loader never
            // interleave while building the list.
            synchronized (this) {
                for (final FileTransferTask task : transferManager.getTransfers()) {
                    // A task is kept only when its auto-upload flag equals the list's mode, so
                    // each mode sees a disjoint set of tasks.
                    if (task.isAutoUpload() == autoUpload) {
                        allSessions.add(task);
                    }
                }

                for (final FileTransferSession task : transferManager.getHandlers()) {
                    // To be listed, handlers must also be running or stopped.
                    if ((task.isRunning() || task.isStopped()) && task.isAutoUpload() == autoUpload) {
                        allSessions.add(task);
                    }
                }

                // Regular mode adds the transfer cache and auto-upload mode adds the completed
                // transfer cache. Each load copies in whatever the cache holds at that moment.
                if (!autoUpload) {
                    allSessions.addAll(transferManager.getTransferCache().snapshot().values());
                } else {
                    allSessions.addAll(transferManager.getCompletedTransferCache().snapshot().values());
                }
            }

            // Running sessions come before sessions that are not running. Within each group the
            // earlier start time comes first. For example, a stopped session started at 100
            // follows a running one started at 200, and two running sessions started at 300 and
            // 100 are ordered 100 first.
            Collections.sort(allSessions, new Comparator<FileTransferSession>() {
                @Override
                public int compare(final FileTransferSession lhs, final FileTransferSession rhs) {
                    if (lhs.isRunning()) {
                        if (!rhs.isRunning()) {
                            return -1;
                        }
                    } else if (rhs.isRunning()) {
                        return 1;
                    }
                    return Long.valueOf(lhs.getStartTime()).compareTo(rhs.getStartTime());
                }
            });

            // Runs on the loader's background thread with the same selection as
            // updateHasTransfers, so the newest-ended archived rows come first.
            final Cursor archiveCursor = getContext().getContentResolver()
                    .query(ASPMediaStore.FileTransferSessions.CONTENT_URI, null, "transferarchive=?", new String[]{autoUpload ? "1" : "0"},
                            "endTime DESC");

            // From here the cursor owns the archive cursor and closes it in its own close.
            final FileTransferCursor cursor = new FileTransferCursor(allSessions, archiveCursor, transferManager);
            // The handler posts onChange to the main looper, so the loader's onContentChanged
            // always runs on the main thread, whichever thread the transfer event came from.
            cursor.registerContentObserver(new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(final boolean selfChange) {
                    FileTransferLoader.this.onContentChanged();
                }
            });
            return cursor;
        }
    }

    @Override
    public final void onDialogResult(final int requestCode, final int resultCode, final Bundle data) {
        // requestCode is the dialog's message string id. The clear dialog and the cancel dialog
        // are told apart this way.
        if (R.string.clear_transfers_message == requestCode) {
            // Any result other than RESULT_OK leaves everything unchanged.
            if (resultCode == Activity.RESULT_OK) {
                // This path comes from an error row's clear button. It pauses the manager, empties
                // both session caches and then deletes the archived ERROR rows for the mode given
                // in the dialog extras. The refresh waits for the delete, which is identified by
                // token 20000.
                if (data != null && data.getBoolean(FROM_ERROR)) {
                    final FileTransferManager fileTransferManager = FileTransferManagerProvider.getInstance(getActivity());
                    fileTransferManager.setPaused(true);
                    fileTransferManager.getTransferCache().evictAll();
                    fileTransferManager.getCompletedTransferCache().evictAll();

                    final String[] selectionArgs = new String[]{data.getBoolean("isAutoUpload") ? "1" : "0", ASPMediaStore.FileTransferState.ERROR.toString()};
                    final AsyncQueryHandler queryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
                        @Override
                        protected void onDeleteComplete(final int token, final Object cookie, final int result) {
                            if (getLoaderManager() != null && token == 20000) {
                                Loader<Cursor> loader = getLoaderManager().getLoader(R.id.loader_fileTransfer);
                                if (loader != null) {
                                    scheduleRefresh();
                                }
                            }
                        }
                    };
                    queryHandler.startDelete(20000, null, ASPMediaStore.FileTransferSessions.CONTENT_URI, "transferarchive=? AND state=?",
                            selectionArgs);

                } else {
                    // This path comes from an in-progress row's clear button, whose dialog has
                    // null extras. It pauses the manager, evicts only the transfer cache and
                    // refreshes at once, leaving the archive untouched.
                    final FileTransferManager fileTransferManager = FileTransferManagerProvider.getInstance(getActivity());
                    fileTransferManager.setPaused(true);
                    fileTransferManager.getTransferCache().evictAll();
                    scheduleRefresh();
                }
            }
        } else if (R.string.transfer_cancel_confirm == requestCode) {
            if (resultCode == Activity.RESULT_OK) {

                // This path assumes the dialog extras are present, since the cancel button always
                // supplies sessionId. Device ids that were never put into the extras default to 0.
                final String sessionId = data.getString("sessionId");

                final Device sourceDevice = DeviceDataModel.getInstance().getDeviceById(data.getInt("sourceDeviceId", 0));
                final Device targetDevice = DeviceDataModel.getInstance().getDeviceById(data.getInt("targetDeviceId", 0));


                // The remote session deletes run on a new thread, away from the caller. Each
                // device has its own try block, so a failure on the source still lets the target
                // delete run. Only devices that are not local and have the SLINK transport type
                // are contacted.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (sourceDevice != null && !sourceDevice.isLocal()
                                    && sourceDevice.hasTransportType(SlinkDeviceTransportType.SLINK)) {
                                NtsUtils.getInstance().delete(sourceDevice, "api/pCloud/transfer/upload/sessions/" + sessionId);
                            }
                        } catch (Exception e) {
                        }

                        try {
                            if (targetDevice != null && !targetDevice.isLocal()
                                    && targetDevice.hasTransportType(SlinkDeviceTransportType.SLINK)) {
                                NtsUtils.getInstance().delete(targetDevice, "api/pCloud/transfer/upload/sessions/" + sessionId);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();

                // The local cancel broadcast and the refresh do not wait for the remote deletes on
                // the thread above.
                final Intent broadcastIntent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.CANCELED");
                broadcastIntent.putExtra("sessionId", sessionId);
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(broadcastIntent);

                scheduleRefresh();

            }
        }
    }

    /**
     * Non-null only while a refresh is posted and has not yet run. It is used as the pending flag
     * for scheduleRefresh.
     */
    private Handler refreshHandler = null;

    /**
     * When a refresh is already pending this returns without posting again. Otherwise it posts one
     * runnable that calls onContentChanged on the loader and then clears the flag. For example,
     * three deletes that complete before the post runs cause a single reload.
     */
    private synchronized void scheduleRefresh() {
        if (refreshHandler == null) {
            refreshHandler = new Handler(Looper.getMainLooper());
            if (refreshHandler != null) {
                refreshHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (getLoaderManager() != null) {
                            Loader<Cursor> loader = getLoaderManager().getLoader(R.id.loader_fileTransfer);
                            if (loader != null) {
                                loader.onContentChanged();
                            }
                        }
                        refreshHandler = null;
                    }
                });
            }
        }
    }

    /**
     * Flags 0 means the adapter registers no content observer and never requeries. All updates
     * arrive through the loader's swapCursor calls.
     */
    private final class FileTransferAdapter extends CursorAdapter {
        public FileTransferAdapter() {
            // The adapter is built in onCreateView, where getActivity is already available for the
            // context.
            super(FileTransferListFragment.this.getActivity(), null, 0);
        }

        @Override
        public Cursor swapCursor(final Cursor newCursor) {
            // The old cursor is returned without being closed, because the loader closes it.
            final Cursor oldCursor = super.swapCursor(newCursor);

            // The options menu is rebuilt whenever the list data changes. The activity check
            // covers swaps that happen after the fragment has been detached.
            if (FileTransferListFragment.this.getActivity() != null) {
                FileTransferListFragment.this.getActivity().invalidateOptionsMenu();
            }

            return oldCursor;
        }

        @Override
        public View newView(final Context context, final Cursor cursor, final ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            View result = null;

            // View type 0 uses the in-progress layout, 1 the error layout and 2 the complete
            // layout. A type outside 0 to 2 leaves the result null.
            switch (this.getItemViewType(cursor.getPosition())) {
                case 0:
                    result = inflater.inflate(R.layout.file_transfer_list_item, parent, false);
                    break;
                case 1:
                    result = inflater.inflate(R.layout.file_transfer_list_item_error, parent, false);
                    break;
                case 2:
                    result = inflater.inflate(R.layout.file_transfer_list_item_complete, parent, false);
                    break;
            }

            return result;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(final int position) {
            // Moves the shared cursor as a side effect. newView and bindView pass the cursor's own
            // position, so the cursor ends up where they expect it.
            this.getCursor().moveToPosition(position);
            return CursorUtils.getInt(this.getCursor(), "TYPE");
        }

        @Override
        public boolean isEnabled(final int position) {
            // No row can be selected as a list item. Clicks reach only the buttons and headers
            // inside each row, which setItemsCanFocus allows.
            return false;
        }

        @Override
        public void bindView(final View view, final Context context, final Cursor cursor) {

            final DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
            final ASPApplication aspApp = ServiceRegistry.getService(ASPApplication.class);

            // The view was inflated for this same type, so each branch of the switch below finds
            // the views of its own layout.
            final int itemViewType = this.getItemViewType(cursor.getPosition());
            final String sessionId = CursorUtils.getString(cursor, "uuid");
            final boolean isAutoUpload = isAutoUpload();
            final View header = view.findViewById(R.id.header_content);
            final TextView title = (TextView) view.findViewById(R.id.title);
            final TextView statusTextView = (TextView) view.findViewById(R.id.transfer_status);
            final TextView sourceTextView = (TextView) view.findViewById(R.id.transfer_source);
            final TextView destTextView = (TextView) view.findViewById(R.id.transfer_destination);
            final TextView sizeTextView = (TextView) view.findViewById(R.id.transfer_size);
            final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.transfer_progress);
            final ImageView transferButtonImageView = (ImageView) view.findViewById(R.id.transfer_button);
            final ImageView fileTypeImageView = (ImageView) view.findViewById(R.id.transfer_icon);
            final View transfer_removeButton = view.findViewById(R.id.transfer_removeButton);

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                header.setBackgroundResource(R.drawable.transfer_lollipop_list_selector);
            }

            // Source
            String sourceName = null;
            // A device found in the model gives its display name, -98 gives the multiple-source
            // label, and any other id (including 0) gives the unknown label.
            final long sourceDeviceId = CursorUtils.getLong(cursor, "sourceDeviceId");
            final Device sourceDevice = deviceDataModel.getDeviceById((int) sourceDeviceId);
            if (sourceDevice != null) {
                sourceName = sourceDevice.getDisplayName();
            } else if (sourceDeviceId == -98L) {
                sourceName = getResources().getString(R.string.multiple_source_selection);
            } else {
                sourceName = getResources().getString(R.string.setting_unknown);
            }
            // The text is measured before layout. The width is stored as the layout's tag so the
            // layout listener can compare it with the space that is actually available.
            int sourceCursorWidth = (int) sourceTextView.getPaint().measureText(sourceName);
            sourceTextView.setText(sourceName);

            LinearLayout innerLayout = (LinearLayout) view.findViewById(R.id.transfer_source_destination_layout);
            innerLayout.setTag(sourceCursorWidth);
            final LinearLayout addOnLayoutChange = innerLayout;

            // Fit the source name into half of the width left beside the arrow
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                addOnLayoutChange.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right,
                                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        TextView sourceTextView = (TextView) addOnLayoutChange.findViewById(R.id.transfer_source);
                        // The tag works as a one-shot flag. The listener returns at once when the
                        // tag is null and clears it after use, so the width is applied once after
                        // each bind.
                        if (addOnLayoutChange.getTag() == null) {
                            return;
                        }
                        int sourceCursorWidth = (Integer) addOnLayoutChange.getTag();

                        addOnLayoutChange.setTag(null);

                        ImageView imageView = (ImageView) addOnLayoutChange.findViewById(R.id.transfer_arrow);
                        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                        int imageViewWidth = imageView.getWidth();
                        int leftMargin = params.leftMargin;
                        int rightMargin = params.rightMargin;

                        int layoutWidth = right - left;
                        // For example, a layout 600 wide with a 40-wide arrow and margins of 10
                        // and 10 gives (600 - 40 - 20) / 2 = 270. A source measured at 300 is
                        // limited to 270, and one measured at 200 keeps 200.
                        int halfOfLayoutWidth = (layoutWidth - imageViewWidth - leftMargin - rightMargin) / 2;

                        if (sourceCursorWidth > halfOfLayoutWidth) {
                            sourceTextView.setWidth(halfOfLayoutWidth);
                            sourceTextView.setMaxWidth(halfOfLayoutWidth);
                        } else {
                            sourceTextView.setWidth(sourceCursorWidth);
                            sourceTextView.setMaxWidth(sourceCursorWidth);
                        }
                    }
                });
            } else {
                WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                Display display = windowManager.getDefaultDisplay();
                // On older platforms the source is capped at a third of the display width. For
                // example, a width of 1080 gives 360.
                int width = display.getWidth();
                sourceTextView.setMaxWidth(width / 3);
            }

            // Basic fields which can be displayed for all states
            String fileName = CursorUtils.getString(cursor, "firstFileName");
            if (fileName == null) {
                // Uses the same placeholder as FileTransferCursor uses when a live session's label
                // throws.
                fileName = "Waiting.file";
            }
            final int numFiles = CursorUtils.getInt(cursor, "numFiles");

            String firstFileName = fileName;
            title.setText(UiUtils.getTransferTitle(firstFileName, numFiles));
            title.setSelected(true);

            final long targetDeviceId = CursorUtils.getLong(cursor, "targetDeviceId");
            final Device targetDevice = deviceDataModel.getDeviceById((int) targetDeviceId);
            String targetName = null;
            // The target uses getName, while the source above uses getDisplayName.
            if (targetDevice != null) {
                targetName = targetDevice.getName();
            } else {
                targetName = getResources().getString(R.string.setting_unknown);
            }
            sourceTextView.setText(sourceName);
            destTextView.setText(targetName);

            String mimeType = FileTypeHelper.getMimeTypeForFile(fileName, "FILE");
            // Lowercasing with Locale.US keeps the substring checks independent of the device
            // locale. The checks run in the order image, video, audio, document, file. The numeric
            // result is later passed as the file type of the launch intent on completed rows.
            mimeType = mimeType.toLowerCase(Locale.US);
            long result = 0;
            if (StringUtils.contains(mimeType, "image")) {
                // The plain icon is used when uiAppTheme or whiteIcons is set, and the "_w"
                // variant otherwise. The same rule holds for every branch of this chain.
                if (uiAppTheme || whiteIcons) {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_photo);
                } else {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_photo_w);
                }
                result = 1;
            } else if (StringUtils.contains(mimeType, "video")) {
                if (uiAppTheme || whiteIcons) {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_video);
                } else {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_video_w);
                }
                result = 3;
            } else if (StringUtils.contains(mimeType, "audio")) {
                if (uiAppTheme || whiteIcons) {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_music);
                } else {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_music_w);
                }
                result = 2;
            } else if (FileTypeHelper.isAspDocument(fileName)) {
                if (uiAppTheme || whiteIcons) {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_doc);
                } else {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_doc_w);
                }
                result = 4;
            } else {
                if (uiAppTheme || whiteIcons) {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_file);
                } else {
                    fileTypeImageView.setBackgroundResource(R.drawable.trans_icon_file_w);
                }
                result = 5;
            }

            final long fileType = result;

            // Holds the "closed_tooltip" flag, which makes a dismissed tooltip stay hidden on
            // every later bind.
            final SharedPreferences prefs = context.getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
            // The tooltip can appear only when carrierCode matches one of the five listed codes,
            // ignoring case. For every other code it is always hidden.
            if (!StringUtils.equalsIgnoreCase("ATT", carrierCode) && !StringUtils.equalsIgnoreCase("TMB", carrierCode)
                    && !StringUtils.equalsIgnoreCase("VZW", carrierCode) && !StringUtils.equalsIgnoreCase("SPR", carrierCode)
                    && !StringUtils.equalsIgnoreCase("USC", carrierCode)) {
                view.findViewById(R.id.tooltip).setVisibility(View.GONE);
            } else {

                final boolean closed_tooltip = prefs.getBoolean("closed_tooltip", false);

                // The candidate rows are row 0 when it is in progress or in error, and the first
                // archived row. Both are excluded once the tooltip has been dismissed.
                if (((((itemViewType == 0) || (itemViewType == 1)) && (cursor.getPosition() == 0)) || ((itemViewType == 2) && (CursorUtils.getInt(cursor, "IS_FIRST_COMPLETE") == 1)))
                        && !closed_tooltip) {
                    updateHasTransfers();
                    // This keeps the tooltip off the first live row when an archive exists. For
                    // example, one running session plus archived rows hides it on row 0 and shows
                    // it on row 1, the first archived row.
                    if (hasArchivedTransfers && ((itemViewType == 0) || (itemViewType == 1)) && (cursor.getPosition() == 0)) {
                        view.findViewById(R.id.tooltip).setVisibility(View.GONE);
                    } else {
                        view.findViewById(R.id.tooltip).setVisibility(View.VISIBLE);
                        final Button closeTooltip = (Button) view.findViewById(R.id.cancel_button);
                        closeTooltip.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                view.findViewById(R.id.tooltip).setVisibility(View.GONE);
                                final SharedPreferences.Editor editor = prefs.edit();
                                editor.putBoolean("closed_tooltip", true);
                                // commit writes the dismissal at once, so a later bind already
                                // sees closed_tooltip as true.
                                editor.commit();
                            }
                        });
                    }
                } else {
                    view.findViewById(R.id.tooltip).setVisibility(View.GONE);
                }
            }

            switch (itemViewType) {
                case 0: { // TYPE_IN_PROGRESS
                    // Live rows start at position 0, so only row 0 of the in-progress and error
                    // layouts shows the section header.
                    if (cursor.getPosition() == 0) {
                        view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.header).setVisibility(View.GONE);
                    }
                    if (progressBar != null) {
                        progressBar.setProgress(CursorUtils.getInt(cursor, "PROGRESS"));
                    }
                    final String state = CursorUtils.getString(cursor, "state");
                    boolean wasPaused = false;
                    // A PENDING state shows the start message. Every other state shows the
                    // in-progress message.
                    if (state.equals(ASPMediaStore.FileTransferState.PENDING.toString())) {
                        wasPaused = true;
                    } else {
                        CursorUtils.getInt(cursor, "IS_PAUSED");
                    }
                    if (wasPaused) {
                        statusTextView.setText(aspApp.getString(R.string.trans_start_msg));
                    } else {
                        statusTextView.setText(aspApp.getString(R.string.status_in_progress));
                    }
                    // Shows bytes sent over total bytes. For a live session these come from
                    // getTotalBytesSent and column 7, giving for example "1.2 MB/3 MB".
                    String totalSize = UiUtils.formatFileSize(context, CursorUtils.getLong(cursor, "transferSize"));
                    String arg = UiUtils.formatFileSize(context, CursorUtils.getLong(cursor, "TRANSFERRED_BYTES"));
                    totalSize = String.format("%s/%s", arg, totalSize);
                    if (sizeTextView != null) {
                        sizeTextView.setText(totalSize);
                    }

                    if (uiAppTheme) {
                        transferButtonImageView.setImageResource(R.drawable.transfer_cancel_selector_uiapp);
                    } else {
                        if (whiteIcons) {
                            transferButtonImageView.setImageResource(R.drawable.transfer_cancel_selector_white);
                        } else {
                            transferButtonImageView.setImageResource(R.drawable.transfer_cancel_selector);
                        }
                    }
                    // Opens the cancel confirmation. The extras carry the session id, plus each
                    // device id when that device is known. A confirmed result returns to
                    // onDialogResult with request code transfer_cancel_confirm.
                    transferButtonImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View view) {
                            final BasicDialogBuilder dialogBuilder = new BasicDialogBuilder();
                            dialogBuilder.setTitleId(R.string.common_popup_notification);
                            dialogBuilder.setMessageId(R.string.transfer_cancel_confirm);
                            dialogBuilder.setPositiveButtonId(R.string.common_popup_yes);
                            dialogBuilder.setNegativeButtonId(R.string.common_popup_no);
                            final Bundle extras = new Bundle();
                            extras.putString("sessionId", sessionId);
                            if (sourceDevice != null) {
                                extras.putInt("sourceDeviceId", sourceDevice.getId());
                            }
                            if (targetDevice != null) {
                                extras.putInt("targetDeviceId", targetDevice.getId());
                            }
                            dialogBuilder.showForResultWithExtras(FileTransferListFragment.this, R.string.transfer_cancel_confirm, String.valueOf(R.string.transfer_cancel_confirm),
                                    extras);
                        }
                    });

                    // The clear dialog from this row passes null extras, so onDialogResult takes
                    // its branch that only empties the transfer cache.
                    transfer_removeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            final BasicDialogBuilder dialogBuilder = new BasicDialogBuilder();
                            dialogBuilder.setTitleId(R.string.common_popup_notification);
                            dialogBuilder.setMessageId(R.string.clear_transfers_message);
                            dialogBuilder.setPositiveButtonId(R.string.common_popup_confirm);
                            dialogBuilder.setNegativeButtonId(R.string.common_popup_cancel);

                            dialogBuilder.showForResultWithExtras(FileTransferListFragment.this, R.string.clear_transfers_message, String.valueOf(R.string.clear_transfers_message),
                                    null);

                        }
                    });

                    break;
                }
                case 1: { // TYPE_ERROR
                    if (cursor.getPosition() == 0) {
                        view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.header).setVisibility(View.GONE);
                    }

                    // Today's end times are shown as a time of day and older ones as a date,
                    // filled into the status_error format.
                    final Long endTime = CursorUtils.getLong(cursor, "endTime");
                    final java.util.Date date = new java.util.Date(endTime);
                    final String error;
                    if (DateUtils.isToday(endTime)) {
                        final String format = DateFormat.getTimeFormat(context).format(date);
                        error = String.format(aspApp.getString(R.string.status_error), format);
                    } else {
                        final String format = DateFormat.getDateFormat(context).format(date);
                        error = String.format(aspApp.getString(R.string.status_error), format);
                    }
                    statusTextView.setText(error);

                    if (uiAppTheme) {
                        transferButtonImageView.setImageResource(R.drawable.transfer_retry_selector_uiapp);
                    } else {
                        if (whiteIcons) {
                            transferButtonImageView.setImageResource(R.drawable.transfer_retry_selector_white);
                        } else {
                            transferButtonImageView.setImageResource(R.drawable.transfer_retry_selector);
                        }
                    }
                    transferButtonImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Every check shows a dialog and stops at the first failure. Devices
                            // are looked up again by id because the devices captured at bind time
                            // may no longer match the model. The target is checked before the
                            // source, each for registration and then for being online.
                            if (targetDevice == null || sourceDevice == null) {
                                LOG.debug("targetDevice == null || sourceDevice == null");
                                BasicDialogs.show(FileTransferListFragment.this.getFragmentManager(), R.string.unable_to_send_file_device_deregistered);
                                return;
                            }

                            final Device freshTargetDevice = DeviceDataModel.getInstance().getDeviceById(targetDevice.getId());
                            if ((freshTargetDevice == null) || freshTargetDevice.hasTransportType(SlinkDeviceTransportType.UNREGISTERED)) {
                                BasicDialogs.show(FileTransferListFragment.this.getFragmentManager(), R.string.unable_to_send_file_device_deregistered);
                                return;
                            }

                            if (freshTargetDevice.isOnline() == false) {
                                BasicDialogs.show(FileTransferListFragment.this.getFragmentManager(), R.string.main_noti_try_again);
                                return;
                            }

                            final Device freshSourceDevice = DeviceDataModel.getInstance().getDeviceById(sourceDevice.getId());
                            if ((freshSourceDevice == null) || freshSourceDevice.hasTransportType(SlinkDeviceTransportType.UNREGISTERED)) {
                                BasicDialogs.show(FileTransferListFragment.this.getFragmentManager(), R.string.unable_to_send_file_device_deregistered);
                                return;
                            }

                            if (freshSourceDevice.isOnline() == false) {
                                BasicDialogs.show(FileTransferListFragment.this.getFragmentManager(), R.string.main_noti_try_again);
                                return;
                            }

                            // The retry request goes out as a local broadcast carrying the session
                            // id, with the auto-upload flag only in that mode, followed by a
                            // refresh.
                            final Intent intent = new Intent("com.bridatix.asp.filetransfer.FileTransferManager.RETRY");
                            intent.putExtra("sessionId", sessionId);
                            if (isAutoUpload) {
                                intent.putExtra("isAutoUpload", true);
                            }
                            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            final Loader<Cursor> loader = getLoaderManager().getLoader(R.id.loader_fileTransfer);
                            if (loader != null) {
                                scheduleRefresh();
                            }
                        }
                    });

                    transfer_removeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            final BasicDialogBuilder dialogBuilder = new BasicDialogBuilder();
                            dialogBuilder.setTitleId(R.string.common_popup_notification);
                            dialogBuilder.setMessageId(R.string.clear_transfers_message);
                            dialogBuilder.setPositiveButtonId(R.string.common_popup_confirm);
                            dialogBuilder.setNegativeButtonId(R.string.common_popup_cancel);

                            // The Intent is only used to build a Bundle. FROM_ERROR sends
                            // onDialogResult down its branch that deletes the archived ERROR rows
                            // for this mode.
                            Intent data = new Intent();
                            data.putExtra(FROM_ERROR, true);
                            if (isAutoUpload) {
                                data.putExtra("isAutoUpload", true);
                            }
                            dialogBuilder.showForResultWithExtras(FileTransferListFragment.this, R.string.clear_transfers_message, String.valueOf(R.string.clear_transfers_message),
                                    data.getExtras());

                        }
                    });
                    String transferSize = UiUtils.formatFileSize(context, CursorUtils.getLong(cursor, "transferSize"));
                    // Error rows show the bytes of the current transfer (column 11 for live
                    // sessions) over the total.
                    String arg = UiUtils.formatFileSize(context, CursorUtils.getLong(cursor, "currentTransferSize"));
                    transferSize = String.format("%s/%s", arg, transferSize);
                    if (sizeTextView != null) {
                        sizeTextView.setText(transferSize);
                    }
                    break;
                }
                case 2: { // TYPE_COMPLETE
                    // Live sessions that were aborted also use this layout, and their state column
                    // reads CANCELLED.
                    final ASPMediaStore.FileTransferState state = ASPMediaStore.FileTransferState.fromCursor(cursor);

                    final long theFileType = fileType;
                    header.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Only COMPLETE rows react to a header click. The target must exist,
                            // be online and not be unregistered. The activity finishes in the
                            // finally block, so it closes even when no activity handles the launch
                            // intent.
                            if (state == ASPMediaStore.FileTransferState.COMPLETE) {

                                if ((targetDevice == null) || (targetDevice.isOnline() == false)
                                        || targetDevice.hasTransportType(SlinkDeviceTransportType.UNREGISTERED)) {
                                    BasicDialogs.show(FileTransferListFragment.this.getFragmentManager(), R.string.send_connect_detail);
                                    return;
                                }

                                if (DeviceDataModel.getInstance().getDeviceByName(targetDevice.getEimei()) != null) {
                                    final Intent intent = SlinkLaunchUtils.createLaunchToDeviceIntent(targetDevice.getId(), theFileType);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException e) {
                                        LOG.debug("Activity not found when attempting to launch to device with intent {}", intent);
                                    } finally {
                                        getActivity().finish();
                                    }
                                }
                            }
                        }
                    });
                    // Only the first archived row, flagged by the cursor, shows the completed
                    // section header.
                    if (CursorUtils.getInt(cursor, "IS_FIRST_COMPLETE") == 1) {
                        view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                    } else {
                        view.findViewById(R.id.header).setVisibility(View.GONE);
                    }

                    if (uiAppTheme) {
                        transferButtonImageView.setImageResource(R.drawable.transfer_remove_selector_uiapp);
                    } else {
                        if (whiteIcons) {
                            transferButtonImageView.setImageResource(R.drawable.transfer_remove_selector_white);
                        } else {
                            transferButtonImageView.setImageResource(R.drawable.transfer_remove_selector);
                        }
                    }
                    transferButtonImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Deletes only this row's archived entry, matched by mode and uuid.
                            // The token is the drawable id, and onDeleteComplete checks for that
                            // same value before refreshing.
                            final String[] selectionArgs = new String[]{isAutoUpload ? "1" : "0", sessionId};
                            final AsyncQueryHandler queryHandler = new AsyncQueryHandler(v.getContext().getContentResolver()) {
                                @Override
                                protected void onDeleteComplete(final int token, final Object cookie, final int result) {
                                    if (getLoaderManager() != null && token == R.drawable.transfer_remove_selector) {
                                        Loader<Cursor> loader = getLoaderManager().getLoader(R.id.loader_fileTransfer);
                                        if (loader != null) {
                                            scheduleRefresh();
                                        }
                                    }
                                }
                            };
                            queryHandler.startDelete(R.drawable.transfer_remove_selector, null, ASPMediaStore.FileTransferSessions.CONTENT_URI,
                                    "transferarchive=? AND uuid=?", selectionArgs);
                        }
                    });

                    transfer_removeButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            if (transferAdapter != null) {
                                // Clears every archived CANCELLED or COMPLETE row of this mode in
                                // one delete, identified by token 10000.
                                final String[] selectionArgs = new String[]{isAutoUpload ? "1" : "0",
                                        ASPMediaStore.FileTransferState.CANCELLED.toString(), ASPMediaStore.FileTransferState.COMPLETE.toString()};

                                final AsyncQueryHandler queryHandler = new AsyncQueryHandler(v.getContext().getContentResolver()) {
                                    @Override
                                    protected void onDeleteComplete(final int token, final Object cookie, final int result) {

                                        if (getLoaderManager() != null && token == 10000) {
                                            Loader<Cursor> loader = getLoaderManager().getLoader(R.id.loader_fileTransfer);
                                            if (loader != null) {
                                                scheduleRefresh();
                                            }
                                        }
                                    }
                                };
                                queryHandler.startDelete(10000, null, ASPMediaStore.FileTransferSessions.CONTENT_URI,
                                        "transferarchive=? AND state IN (?,?)", selectionArgs);
                            }
                        }
                    });

                    String completeStatus;

                    final Long endTime = CursorUtils.getLong(cursor, "endTime");
                    final java.util.Date date = new java.util.Date(endTime);
                    String timeString = null;
                    if (DateUtils.isToday(endTime)) {
                        timeString = DateFormat.getTimeFormat(context).format(date);
                    } else {
                        timeString = DateFormat.getDateFormat(context).format(date);
                    }

                    final int statusResId;
                    boolean cancelled = false;
                    int numFilesSkipped;
                    // A COMPLETE row whose skipped count equals its file count shows the skipped
                    // status, and any other COMPLETE row shows the completed-at message. CANCELLED
                    // shows the cancel message with a skipped count of 0. Any other state throws,
                    // so rows in the complete layout must be COMPLETE or CANCELLED.
                    switch (state) {
                        case COMPLETE:
                            numFilesSkipped = CursorUtils.getInt(cursor, "numFilesSkipped");
                            if (numFilesSkipped == numFiles) {
                                statusResId = R.string.status_skipped;
                            } else {
                                statusResId = R.string.file_transfer_completed_at_date;
                            }
                            break;
                        case CANCELLED:
                            cancelled = true;
                            statusResId = R.string.quickpanel_transfer_cancel;
                            numFilesSkipped = 0;
                            break;
                        default:
                            throw new IllegalStateException("Complete tasks should not be in state " + state);
                    }

                    if (timeString != null) {
                        completeStatus = String.format(aspApp.getString(statusResId), timeString);
                        statusTextView.setText(completeStatus);
                    }

                    long transferSize = CursorUtils.getLong(cursor, "transferSize");
                    long compeletedSize = CursorUtils.getLong(cursor, "currentTransferSize");
                    // A completed size of 0 on a row that was not cancelled shows the full size.
                    // For example, with a total of 1500 it becomes 1500/1500.
                    if (compeletedSize == 0 && !cancelled) {
                        compeletedSize = transferSize;
                    }
                    // For a COMPLETE row with a total of 1500 and 1200 completed, the total drops
                    // to 1200. If 1600 were completed against 1500, the completed size is clamped
                    // to 1500 only for a target with the SPC physical type.
                    if ((state == ASPMediaStore.FileTransferState.COMPLETE) && (transferSize > compeletedSize)) {
                        transferSize = compeletedSize;
                    } else if (state == ASPMediaStore.FileTransferState.COMPLETE && (transferSize < compeletedSize)) {
                        if (targetDevice != null && targetDevice.hasPhysicalType(SlinkDevicePhysicalType.SPC)) {
                            compeletedSize = transferSize;
                        }
                    }

                    String totalSize = UiUtils.formatFileSize(context, transferSize);
                    String arg = UiUtils.formatFileSize(context, compeletedSize);

                    // When every file was skipped, show the completed size on both sides
                    if (numFilesSkipped == numFiles) {
                        // For a CANCELLED row numFilesSkipped is 0, so this applies only when the
                        // row also lists 0 files.
                        totalSize = arg;
                    }

                    totalSize = String.format("%s/%s", arg, totalSize);

                    if (sizeTextView != null) {
                        sizeTextView.setText(totalSize);
                    }
                    break;
                }
            }

            // The hover background goes on the header and checks the title for ellipsis. The last
            // argument is the literal color value when uiAppTheme is set, and otherwise the
            // framework's transparent color resource id.
            header.setOnHoverListener(new BackgroundHoverListener(getActivity(), new EllipsisChecker(title)
                    , uiAppTheme ? 0x59d0dcff : android.R.color.transparent));
        }
    }

    /**
     * The extras key that tells onDialogResult the clear dialog was opened from an error row. It
     * is set only by the error layout's clear button.
     */
    private static final String FROM_ERROR = "FROM_ERROR";
}
