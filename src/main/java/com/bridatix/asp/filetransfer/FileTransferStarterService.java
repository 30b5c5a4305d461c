/*
 * Turns file-transfer intents into FileTransferManager calls. As an IntentService it handles
 * intents one at a time on a worker thread. The action picks the operation: download to this
 * device, send to a chosen device, or cancel all. getMediaSet and getDevice read the required
 * extras, log a warning for any that are missing, and return null, and the caller then skips the
 * request without reporting an error.
 */
package com.bridatix.asp.filetransfer;

import android.app.IntentService;
import android.content.Intent;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.samsung.android.sdk.samsunglink.SlinkFileTransferUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileTransferStarterService extends IntentService {
    private static final Logger logger = LoggerFactory.getLogger(FileTransferStarterService.class);

    public FileTransferStarterService() {
        super(FileTransferStarterService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        logger.info("onHandleIntent {}", intent);

        final FileTransferManager instance = FileTransferManagerProvider.getInstance(this);
        // The options extra is passed on as is and may be null when the intent does not carry it.
        final SlinkFileTransferUtils.TransferOptions options = intent.getParcelableExtra("transferOptions");
        // Download sends the media set to this device, while Transfer and Upload both send it to
        // the device named by deviceId through the same call.
        if ("com.samsung.android.sdk.samsunglink.filetransfer.Download".equals(intent.getAction())) {
            // Transfer to this device from connected devices
            SlinkMediaSet mediaSet = getMediaSet(intent);
            if (mediaSet != null) {
                instance.sendMediaSet(mediaSet, options);
            }
        } else if ("com.samsung.android.sdk.samsunglink.filetransfer.Transfer".equals(intent.getAction())) {
            // Transfer to a specific device from this or another device
            SlinkMediaSet mediaSet = getMediaSet(intent);
            if (mediaSet != null) {
                Device destinationDevice = getDevice(intent);
                if (destinationDevice != null) {
                    instance.sendMediaSetToDevice(mediaSet, destinationDevice, options);
                }
            }
        } else if ("com.samsung.android.sdk.samsunglink.filetransfer.Upload".equals(intent.getAction())) {
            // Upload to a specific device from this device
            SlinkMediaSet mediaSet = getMediaSet(intent);
            if (mediaSet != null) {
                Device destinationDevice = getDevice(intent);
                if (destinationDevice != null) {
                    instance.sendMediaSetToDevice(mediaSet, destinationDevice, options);
                }
            }
        } else if ("com.samsung.android.sdk.samsunglink.filetransfer.Cancel".equals(intent.getAction())) {
			// Cancel acts only when the auto-upload flag is set, and it then cancels every
			// transfer; a plain Cancel intent does nothing here.
			if(intent.getBooleanExtra("isCancelForAutoUpload", false)){
				instance.cancelAll();
			}
        }
    }

    /**
     * The media set is read from the intent first; if that fails, it is built from a rowIds array
     * of media store ids, and null is returned when neither is present.
     */
    private static SlinkMediaSet getMediaSet(Intent intent) {
        SlinkMediaSet mediaSet = SlinkMediaSet.createFromIntent(intent);
        if (mediaSet == null) {
            long[] rowIds = intent.getLongArrayExtra("rowIds");
            if (rowIds != null) {
                //noinspection deprecation
                mediaSet = SlinkMediaSet.createFromSlinkMediaStoreIds(rowIds);
            }
        }
        if (mediaSet == null) {
            logger.warn("Intent {} missing required extra '{}'", intent, SlinkMediaSet.class.getName());
        }
        return mediaSet;
    }

    /**
     * Requires a deviceId extra and looks it up in DeviceDataModel; the long id is cast to int for
     * the lookup, and an unknown id gives null after a warning.
     */
    private static Device getDevice(Intent intent) {
        Device device = null;
        if (!intent.hasExtra("deviceId")) {
            logger.warn("Intent {} missing required extra '{}'", intent, "deviceId");
        } else {
            long deviceId = intent.getLongExtra("deviceId", -1);
            device = DeviceDataModel.getInstance().getDeviceById((int) deviceId);
            if (device == null) {
                logger.warn("Device {} does not exist", deviceId);
            }
        }
        return device;
    }
}
