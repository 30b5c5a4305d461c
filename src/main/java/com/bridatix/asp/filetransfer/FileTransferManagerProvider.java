/*
 * Lazily creates and hands out one process-wide FileTransferManager, built from the application
 * context on the first call.
 */
package com.bridatix.asp.filetransfer;

import android.content.Context;

public final class FileTransferManagerProvider {
	private static FileTransferManager instance;
	
	public static synchronized FileTransferManager getInstance(Context context) {
		if (context == null) {
			throw new NullPointerException("context is null");
		}
		if (instance == null) {
			// Holding the application context rather than the caller's keeps this static instance
			// from referencing a short-lived context such as an Activity.
			instance = new FileTransferManagerImpl(context.getApplicationContext());
		}
		return instance;
	}
}
