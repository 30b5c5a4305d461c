/*
 * Resolves a named file inside the app's private files directory, making that directory first if
 * it is missing. getFile returns null until prepareFile has run.
 */
package com.sec.packageinstaller;

import android.content.Context;

import java.io.File;

public final class InternalFileHolder {
	private boolean initialized = false;
	private String fileName;
	private File internalFile;
	private String absolutePath;
	private Context context;

	public InternalFileHolder(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}

	public final File getFile() {
		return this.internalFile;
	}

	/**
	 * Resolution runs at most once; later calls return true at once. Only the path is resolved; no
	 * file is created on disk.
	 */
	public final boolean prepareFile() {
		boolean result = true;
		if (!initialized) {
			String dirPath = context.getFilesDir().getAbsolutePath();
			File l_file = new File(dirPath);
			if (!l_file.exists()) {
				l_file.mkdirs();
			}
			String filePath = context.getFileStreamPath(this.fileName)
					.getAbsolutePath();
			this.internalFile = new File(filePath);
			if (this.internalFile == null) {
				result = false;
			} else {
				this.absolutePath = this.internalFile.getAbsolutePath();
				this.initialized = true;
			}
		}
		return result;
	}

	public final String getFileName() {
		return this.fileName;
	}
}
