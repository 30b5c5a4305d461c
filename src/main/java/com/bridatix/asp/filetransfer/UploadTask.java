/*
 * Queues local files for sending to one target device and runs the upload through a FileUploader.
 * addFile and addFromCursor build UploadItem entries in one list; a video row can add its caption
 * files ahead of itself. Each add grows a running byte total. doTransfer2 checks the target's free
 * space, hands the items that are not duplicates to a new uploader, then optionally deletes the
 * sources and records auto-uploaded items in ArchivedMedia. Upload callbacks set
 * alreadyTransferred on each item, and that one flag drives the index, name, byte and id reports.
 * cancel also asks the server to drop the remote session.
 */
package com.bridatix.asp.filetransfer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.bridatix.asp.filetransfer.FileUploader.UploadItem;
import com.bridatix.asp.media.AudioMediaLoadTask;
import com.bridatix.asp.media.DocumentMediaLoadTask;
import com.bridatix.asp.media.ImageMediaLoadTask;
import com.bridatix.asp.media.MediaLoadTask;
import com.bridatix.asp.media.ProgressListener;
import com.bridatix.asp.media.VideoMediaLoadTask;
import com.bridatix.asp.nts.NtsUtils;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.analytics.AnalyticsLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.HttpDelete;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transfers local files to a target device through {@link FileUploader}.
 */
class UploadTask extends FileTransferTask implements FileUploader.UploadListener {

	private static final Logger LOG = LoggerFactory.getLogger(UploadTask.class);

	/**
	 * Holds main items and caption items in the order they were added; capacity 3 only sizes the
	 * first allocation.
	 */
	private final ArrayList<FileUploader.UploadItem> uploads = new ArrayList<FileUploader.UploadItem>(3);
	/**
	 * Count of items that doTransfer2 skipped as duplicates, reported by getSkippedCount.
	 */
	private int skippedCount;
	/**
	 * Caption files added by addFromCursor; getTotalCount subtracts them, so a video with two
	 * captions fills three slots but counts as one.
	 */
	private int extraFileCount;
	/**
	 * Kept between runs so an auto-retry can pass its session id to checkAutoRetry before a new
	 * uploader is built.
	 */
	private FileUploader uploader;
	/**
	 * Held for the AnalyticsLogger.log calls in onItemUploaded.
	 */
	private Context context = null;

	public UploadTask(final Context context, final Device targetDevice, final FileTransferListener2 listener,
		final SlinkFileTransferUtils.TransferOptions options) {
		super(context, targetDevice, listener, options);
		this.context = context;
	}

	@Override
	public final void addFile(final ASPFile file, final Device sourceDevice) {
		LOG.trace("addTask(ASPFile, sourceDevice)");

		// Only local sources are accepted; anything else throws before the list or byte total
		// changes.
		if (!sourceDevice.isLocal()) {
			throw new IllegalArgumentException("Upload source device must be the local device");
		}

		// The cast assumes every ASPFile passed here is a LocalASPFile; any other subtype fails
		// with ClassCastException.
		final File locFile = ((LocalASPFile)file).getFile();
		// Files added this way always carry media type 0, while cursor rows take theirs from the
		// media_type column.
		int mediaType = 0;
		LOG.trace("addTask(ASPFile, mediaType:{})", mediaType);

		final FileUploader.UploadItem fileUpload = new FileUploader.UploadItem();
		fileUpload.file = locFile;
		fileUpload.mimeType = FileTypeHelper.getMimeTypeForFile(locFile);
		fileUpload.mediaType = mediaType;
		fileUpload.remoteName = null;
		fileUpload.remoteParent = null;
		LOG.trace("::addTask() mediaType:{} mimeType:{}", fileUpload.mediaType, fileUpload.mimeType);
		uploads.add(fileUpload);

		// Running total: the value from getTotalBytes() plus this file's length is stored back
		// through setTotalBytes, so each call grows it. For example, 1000 plus a 250-byte file
		// gives 1250.
		long totalSize = getTotalBytes() + locFile.length();
		setTotalBytes(totalSize);

		// sourceDevice was checked to be local, so both calls register the local device;
		// onItemUploaded logs analytics only when getDevices() holds exactly one device.
		addDevice(DeviceDataModel.getInstance().getLocalDevice());
		addDevice(sourceDevice);
	}

	@Override
	public final void addFromCursor(final Cursor cursor, final boolean isSlinkMediaStoreCursor) {
		LOG.trace("addTask(cursor, isSlinkMediaStoreCursor:{})", isSlinkMediaStoreCursor);

		// A row without _data stops the whole task and adds nothing, not just this row.
		final String fullLocalPath = CursorUtils.getString(cursor, "_data");

		if (fullLocalPath == null) {
			LOG.error("::addTask: invalid file to upload!");
			setStopped();
			return;
		}

		final UploadItem item = new UploadItem();
		item.file = new File(fullLocalPath);
		// The media_type and _id columns are read without a presence check, so the cursor must
		// supply them.
		item.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
		item.mimeType = FileTypeHelper.getMimeTypeForMedia(cursor);
		// The row _id becomes sortOrder, which later picks the delete target in
		// deleteSourceContent, the id in getTransferIds and the key in findSourceMediaId.
		item.sortOrder = cursor.getInt(cursor.getColumnIndex("_id"));

		// dup_id is optional; mediaId is set only when the column exists.
		int column = cursor.getColumnIndex("dup_id");
		// Media type 1 is MediaStore's image type, the only one that reads group_id.
		if (1 == item.mediaType) {
			item.groupId = CursorUtils.getString(cursor, "group_id");
		}

		if (column >= 0) {
			item.mediaId = cursor.getInt(column);
		}

		item.displayName = CursorUtils.getString(cursor, "_display_name");

		// size starts at the main file's length and picks up each caption's length, so the byte
		// total covers the captions too.
		long size = item.file.length();
		if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
			// datetaken becomes lastModified, one of the four values isDuplicate matches and the
			// ArchivedMedia insert stores.
			item.lastModified = CursorUtils.getLong(cursor, "datetaken");

			final String[] captionColumns = {
				"caption_uri", "caption_index_uri"
			};
			// Paired with captionColumns by index: caption_uri gets type 13 and caption_index_uri
			// gets type 14.
			final int[] captionMediaTypes = {
				13, 14
			};

			for (int i = 0; i < captionColumns.length; i++) {
				final String captionFullPath = CursorUtils.getString(cursor, captionColumns[i]);
				if (StringUtils.isNotEmpty(captionFullPath)) {
					final UploadItem captionItem = new UploadItem();
					captionItem.file = new File(captionFullPath);
					// alreadySent keeps captions out of getLabel and out of the ArchivedMedia
					// insert in doTransfer2.
					captionItem.alreadySent = true;
					// A caption path that names no existing file is dropped without being counted.
					if (captionItem.file.exists()) {
						size += captionItem.file.length();
						captionItem.mediaType = captionMediaTypes[i];
						captionItem.mimeType = FileTypeHelper.getMimeTypeForFile(captionItem.file);
						// Captions enter the list before their main item, so they come first in
						// the order getCurrentFileIndex walks.
						uploads.add(captionItem);
						extraFileCount++;
					}
				}
			}
		} else if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
			// Audio items carry artist and album as remoteName and remoteParent.
			item.remoteName = CursorUtils.getString(cursor, "artist");
			item.remoteParent = CursorUtils.getString(cursor, "album");
		} else if (item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE) {
			item.lastModified = CursorUtils.getLong(cursor, "datetaken");
		}

		LOG.trace("::addTask() mediaType:{} mimeType:{}", item.mediaType, item.mimeType);

		uploads.add(item);

		long totalSize = getTotalBytes() + size;
		setTotalBytes(totalSize);

		// Only the local device is registered here, since no source device is passed in.
		addDevice(DeviceDataModel.getInstance().getLocalDevice());
	}

	@Override
	public final boolean isDownload() {
		return false;
	}

	@Override
	public final boolean isAutoUpload() {
		return getOptions().autoUpload;
	}

	@Override
	public final int getTotalCount() {
		return uploads.size() - extraFileCount;
	}

	@Override
	public final int getSkippedCount() {
		return skippedCount;
	}

	@Override
	protected final void doTransfer2() throws Exception {
		LOG.debug("::doTransfer: Start");
		if (hasStopped()) {
			return;
		}

		if (getDevice() == null) {
			return;
		}

		// The check runs only when the device reports a positive capacity; for example, 500 bytes
		// free against a 1000-byte total marks storage full and stops.
		if (getDevice().getCapacityInBytes() > 0 && getDevice().getFreeCapacityInBytes() < getTotalBytes()) {
			LOG.debug("::doTransfer: Device Full");
			markStorageFull();
			setStopped();
			return;
		}

		start2();

		LOG.debug("::doTransfer: isSecureTransfer : {}", isSecureTransfer());
		LOG.debug("::doTransfer: isPersonal : {}", isPersonalTransfer());

		// Create the upload manager
		if (uploader == null || !autoRetrying || checkAutoRetry(uploader.getSessionId(), getDevice(), 2) != 3) {

			// A fresh uploader is built unless this is an auto-retry of an existing uploader and
			// checkAutoRetry returns 3, which falls to the else branch.
			uploader = new FileUploader(getAppContext(), getDevice(), getOptions().autoUpload, this, this, getSessionId(), isPersonalTransfer(),
				isSecureTransfer(), getOptions().targetDirectory);
			uploader.setWaitWhileReceiving(autoRetrying);

			// Walks captions and main items alike, so each one gets the existence and duplicate
			// checks.
			for (final FileUploader.UploadItem fileUpload : uploads) {
				final File file = fileUpload.file;
				LOG.trace("::doTransfer() : fileUpload.displayName:{} fileUpload.mediaType:{} fileUpload.mimeType:{}", fileUpload.displayName,
					fileUpload.mediaType, fileUpload.mimeType);
				// One missing file aborts the task: nothing is uploaded, that item's source entry
				// is handed to deleteSourceContent, and cancel(false) also sends the remote
				// session delete.
				if (!file.exists()) {
					LOG.error("::doTransfer: upload: file doesn't exist! id: {}, {}", fileUpload.sortOrder, file);
					setStopped();
					deleteSourceContent(fileUpload);
					cancel(false);
					return;
				}

				// check for duplicates on the target device
				boolean skip = false;
				// Duplicates on the target are looked up only on a first run, never during an
				// auto-retry.
				if (!autoRetrying && getOptions().skipIfDuplicate
					&& findSourceMediaId(getDevice().getId(), fileUpload.mediaType, fileUpload.mediaId, fileUpload.sortOrder) != null) {
					skip = true;
				}

				// check for duplicates that already exist in the archived media records
				if (!skip && getOptions().autoUpload && isDuplicate(fileUpload)) {
					// Auto-uploads are also skipped when ArchivedMedia already records the same
					// device, size, name and date.
					skip = true;
				}

				// Skipped items count as done: their bytes are credited to progress, and
				// alreadyTransferred lets getCurrentFileIndex, getCurrentBytesSent and getTransferIds move past them.
				if (skip) {
					LOG.info("::doTransfer skipping file due to duplicate. file: {}", fileUpload.sortOrder);
					fileUpload.alreadyTransferred = true;
					fileUpload.deleteAfter = true;
					skippedCount++;
					bytesTransferred(fileUpload.file.length());
				} else {
					uploader.addItem(fileUpload);
				}
			}

			// The cleanup loop below starts once upload() returns and runs over every item,
			// skipped ones included.
			uploader.upload();

			for (final UploadItem item : uploads) {
				final File file = item.file;
				LOG.trace("::doTransfer() : fileUpload.displayName:{} fileUpload.mediaType:{} fileUpload.mimeType:{}", item.displayName,
					item.mediaType, item.mimeType);
				// With source deletion on, media rows (sortOrder above 0) go through
				// deleteSourceContent, and other items are removed as plain files with the result
				// ignored.
				if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
					LOG.debug("::doTransfer: delete: {}, {}", item.sortOrder, file);
					if (item.sortOrder > 0) {
						deleteSourceContent(item);
					} else {
						//noinspection ResultOfMethodCallIgnored
						file.delete();
					}
				}
				// The inserted columns are the same four that isDuplicate queries, so a later
				// auto-upload of the unchanged file is skipped; captions and known duplicates are
				// left out.
				if (getOptions().autoUpload && !item.alreadySent && !isDuplicate(item)) {
					final ContentValues values = new ContentValues();
					values.put("device_id", getDevice().getId());
					values.put("_size", item.file.length());
					values.put("datetaken", item.lastModified);
					values.put("_display_name", item.displayName);
					getAppContext().getContentResolver().insert(SlinkMediaStore.ArchivedMedia.CONTENT_URI, values);
				}
				// Stop is checked only after the current item's cleanup, so that item always
				// finishes.
				if (hasStopped()) {
					break;
				}
			}
		} else {
			// checkAutoRetry returned 3 for the existing uploader, so the task is suspended
			// instead of started again.
			markSuspended();
		}
	}

	/**
	 * Returns false when there is no display name, no cursor or no row. It uses the file's current
	 * length, so a file resized since archiving will not match.
	 */
	private boolean isDuplicate(final FileUploader.UploadItem fileUpload) {
		boolean isDuplicate = false;
		if (fileUpload.displayName == null) {
			return isDuplicate;
		}
		final Cursor cursor = getAppContext().getContentResolver()
			.query(SlinkMediaStore.ArchivedMedia.CONTENT_URI, new String[]{"COUNT(*)"},
				"device_id=? AND _size=? AND _display_name=? AND datetaken=?",
				new String[]{Long.toString(getDevice().getId()), Long.toString(fileUpload.file.length()), fileUpload.displayName, Long
					.toString(fileUpload.lastModified)}, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				isDuplicate = cursor.getInt(0) > 0;
			}
			cursor.close();
		}
		return isDuplicate;
	}

	/**
	 * Picks a load task by media type: image and audio match sortOrder against source_media_id,
	 * while video and document match it against _id. Other types are logged and left alone. The
	 * task runs on the thread pool and the caller does not wait for it.
	 */
	private void deleteSourceContent(final FileUploader.UploadItem upload) {
		String idColumn = "source_media_id";
		MediaLoadTask loadTask;
		switch (upload.mediaType) {
			case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
				loadTask = new ImageMediaLoadTask();
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
				loadTask = new AudioMediaLoadTask();
				break;
			case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				loadTask = new VideoMediaLoadTask();
				idColumn = "_id";
				break;
			case ASPMediaStore.MediaTypes.DOCUMENT:
				loadTask = new DocumentMediaLoadTask();
				idColumn = "_id";
				break;
			default:
				LOG.error("::deleteContent: createDeleteMediaAsyncTask: unknown mediaType: {}", upload.mediaType);
				return;
		}
		// The listener only logs; no result is returned to doTransfer2.
		loadTask.configure(idColumn, new String[]{Integer.toString(upload.sortOrder)}, null, new ProgressListener() {
			@Override
			public void onProgress(final int currentProgress, final int totalProgress) {
			}

			@Override
			public void onStart(final int totalProgress) {
				LOG.debug("::onComplete: deleteContent: {}", totalProgress);
			}

			@Override
			public void onCancelled() {
				LOG.debug("::onCancelled: deleteContent:");
			}

			@Override
			public void onFinished(final String lastProcessedPath, final int totalProcessed) {
			}
		});
		loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getAppContext());
	}

	/**
	 * Marking the item transferred advances getCurrentFileIndex.
	 */
	@Override
	public final void onItemUploaded(final FileUploader.UploadItem fileUploadInfo) {
		LOG.trace("::onUploadComplete() fileUploadInfo.displayName:{} fileUploadInfo.mediaType:{} fileUploadInfo.mimeType:{}",
			fileUploadInfo.displayName, fileUploadInfo.mediaType, fileUploadInfo.mimeType);
		fileUploadInfo.alreadyTransferred = true;

		// Reset error count
		resetErrorCount();

		// Analytics logging
		final Set<Device> devices = getDevices();
		// Analytics are sent only when a single device is registered; the early return below comes
		// after the item is marked and the error count is reset, so skipping analytics never
		// stalls progress.
		if (devices.size() == 1) {
			final Device sourceDevice = devices.iterator().next();
			final Device targetDevice = getDevice();
			LOG.trace(
				"Enter ::logAnalyticsDataForUpload() : fileName:{} downloadItem.mediaType:{} sourceDevice:{} targetDevice:{}",
				fileUploadInfo.displayName, fileUploadInfo.mediaType, sourceDevice, targetDevice);

			final AnalyticsLogger.AnalyticsCategory analyticsCategory = AnalyticsLogger.getCategoryFromValue(getClientAppId());

			if (AnalyticsLogger.AnalyticsCategory.NONE == analyticsCategory || null == sourceDevice ||
				null == targetDevice || !sourceDevice.isLocal()) {
				LOG.debug(
					"Invalid value. clientAppId:{} fileUploadInfo.mediaType:{} fileName:{} sourceDevice:{} targetDevice:{}",
					getClientAppId(), fileUploadInfo.mediaType, fileUploadInfo.file.getName(), sourceDevice, targetDevice);
				return;
			}

			// The target falls into web storage, PC or any other device. Within each group the
			// first matching type helper wins, and unmatched types get the generic file code.
			if (targetDevice.getTransportType().equals(SlinkDeviceTransportType.WEB_STORAGE)) {
				if (isDownloadType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_STORAGE);
				} else if (isUploadType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_MUSIC_FROM_CURRENT_DEVICE_TO_STORAGE);
				} else if (isVideoType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_VIDEO_FROM_CURRENT_DEVICE_TO_STORAGE);
				} else if (isDocumentType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_DOCUMENT_FROM_CURRENT_DEVICE_TO_STORAGE);
				} else {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_FILE_FROM_CURRENT_DEVICE_TO_STORAGE);
				}
			} else if (targetDevice.getPhysicalType() == SlinkDevicePhysicalType.PC) {
				if (isDownloadType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_PC);
				} else if (isUploadType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_MUSIC_FROM_CURRENT_DEVICE_TO_PC);
				} else if (isVideoType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_VIDEO_FROM_CURRENT_DEVICE_TO_PC);
				} else if (isDocumentType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_DOCUMENT_FROM_CURRENT_DEVICE_TO_PC);
				} else {
					AnalyticsLogger.log(context, analyticsCategory, AnalyticsLogger.AnalyticsItemCode.SEND_FILE_FROM_CURRENT_DEVICE_TO_PC);
				}
			} else {
				if (isDownloadType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_PHOTO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC);
				} else if (isUploadType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_MUSIC_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC);
				} else if (isVideoType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_VIDEO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC);
				} else if (isDocumentType(fileUploadInfo.mediaType)) {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_DOCUMENT_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC);
				} else {
					AnalyticsLogger.log(context, analyticsCategory,
						AnalyticsLogger.AnalyticsItemCode.SEND_FILE_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC);
				}
			}
		}
	}

	@Override
	public String toString() {
		// The count excludes captions, as getTotalCount does.
		StringBuffer sb = new StringBuffer("UploadTask: #").append(getTotalCount());
		if (getOptions().deleteSourceFilesWhenTransferIsComplete) {
			sb.append(" +delete");
		}
		return sb.toString();
	}

	@Override
	public final String getTransferIds() {
		final Device fromDevice = DeviceDataModel.getInstance().getLocalDevice();
		final StringBuffer out = new StringBuffer();
		for (final UploadItem item : uploads) {
			if (!item.alreadyTransferred) {
				out.append(fromDevice.getId()).append(".");
				if (item.sortOrder > 0) {
					out.append(item.sortOrder);
				} else {
					out.append(item.file.getAbsolutePath());
				}
				out.append(";");
			}
		}
		return out.toString();
	}

	@Override
	public final String getLabel() {
		for (final UploadItem item : uploads) {
			if (!item.alreadySent) {
				return item.file.getName();
			}
		}
		return null;
	}

	@Override
	public final long getCurrentBytesSent() {
		// Starts from getTotalBytesSent() and subtracts the current length of each transferred item.
		long total = getTotalBytesSent();
		// For example, 1500 bytes sent with one finished 1000-byte file reports 500 bytes for the
		// current file.
		for (final UploadItem item : uploads) {
			if (item.alreadyTransferred) {
				total -= item.file.length();
			}
		}
		return total;
	}

	@Override
	public final int getCurrentFileIndex() {
		// The index counts caption slots too; it equals uploads.size() when every item is done or
		// the list is empty.
		for (int i = 0; i < uploads.size(); i++) {
			if (!uploads.get(i).alreadyTransferred) {
				return i;
			}
		}
		return uploads.size();
	}

	@Override
	public final String getFileName() {
		int i = getCurrentFileIndex();
		// Past the last item there is no current file, so null is returned.
		if (i >= uploads.size()) {
			return null;
		}
		return uploads.get(i).file.getName();
	}

	@Override
	public final long getCurrentFileBytes() {
		int i = getCurrentFileIndex();
		// Past the last item the current file size is 0.
		if (i >= uploads.size()) {
			return 0;
		}
		return uploads.get(i).file.length();
	}

	@Override
	public final void cancel(final boolean interruptThread) {
		super.cancel(interruptThread);
		// The remote session delete runs on its own thread so cancel returns at once; IO and JSON
		// failures are only logged.
		new Thread() {
			@Override
			public void run() {
				final String deleteUrl = NtsUtils.getInstance()
					.buildUrl("api/pCloud/transfer/save/sessions/" + getSessionId());
				final HttpDelete delete = new HttpDelete(deleteUrl);
				try {
					NtsUtils.execute(delete, getDevice());
				} catch (IOException e) {
					LOG.warn("Trouble deleting remote session {}", getSessionId(), e);
				} catch (JSONException e) {
					LOG.warn("Trouble deleting remote session {}", getSessionId(), e);
				}
			}
		}.start();
	}
}
