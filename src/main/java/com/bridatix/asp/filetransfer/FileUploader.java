/*
 * Collects UploadItem entries and sends them to one target Device, choosing the route by its
 * transport type. Web storage goes item by item through a CloudStorageSync batch. SLINK targets
 * either get one HTTP PUT per file, or a single multipart POST to a save session that can resume
 * after a partly sent file. Items must be added with addItem before upload runs, and their order
 * is the file index the session protocol uses. Progress is reported to the StreamProgressListener,
 * and the web-storage and session paths report each finished item to the UploadListener.
 */
package com.bridatix.asp.filetransfer;

import android.content.Context;
import android.provider.MediaStore;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.io.util.ProgressUpdatingFileEntity;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.io.util.StreamProgressListener;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.exception.TargetOfflineException;
import com.bridatix.asp.filetransfer.multipart.MultipartUploadEntity;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.services.UserPortalManager;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.sec.android.safe.SecSecureFileTransferClientUnitJNI;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.AbstractContentBody;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

// Uploads items to a linked device (via NTS) or to web storage
public final class FileUploader {
	private static final String TAG = "mfl_FileUploader";
	
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	
	/**
	 * Fetched once when the class loads; used only to find the local device whose peer id keys the
	 * secure-transfer encryption.
	 */
	private static final DeviceDataModel deviceManager = DeviceDataModel.getInstance();
	
	private final Context context;
	private final Device device;
	/**
	 * Only read on the SLINK path: it picks the per-file PUT route for PC targets without
	 * auto-archive support, and adds isAutoArchive plus a date path to the session URL.
	 */
	private final boolean autoArchive;
	
	private final List<UploadItem> uploadItems = new ArrayList<UploadItem>();
	private final StreamProgressListener progressListener;
	private final UploadListener uploadListener;
	private final String sessionId;
	/**
	 * When set, isPersonal=true is added to both the session-status query and the upload request
	 * URLs.
	 */
	private final boolean personal;

	/**
	 * When set, every file is encrypted into a cache-directory copy before the session upload, and
	 * isDigitalSecure=TRUE is added to the URL.
	 */
	private final boolean digitalSecure;
	/**
	 * Optional; its URL-encoded path is sent as baseTargetPath, and the parameter is left out when
	 * this is null.
	 */
	private final File baseTargetFile;
	
	/**
	 * Counts only items whose alreadySent flag was false when added. It is sent as the files=
	 * parameter, and only when the session is not being resumed.
	 */
	private int filesToSend;
	/**
	 * When true and the target reports status SENDING, the session upload throws an IOException
	 * instead of posting, so the caller can retry later.
	 */
	private boolean waitWhileReceiving;
	
	public FileUploader(Context context, Device target, boolean autoArchive, StreamProgressListener progressListener, UploadListener uploadListener, String targetSessionId, boolean targetIsPersonal, boolean digitalSecure, File baseTargetFile) {
		this.context = context.getApplicationContext();
		this.device = target;
		this.autoArchive = autoArchive;
		this.progressListener = progressListener;
		this.uploadListener = uploadListener;
		this.sessionId = targetSessionId;
		this.personal = targetIsPersonal;
		this.digitalSecure = digitalSecure;
		this.baseTargetFile = baseTargetFile;
	}
	
	/**
	 * Item order matters: the list position becomes File-Index and is compared with the server's
	 * resume index. The first item also decides the transfer tab and the auto-archive date.
	 */
	public void addItem(UploadItem item) {
		uploadItems.add(item);
		if (!item.alreadySent) {
			++filesToSend;
		}
	}
	
	/**
	 * An empty item list is a no-op. Otherwise web storage uses the sync plugin, SLINK uses a
	 * session upload, and any other transport throws RuntimeException.
	 */
	public void upload() throws Exception {
		if (uploadItems.size() == 0) {
			return;
		}
		switch (device.getTransportType()) {
			case WEB_STORAGE:
				uploadToWebStorage();
				break;
			case SLINK:
				// Example: auto-archive on, a PC target that does not support auto-archive, goes
				// through uploadViaAsp. A PC that supports it, or any non-PC target, uses
				// uploadWithSession.
				if (autoArchive && (device.hasPhysicalType(SlinkDevicePhysicalType.SPC) || device.hasPhysicalType(SlinkDevicePhysicalType.PC))) {
					if (logLevel.value() <= Log.DEBUG) {
						DebugLog.logInfo(TAG, "::doTransfer:isSupportsAutoArchive=" + device.isAutoArchiveSupported());
					}
					if (device.isAutoArchiveSupported()) {
						uploadWithSession();
					}
					else {
						uploadViaAsp();
					}
				}
				else
				{
					uploadWithSession();					
				}
				break;
			default:
				throw new RuntimeException("Upload not supported for device " + device);
		}
	}
	
	public void setWaitWhileReceiving(boolean waitWhileReceiving) {
		this.waitWhileReceiving = waitWhileReceiving;
	}
	
	/**
	 * Fails with IOException if the device never becomes ready and IllegalStateException if it has
	 * no sync object. The first failing item stops the loop, and items after it are not attempted.
	 */
	private void uploadToWebStorage() throws Exception {
		if (!device.awaitReady()) {
			throw new IOException("web storage failed to upload. Plugin is not ready.");
		}
		final CloudStorageSync sync = device.getCloudStorageSync();
		if (sync == null) {
			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logError(TAG, "::doWebStorageUpload:Trying to upload to a device that is not found. [" + device + "]");
			}
			throw new IllegalStateException("Device does not exist: " + device);
		}
		try {
			sync.startUploadBatch();
			for (UploadItem item : uploadItems) {
				// Already-transferred items still add their full length to progress, so the
				// running total keeps matching the combined size of all items.
				if (item.alreadyTransferred) {
					progressListener.bytesTransferred(item.file.length());
					continue;
				}
				final CloudStorageSync.UploadResult result = sync.upload(device, item.file, item.mediaType, item.mimeType, item.remoteName, item.remoteParent, progressListener);
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug(TAG, "::doWebStorageUpload: result = " + result);
				}
				if (result != CloudStorageSync.UploadResult.OK) {
					// A TOO_LARGE result gets its own checked exception so callers can tell it
					// apart from other failures, which all become IOException.
					if (result == CloudStorageSync.UploadResult.TOO_LARGE) {
						throw new StorageUploadFileTooLargeException();
					}
					throw new IOException("web storage upload failed: " + result);
				}
				if (uploadListener != null) {
					uploadListener.onItemUploaded(item);
				}
			}
		} finally {
			// Runs in finally so the batch is closed even when an item throws.
			sync.endUploadBatch();
		}
	}
	
	/**
	 * Aborts only when the device is both offline and not peer-enabled. Each remaining file is
	 * sent in its own PUT, and this path never calls the UploadListener.
	 */
	private void uploadViaAsp() throws Exception {
		final UserPortalManager userPortalManager = UserPortalManager.getInstance(context);
		if (!(device.isOnline()) && !userPortalManager.isPeerEnabled(device)) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug(TAG, "::doAspAutoUpload:Aborting auto upload since target device is offline");
			}
			throw new TargetOfflineException("Aborting auto upload since target device is offline");
		}
		final NtsUtils ntsUtils = NtsUtils.getInstance(); 
		for (UploadItem item : uploadItems) {
			if (item.alreadyTransferred) {
				progressListener.bytesTransferred(item.file.length());
				continue;
			}
			final File target = item.file;
			final String type = item.mimeType;
			String fileName = URLEncoder.encode(target.getName(), "UTF-8");
			// The folder name is the file's last-modified day in yyyy-MM-dd form. Locale.US keeps
			// the digits ASCII whatever the device locale.
			String path = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(target.lastModified()));
			StringBuilder sb = new StringBuilder();
			sb.append("/api/pCloud/transfer/autoUpload");
			sb.append("?fileName=").append(fileName);
			sb.append("&path=").append(path);
			if (personal) {
				sb.append("&isPersonal=true");
			}
			
			final String url = NtsUtils.buildUrl(sb.toString());
			final HttpPut putRequest = new HttpPut(url);
			final ProgressUpdatingFileEntity fileEntity = new ProgressUpdatingFileEntity(target, type, progressListener);
			putRequest.setEntity(fileEntity);
			// The handler returns false for every failure, so the HTTP client never retries and an
			// IOException reaches the caller.
			ntsUtils.execute(putRequest, device, new HttpRequestRetryHandler() {
				@Override
				public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
					return false;
				}
			});
		}
	}
	
	/**
	 * Runs in three steps: query the target's session state to find where an earlier attempt
	 * stopped, build one save URL, then stream all remaining files as parts of a single multipart
	 * POST. Encrypted temporary copies are always deleted afterwards.
	 */
	private void uploadWithSession() throws Exception {
		String currentTransferType = "FILE";
		// Only the first item's media type sets the tab, so a mixed batch is labelled by its first
		// file. Types not listed stay FILE.
		switch (uploadItems.get(0).mediaType) {
				case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
					currentTransferType = "PHOTO";
					break;
				case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
					currentTransferType = "MUSIC";
					break;
				case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
				case ASPMediaStore.MediaTypes.CAPTION: 
				case ASPMediaStore.MediaTypes.CAPTION_INDEX: 
						currentTransferType = "VIDEO";
						break;
				case ASPMediaStore.MediaTypes.DOCUMENT:
						currentTransferType = "DOC";
						break;
		}
		
		final NtsUtils ntsUtils = NtsUtils.getInstance();
		Device mLocalDevice = DeviceDataModel.getInstance().getLocalDevice();
		
		// Stays empty when there is no local device or it has no name. The same value is sent as
		// both sName and cName.
		String sName = "";
		if (mLocalDevice != null && StringUtils.isNotEmpty(mLocalDevice.getName())) {
			sName = URLEncoder.encode(mLocalDevice.getName(), "UTF-8");
		}
	
		String tName = "";
		if (StringUtils.isNotEmpty(device.getName())) {
			tName = URLEncoder.encode(device.getName(), "UTF-8");
		}
		
		long lPartialFileSentBytes = 0;
		long lPartialFileSendIndex = 0;
		String sPartialFileName = null;

		String sDigitalSecure = "";
		if(digitalSecure) {
			sDigitalSecure = "&isDigitalSecure=TRUE";
		}
		
		String sbaseTargetPath = null;
		if (this.baseTargetFile != null) {
			sbaseTargetPath = URLEncoder.encode(this.baseTargetFile.getPath(), "UTF-8");
		}	
	
		String sessionInfoStatus = "STOPPED";
			
		// Any failure here, such as having no session yet, leaves the defaults: offset 0, index 0,
		// no file name and STOPPED status, so the upload starts from the first file.
		try	{
				String sessionId1 = "";
				sessionId1 += "/api/pCloud/transfer/save/sessions/" + this.sessionId;
				if (this.personal)
				{
					sessionId1 += "?isPersonal=true";					
				}
				JSONObject response1 = ntsUtils.get(device, sessionId1);
				lPartialFileSentBytes = response1.optLong("currentBytesSent", 0);
				lPartialFileSendIndex = response1.optInt("indexOfFile", 0);
				// org.json optString returns an empty string rather than null when the key is
				// missing, so after a successful query this is never null.
				sPartialFileName = response1.optString("currentFile");
				sessionInfoStatus = response1.optString("status");				
		}
		catch(Exception ex) {
				// no session info available; start from the beginning
		}			
				  
		if(waitWhileReceiving && sessionInfoStatus.equals("SENDING")) { 
			throw new IOException("Target is still receiving...sleep 5 sec");
		}  	 	
	 
		StringBuilder url = new StringBuilder();
		String sessionId = "/api/pCloud/transfer/save";
		int isResume = 0;
		
		// A session counts as resumed when the server reports either sent bytes or a file index
		// above zero. A resumed request omits the files= count.
		if (lPartialFileSentBytes > 0 || lPartialFileSendIndex > 0) {
			isResume = 1;
		}
		sessionId += "?sessionId=" + this.sessionId;		
		sessionId += isResume == 1 ?  "" : "&files=" + filesToSend;
		if (this.personal)
		{
			sessionId += "&isPersonal=true";
		}										
		sessionId += sDigitalSecure + "&currentTab=" + currentTransferType + "&sName=" + sName + "&cName=" + sName + "&tName=" + tName + "&deviceProgress=VISIBLE";				
		sessionId += (sbaseTargetPath != null ? "&baseTargetPath=" + sbaseTargetPath : "" );
		String sAutoArchiveSessionCommand = "";
		final String yyyyDashmmDashDD = "yyyy-MM-dd";
		String sPath = null;
		// The archive date comes from the first item's last-modified time only, and is formatted
		// like the per-file route's path.
		if (this.autoArchive) {
			File f = uploadItems.get(0).file;
			sPath = new SimpleDateFormat(yyyyDashmmDashDD, Locale.US).format(new Date(f.lastModified()));
			sAutoArchiveSessionCommand = "&isAutoArchive=true";
			sAutoArchiveSessionCommand += "&path=" + sPath;
		}	
	
		sessionId += sAutoArchiveSessionCommand;
		url.append(ntsUtils.buildUrl(sessionId));		
	
		final HttpPost postRequest = new HttpPost(url.toString());		
				
		final MultipartUploadEntity entity = new MultipartUploadEntity(HttpMultipartMode.STRICT, Charset.forName("UTF-8"));
		
		// Tracks encrypted copies so the finally block can delete them whether or not the POST
		// succeeds.
		final Set<File> filesToRemove = new HashSet<File>();
		try {	
			
			for (int i = 0; i < uploadItems.size(); i++) {
				UploadItem item = uploadItems.get(i);
				File target = item.file;
				File temp = target;
						
				// The copy keeps the source file's name in the app cache directory, and any stale
				// copy is deleted first. A non-zero return code aborts the whole upload.
				if (this.digitalSecure) {
					File saFile = ServiceRegistry.getService(ASPApplication.class).getCacheDir();				
					temp = new File(saFile, target.getName());
				
					FileUtils.deleteQuietly(temp);
				
					Device encDevice;
					try {
						encDevice = deviceManager.getLocalDevice();
					} catch (IllegalStateException e) {
						throw e;
					}
					int rc = SecSecureFileTransferClientUnitJNI.getInstance().EncryptSecureData(target.getAbsolutePath(), temp.getAbsolutePath(), encDevice.getPeerId());
					if (rc != 0) {
						throw new RuntimeException("Got failure code " + rc + " when trying to encrypt " + target + " for secure transfer");
					}
					filesToRemove.add(temp);
				}
				
				FormBodyPart newPart = null;			
				// Items before the server's file index are only counted as progress and left out
				// of the request. Example: indexOfFile 2 skips items 0 and 1 and starts with item
				// 2. Because this check follows encryption, skipped secure items are measured by
				// their encrypted copy's length.
				if (lPartialFileSendIndex > i)
				{
					progressListener.bytesTransferred(temp.length());
					continue;
				}
			
				long skipBytes = 0;					
				// The saved byte offset is kept only when the server's current file name matches
				// this item's name, ignoring case; otherwise the file is sent whole.
				if (lPartialFileSentBytes > 0 && sPartialFileName != null)					
				{
					if (logLevel.canLog(4)) DebugLog.logInfo("AutoRetry", "partial file name = " + sPartialFileName + ", 2=" + temp.getName());
					if (!sPartialFileName.equalsIgnoreCase(temp.getName()))
					{
						lPartialFileSentBytes = 0;					
					}				
				}
			
				// Example: a 1000-byte file with 400 bytes already sent adds 400 to progress at
				// once. The part then starts at offset 400 and carries the range 400 to 999 of
				// 1000.
				if (lPartialFileSentBytes > 0)
				{							
						skipBytes = lPartialFileSentBytes;
						progressListener.bytesTransferred(skipBytes);													
						final ContentBody fileBody = new OffsetFileBody(temp, item.mimeType, skipBytes);
						final ProgressContentBody body = new ProgressContentBody(item, progressListener, fileBody);
						long totalRemainingBytes = temp.length();
						final ContentRangeFormBodyPart newPart2 = new ContentRangeFormBodyPart("file", body, skipBytes, totalRemainingBytes-1, totalRemainingBytes );
						newPart = newPart2;
						// Cleared so the offset applies to one item at most, and every later file
						// is sent from its start.
						lPartialFileSentBytes = 0;
				}
				else
				{
						final ContentBody fileBody = new FileBody(temp, item.mimeType);
						final ProgressContentBody body = new ProgressContentBody(item, progressListener, fileBody);
						newPart = new FormBodyPart("file", body);
				}
				// Uses the list position, so indices line up with the indexOfFile the server
				// reports on a later resume.
				newPart.addField("File-Index", String.valueOf(i));
				newPart.addField("Content-Length", "" + newPart.getBody().getContentLength());
				if (item.groupId != null) {
					newPart.addField("GroupId", item.groupId);
				}			
				entity.addBodyPart(newPart);
			}
			postRequest.setEntity(entity);
		
			// All parts go out in one POST. Retries are turned off, so any I/O failure surfaces
			// and the next attempt resumes through the session query.
			ntsUtils.execute(postRequest, device, new HttpRequestRetryHandler() {	
				@Override
				public boolean retryRequest(IOException exception, int executionCount,	HttpContext context) {
					return false;
				}
			});
		}
		finally {
			for (File f : filesToRemove) {
				FileUtils.deleteQuietly(f);
			}
		}
	}
	
	/**
	 * Wraps another ContentBody so writing it passes through limiting, progress-reporting and
	 * interruptible streams. It also fires the UploadListener once the body has been written to
	 * the request stream, which happens before any server reply.
	 */
	private final class ProgressContentBody extends AbstractContentBody {
		private final UploadItem item;
		private final StreamProgressListener progressListener;
		private final ContentBody body;

		public ProgressContentBody(final UploadItem item, final StreamProgressListener progressListener, final ContentBody body) {
			// The part's MIME type comes from the item, not from the wrapped body.
			super(item.mimeType);
			this.item = item;
			this.progressListener = progressListener;
			this.body = body;
		}

		@Override
		public String getFilename() {
			return body.getFilename();
		}

		@Override
		public void writeTo(OutputStream out) throws IOException {
			final LimitedOutputStream limitedOut = new LimitedOutputStream(out, body.getContentLength());
			final ProgressUpdatingOutputStream progressUpdatingOut = new ProgressUpdatingOutputStream(limitedOut, progressListener);
			final InterruptibleOutputStream filteredOut = new InterruptibleOutputStream(progressUpdatingOut);
			body.writeTo(filteredOut);
			if (uploadListener != null) {
				uploadListener.onItemUploaded(item);
			}
		}

		/**
		 * Charset, transfer encoding and length all delegate to the wrapped body, so the multipart
		 * headers describe the bytes it actually writes.
		 */
		@Override
		public String getCharset() {
			return body.getCharset();
		}

		@Override
		public String getTransferEncoding() {
			return body.getTransferEncoding();
		}

		@Override
		public long getContentLength() {
			return body.getContentLength();
		}
	}
	
	/**
	 * Mutable holder for one file to upload. This class reads file, mediaType, mimeType, groupId,
	 * alreadySent, alreadyTransferred, remoteName and remoteParent; the other fields are not read
	 * here.
	 */
	public static final class UploadItem {
		public int mediaId;
		public int mediaType;
		public String mimeType;
		public boolean deleteAfter;
		public File file;
		public int sortOrder;
		public String groupId;
		/**
		 * Set before addItem; true keeps the item out of the files= count sent to the target.
		 */
		public boolean alreadySent;
		/**
		 * Only the web-storage and per-file PUT paths check this; the session path decides what to
		 * skip by the server's file index instead.
		 */
		public boolean alreadyTransferred;
		public long lastModified;
		public String displayName;
		// for web storage upload
		public String remoteName;
		/**
		 * Used with remoteName only for web-storage uploads, as the destination name and parent
		 * passed to the sync plugin.
		 */
		public String remoteParent;
	}
	
	/**
	 * Receives one call per item after it is uploaded to web storage or written into the session
	 * request body; the per-file PUT path does not use it.
	 */
	public interface UploadListener {
		void onItemUploaded(UploadItem item);
	}
	
	// Thrown when the file is too large to upload to web storage.
	public static class StorageUploadFileTooLargeException extends Exception {
		private static final long serialVersionUID = 8539180568086602460L;
	}
	
	/**
	 * The target session id used both in the status query and as the sessionId parameter of the
	 * save request.
	 */
	public String getSessionId() {
		return sessionId;
	}
}
