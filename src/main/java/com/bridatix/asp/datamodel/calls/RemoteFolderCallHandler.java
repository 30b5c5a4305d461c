/*
 * Runs a folder command on a remote device. It reads the device ID, command code, base location,
 * item names and folder flag from the arguments and finds the device. It then sends a put through
 * NtsUtils, with an empty JSON body, to a mkdir, rmdir or rename path. Each text value in that
 * path's query is passed through OperatorInfo.encode.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;
import com.sec.pcw.hybrid.update.OperatorInfo;
import com.sec.pcw.util.DebugLog;

import org.json.JSONObject;

public final class RemoteFolderCallHandler implements CallHandler {
	@Override
	public final Bundle call(Context context, final String method, final Bundle args) {
		final Bundle reply = new Bundle();

		long deviceId = args.getLong("INTENT_ARG_DEVICEID");
		int cmd = args.getInt("INTENT_ARG_CMD");
		String location = args.getString("INTENT_ARG_BASELOCATION");
		String newItemName = args.getString("INTENT_ARG_NEWITEMNAME");
		String oldItemName = args.getString("INTENT_ARG_OLDITEMNAME");
		boolean bFolder = args.getBoolean("INTENT_ARG_ISFOLDER");

		final DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();

		// The long ID is narrowed to int for the lookup; an unknown device yields method_result
		// false.
		final Device device = deviceDataModel.getDeviceById((int) deviceId);
		if (null == device) {
			reply.putBoolean("method_result", false);
			DebugLog.logInfo("mfl_RemoteFolderControlCallHandler",
					"device is null for device id=" + deviceId + "," + "cmd=" + cmd);
		} else {
			DebugLog.logInfo("mfl_RemoteFolderControlCallHandler",
					"RemoteFolderControlCallHandler called cmd=" + cmd + "," + "location=" +
							location);
			try {
				// Codes 1, 2 and 3 select mkdir, rmdir and rename; any other code sends nothing
				// but still reports true.
				if (cmd == 1)//MKDIR
				{
					String token = "?loc=" + OperatorInfo.encode(location);
					token += "&dir=" + OperatorInfo.encode(newItemName);
					NtsUtils.getInstance().put(device, "api/pCloud/device/files/mkdir" + token,
							new JSONObject());
				} else if (cmd == 2)//RMDIR
				{
					String token = "?path=" + OperatorInfo.encode(location);
					NtsUtils.getInstance().put(device, "api/pCloud/device/files/rmdir" + token,
							new JSONObject());
				} else if (cmd == 3)//RENAME
				{
					String token = "?path=" + OperatorInfo.encode(location);
					token += "&oldname=" + OperatorInfo.encode(oldItemName);
					token += "&newname=" + OperatorInfo.encode(newItemName);
					// The folder flag is appended as the literal text true or false.
					token += "&isFolder=" + bFolder;
					NtsUtils.getInstance().put(device, "api/pCloud/device/files/rename" + token,
							new JSONObject());
				}
				reply.putBoolean("method_result", true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return reply;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
