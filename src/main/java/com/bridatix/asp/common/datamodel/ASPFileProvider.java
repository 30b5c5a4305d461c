/*
 * Declares what a file source must offer: the application context, its cloud device, a browser
 * over a cloud storage folder with sort, filter and hidden-file options, a gateway id lookup for a
 * file, and deletion of files by id returning an int.
 */
package com.bridatix.asp.common.datamodel;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;

public interface ASPFileProvider {
	Context getApplicationContext();

	CloudDevice getCloudDevice();

	ASPFileBrowser<?> getCloudStorageFileBrowser(String folder, ASPFileSortType sortType, String filter, boolean processHiddenFiles)
			throws InterruptedException, IOException;

	String getStorageGatewayFileId(ASPFile file) throws FileNotFoundException;

	int deleteFiles(String sdfileid, ASPFileSortType sortType, String... fileIDs) throws InterruptedException, IOException;
}
