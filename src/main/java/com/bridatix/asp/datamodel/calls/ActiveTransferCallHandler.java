/*
 * Answers a synchronous call with a bundle whose method_result boolean is true when at least one
 * transfer known to the shared file transfer manager reports itself active.
 */
package com.bridatix.asp.datamodel.calls;

import android.content.Context;
import android.os.Bundle;

import com.bridatix.asp.filetransfer.FileTransferManager;
import com.bridatix.asp.filetransfer.FileTransferManagerProvider;
import com.bridatix.asp.filetransfer.FileTransferTask;

public final class ActiveTransferCallHandler implements CallHandler {
	@Override
	public final Bundle call(Context context, final String method, final Bundle args) {
		final FileTransferManager fmp = FileTransferManagerProvider.getInstance(context);
		final Iterable<FileTransferTask> activeTransfers = fmp.getTransfers();
		// Stays false for an empty transfer list; the loop stops at the first active task it
		// finds.
		boolean active = false;
		for (final FileTransferTask transfer : activeTransfers) {
			if (transfer.isActive()) {
				active = true;
				break;
			}
		}

		final Bundle result = new Bundle();
		result.putBoolean("method_result", active);
		return result;
	}

	@Override
	public final boolean isAsync() {
		return false;
	}
}
