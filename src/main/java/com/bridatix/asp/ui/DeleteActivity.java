/*
 * Asks the user to confirm deleting the media set named by the launching intent, then deletes it
 * on a background thread behind a progress dialog and reports the outcome through setResult and
 * finish. The confirmation dialog is shown once on first window focus; a positive answer in
 * onDialogResult shows DeleteProgressDialogFragment, which creates a DeleteTaskFragment to run the
 * deletion. Its AsyncTask deletes either through a file provider, for file-list URIs, or through a
 * media-type-specific load task. The listener callbacks store counts in the task fragment and
 * notify the watcher, and the dialog fragment's onTaskCompleted reads those fields to update the
 * progress bar or choose the result dialog.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.filebrowser.FileProviderFactory;
import com.bridatix.asp.media.AudioMediaLoadTask;
import com.bridatix.asp.media.DeviceMediaLoadTask;
import com.bridatix.asp.media.DocumentMediaLoadTask;
import com.bridatix.asp.media.ImageMediaLoadTask;
import com.bridatix.asp.media.ProgressListener;
import com.bridatix.asp.media.VideoMediaLoadTask;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.bridatix.asp.util.MediaSetQuery;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore.FileBrowser.FileList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteActivity extends Activity implements ResultListener {
    private static final Logger logger = LoggerFactory.getLogger(DeleteActivity.class);

    /**
     * Holds the state of one delete run, written by the listener callbacks on the background
     * thread and read by DeleteProgressDialogFragment.onTaskCompleted.
     */
    public static class DeleteTaskFragment extends AsyncTaskFragment implements
            ProgressListener {

        /**
         * Display name of the first row in a file-list delete; stays null on the media path and on
         * an empty set, which onTaskCompleted treats as an unknown result.
         */
        private String fileName;

        /**
         * Items handled so far, as last reported through onProgress; drives the progress bar.
         */
        private int processedCount;

        /**
         * Holds the progress total while running (from onProgress) and the final deleted count
         * once onStart has been called.
         */
        private int deletedCount;

        /**
         * Number of items the run set out to delete, set through onFinished; compared with
         * deletedCount to tell full, partial or no deletion.
         */
        private int fileCount;

        /**
         * Set only by onStart, which here marks the end of the delete rather than its beginning.
         */
        private boolean finished;

        private boolean cancelled;

        /**
         * Stays null on the file-list path, so onTaskCompleted can only attach a delete list when
         * the media path ran.
         */
        private DeviceMediaLoadTask deleteTask;

        public final DeviceMediaLoadTask getDeleteTask() {
            return deleteTask;
        }

        @Override
        protected final AsyncTask<Bundle, ?, ?> createTask() {
            // The cast requires this fragment to be attached to a DeleteActivity; the intent and
            // application context are read here, before the task reaches its background thread.
            final DeleteActivity activity = (DeleteActivity) getActivity();
            final Context context = activity.getApplicationContext();
            final SlinkMediaSet mediaSet = SlinkMediaSet.createFromIntent(activity.getIntent());
            return new AsyncTask<Bundle, Object, Object>() {
                @Override
                protected Object doInBackground(Bundle... params) {
                    return doDelete();
                }

                private Void doDelete() {
                    final MediaSetQuery mediaSetQueryUtil = new MediaSetQuery();
                    // Only media sets with a link URI are handled; any other set only logs an
                    // error and no listener callback fires.
                    if (mediaSet != null && mediaSet.isSlinkUri()) {
                        if (FileList.isFileListUri(mediaSet.getUri())) {
                            logger.debug("Starting file browser delete task.");
                            long deviceId = FileList.getDeviceIdFromUri(mediaSet
                                    .getUri());
                            Device device = DeviceDataModel.getInstance()
                                    .getDeviceById(deviceId);
                            ASPFileProvider provider = FileProviderFactory
                                    .createProvider(context, device);
                            // One-element arrays let the anonymous cursor callback assign values
                            // that the enclosing method reads afterwards.
                            final String[] fileNames = new String[1];
                            final List<String> documentIds = new ArrayList<String>();
                            mediaSetQueryUtil.forEachRow(context
                                    .getContentResolver(), mediaSet, new String[]{
                                    "document_id", "_display_name"
                            }, new MediaSetQuery.CursorCallback() {
                                @Override
                                public boolean onCursor(Cursor c) {
                                    // Column indexes follow the projection order: 0 is
                                    // document_id, 1 is _display_name. Only the first row's name
                                    // is kept, for the "nothing deleted" message.
                                    documentIds.add(c.getString(0));
                                    if (fileNames[0] == null) {
                                        fileNames[0] = c
                                                .getString(1);
                                    }
                                    return true;
                                }
                            });
                            final String[] docIds = documentIds
                                    .toArray(new String[documentIds.size()]);
                            // The name and total are reported before deleting, so onTaskCompleted
                            // can later compare them with the count the provider returns.
                            onFinished(fileNames[0], docIds.length);
                            // Reporting 0 of N sets the progress bar's maximum to N before any
                            // file is removed.
                            onProgress(0, docIds.length);

                            ASPFileSortType sortType = ASPFileSortType
                                    .getSortTypeFromCursorSortOrder(mediaSet
                                            .getSortOrder());
                            // A sort order that does not map to a known sort type falls back to
                            // the default, so deleteFiles always receives a sort type.
                            if (sortType == null) {
                                sortType = ASPFileSortType.getDefaultSortType();
                            }

                            try {
                                // The provider's return value becomes the final deleted count.
                                // With 3 document ids, a return of 3 leads to RESULT_OK, 1 leads
                                // to the unknown-result dialog, and 0 leads to the named "not
                                // deleted" message.
                                int deleteCount = provider
                                        .deleteFiles(FileList.getDirectoryIdFromUri(mediaSet.getUri()),
                                                sortType, docIds);
                                onStart(deleteCount);
                            } catch (InterruptedException e) {
                                // An interrupted or failed provider call still ends the run
                                // through onStart, reported as zero files deleted.
                                onStart(0);
                            } catch (IOException e) {
                                onStart(0);
                            }

                        } else {
                            logger.debug("Starting media delete task");

                            // The whole set is taken to share one media type: the callback stores
                            // the first row's type and returns false to end the iteration.
                            final Integer[] mediaType = new Integer[1];
                            mediaSetQueryUtil.forEachRow(context
                                    .getContentResolver(), mediaSet, new String[]{
                                    "media_type"
                            }, new MediaSetQuery.CursorCallback() {
                                @Override
                                public boolean onCursor(Cursor c) {
                                    mediaType[0] = c.getInt(0);
                                    return false;
                                }
                            });

                            // An empty set reports a null name and a total of 1, then 0 deleted.
                            // In onTaskCompleted this skips the named message (name is null) and
                            // shows the unknown-result dialog.
                            if (mediaType[0] == null) {
                                logger.warn("empty mediaSet");
                                onFinished(null, 1);
                                onStart(0);
                            } else {
                                switch (mediaType[0]) {
                                    case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                                        deleteTask = new AudioMediaLoadTask();
                                        break;
                                    case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                        deleteTask = new ImageMediaLoadTask();
                                        break;
                                    case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                        deleteTask = new VideoMediaLoadTask();
                                        break;
                                    case ASPMediaStore.MediaTypes.DOCUMENT:
                                        deleteTask = new DocumentMediaLoadTask();
                                        break;
                                    default:
                                        // A media type with no matching load task makes
                                        // doInBackground throw, so no listener callback fires for
                                        // the run.
                                        throw new IllegalStateException(
                                                "No delete task for media type "
                                                        + mediaType[0]);
                                }
                                // Passing this fragment as the listener lets the load task's
                                // progress and completion callbacks update the same fields the
                                // file-list path uses.
                                deleteTask
                                        .configureForMediaSet("_id", mediaSet,
                                                DeleteTaskFragment.this);
                                // Because the executor runs the command inline, the load task
                                // finishes before doDelete returns null.
                                deleteTask.executeOnExecutor(new Executor() {
                                    // make sure deleteTask uses the same thread we're currently on
                                    @Override
                                    public void execute(Runnable command) {
                                        command.run();
                                    }
                                }, context);
                            }
                        }
                    } else {
                        logger.error("Unable perform delete. Unsupported mediaSet: {}",
                                mediaSet);
                    }
                    return null;
                }
            };
        }

        @Override
        public final void onFinished(String fileName, int fileCount) {
            this.fileName = fileName;
            this.fileCount = fileCount;
            notifyWatcher();
        }

        @Override
        public final void onProgress(int processedItems, int totalResults) {
            processedCount = processedItems;
            deletedCount = totalResults;
            notifyWatcher();
        }

        @Override
        public final void onStart(int totalResults) {
            deletedCount = totalResults;
            finished = true;
            notifyWatcher();
        }

        @Override
        public final void onCancelled() {
            cancelled = true;
            notifyWatcher();
        }
    }

    /**
     * Shows a non-cancelable progress dialog while the DeleteTaskFragment it creates runs, and
     * turns the finished task's counts into an activity result.
     */
    public static class DeleteProgressDialogFragment extends AsyncTaskWatcherDialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage(getString(R.string.delete_inprogress));
            // The "indeterminate" argument is required; onDialogResult always sets it to false, so
            // the bar shows numeric progress.
            dialog.setIndeterminate(getArguments().getBoolean("indeterminate"));
            dialog.setCancelable(false);
            return dialog;
        }

        @Override
        protected final AsyncTaskFragment createTaskFragment() {
            return new DeleteTaskFragment();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling ends the activity with RESULT_CANCELED, the same result as a cancelled
            // task.
            super.onCancel(dialog);
            getActivity().setResult(Activity.RESULT_CANCELED);
            getActivity().finish();
        }

        @Override
        public final void onTaskCompleted(AsyncTaskFragment taskFragment) {
            DeleteTaskFragment task = (DeleteTaskFragment) taskFragment;
            if (task.finished) {
                dismiss();
                // Zero deleted with a known first name shows a message with the count and name
                // filled in; dismissing it finishes with RESULT_FIRST_USER.
                if (task.deletedCount == 0 && task.fileName != null) {
                    String deleteText = getString(R.string.play_noti_no_del).replace(
                            "{fileCount}", Integer.toString(task.fileCount)).replace(
                            "{file_name}", task.fileName);

                    BasicDialogs.newBuilder()
                            .setMessage(deleteText)
                            .setFinishActivityOnDismiss(Activity.RESULT_FIRST_USER)
                            .show(getFragmentManager(),
                                    String.valueOf(R.string.play_noti_no_del));
                } else if (task.deletedCount < task.fileCount || task.fileName == null) {
                    BasicDialogs.showWithRequestCode(getFragmentManager(),
                            0,
                            R.string.unknown_delete_result);
                } else {
                    // The delete list is attached to the original intent only on the media path,
                    // where a load task exists.
                    if (task.getDeleteTask() != null) {
                        Intent data = getActivity().getIntent();
                        data.putExtra(
                                "EXTRA_DELETE_LIST",
                                task.getDeleteTask().getDeleteList());
                        getActivity().setResult(Activity.RESULT_OK, data);
                    } else {
                        getActivity().setResult(Activity.RESULT_OK);
                    }
                    getActivity().finish();
                }
            } else if (task.cancelled) {
                dismiss();
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } else {
                ProgressDialog dialog = (ProgressDialog) getDialog();
                if (dialog != null && !dialog.isIndeterminate()) {
                    int max = task.deletedCount;
                    int progress = task.processedCount;
                    // The bar's range is capped at 10000 by scaling both values by the same
                    // factor. Example: max 25000 and progress 5000 give r = 0.4, so progress
                    // becomes 2000 and max becomes 10000, keeping the bar at 20%.
                    if (max > 10000) {
                        float r = 10000f / max;
                        progress *= r;
                        max *= r;
                    }
                    dialog.setMax(max);
                    dialog.setProgress(progress);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // A theme flag set by the calling app picks the exported app theme; otherwise the
        // application's notification override chooses between the light and default transparent
        // themes.
        boolean appThemeDefinedByApp = intent.getBooleanExtra(
                "com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);
        if (appThemeDefinedByApp)
            setTheme(R.style.ASP_Theme_Transparent_Exported);
        else {
            if (ASPApplication.notificationOverride) {
                setTheme(R.style.SLPF_Theme_Transparent_Exported_Light);
            } else {
                setTheme(R.style.SLPF_Theme_Transparent_Exported);
            }
        }
    }

    /**
     * Saved and restored with the instance state, so recreating the activity does not show the
     * confirmation dialog again.
     */
    private boolean showedConfirmationDialog;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("showedConfirmationDialog", showedConfirmationDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        showedConfirmationDialog = savedInstanceState
                .getBoolean("showedConfirmationDialog");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Waiting for window focus means the dialog is shown only once the activity is visible,
        // and the flag makes it a one-time prompt.
        if (hasFocus && !showedConfirmationDialog) {
            showedConfirmationDialog = true;
            int confirmMsg = 0;
            int titleId = R.string.common_popup_notification;
            if (getIntent() != null) {
                // The device id extra is read as an int with a default of 0, and only a positive
                // id triggers a device lookup.
                long mDeviceId = getIntent().getIntExtra(
                        "com.samsung.android.sdk.samsunglink.DEVICE_ID_EXTRA_KEY", 0);
                boolean isRecycleBin = getIntent().getBooleanExtra(
                        "com.samsung.android.sdk.samsunglink.RECYCLE_BIN_EXTRA_KEY", true);
                if (0 < mDeviceId) {
                    Device mDevice = DeviceDataModel.getInstance()
                            .getDeviceById(mDeviceId);
                    // A device of type SPC gets the plain confirmation, a PC with no recycle bin
                    // gets the PC permanent-delete warning, and every other case, including an
                    // unknown device, gets the default permanent-delete text.
                    if (mDevice != null && mDevice.hasPhysicalType(SlinkDevicePhysicalType.SPC)) {
                        confirmMsg = R.string.delete_prompt_confirm;
                    } else if (mDevice != null
                            && mDevice.hasPhysicalType(SlinkDevicePhysicalType.PC)
                            && !isRecycleBin) {
                        confirmMsg = R.string.pc_noti_del_perm;
                    } else {
                        confirmMsg = R.string.play_noti_del_perm;
                    }
                } else {
                    confirmMsg = R.string.play_noti_del_perm;
                }
            } else {
                confirmMsg = R.string.play_noti_del_perm;
            }

            // Ask the user to confirm the delete
            BasicDialogBuilder dialogBuilder = new BasicDialogBuilder();
            dialogBuilder.setTitleId(titleId);
            dialogBuilder.setMessageId(confirmMsg);
            dialogBuilder.setNegativeButtonId(R.string.common_popup_cancel);
            dialogBuilder.setPositiveButtonId(R.string.option_delete);
            // The default message's id serves as both the request code and the fragment tag;
            // onDialogResult matches on that request code.
            dialogBuilder.showForResult(this, R.string.play_noti_del_perm,
                    String.valueOf(R.string.play_noti_del_perm));
        }
    }

    @Override
    public final void onDialogResult(int requestCode, int resultCode, Bundle arguments) {
        // Only the confirmation request code is handled. A positive answer starts the delete,
        // while any other button or result ends the activity with RESULT_CANCELED.
        switch (requestCode) {
            case R.string.play_noti_del_perm:
                if (resultCode == DialogInterface.BUTTON_POSITIVE) {
                    DeleteProgressDialogFragment dialog = new DeleteProgressDialogFragment();
                    Bundle args = new Bundle();
                    args.putBoolean("indeterminate", false);
                    dialog.setArguments(args);
                    dialog.show(getFragmentManager(), "progressDialog");
                } else {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
                break;
        }
    }
}
