/*
 * Runs a download of a media set named by the launching intent behind a transparent themed
 * activity, then returns the local URIs and paths of the files as the activity result. A preparing
 * dialog first runs a background query in ProgressTaskFragment that checks whether every item is
 * already on the device. If all items are present, the result is built at once; otherwise a
 * download progress dialog takes over. DownloadTaskFragment starts a file transfer and gathers
 * transfer events, content changes and media-scan callbacks on a handler thread. It turns these
 * into a state machine whose changes are applied on the UI thread through publishProgress and then
 * passed to the watching dialog. Whichever path finishes stores resultIntent before calling
 * finish(), and finish() may also broadcast it.
 */
package com.bridatix.asp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.filetransfer.FileTransferEvent;
import com.bridatix.asp.filetransfer.FileTransferListener;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerImpl;
import com.bridatix.asp.filetransfer.FileTransferTask;
import com.bridatix.asp.ui.dialog.BasicDialogBuilder;
import com.bridatix.asp.ui.dialog.BasicDialogs;
import com.bridatix.asp.ui.dialog.ResultListener;
import com.bridatix.asp.util.HandlerExchanger;
import com.bridatix.asp.util.MediaSetQuery;
import com.bridatix.asp.util.TimedTask;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.storage.StorageHelper;
import com.samsung.android.sdk.samsunglink.R;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadActivity extends Activity {

	static final Logger logger = LoggerFactory.getLogger(DownloadActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);

		final Intent sourceIntent = getIntent();
		// The theme is set before any dialog is shown so the dialogs inherit it; the progress
		// dialog later reads an is_ui_theme attribute to choose between its two layouts.
		final boolean isUiTheme = sourceIntent.getBooleanExtra("com.samsung.android.sdk.samsunglink.SLINK_UI_APP_THEME", false);
		if (isUiTheme) {
			setTheme(R.style.ASP_Theme_Transparent_Exported);
		} else {
			if (ASPApplication.notificationOverride) {
				setTheme(R.style.SLPF_Theme_Transparent_Exported_Light);
			} else {
				setTheme(R.style.SLPF_Theme_Transparent_Exported);
			}
		}

		// Only on first creation: after recreation the fragment manager restores the existing
		// dialog fragment, so showing it again would stack a second one.
		if (savedInstanceState == null) {
			final PreparingDialogFragment preparingDialog = new PreparingDialogFragment();
			preparingDialog.show(getFragmentManager(), "preparing");
		}
	}

	/**
	 * Result extras written by whichever dialog completes successfully; it stays null on
	 * cancellation, so the broadcast in finish() then carries no uris or paths.
	 */
	private Intent resultIntent;

	@Override
	public void finish() {
		// With broadcastResults set, a broadcast goes out on every finish, cancellations included,
		// in addition to the normal setResult.
		if (getIntent().getBooleanExtra("broadcastResults", false)) {
			Intent resultBcast = new Intent("com.samsung.android.sdk.samsunglink.DOWNLOAD_RESULT_BROADCAST_ACTION");
			if(null != resultIntent) {
				resultBcast.putExtras(resultIntent);
			}
			sendBroadcast(resultBcast);
		}
		super.finish();
	}

	/**
	 * Progress spinner that watches ProgressTaskFragment; cancelling it with back ends the
	 * activity with RESULT_CANCELED.
	 */
	public static class PreparingDialogFragment extends AsyncTaskWatcherDialogFragment {

		@Override
		protected AsyncTaskFragment createTaskFragment() {
			return new ProgressTaskFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.download_preparing));
			dialog.setCanceledOnTouchOutside(false);
			return dialog;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// The cast relies on this fragment being hosted only by DownloadActivity.
			final DownloadActivity downloadActivity = (DownloadActivity) getActivity();
			downloadActivity.setResult(Activity.RESULT_CANCELED);
			downloadActivity.finish();
			super.onCancel(dialog);
		}

		@Override
		public void onTaskCompleted(AsyncTaskFragment fragment) {
			ProgressTaskFragment progressTaskFragment = (ProgressTaskFragment) fragment;
			// Acts only once onPostExecute has set finished; any earlier watcher notification is
			// ignored.
			if (progressTaskFragment.finished) {
				dismiss();

				// needsDownload is set by any row without a usable local file, so one missing item
				// sends the whole set through the download, and the uris and paths already
				// collected here are dropped.
				if (progressTaskFragment.needsDownload) {
					new DownloadProgressDialogFragment().show(getFragmentManager(), "downloadProgress");
				} else {
					// All downloads are already fully present on the local device, so we can skip the actual "download" process
					final DownloadActivity downloadActivity = (DownloadActivity) getActivity();
					final Intent resultIntent = new Intent();
					// uris and paths are filled together per resolved row, so the arrays are
					// index-aligned; two local images give two content URIs and their two absolute
					// paths.
					resultIntent.putExtra("uris", progressTaskFragment.uris.toArray(new Parcelable[progressTaskFragment.uris.size()]));
					resultIntent.putExtra("paths", progressTaskFragment.paths.toArray(new String[progressTaskFragment.paths.size()]));
					downloadActivity.resultIntent = resultIntent;
					downloadActivity.setResult(RESULT_OK, resultIntent);
					downloadActivity.finish();
				}
			}
		}

	}

	/**
	 * Holds the query results, written by the cursor callbacks off the UI thread and read by the
	 * watcher only after finished is set.
	 */
	public static class ProgressTaskFragment extends AsyncTaskFragment {

		final List<Uri> uris = new ArrayList<Uri>();
		final List<String> paths = new ArrayList<String>();
		boolean needsDownload = false;
		boolean finished = false;

		@Override
		protected AsyncTask<Bundle, ?, ?> createTask() {
			final DownloadActivity downloadActivity = (DownloadActivity)getActivity();
			// The media set is resolved from three sources in order: the intent itself, a
			// "mediaSet" parcelable extra, then a "rowIds" long array. DownloadTaskFragment
			// repeats the same order, so both resolve the same set.
			SlinkMediaSet set = SlinkMediaSet.createFromIntent(downloadActivity.getIntent());
			if (set == null) {
				set = downloadActivity.getIntent().getParcelableExtra("mediaSet");
			}
			if (set == null) {
				set = SlinkMediaSet.createFromSlinkMediaStoreIds(downloadActivity.getIntent().getLongArrayExtra("rowIds"));
			}
			final SlinkMediaSet mediaSet = set;
			final ContentResolver contentResolver = getActivity().getContentResolver();
			return new TimedTask(TimeUnit.SECONDS) {

				@SuppressWarnings("deprecation")
				@Override
				protected Object doWork() {
					MediaSetQuery mediaSetQuery = new MediaSetQuery();
					// Ordinary media rows carry a local path plus the id of the matching local
					// MediaStore entry; file-list rows have no such id and are instead checked on
					// disk.
					if (!SlinkMediaStore.FileBrowser.FileList.isFileListUri(mediaSet.getUri())) {
				        final String[] projection = new String[] {
				                "local_data",
				                "local_source_media_id",
				                "media_type"
				        };

				        // The callback returns whether the row was resolved locally; it returns
				        // false when the item still needs a download.
				        mediaSetQuery.forEachRow(contentResolver, mediaSet, projection,
				            new MediaSetQuery.CursorCallback() {
				                @Override
				                public boolean onCursor(Cursor cursor) {
				                    final String path = cursor.getString(0);
				                    Uri uri = null;
				                    // An empty or null local_data means the item has no local
				                    // copy.
				                    if (TextUtils.isEmpty(path)) {
				                        needsDownload = true;
				                    } else {
				                        final long localSourceId = cursor.getLong(1);

				                        final Uri contentUri;
				                        // media_type picks the MediaStore collection; an image row
				                        // with local_source_media_id 42 yields the images external
				                        // content URI with 42 appended, and unknown types use the
				                        // generic files collection.
				                        switch (cursor.getInt(2)) {
				                            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				                                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				                                break;
				                            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				                                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				                                break;
				                            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				                                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				                                break;
				                            default:
				                                contentUri = MediaStore.Files.getContentUri("external");
				                                break;
				                        }
				                        uri = ContentUris.withAppendedId(contentUri, localSourceId);
				                        paths.add(path);
				                        uris.add(uri);
				                    }
				                    return uri != null;
				                }
				            });
					} else {
				        // Entries without local_data are looked for under the app files directory
				        // by their display name.
				        final File appFilesDir = StorageHelper.getAppFilesDir();
				        final String[] projection = new String[] {
				                "document_id",
				                "_display_name",
				                "home_sync_flags",
				                "_size",
				                "local_data",
				        };

				        mediaSetQuery.forEachRow(contentResolver, mediaSet, projection,
				            new MediaSetQuery.CursorCallback() {
				            @Override
				            public boolean onCursor(Cursor cursor) {
				                File file;
				                Uri uri;
				                long expectedSize = cursor.getLong(3);
				                String localData = cursor.getString(4);
				                if (!TextUtils.isEmpty(localData)) {
				                    file = new File(localData);
				                } else {
				                    String name = cursor.getString(1);
				                    file = new File(appFilesDir, name);
				                }
				                // A file counts as present only if it exists and its length equals
				                // the reported _size; a partial file of 500 out of 1000 bytes
				                // forces a download.
				                if (file.exists() && file.length() == expectedSize) {
				                    String path = file.getAbsolutePath();
				                    uri = findMediaUri(contentResolver, path);
				                    paths.add(path);
				                    // Falls back to a file URI when MediaStore has no typed entry
				                    // for the path.
				                    uris.add(uri != null ? uri : Uri.fromFile(file));
				                    return true;
				                } else {
				                    needsDownload = true;
				                }
				                return false;
				            }

				            // Looks up the MediaStore files table by exact DATA path and maps the
				            // media type to its typed collection; returns null when there is no
				            // row, the type is not an integer, or the type is not audio, image or
				            // video.
				            private Uri findMediaUri(ContentResolver contentResolver, String path) {
				                Uri uri = null;
				                Cursor query = contentResolver.query(MediaStore.Files.getContentUri("external"),
				                        new String[] {
				                            MediaStore.MediaColumns._ID,
				                            MediaStore.Files.FileColumns.MEDIA_TYPE
				                        },
				                        MediaStore.MediaColumns.DATA + "=?",
				                        new String[] { path },
				                        null);
				                try {
				                    if (null != query && query.moveToFirst()) {
				                        final int id = query.getInt(0);
				                        final int mediaType;
				                        // A non-integer media type is logged and treated as not
				                        // found.
				                        try {
				                            mediaType = query.getInt(1);
				                        } catch (Exception e) {
				                            logger.warn("MEDIA_TYPE column for file does not contain an integer value. path=" + path);
				                            return uri;
				                        }
				                        final Uri baseUri;
				                        switch (mediaType) {
				                            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				                                baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				                                break;
				                            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				                                baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				                                break;
				                            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				                                baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				                                break;
				                            default:
				                                return uri;
				                        }
				                        uri = Uri.withAppendedPath(baseUri, String.valueOf(id));
				                    }
				                } finally {
				                    // The cursor is closed here on every exit, including the early
				                    // returns inside the try.
				                    if (query != null) {
				                        query.close();
				                    }
				                }
				                return uri;
				            }
				        });
					}
					// The result is unused; completion is signalled through the finished flag
					// instead.
					return null;
				}

				@Override
				protected void onPostExecute(Object result) {
					// finished is set on the UI thread before the watcher is notified, so
					// onTaskCompleted sees it together with the collected lists.
					finished = true;
					notifyWatcher();
				}
			};
		}

	}

	/**
	 * Shows transfer progress, maps each DownloadTaskFragment state to UI changes or to finishing
	 * the activity, and receives the retry dialog's answer as a ResultListener.
	 */
	public static class DownloadProgressDialogFragment extends AsyncTaskWatcherDialogFragment implements ResultListener {

		@Override
		public void onCancel(DialogInterface dialog) {
			logger.trace("onCancel");
			// Any cancel, from back, the negative button or the custom cancel button, ends the
			// activity with RESULT_CANCELED.
			super.onCancel(dialog);
			getActivity().setResult(RESULT_CANCELED);
			getActivity().finish();
		}

		@Override
		protected AsyncTaskFragment createTaskFragment() {
			return new DownloadTaskFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Dialog dialog;
			final TypedValue typedValue = new TypedValue();
		    final int[] attribute = new int[] { R.attr.is_ui_theme };
		    // The attribute defaults to false when the theme does not define it, which selects the
		    // standard layout.
		    final TypedArray array = getActivity().obtainStyledAttributes(typedValue.data, attribute);
		    final boolean isUITheme = array.getBoolean(0, false);
		    array.recycle();

			final String title = getActivity().getIntent().getStringExtra("title");
			final String downloadingText = getActivity().getIntent().getStringExtra("downloadingText");

			// The UI-theme layout has its own cancel button, which calls onCancel directly instead
			// of going through the dialog's cancel handling.
			if (isUITheme) {
				final Context context = getActivity();
				final AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.download_dialog_uiapp, null, false);
				builder.setView(view);
				builder.setCancelable(true);
				dialog = builder.create();
				final View titleLayout = view.findViewById(R.id.title_layout);
				if (StringUtils.isNotEmpty(title)) {
					titleLayout.setVisibility(View.VISIBLE);
					view.findViewById(R.id.title_layout).setVisibility(View.VISIBLE);
					((TextView)view.findViewById(R.id.title)).setText(title);
				} else {
					titleLayout.setVisibility(View.GONE);
				}
				if (StringUtils.isNotEmpty(downloadingText)) {
					((TextView)view.findViewById(R.id.transfer_text)).setText(downloadingText);
				}
				final Button cancelButton = (Button)view.findViewById(R.id.cancel_button);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						logger.trace("cancel clicked");
						onCancel(dialog);
					}
				});
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				final LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(R.layout.download_dialog, null, false);
				builder.setView(view);
				builder.setCancelable(true);
				// dialog.cancel() triggers onCancel above, which finishes the activity.
				builder.setNegativeButton(R.string.common_popup_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						logger.trace("cancel clicked");
						dialog.cancel();
					}
				});
				if (StringUtils.isNotEmpty(title)) {
					builder.setTitle(title);
				}
				if (StringUtils.isNotEmpty(downloadingText)) {
					((TextView)view.findViewById(R.id.transfer_text)).setText(downloadingText);
				}
				dialog = builder.create();
				if (isUITheme) {
					UiUtils.tintDialogButtons(dialog, getActivity().getResources());
				}
			}
			return dialog;
		}

		@Override
		public void onTaskCompleted(AsyncTaskFragment fragment) {
			DownloadTaskFragment downloadTaskFragment = (DownloadTaskFragment) fragment;
			// state is changed only inside runnables run by onProgressUpdate on the UI thread, and
			// each change is followed by this call.
			switch (downloadTaskFragment.state) {
			case ERROR_RETRYABLE:
				// The request code download_error routes the retry or cancel answer back to
				// onDialogResult.
				new BasicDialogBuilder()
					.setTitleId(R.string.option_download_button)
					.setMessageId(R.string.download_error)
					.setCancelable(true)
					.setPositiveButtonId(R.string.common_popup_retry)
					.setNegativeButtonId(R.string.common_popup_cancel)
					.showForResult(this, R.string.download_error, String.valueOf(R.string.download_error));
				// falls through to refresh the progress display
			case DOWNLOADING: {
				// The progress is taken from the last downloading event; a value of 37 shows a bar
				// at 37 and the text "37%".
				final int progress = downloadTaskFragment.getProgress();
				// The null checks let either layout lack these views.
				final ProgressBar progressBar = (ProgressBar) getDialog().findViewById(R.id.transfer_progress);
				if (progressBar != null) {
					progressBar.setProgress(progress);
				}
				final TextView progressText = (TextView) getDialog().findViewById(R.id.transfer_progress_text);
				if (progressText != null) {
					progressText.setText(progress + "%");
				}
				break;
			}
			case ERROR_FATAL:
				// Terminal error states detach the task fragment and close the progress dialog
				// before showing a plain error dialog.
				downloadTaskFragment.removeFromManager(getFragmentManager());
				dismiss();
				BasicDialogs.show(getFragmentManager(), 0, R.string.download_error);
				break;
			case ERROR_DEVICE_FULL:
				downloadTaskFragment.removeFromManager(getFragmentManager());
				dismiss();
				BasicDialogs.show(getFragmentManager(), 0, R.string.sva_receive_fail_full);
				break;
			// SCANNING only changes the label; completion arrives later from the scan or
			// content-observer callbacks.
			case SCANNING:
				final TextView scanningText = (TextView) getDialog().findViewById(R.id.transfer_text);
				if (scanningText != null) {
					scanningText.setText(R.string.download_scanning);
				}
				break;
			// Completion detaches the task fragment, then returns the scanned results like the
			// preparing path does.
			case COMPLETE: {
				downloadTaskFragment.removeFromManager(getFragmentManager());
				dismiss();

				final DownloadActivity downloadActivity = (DownloadActivity)getActivity();
				final Intent resultIntent = new Intent();
				// scannedUris and scannedPaths are appended together in the scan callback, so the
				// arrays stay index-aligned.
				resultIntent.putExtra("uris", downloadTaskFragment.scannedUris.toArray(new Parcelable[downloadTaskFragment.scannedUris.size()]));
				resultIntent.putExtra("paths", downloadTaskFragment.scannedPaths.toArray(new String[downloadTaskFragment.scannedPaths.size()]));
				downloadActivity.resultIntent = resultIntent;
				downloadActivity.setResult(RESULT_OK, resultIntent);
				downloadActivity.finish();
				break;
			}
			case INITIAL:
				break;
			default:
				break;
			}
		}

		@Override
		public void onDialogResult(int requestCode, int whichButton, Bundle bundle) {
			switch (requestCode) {
			case R.string.download_error:
				if (whichButton == Dialog.BUTTON_POSITIVE) {
					// createTask resets state to INITIAL and keeps transferTask on the fragment,
					// so the next run resumes that session rather than starting a new transfer.
					getTaskFragment().restart();
				} else {
					dismiss();
					getActivity().setResult(RESULT_CANCELED);
					getActivity().finish();
				}
				break;
			default:
				break;
			}
		}

	}

	public static class DownloadTaskFragment extends AsyncTaskFragment {

		/**
		 * The normal path is INITIAL, DOWNLOADING, SCANNING, COMPLETE; the three error states are
		 * reported by transfer events, setup failures or a failed scan.
		 */
		enum State {
			INITIAL,
			ERROR_DEVICE_FULL,
			ERROR_RETRYABLE,
			ERROR_FATAL,
			SCANNING,
			COMPLETE,
			DOWNLOADING
		}

		/**
		 * Looper-backed handler that receives all listener, observer and scan callbacks; it is
		 * kept across retries and its looper is quit in onDestroy.
		 */
		Handler handler;
		FileTransferManager transferManager;
		String taskId;
		FileTransferTask transferTask;
		/**
		 * Written only by runnables passed through publishProgress, so the dialog always reads it
		 * on the UI thread.
		 */
		State state = State.INITIAL;
		int progress;
		final List<Uri> scannedUris = new ArrayList<>();
		final List<String> scannedPaths = new ArrayList<String>();
		/**
		 * Handed to the transfer manager when the transfer is created, before its delegate exists,
		 * so early scan results wait instead of being lost.
		 */
		final ScanCompletionRelay scanRelay = new ScanCompletionRelay();

		public final int getProgress() {
			return progress;
		}

		@Override
		protected final AsyncTask<Bundle, ?, ?> createTask() {
			// Every new run, including a retry, starts again from INITIAL.
			state = State.INITIAL;
			final Context context = getActivity().getApplicationContext();
			if (transferManager == null) {
				transferManager = new FileTransferManagerImpl(context);
			}
			AsyncTask<Bundle, Runnable, Object> task = new AsyncTask<Bundle, Runnable, Object>() {

				FileTransferListener transferListener;
				ContentObserver observer;
				// startedLatch holds every callback on the handler thread until setup has
				// finished, so each callback sees transferTask and taskId. finishLatch keeps
				// doInBackground blocked until cleanup runs.
				final CountDownLatch startedLatch = new CountDownLatch(1);
				final private CountDownLatch finishLatch = new CountDownLatch(1);

				@Override
				protected Object doInBackground(Bundle... params) {
					// The handler is created only once and reused by later runs.
					if (handler == null) {
						try {
							handler = HandlerExchanger.getInstance().createHandler(null);
						} catch (InterruptedException e) {
							logger.warn("Interrupted while trying to create a handler", e);
							// If no handler can be made, the run ends in ERROR_FATAL before any
							// listener is registered.
							publishProgress(new Runnable() {
								@Override
								public void run() {
									state = State.ERROR_FATAL;
								}
							});
							return null;
						}
					}
					transferListener = new FileTransferListener() {

						@Override
						public void onTransferEvent(final FileTransferEvent event) {
							// Transfer events hop to the handler thread to wait for setup, then to
							// the UI thread through publishProgress.
							handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										startedLatch.await();
									} catch (InterruptedException e) {
										logger.warn("Interrupted while waiting for initialization to complete", e);
										return;
									}
									publishProgress(new Runnable() {
										@Override
										public void run() {
											if (event.isError()) {
												if (event.isRetryable()) {
													state = State.ERROR_RETRYABLE;
												} else {
													state = State.ERROR_FATAL;
												}
											} else if (event.isDownloading()) {
												state = State.DOWNLOADING;
												progress = event.getProgress();
											} else if (state == State.INITIAL
													|| state == State.DOWNLOADING) {
												// The transfer is in some final state and there was no error, so we need to wait for a content observation here
												// indicating that the scan/import process has completed
												state = State.SCANNING;
											}
										}
									});
								}
							});
						}
					};
					transferManager.addListener(transferListener);
					// Observes every change under the app's media store root, because
					// notifyForDescendants is true, as a second signal that imported files have
					// been scanned.
					observer = new ContentObserver(handler) {
						@Override
						public void onChange(boolean selfChange, Uri uri) {
							try {
								startedLatch.await();
							} catch (InterruptedException e) {
								logger.warn("Interrupted while waiting for initialization to complete", e);
								return;
							}
							if (state == State.SCANNING) {
								if (scannedUris != null && transferTask != null) {
									// Completion test: scanned count plus
									// transferTask.getSequence() reaching getTotalCount(); with a
									// total of 5, a sequence of 2 and 3 scanned URIs, 5 >= 5
									// completes.
									if (scannedUris.size() + transferTask.getSequence() >= transferTask.getTotalCount()) {
										// Cleanup runs before COMPLETE is published so that no
										// further callbacks arrive and finishLatch lets the
										// background thread return.
										cleanup();
										publishProgress(new Runnable() {
											@Override
											public void run() {
												state = State.COMPLETE;
											}
										});
									}
								} else {
									logger.error("DownloadTaskFragment: null error scannedUris-null=" + (scannedUris == null) + " fileTransferTask-null=" + (transferTask == null));
								}
							}
						}
					};
					// The observer is registered before the transfer starts so that no change is
					// missed.
					context.getContentResolver().registerContentObserver(ASPMediaStore.buildContentUri(""), true, observer);
					try {
						// On retry the existing session is recreated by its id and keeps the same
						// scanRelay.
						if (transferTask != null) {
							logger.debug("retrying download");
							transferManager.createTransfer(transferTask.getSessionId());
						}
						if (transferTask == null) {
							logger.debug("starting new download");
							SlinkMediaSet set = SlinkMediaSet.createFromIntent(((DownloadActivity)getActivity()).getIntent());
							if (set == null) {
								set = ((DownloadActivity)getActivity()).getIntent().getParcelableExtra("mediaSet");
							}
							if (set == null) {
								set = SlinkMediaSet.createFromSlinkMediaStoreIds(((DownloadActivity)getActivity()).getIntent().getLongArrayExtra("rowIds"));
							}
							Intent intent = getActivity().getIntent();
							SlinkFileTransferUtils.TransferOptions transferOptions = intent.getParcelableExtra("transferOptions");
							// The transfer options come from the "transferOptions" extra, which
							// may be absent.
							transferTask = transferManager.createTransferFromMediaSet(set, scanRelay, transferOptions);
						}
						// The delegate is installed only after the transfer exists; scans that
						// finish earlier block in the relay until this call.
						scanRelay.setDelegate(new MediaScannerConnection.OnScanCompletedListener() {
							@Override
							public void onScanCompleted(final String path, final Uri uri) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										try {
											startedLatch.await();
										} catch (InterruptedException e) {
											logger.warn("Interrupted while waiting for initialization to complete", e);
											return;
										}
										logger.debug("onScanCompleted {}, {}", path, uri);
										// A null URI means the scan failed, and the whole download
										// then ends in ERROR_FATAL.
										if (uri != null) {
											scannedUris.add(uri);
											scannedPaths.add(path);
											if (scannedUris != null && transferTask != null) {
												if (scannedUris.size() + transferTask.getSequence() >= transferTask.getTotalCount()) {
													cleanup();
													publishProgress(new Runnable() {
														@Override
														public void run() {
															state = State.COMPLETE;
														}
													});
												}
											} else {
												logger.error("DownloadTaskFragment: null error scannedUris-null=" + (scannedUris == null) + " fileTransferTask-null=" + (transferTask == null));
											}
										} else {
											logger.warn("Scanning failed for file " + path);
											publishProgress(new Runnable() {
												@Override
												public void run() {
													state = State.ERROR_FATAL;
												}
											});
										}
									}
								});
							}
						});
						taskId = transferTask.getSessionId();
						// Only INITIAL advances here, so a state already set by an earlier
						// runnable is not overwritten.
						publishProgress(new Runnable() {
							@Override
							public void run() {
								if (state == State.INITIAL) {
									state = State.DOWNLOADING;
								}
							}
						});
					} catch (Exception e) {
						logger.warn("transferFiles: Exception: ", e);
						publishProgress(new Runnable() {
							@Override
							public void run() {
								state = State.ERROR_FATAL;
							}
						});
						// On failure cleanup releases the observer, the listener and the relay,
						// and the return skips waiting on finishLatch.
						cleanup();
						return null;
					} finally {
						// The latch is released even on failure so that callbacks blocked on it
						// can proceed.
						startedLatch.countDown();
					}
					try {
						// The background thread stays parked for the whole transfer until cleanup
						// counts finishLatch down; an interrupt also ends the wait.
						finishLatch.await();
					} catch (InterruptedException e) {
						// do nothing, we are done.
					}
					return null;
				}

				@Override
				protected void onCancelled(Object result) {
					cleanup();
					transferManager.setTransferPaused(taskId, false);
				}

				// Undoes the registrations made in doInBackground and releases finishLatch;
				// clearing the relay's delegate makes any later scan callback block in the relay.
				final void cleanup() {
					logger.debug("DownloadTaskFragment cleaning up");
					if (observer != null) {
						context.getContentResolver().unregisterContentObserver(observer);
					}
					if (transferListener != null) {
						transferManager.removeListener(transferListener);
					}
					scanRelay.setDelegate(null);
					finishLatch.countDown();
				}

				@Override
				protected void onProgressUpdate(Runnable... progressValues) {
					// Each publishProgress carries one runnable; running it on the UI thread and
					// then notifying the watcher makes every state change reach onTaskCompleted.
					progressValues[0].run();
					notifyWatcher();
				}

			};
			return task;
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (handler != null) {
				// Quitting the looper stops further processing of callbacks posted to the handler.
				handler.getLooper().quit();
			}
		}

		/**
		 * Forwards scan results from the transfer to the current delegate, blocking the caller
		 * until a delegate is set; the lock is held during the forward, and the delegate installed
		 * in createTask only posts to the handler.
		 */
		final class ScanCompletionRelay implements MediaScannerConnection.OnScanCompletedListener {

			private final Lock lock = new ReentrantLock();
			private final Condition delegateSet = lock.newCondition();
			private MediaScannerConnection.OnScanCompletedListener delegate;

			@Override
			public void onScanCompleted(String path, Uri uri) {
				lock.lock();
				try {
					while (delegate == null) {
						try {
							delegateSet.await();
						} catch (InterruptedException e) {
							// An interrupt while waiting drops that scan result.
							return;
						}
					}
					delegate.onScanCompleted(path, uri);
				} finally {
					lock.unlock();
				}
			}

			public void setDelegate(final MediaScannerConnection.OnScanCompletedListener newDelegate) {
				lock.lock();
				try {
					this.delegate = newDelegate;
					// signalAll releases every caller waiting in onScanCompleted; setting null
					// leaves later callers waiting.
					delegateSet.signalAll();
				} finally {
					lock.unlock();
				}
			}

		}

	}

}
