/*
 * Downloads queued files from other devices and from web storage into local storage, one item at a
 * time. addFromCursor, addFile and addStorageTask each build a TransferItem, resolve its
 * destination file, add its size to the task total and append it to pendingItems; videos can gain
 * caption files as paired items. doTransfer2 then walks the queue in order: it passes over items
 * already processed, handles the paired-files-only and skip-if-duplicate options, and otherwise
 * hands each paired file and then the main file to doItemTransfer. doItemTransfer streams into a
 * temp file, resuming with a byte range when a partial temp file exists, decrypts secure
 * transfers, moves the result into place and starts a media scan. The progress getters derive the
 * current file from getTotalBytesSent() and the queued sizes, so the queue order must stay fixed
 * once the transfer starts.
 */
package com.bridatix.asp.filetransfer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.CloudStreamInfo;
import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.io.util.InputStreamWithHttpClient;
import com.bridatix.asp.common.io.util.InterruptibleOutputStream;
import com.bridatix.asp.common.io.util.ProgressUpdatingOutputStream;
import com.bridatix.asp.common.util.CursorUtils;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.filebrowser.ASP10File;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.util.CacheDirectoryUtils;
import com.bridatix.asp.util.UiUtils;
import com.bridatix.storage.StorageHelper;
import com.samsung.android.sdk.samsunglink.SlinkDevicePhysicalType;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.android.safe.SecSecureFileTransferClientUnitJNI;
import com.sec.pcw.analytics.AnalyticsLogger;
import com.sec.pcw.util.Common;
import pcloud.net.http.PeerHttpClient;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DownloadTask extends FileTransferTask {
   private static final Logger log;

   /**
    * Order matters: getCurrentFileIndex, getFileName and getCurrentBytesSent index into this list.
    */
   private final List<DownloadTask.TransferItem> pendingItems;
   /**
    * Items that doTransfer2 has finished, including skipped ones. A later pass over pendingItems
    * checks this set, counts their bytes again and does not download them twice.
    */
   private final Set<DownloadTask.TransferItem> processedItems;
   /**
    * Always a subset of processedItems, because every add here is paired with an add there. It
    * holds items counted as done without downloading the main file: duplicates and the
    * paired-files-only case.
    */
   private final Set<DownloadTask.TransferItem> skippedItems;
   /**
    * Receives the scan result for each finished file. It may be null; most call sites check this
    * before using it.
    */
   private final MediaScannerConnection.OnScanCompletedListener scanListener;
   private final File tempDirectory;
   /**
    * Cache of default directories keyed by media type. getTargetDirectory fills it only when the
    * options give no target directory.
    */
   private final SparseArray<File> targetDirectoryByType;
   private final DeviceDataModel deviceManager;

   /**
    * Kept for the AnalyticsLogger calls in logAnalyticsDataForDownloading.
    */
   private Context context = null;

   public DownloadTask(Context context, FileTransferListener2 listener, MediaScannerConnection.OnScanCompletedListener scanListener, File tempDirectory, SlinkFileTransferUtils.TransferOptions options) {
      // The parent receives the local device from DeviceDataModel, while each queued item keeps
      // its own source device.
      super(context, DeviceDataModel.getInstance().getLocalDevice(), listener, options);
      log.trace("Enter ::DownloadTask()");

      this.pendingItems = new ArrayList();
      this.processedItems = new HashSet();
      this.skippedItems = new HashSet();
      this.targetDirectoryByType = new SparseArray();
      this.scanListener = scanListener;
      this.tempDirectory = tempDirectory;
      this.deviceManager = DeviceDataModel.getInstance();
      this.context = context;
   }

   /**
    * Queues one row of a SlinkMediaStore cursor. The caller positions the cursor; this method only
    * reads the current row. Image, document, audio and video are the only accepted types, and any
    * other type throws before anything is queued or added to the total.
    */
   @Override
   public final void addFromCursor(Cursor cursor, boolean isSlinkMediaStore) {
      log.trace("Enter ::addTask()");
      if(!isSlinkMediaStore) {
         throw new IllegalArgumentException("Downloads must use SlinkMediaStore cursors");
      } else {
         DownloadTask.TransferItem item = new DownloadTask.TransferItem((byte) 0);
         item.fileItem = new DownloadTask.FileItem((byte) 0);
         // The source device is resolved from the row's device_id, and each download later goes
         // through that device's transport.
         int deviceId = cursor.getInt(cursor.getColumnIndexOrThrow("device_id"));
         item.device = this.deviceManager.getDeviceById(deviceId);
         item.fileItem.sourceFile = null;
         item.fileItem.mediaType = cursor.getInt(cursor.getColumnIndex("media_type"));
         item.fileItem.displayName = CursorUtils.getString(cursor, "_display_name");
         if(StringUtils.isEmpty(item.fileItem.displayName)) {
            // Gives a file with no name a placeholder, so the destination file and the progress
            // labels still have a name.
            item.fileItem.displayName = "<unknown>";
         }

         item.fileItem.mimeType = CursorUtils.getString(cursor, "mime_type");
         item.fileItem.sourceUri = CursorUtils.getString(cursor, "full_uri");
         item.fileItem.sourceMediaId = CursorUtils.getString(cursor, "source_media_id");
         item.fileItem.size = CursorUtils.getLong(cursor, "_size");
         item.fileItem.mediaId = CursorUtils.getInt(cursor, "_id");
         item.fileItem.duplicateId = CursorUtils.getInt(cursor, "dup_id");
         item.fileItem.title = CursorUtils.getString(cursor, "title");
         // The target directory is resolved before the switch because addVideoPairedFiles places
         // caption files in transfer.targetDirectory, next to the video.
         item.targetDirectory = this.getTargetDirectory(item.fileItem.mediaType);
         switch(item.fileItem.mediaType) {
         case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
         case ASPMediaStore.MediaTypes.DOCUMENT:
            break;
         case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
            // Only audio keeps artist and album, for MetadataFixingScanCompleteListener to write
            // back after the scan. Title is read for every type but is only used for audio.
            item.fileItem.artist = CursorUtils.getString(cursor, "artist");
            item.fileItem.album = CursorUtils.getString(cursor, "album");
            break;
         case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
            addVideoPairedFiles(cursor, item);
            break;
         default:
            log.error("::addTask: nsupported mediaType {}", Integer.valueOf(item.fileItem.mediaType));
            throw new RuntimeException("Unsupported mediaType " + item.fileItem.mediaType);
         }

         // getName keeps only the last path segment of the display name, so a name such as
         // "a/b.jpg" is saved as b.jpg in the target directory.
         item.fileItem.destFile = new File(item.targetDirectory, FilenameUtils.getName(item.fileItem.displayName));
         item.transferSize = item.fileItem.size;
         // The running total includes paired caption sizes only when they are positive. Captions
         // from addVideoPairedFiles have size -1, so they add nothing here.
         this.setTotalBytes(this.getTotalBytes() + item.transferSize);
         this.pendingItems.add(item);
         this.addDevice(item.device);
      }
   }

   /**
    * Returns options.targetDirectory whenever it is set, whatever the media type. Otherwise it
    * resolves a StorageHelper directory once per media type and reuses it from the cache on later
    * calls.
    */
   private File getTargetDirectory(int mediaType) {
      log.trace("Enter ::getTargetDirectory() : mediaType:{}", Integer.valueOf(mediaType));
      File targetDirectory;
      if(this.getOptions().targetDirectory != null) {
         targetDirectory = this.getOptions().targetDirectory;
      } else {
         targetDirectory = this.targetDirectoryByType.get(mediaType);
         if(targetDirectory == null) {
            switch(mediaType) {
            case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
               targetDirectory = StorageHelper.getPhotoDir(false);
               break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
               targetDirectory = StorageHelper.getMusicDir(false);
               break;
            case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
               targetDirectory = StorageHelper.getVideoDir(false);
               break;
            case ASPMediaStore.MediaTypes.DOCUMENT:
               targetDirectory = StorageHelper.getDocumentsDir();
               break;
            default:
               targetDirectory = StorageHelper.getAppFilesDir();
            }

            this.targetDirectoryByType.put(mediaType, targetDirectory);
         }
      }

      return targetDirectory;
   }

   /**
    * Returns a ".tmp" folder under the app's external files directory, creating it if needed. It
    * places a ".nomedia" marker there so the media scanner skips the folder. addFile uses it for
    * temporary secure downloads. A failure to create the marker is only printed, and the folder is
    * still returned.
    */
   private File releaseLock() {
      log.trace("Enter ::getTargetPrivateDirectory()");
      File targetDirectory = new File(this.getAppContext().getExternalFilesDir(null), ".tmp");
      targetDirectory.mkdirs();
      File noMediaFile = new File(targetDirectory, ".nomedia");
      if(!noMediaFile.exists()) {
         try {
            noMediaFile.createNewFile();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      return targetDirectory;
   }

   /**
    * Adds a caption file, and optionally its index file, as paired items of a video when the row
    * names a known caption type. The position of caption_type in Common.subtitleFormatNames
    * selects the matching entry in the parallel arrays subtitleExtensions and
    * subtitleIndexSuffixes. An unknown type or an empty caption_uri adds nothing.
    */
   private static void addVideoPairedFiles(Cursor cursor, DownloadTask.TransferItem transfer) {
      log.trace("Enter ::addVideoPairedFiles()");
      String captionType = CursorUtils.getString(cursor, "caption_type");
      if(!StringUtils.isEmpty(captionType)) {
         int index = ArrayUtils.indexOf(Common.subtitleFormatNames, captionType);
         if(index >= 0) {
            String captionUri = CursorUtils.getString(cursor, "caption_uri");
            // Captions take the video's base name, so "movie.mp4" gives "movie" plus the caption
            // extension. The caption sits next to the video in transfer.targetDirectory, so that
            // directory must already be set.
            String baseName = FilenameUtils.getBaseName(transfer.fileItem.displayName);
            if(StringUtils.isNotEmpty(captionUri)) {
               DownloadTask.FileItem captionItem = new DownloadTask.FileItem((byte) 0);
               captionItem.displayName = baseName + Common.subtitleExtensions[index];
               captionItem.sourceUri = captionUri;
               // A size of -1 means the length is unknown. doItemTransfer adds the
               // progress-updating stream only when size > 0, so caption bytes do not move the
               // progress count.
               captionItem.size = -1L;
               captionItem.mediaType = 13;
               captionItem.sourceMediaId = transfer.fileItem.sourceMediaId;
               captionItem.destFile = new File(transfer.targetDirectory, captionItem.displayName);
               transfer.pairedFiles.add(captionItem);
               if(captionItem.size > 0L) {
                  transfer.transferSize += captionItem.size;
               }

               String captionIndexUri = CursorUtils.getString(cursor, "caption_index_uri");
               // The index file is added only when this caption format defines an index suffix and
               // the row provides an index URI.
               if(StringUtils.isNotEmpty(Common.subtitleIndexSuffixes[index]) && StringUtils.isNotEmpty(captionIndexUri)) {
                  DownloadTask.FileItem captionIndexItem = new DownloadTask.FileItem((byte) 0);
                  captionIndexItem.displayName = baseName + Common.subtitleIndexSuffixes[index];
                  captionIndexItem.sourceUri = captionIndexUri;
                  captionIndexItem.size = -1L;
                  captionIndexItem.mediaType = 14;
                  captionIndexItem.sourceMediaId = transfer.fileItem.sourceMediaId;
                  captionIndexItem.destFile = new File(transfer.targetDirectory, captionIndexItem.displayName);
                  transfer.pairedFiles.add(captionIndexItem);
                  if(captionIndexItem.size > 0L) {
                     transfer.transferSize += captionIndexItem.size;
                  }
               }
            }
         }
      }

   }

   /**
    * Queues a file-browser entry rather than a media row. Because sourceFile is set, duplicate
    * checks compare file lengths, the SLINK path builds the URL from the ASP10File path, and
    * deleteSourceFilesWhenTransferIsComplete does not apply to the item.
    */
   @Override
   public final void addFile(ASPFile aspFile, Device sourceDevice) {
      log.trace("Enter ::addTask() ASPFile:{} sourceDevice:{}",aspFile,sourceDevice);
      DownloadTask.TransferItem item = new DownloadTask.TransferItem((byte) 0);
      item.fileItem = new DownloadTask.FileItem((byte) 0);
      item.fileItem.sourceFile = aspFile;
      if (isSecureTransfer() && getOptions().temporary) {
         // A temporary secure download gets a "(copy)" prefix, so "a.jpg" is saved as
         // "(copy)a.jpg".
         item.fileItem.displayName = "(copy)" + aspFile.getName();
      } else {
         item.fileItem.displayName = aspFile.getName();
      }
      item.isDuplicate = false;
      item.mediaUri = null;

      item.fileItem.sourceUri = null;
      item.fileItem.sourceMediaId = null;
      item.device = sourceDevice;

      String fileName = FilenameUtils.getName(item.fileItem.displayName);
      // Secure downloads of ".enc" files drop that extension before the MIME type and the
      // destination name are worked out. For example, "photo.jpg.enc" is typed and saved as
      // "photo.jpg", which matches the decrypted content that doItemTransfer moves into place.
      if(isSecureTransfer() && "enc".equalsIgnoreCase(FilenameUtils.getExtension(fileName))) {
         fileName = FilenameUtils.removeExtension(fileName);
      }
      item.fileItem.mimeType = UiUtils.mimeTypeForFileName(fileName);
      item.fileItem.mediaType = UiUtils.mediaCategory(item.fileItem.mimeType);
      if (isSecureTransfer() && getOptions().temporary) {
         // Temporary secure downloads go to the private ".tmp" folder. doItemTransfer then hands
         // them straight to scanListener with a file URI instead of scanning them.
         item.targetDirectory = releaseLock();
      } else {
         // Type 0 matches no case in getTargetDirectory, so non-media files go to
         // getAppFilesDir() unless options give a directory.
         item.targetDirectory = this.getTargetDirectory(0);
      }
      // options.targetDirectory still takes precedence for destFile, even in the temporary secure
      // case where item.targetDirectory is the private folder.
      if (getOptions().targetDirectory != null) {
         item.fileItem.destFile = new File(getOptions().targetDirectory, fileName);
      } else {
         item.fileItem.destFile = new File(item.targetDirectory, fileName);
      }
      item.fileItem.size = aspFile.length();
      item.transferSize = aspFile.length();
      this.setTotalBytes(this.getTotalBytes() + item.transferSize);
      this.pendingItems.add(item);
      addDevice(sourceDevice);
   }

   /**
    * storageFileId set here selects the gateway-id branch in getCloudInputStream. Videos also
    * look up their captions.
    */
   public final void addStorageTask(StorageGatewayFileInfo storageGatewayFileInfo, Device sourceDevice) {
      // Nothing reads cursor columns here, so mediaId and duplicateId keep their default of 0.
      // Type, MIME type and destination all come from the file name.
      log.trace("Enter ::addTask() : storageGatewayFileInfo:{} sourceDevice:{}",storageGatewayFileInfo,sourceDevice);
      DownloadTask.TransferItem item = new DownloadTask.TransferItem((byte) 0);
      item.device = sourceDevice;
      item.fileItem = new DownloadTask.FileItem((byte) 0);
      item.fileItem.storageFileId = storageGatewayFileInfo.getId();
      item.fileItem.displayName = storageGatewayFileInfo.getName();
      item.isDuplicate = false;
      item.mediaUri = null;
      item.fileItem.sourceUri = null;
      item.fileItem.sourceMediaId = null;
      item.fileItem.mimeType = UiUtils.mimeTypeForFileName(item.fileItem.displayName);
      item.fileItem.mediaType = UiUtils.mediaCategory(item.fileItem.mimeType);
      item.targetDirectory = this.getTargetDirectory(item.fileItem.mediaType);
      item.fileItem.destFile = new File(item.targetDirectory, FilenameUtils.getName(item.fileItem.displayName));
      item.fileItem.size = storageGatewayFileInfo.getLength();
      item.transferSize = storageGatewayFileInfo.getLength();
      // Captions are looked up only for videos. transferSize is already set at this point, so a
      // positive caption size would be added to it before the total is updated.
      if(item.fileItem.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO) {
         addVideoPairedFilesForStorageTask(sourceDevice, item);
      }

      this.setTotalBytes(this.getTotalBytes() + item.transferSize);
      this.pendingItems.add(item);
      addDevice(sourceDevice);
   }

   /**
    * Finds the caption columns for a gateway video by scanning the device's video rows that have a
    * caption_uri and mapping each row to its gateway id until one matches
    * item.fileItem.storageFileId. The first match adds the captions and returns, and the finally
    * block still closes the cursor. If the device has no sync instance yet, the device is
    * refreshed and the video is queued without captions.
    */
   private static void addVideoPairedFilesForStorageTask(Device sourceDevice, DownloadTask.TransferItem item) {
     log.trace("Enter ::addVideoPairedFilesForStorageTask() : sourceDevice:{}",sourceDevice);
      CloudStorageSync cloudStorageSync = sourceDevice.getCloudStorageSync();
      if(cloudStorageSync == null) {
         sourceDevice.refresh();
      } else {
         Uri uri = ASPMediaStore.Video.Media.getContentUriForDevice(sourceDevice.getId());
         ContentResolver contentResolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
         // Selects every video row with a caption on the device. Matching is done in Java because
         // the gateway id is not a column and has to be computed per row.
         Cursor cursor = contentResolver.query(uri, (String[])null, "caption_uri IS NOT NULL", (String[])null, (String)null);
         if(cursor != null) {
            try {
               if(cursor.moveToFirst()) {
                  do {
                     int mediaType = CursorUtils.getIntOrThrow(cursor, "media_type");
                     String sourceMediaId = CursorUtils.getStringOrThrow(cursor, "source_media_id");
                     String full_uri = CursorUtils.getStringOrThrow(cursor, "full_uri");

                     String storageFileId;
                     try {
                        storageFileId = cloudStorageSync.getStorageGatewayFileId(mediaType, full_uri, sourceMediaId);
                     } catch (FileNotFoundException e) {
                        log.warn("FileNotFound for media " + DatabaseUtils.dumpCurrentRowToString(cursor), e);
                        // Inside a do-while loop, continue jumps to the moveToNext() condition, so
                        // a row whose media cannot be found is skipped rather than ending the
                        // search.
                        continue;
                     }

                     if(storageFileId.equals(item.fileItem.storageFileId)) {
                        addVideoPairedFiles(cursor, item);
                        return;
                     }
                  } while(cursor.moveToNext());
               }
            } finally {
               cursor.close();
            }
         }

      }
   }

   @Override
   public final boolean isDownload() {
      return true;
   }

   @Override
   public final boolean isAutoUpload() {
      return false;
   }

   @Override
   public final int getTotalCount() {
      return this.pendingItems.size();
   }

   @Override
   public final int getSkippedCount() {
      return this.skippedItems.size();
   }

   @Override
   public final List<File> getFiles() {
      // Lists the destination files of processed items, including duplicates and other skipped
      // items whose destFile already existed. The set is a HashSet, so the order is unspecified.
      List<File> files = new ArrayList();

      DownloadTask.TransferItem item;
      for(Iterator<DownloadTask.TransferItem> iterator = this.processedItems.iterator(); iterator.hasNext(); files.add(item.fileItem.destFile)) {
         item = iterator.next();
      }

      return files;
   }

   /**
    * Runs the queue in pendingItems order. Any exception from doItemTransfer ends the pass and
    * leaves later items unprocessed, while items already in processedItems are passed over on a
    * later call.
    */
   @Override
   protected final void doTransfer2() throws Exception {
      log.trace("Enter ::doTransfer()");
      for(DownloadTask.TransferItem itemTransfer : this.pendingItems) {
         if(this.processedItems.contains(itemTransfer)) {
            // Re-adds the bytes of an item finished in an earlier pass, so the byte count from
            // getTotalBytesSent() still lines up with the cumulative sizes that
            // getCurrentFileIndex walks.
            bytesTransferred(itemTransfer.transferSize);
            continue;
         }

         // In this mode only the paired caption files are downloaded. Each is reported to
         // scanListener with a plain file URI and is not media-scanned, and the whole item is
         // counted as transferred and marked skipped.
         if(this.getOptions().transferVideoPairedFilesOnly) {
            log.debug("::doTransfer: skip file due to transferVideoPairedFilesOnly options: {}", itemTransfer.fileItem.destFile);
            for(DownloadTask.FileItem pairedFile : itemTransfer.pairedFiles) {
               doItemTransfer(itemTransfer, pairedFile, false);
               if(this.scanListener != null) {
                  this.scanListener.onScanCompleted(pairedFile.destFile.getAbsolutePath(),
                        Uri.fromFile(new File(pairedFile.destFile.getAbsolutePath())));
               }
            }

            bytesTransferred(itemTransfer.transferSize);
            this.processedItems.add(itemTransfer);
            this.skippedItems.add(itemTransfer);
            continue;
         }

         if(this.getOptions().skipIfDuplicate) {
            // For browser files a duplicate means the destination already exists and either the
            // source reports no length or both lengths match. For example, a 0-byte source counts
            // as a duplicate of any existing file with that name.
            if(itemTransfer.fileItem.sourceFile != null) {
               if(itemTransfer.fileItem.destFile.exists()) {
                    if(itemTransfer.fileItem.sourceFile.length() <= 0L) {
                       itemTransfer.isDuplicate = true;
                    } else if(itemTransfer.fileItem.destFile.length() == itemTransfer.fileItem.sourceFile.length()) {
                       itemTransfer.isDuplicate = true;
                    }

                   if(itemTransfer.isDuplicate) {
                      log.debug("::doTransfer: duplicate file: {}", itemTransfer.fileItem.destFile);
                   }
               }
            } else {
               // For media rows the lookup uses the local device id, the media type and the row's
               // dup_id and _id. A non-null result is a local MediaStore id, which is turned into
               // a content URI below. Document rows use the generic external files URI.
               String duplicateMediaId = this.findSourceMediaId(this.deviceManager.getLocalDevice().getId(), itemTransfer.fileItem.mediaType, itemTransfer.fileItem.duplicateId, itemTransfer.fileItem.mediaId);
               if(duplicateMediaId != null) {
                  itemTransfer.isDuplicate = true;
                  log.debug("::doTransfer: duplicate file: {}, sourceMediaId:{}", itemTransfer.fileItem.displayName, duplicateMediaId);
                  Uri contentUri;
                  switch(itemTransfer.fileItem.mediaType) {
                  case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                     contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                     break;
                  case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                     contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                     break;
                  case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                     contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                     break;
                  case ASPMediaStore.MediaTypes.DOCUMENT:
                     contentUri = MediaStore.Files.getContentUri("external");
                     break;
                  default:
                     contentUri = null;
                     break;
                  }
                  if(contentUri != null) {
                     itemTransfer.mediaUri = ContentUris.withAppendedId(contentUri, Long.parseLong(duplicateMediaId));
                  }
               } else {
                    try {
                        // Fallback when no matching id is found: an existing destination with
                        // exactly the expected size is treated as a duplicate only if a MediaStore
                        // id can be found for that path. Any error in this check is printed, and
                        // the item is downloaded normally.
                        if(itemTransfer.fileItem.destFile.exists() &&
                                itemTransfer.fileItem.destFile.length()==itemTransfer.fileItem.size)
                        {
                            log.info("::it seems duplicated file " + itemTransfer.fileItem.destFile+",len="+itemTransfer.fileItem.size);
                            Uri contentUri;
                            switch(itemTransfer.fileItem.mediaType) {
                                case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                                    break;
                                case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                                    break;
                                case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                                    break;
                                case ASPMediaStore.MediaTypes.DOCUMENT:
                                    contentUri = MediaStore.Files.getContentUri("external");
                                    break;
                                default:
                                    contentUri = null;
                                    break;
                            }
                            if(contentUri != null) {
                                long mediaId=queryMediaId(itemTransfer.fileItem.destFile,contentUri);
                                if(mediaId>0) {
                                    itemTransfer.mediaUri = ContentUris.withAppendedId(contentUri, mediaId);
                                    itemTransfer.isDuplicate = true;
                                    log.info("::task.duplicateMediaStoreUri=" + itemTransfer.mediaUri);
                                }
                            }
                        }
                    } catch(Exception e) {
                          e.printStackTrace();
                    }
               }
            }
         }

         // A duplicate is counted as fully transferred without downloading. If a MediaStore URI is
         // known, the listener gets it directly. Otherwise the existing file is scanned, so the
         // listener still receives a URI and audio metadata is corrected.
         if(itemTransfer.isDuplicate) {
            bytesTransferred(itemTransfer.transferSize);
            if(this.scanListener != null) {
               if(itemTransfer.mediaUri == null) {
                  MediaScannerConnection.scanFile(this.getAppContext(), new String[]{itemTransfer.fileItem.destFile.getAbsolutePath()}, StringUtils.isEmpty(itemTransfer.fileItem.mimeType)?null:new String[]{itemTransfer.fileItem.mimeType},
                        new DownloadTask.MetadataFixingScanCompleteListener(this.scanListener, itemTransfer.fileItem));
               } else {
                  this.scanListener.onScanCompleted(itemTransfer.fileItem.destFile.getAbsolutePath(), itemTransfer.mediaUri);
               }
            }

            this.processedItems.add(itemTransfer);
            this.skippedItems.add(itemTransfer);
            continue;
         }

         start2();
         // Paired files are fetched before the main file and with shouldScan false, so only the
         // main file is media-scanned. The item is marked processed only after all of its files
         // succeed.
         for(DownloadTask.FileItem fileItem : itemTransfer.pairedFiles) {
            doItemTransfer(itemTransfer, fileItem, false);
         }

         doItemTransfer(itemTransfer, itemTransfer.fileItem, true);
         this.processedItems.add(itemTransfer);
      }

      // Source deletion runs after the whole queue and only for processed media rows, which are
      // deleted by mediaId. Browser files are only logged, and the paired-files-only mode never
      // deletes.
      if(this.getOptions().deleteSourceFilesWhenTransferIsComplete && !this.getOptions().transferVideoPairedFilesOnly) {
         for(DownloadTask.TransferItem itemTransfer : this.processedItems) {
            if(itemTransfer.fileItem.sourceFile != null) {
               log.warn("TransferOptions.deleteSourceFilesWhenTransferIsComplete for non media files is not supported");
            } else {
               SlinkMediaStore.Files.deleteFile(this.getAppContext(), itemTransfer.fileItem.mediaId);
            }
         }
      }
   }

   /**
    * Downloads one file of an item into a temp file named by the file's uniqueId, checks the byte
    * count, decrypts it when the transfer is secure, and moves it to destFile. Only then does it
    * log analytics, reset the error count and start a scan. If an exception escapes, a partial
    * temp file can remain, and the next attempt for the same FileItem resumes from it.
    */
   private void doItemTransfer(final DownloadTask.TransferItem itemTransfer, final DownloadTask.FileItem fileItem, boolean shouldScan)
           throws Exception {
      log.trace("Enter ::doItemTransfer()");
      this.tempDirectory.mkdirs();
      File oldTempFile = itemTransfer.tempFile;
      // The temp name is tied to this FileItem. When the item moves from a paired file to its main
      // file, the other file's leftover temp is deleted so it cannot be taken as a partial
      // download.
      itemTransfer.tempFile = new File(this.tempDirectory, "DownloadTask.tmp." + fileItem.uniqueId);
      if(oldTempFile != null && !oldTempFile.equals(itemTransfer.tempFile)) {
         FileUtils.deleteQuietly(oldTempFile);
      }

      Device device = itemTransfer.device;
      DownloadTask.DownloadStream download = null;
      Exception ex=null;
      switch(device.getTransportType()) {
      case SLINK:
            try {
                download = this.getAspInputStream(device, itemTransfer, fileItem);
          } catch (Exception e) {
                ex=e;
                // With appState > 0, a SLINK request whose error message contains "404 Not Found"
                // is dropped: nextSequence() runs, and the method returns below without writing
                // anything. This file is not added to processedItems by this method, but the
                // caller still marks the item processed once its remaining files finish.
                if(ASPApplication.appState>0 && ex.getMessage()!=null && ex.getMessage().contains("404 Not Found")) {
                     log.error("::doItemTransfer-SysDBGTest-Return HTTP/1.1 404 error caused by Sync error");
                     download=null;
                     nextSequence();
                     ex=null;
                }

          }
        break;
      case WEB_STORAGE:
         download = this.getCloudInputStream(device, itemTransfer, fileItem);
         break;
      default:
         log.error("::doItemTransfer: unsupported transport: {}", device.getTransportType());
         throw new IllegalArgumentException("Failed to download " + fileItem.sourceFile + ": unsupported device transport type " + device.getTransportType());
      }

      // With appState > 0, a missing stream ends the call quietly unless an exception was
      // captured. In every other state a captured exception is rethrown unchanged.
      if(ASPApplication.appState>0) {
          if(download==null) {
              if(ex!=null)
                  throw ex;
              else
                  return;
          }
      }
      else{
          if(ex!=null)
              throw ex;
      }


      OutputStream fileOut = null;
      long copied;
      InterruptibleOutputStream out = null;

      try {
         fileOut = CacheDirectoryUtils.openOutputStreamWithRetry(itemTransfer.tempFile, true);
         // Only files with a known positive size report progress while copying. Captions with size
         // -1 are copied without progress updates.
         if(fileItem.size > 0L) {
            fileOut = new ProgressUpdatingOutputStream(fileOut, this);
         }

         out = new InterruptibleOutputStream(fileOut);
         copied = IOUtils.copyLarge(download.stream, out);
      } finally {
         IOUtils.closeQuietly(fileOut);
         IOUtils.closeQuietly(out);
         // All streams are closed even when the copy fails. The temp file keeps whatever was
         // written, which a later attempt can resume with a byte range.
         IOUtils.closeQuietly(download.stream);
      }

      final long contentLength = download.contentLength;
      // copied counts only the bytes of this response. After a Range request, both values cover
      // the remaining part of the file, not the whole file.
      if(contentLength != copied) {
         throw new RuntimeException("only " + copied + " of " + contentLength + " byte(s) were transferred!!!");
      } else {
         File decryptedTemp = null;
         long bytesToTransfer;
         try {
            // The encrypted download is decrypted with the local device's peer id into a second
            // temp file, which then takes the place of itemTransfer.tempFile. Any non-zero result
            // from DecryptSecureData aborts this file.
            if(isSecureTransfer()) {
               decryptedTemp = new File(this.tempDirectory, "DownloadTask.tmp.decrypted." + fileItem.uniqueId);
               FileUtils.deleteQuietly(decryptedTemp);
               Device deviceInstance;
               try {
                  deviceInstance = this.deviceManager.getLocalDevice();
               } catch (IllegalStateException e) {
                  throw e;
               }
               int result = SecSecureFileTransferClientUnitJNI.getInstance().DecryptSecureData(itemTransfer.tempFile.getAbsolutePath(), decryptedTemp.getAbsolutePath(),  deviceInstance.getPeerId());
               if(result != 0) {
                  throw new RuntimeException("Got failure code " + result + " when trying to decrypt " + itemTransfer.tempFile + " after secure download");
               }

               FileUtils.deleteQuietly(itemTransfer.tempFile);
               itemTransfer.tempFile = decryptedTemp;
            }

            // The length is taken before the move and compared with the destination length after
            // it, so an incomplete copy is reported instead of passing silently.
            bytesToTransfer = CacheDirectoryUtils.getLengthWithRetry(itemTransfer.tempFile);
            // moveFile copies when a rename is not possible and picks a free name when the
            // destination exists. destFile takes the path it returns, and getFiles reports that path.
            fileItem.destFile = CacheDirectoryUtils.moveFile(itemTransfer.tempFile, fileItem.destFile);
            logAnalyticsDataForDownloading(itemTransfer.fileItem, device);
            resetErrorCount();
         } finally {
             // These deletions run whether the move succeeded or threw, so no temp data survives a
             // failure after the download finished.
             FileUtils.deleteQuietly(itemTransfer.tempFile);
             FileUtils.deleteQuietly(decryptedTemp);
             itemTransfer.tempFile=null;
         }

         long bytesToTransfer1 = CacheDirectoryUtils.getLengthWithRetry(fileItem.destFile);
         if(bytesToTransfer != bytesToTransfer1) {
            throw new RuntimeException("only " + bytesToTransfer1 + " of " + bytesToTransfer + " byte(s) were copied!!!");
         } else {
            // Temporary secure downloads sit in a folder marked .nomedia, so they are reported
            // straight to scanListener with a file URI. Other files are scanned only when
            // shouldScan is true, which in doTransfer2 means main files.
            if(this.isSecureTransfer() && this.getOptions().temporary) {
               Uri uri = Uri.fromFile(fileItem.destFile);
               this.scanListener.onScanCompleted(fileItem.destFile.getPath(), uri);
            } else if(shouldScan) {
               MediaScannerConnection.scanFile(this.getAppContext(), new String[]{fileItem.destFile.getAbsolutePath()}, StringUtils.isEmpty(fileItem.mimeType)?null:new String[]{fileItem.mimeType},
                  new DownloadTask.MetadataFixingScanCompleteListener(this.scanListener, fileItem));
            }

         }
      }
   }

   /**
    * Media types as in findSourceMediaId: 1 images, 2 audio (3 video and 15 documents are
    * FileTransferTask's isVideoType and isDocumentType).
    */
   private static boolean isPhoto(int mediaType) {
      return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
   }

   private static boolean isMusic(int mediaType) {
      return mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
   }

   /**
    * Picks one analytics code from the source device's transport and physical type and from the
    * media type. Web storage is checked first, then PC, and everything else falls into the "other
    * device" group. Nothing is logged when the client app id maps to NONE or no device is given.
    */
   private void logAnalyticsDataForDownloading(DownloadTask.FileItem downloadItem, Device sourceDevice) {
      log.trace("Enter ::logAnalyticsDataForDownloading() : downloadItem.mediaType:{} Target Path:{} sourceDevice:{}",
            Integer.valueOf(downloadItem.mediaType), downloadItem.destFile.getPath(), sourceDevice);
      int mediaType = downloadItem.mediaType;
      // files saved under a "files" directory are logged as generic files
      if(downloadItem.destFile.getParent().contains("files")) {
         mediaType = 0;
      }
      AnalyticsLogger.AnalyticsCategory category = AnalyticsLogger.getCategoryFromValue(getClientAppId());
      if(category != AnalyticsLogger.AnalyticsCategory.NONE && sourceDevice != null) {
         if(sourceDevice.getTransportType().equals(SlinkDeviceTransportType.WEB_STORAGE)) {
            if(isPhoto(mediaType)) {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_PHOTO_FROM_STORAGE_TO_CURRENT_DEVICE);
            } else if(isMusic(mediaType)) {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_MUSIC_FROM_STORAGE_TO_CURRENT_DEVICE);
            } else if(FileTransferTask.isVideoType(mediaType)) {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_VIDEO_FROM_STORAGE_TO_CURRENT_DEVICE);
            } else if(FileTransferTask.isDocumentType(mediaType)) {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_DOCUMENT_FROM_STORAGE_TO_CURRENT_DEVICE);
            } else {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_FILE_FROM_STORAGE_TO_CURRENT_DEVICE);
            }
         } else if(sourceDevice.getPhysicalType() == SlinkDevicePhysicalType.PC) {
            if(isPhoto(mediaType)) {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_PHOTO_FROM_PC_TO_CURRENT_DEVICE);
            } else if(isMusic(mediaType)) {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_MUSIC_FROM_PC_TO_CURRENT_DEVICE);
            } else if(FileTransferTask.isVideoType(mediaType)) {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_VIDEO_FROM_PC_TO_CURRENT_DEVICE);
            } else if(FileTransferTask.isDocumentType(mediaType)) {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_DOCUMENT_FROM_PC_TO_CURRENT_DEVICE);
            } else {
               AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_FILE_FROM_PC_TO_CURRENT_DEVICE);
            }
         } else if(isPhoto(mediaType)) {
            AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_PHOTO_FROM_OTHER_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE);
         } else if(isMusic(mediaType)) {
            AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_MUSIC_FROM_OTHER_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE);
         } else if(FileTransferTask.isVideoType(mediaType)) {
            AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_VIDEO_FROM_OTHER_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE);
         } else if(FileTransferTask.isDocumentType(mediaType)) {
            AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_DOCUMENT_FROM_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE);
         } else {
            AnalyticsLogger.log(this.context, category, AnalyticsLogger.AnalyticsItemCode.DOWNLOAD_FILE_FROM_OTHER_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE);
         }
      } else {
         log.debug("Invalid value. clientAppId:{} mediaType:{} sourceDevice:{}", Integer.valueOf(getClientAppId()),
               Integer.valueOf(mediaType), sourceDevice);
      }
   }

   /**
    * Opens an HTTP stream to a peer device. A non-empty temp file is first counted as already
    * transferred and requested as a byte range. On success, the PeerHttpClient travels inside
    * InputStreamWithHttpClient together with the content, and its connection manager is shut down
    * only if the request fails.
    */
   private DownloadTask.DownloadStream getAspInputStream(Device device, DownloadTask.TransferItem itemTransfer, DownloadTask.FileItem fileItem) throws Exception {
    log.trace("Enter ::getAspInputStream(): sourceDevice:{}",device);
     final HttpClient httpClient;
      if(itemTransfer.tempFile.length() > 0L) {
         bytesTransferred(itemTransfer.tempFile.length());
      }

       String downloadUrl;
      if(fileItem.sourceFile != null) {
         // Requires a browser file on SLINK devices to be an ASP10File. Relative paths on PC and
         // Blu-ray devices get the "contents/file/" prefix, while media rows use their full_uri as
         // is.
         ASP10File asp10File = (ASP10File)fileItem.sourceFile;
         downloadUrl = asp10File.getPath();
         if (!asp10File.hasAbsoluteUrl() && ((device.getPhysicalType() == SlinkDevicePhysicalType.PC) || (device.getPhysicalType() == SlinkDevicePhysicalType.BLURAY))) {
            downloadUrl = "contents/file/" + downloadUrl;
         }
      } else {
         downloadUrl= fileItem.sourceUri;
      }

      NtsUtils.getInstance();
      String requestUrl = NtsUtils.buildUrl(downloadUrl);
      log.debug("::getAspInputStream: Sending download file request: {}", requestUrl);
      HttpGet httpGet = new HttpGet(requestUrl);

      if(itemTransfer.tempFile.exists() && itemTransfer.tempFile.length() > 0L) {
         httpGet.addHeader("Range", buildRangeHeader(itemTransfer.tempFile, fileItem));
      }

      boolean error = true;

      DownloadTask.DownloadStream inputStream;
      httpClient = new PeerHttpClient(device.getPeerId());
      try {

         HttpResponse response = httpClient.execute(httpGet);
         log.debug("::getAspInputStream: Got response status line: {}", response.getStatusLine());
         // A 200 reply means the server sent the whole file despite the Range header. The partial
         // temp file is deleted and its length taken back from the progress count, so the file is
         // not counted twice. A 206 reply continues from the partial file, and any other status
         // throws.
         if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            if (itemTransfer.tempFile.length() > 0L) {
               // the server ignored the range, so the bytes counted for the partial file are taken back
               long partialLength = itemTransfer.tempFile.length();
               itemTransfer.tempFile.delete();
               bytesTransferred(-1L * partialLength);
            }
         } else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_PARTIAL_CONTENT) {
            throw new Exception("Got error response from download request: " + response.getStatusLine());
         }

         HttpEntity entity = response.getEntity();
         InputStream content = entity.getContent();
         error = false;
         inputStream = new DownloadTask.DownloadStream();
         inputStream.stream = new InputStreamWithHttpClient(content, httpClient);
         inputStream.contentLength = entity.getContentLength();
      } finally {
         if(error) {
            httpClient.getConnectionManager().shutdown();
         }

      }

      return inputStream;
   }

   /**
    * Asks for the rest of the file, from the first missing byte to the last byte. For example, a
    * 400-byte temp file and a size of 1000 give "bytes=400-999".
    */
   private static String buildRangeHeader(File tempFile, DownloadTask.FileItem fileItem) {
      return "bytes=" + tempFile.length() + "-" + (fileItem.size - 1L);
   }

   /**
    * Opens a stream through the device's CloudStorageSync. A partial temp file is resumed only
    * when the service supports ranges; otherwise it is deleted so the download starts from zero.
    * The source is chosen in this order: browser file, gateway file id, then media type with URI
    * and media id.
    */
   private DownloadTask.DownloadStream getCloudInputStream(Device device, DownloadTask.TransferItem itemTransfer, DownloadTask.FileItem fileItem) throws FileNotFoundException {
    log.trace("Enter ::getCloudInputStream(): sourceDevice:{}",device);
      CloudStorageSync cloudStorageSync = device.getCloudStorageSync();
      if(cloudStorageSync == null) {
         throw new RuntimeException("CloudStorageSync instance not found.");
      } else {
         String range = null;
         if(cloudStorageSync.isRangeDownloadSupported() && itemTransfer.tempFile.length() > 0L) {
            bytesTransferred(itemTransfer.tempFile.length());
            range = buildRangeHeader(itemTransfer.tempFile, fileItem);
         } else {
            FileUtils.deleteQuietly(itemTransfer.tempFile);
         }

          CloudStreamInfo streamInfo;
         if(fileItem.sourceFile != null) {
            streamInfo = cloudStorageSync.getFile(fileItem.sourceFile, range);
         } else if(fileItem.storageFileId != null) {
            streamInfo = cloudStorageSync.getFile(fileItem.storageFileId, range);
         } else {
            streamInfo = cloudStorageSync.getFile(fileItem.mediaType, fileItem.sourceUri, fileItem.sourceMediaId, range);
         }

         DownloadTask.DownloadStream inputStream = new DownloadTask.DownloadStream();
         inputStream.stream = streamInfo.getInputStream();
         inputStream.contentLength = streamInfo.getContentLength();
         return inputStream;
      }
   }

   /**
    * Deletes every item's leftover temp file, so a newly started transfer never resumes from old
    * partial data. An item with no temp file passes null, which deleteQuietly ignores.
    */
   @Override
   protected final void onStart() {
      Iterator<DownloadTask.TransferItem> iterator = this.pendingItems.iterator();

      while(iterator.hasNext()) {
         DownloadTask.TransferItem item = iterator.next();
         FileUtils.deleteQuietly(item.tempFile);
      }

   }

   /**
    * Describes each unfinished item as "deviceId.key", where key is the described source file or
    * the media id, followed by ";deviceId.sourceUri" for each paired file, and ends the entry with
    * ";". For example, device 5, media id 42 and one caption at X give "5.42;5.X;".
    */
   @Override
   public final String getTransferIds() {
      StringBuffer builder = new StringBuffer();
      Iterator<DownloadTask.TransferItem> iterator = this.pendingItems.iterator();

      while(true) {
         DownloadTask.TransferItem item;
         do {
            if(!iterator.hasNext()) {
               return builder.toString();
            }

            item = iterator.next();
         } while(this.processedItems.contains(item));

         Device device = item.device;
         builder.append(device.getId());
         builder.append(".");
         if(item.fileItem.sourceFile != null) {
            builder.append(CacheDirectoryUtils.describe(item.fileItem.sourceFile));
         } else {
            builder.append(item.fileItem.mediaId);
         }

         Iterator<DownloadTask.FileItem> pairedIterator = item.pairedFiles.iterator();

         while(pairedIterator.hasNext()) {
            DownloadTask.FileItem fileItem = pairedIterator.next();
            builder.append(";").append(device.getId()).append(".").append(fileItem.sourceUri);
         }

         builder.append(";");
      }
   }

   @Override
   public final String getLabel() {
      // Uses the first queued item's name. This throws IndexOutOfBoundsException when nothing is
      // queued.
      return this.pendingItems.get(0).fileItem.displayName;
   }

   /**
    * Subtracts the sizes of the items before getCurrentFileIndex(). With the same example, 250 - 100 =
    * 150.
    */
   @Override
   public final long getCurrentBytesSent() {
      long totalSize = this.getTotalBytesSent();
      int progress = this.getCurrentFileIndex();

      for(int i = 0; i < progress; ++i) {
         totalSize -= this.pendingItems.get(i).fileItem.size;
      }

      return totalSize;
   }

   /**
    * Returns the index of the first item whose cumulative size reaches getTotalBytesSent(). For example,
    * sizes 100, 200, 300 and a value of 250 give index 1. A value beyond the total gives
    * pendingItems.size().
    */
   @Override
   public final int getCurrentFileIndex() {
      // Walks the main file sizes only, not transferSize, so paired caption bytes are not part of
      // this mapping.
      long progressTimer = this.getTotalBytesSent();
      long size = 0L;
      int index = 0;
      Iterator<DownloadTask.TransferItem> iterator = this.pendingItems.iterator();

      while(iterator.hasNext()) {
         DownloadTask.TransferItem item = iterator.next();
         size += item.fileItem.size;
         if(progressTimer <= size) {
            break;
         }

         ++index;
      }

      return index;
   }

   @Override
   public final String getFileName() {
      // When the byte count runs past the summed sizes, the index equals pendingItems.size() and
      // this get throws. The same holds for getCurrentFileBytes.
      int index = this.getCurrentFileIndex();
      return this.pendingItems.get(index).fileItem.displayName;
   }

   @Override
   public final long getCurrentFileBytes() {
      int index = this.getCurrentFileIndex();
      return this.pendingItems.get(index).fileItem.size;
   }

   static {
      log = LoggerFactory.getLogger(DownloadTask.class);
   }

   /**
    * Pairs an open input stream with the length reported by the server or cloud service, which
    * doItemTransfer compares with the number of bytes copied.
    */
   private static final class DownloadStream {
      InputStream stream;
      long contentLength;

      private DownloadStream() {
      }

      /**
       * The byte argument is ignored; this constructor only delegates to the private one.
       */
      DownloadStream(byte unused) {
         this();
      }
   }

   /**
    * One queued download: the main file, any caption files fetched with it, the source device, and
    * the resume temp file. transferSize is the main size plus any positive paired sizes and is
    * what the item contributes to the task total.
    */
   private static final class TransferItem {
      Device device;
      DownloadTask.FileItem fileItem;
      ArrayList<DownloadTask.FileItem> pairedFiles;
      File targetDirectory;
      boolean isDuplicate;
      Uri mediaUri;
      File tempFile;
      long transferSize;

      private TransferItem() {
         // Room for the two paired files addVideoPairedFiles can add: a caption and its index.
         this.pairedFiles = new ArrayList(2);
         this.isDuplicate = false;
      }

      TransferItem(byte unused) {
         this();
      }
   }

   private static final class FileItem {
      public String sourceUri;
      public String sourceMediaId;
      public int mediaType;
      public ASPFile sourceFile;
      public String storageFileId;
      public String displayName;
      public String mimeType;
      public File destFile;
      public long size;
      public int mediaId;
      public int duplicateId;
      public String title;
      public String artist;
      public String album;
      /**
       * A random id per FileItem, set at construction. doItemTransfer names temp files after it,
       * so different files never share a temp file.
       */
      public final String uniqueId;

      private FileItem() {
         this.uniqueId = UUID.randomUUID().toString();
      }

      FileItem(byte unused) {
         this();
      }
   }

   /**
    * Runs after a media scan. For audio it writes the title, artist and album taken from the
    * source row back into the MediaStore entry wherever they differ, and stamps date_modified when
    * anything changed. Errors are only logged, and the wrapped listener is always called
    * afterwards with the same path and URI.
    */
   private final class MetadataFixingScanCompleteListener implements MediaScannerConnection.OnScanCompletedListener {
      private final MediaScannerConnection.OnScanCompletedListener delegate;
      private final DownloadTask.FileItem item;

      public MetadataFixingScanCompleteListener(MediaScannerConnection.OnScanCompletedListener delegate, DownloadTask.FileItem item) {
         this.delegate = delegate;
         this.item = item;
      }

      @Override
      public final void onScanCompleted(String path, Uri uri) {
         log.trace("Enter MetadataFixingScanCompleteListener::onScanCompleted() : path:{} uri:{}",path,uri);
         try {
             log.trace("Enter MetadataFixingScanCompleteListener::fixMetadata()");
            if(this.item.mediaType == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO) {
               Cursor cursor = DownloadTask.this.getAppContext().getContentResolver().query(uri, (String[])null, (String)null, (String[])null, (String)null);
               if(cursor != null) {
                  try {
                     if(cursor.moveToFirst()) {
                        ContentValues values = new ContentValues();
                        putIfChanged(cursor, values, this.item.title, "title");
                        putIfChanged(cursor, values, this.item.artist, "artist");
                        putIfChanged(cursor, values, this.item.album, "album");
                        if(values.size() > 0) {
                           values.put("date_modified", Long.valueOf(System.currentTimeMillis()));
                           DownloadTask.this.getAppContext().getContentResolver().update(uri, values, (String)null, (String[])null);
                        }
                     }
                  } finally {
                     cursor.close();
                  }
               }
            }
         } catch (Exception e) {
            if(DownloadTask.log.isWarnEnabled()) {
               DownloadTask.log.warn("::onScanCompleted: Trouble fixing metadata for " + path, e);
            }
         }

         if(this.delegate != null) {
            this.delegate.onScanCompleted(path, uri);
         }

      }

      /**
       * Adds the column only when the source value is non-empty and differs from the scanned
       * value. Empty source values never overwrite what the scanner found.
       */
      private static void putIfChanged(Cursor cursor, ContentValues values, String value, String column) {
         if(StringUtils.isNotEmpty(value) && !StringUtils.equals(CursorUtils.getString(cursor, column), value)) {
            values.put(column, value);
         }

      }
   }
}
