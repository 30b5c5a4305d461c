/*
 * Answers a synchronous call by parsing the method string itself as a numeric device ID and
 * looking that device up in the device data model. It then returns the file transfer manager's
 * isDeviceBusy flag for that device under method_result.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceReachableCallHandler implements CallHandler {
	private static final Logger LOG = LoggerFactory.getLogger(DeviceReachableCallHandler.class);

	@Override
	public final Bundle call(Context context, String method, Bundle args) {
		boolean isReachable = isDeviceReachable(method, context);
		Bundle result = new Bundle();
		result.putBoolean("method_result", isReachable);
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}

	private static boolean isDeviceReachable(String intentArgDeviceid, Context context) {
		// Every failure path, whether an empty or non-numeric string, an uninitialised data model
		// or an unknown ID, leaves this false and logs a warning.
		boolean result = false;
		if (StringUtils.isEmpty(intentArgDeviceid)) {
			LOG.warn("Required arg is empty");
		} else {
			long id;
			try {
				id = Long.parseLong(intentArgDeviceid);
			} catch (NumberFormatException e) {
				LOG.warn("Invalid arg {}", intentArgDeviceid, e);
				return result;
			}

			DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
			if (deviceDataModel == null) {
				LOG.warn("DataModel is not initialized yet");
			} else {
				Device device = deviceDataModel.getDeviceById(id);
				if (device == null) {
					LOG.warn("No device found with id {}", id);
				} else {
					FileTransferManager mgr = FileTransferManagerProvider.getInstance(context);
					// The returned flag is whatever the transfer manager's isDeviceBusy reports
					// for this device.
					result = mgr.isDeviceBusy(device);
				}
			}
		}

		return result;
	}
}
