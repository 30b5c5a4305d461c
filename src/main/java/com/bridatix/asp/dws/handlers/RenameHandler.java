/*
 * Renames a file or directory on local storage for an HTTP request and keeps the platform media
 * store in step. The path, oldname and newname query parameters name a parent folder and the old
 * and new entry names. A missing or empty parameter gives 400; a missing source, a failed move or
 * a failed store update gives 500. For a file, the file is moved, the new path is scanned and the
 * old path's store row is deleted. For a directory, every store row at or under the old path is
 * collected and rewritten to the new prefix; the old rows are deleted and the rewritten paths
 * scanned.
 */
package com.bridatix.asp.dws.handlers;

import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RenameHandler implements HttpRequestHandler {
    private static final Logger logger = LoggerFactory.getLogger(RenameHandler.class);

    @Override
    public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException,
                                                                                          IOException {
        final Uri requestUri = Uri.parse(request.getRequestLine().getUri());
        String path = requestUri.getQueryParameter("path");
        String oldName = requestUri.getQueryParameter("oldname");
        String newName = requestUri.getQueryParameter("newname");
        String separator = File.separator;
        logger.warn("Handing rename request for path={},oldname={},newname={}", path, oldName, newName);

        // check input parameter
        if (StringUtils.isEmpty(path) || StringUtils.isEmpty(oldName) || StringUtils.isEmpty(newName)) {
            logger.warn("::handle: request does not have valid input information path={}, oldName={}, newName={}", path, oldName, newName);
            response.setStatusCode(HttpStatus.SC_BAD_REQUEST);
            return;
        }

        String pathSep = StringUtils.endsWith(path, File.pathSeparator) ? "" : File.separator;
        File oldFile = new File(path + pathSep + oldName);
        File newFile = new File(path + pathSep + newName);

        // Only the source is checked here. A clash with an existing target is left to the
        // FileUtils move, which throws in that case and so ends in 500.
        if (!oldFile.exists()) {
            logger.warn("::handle: File or Directory {} not found in parent directory {}", oldName, path);
            response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        ASPApplication application = ServiceRegistry.getService(ASPApplication.class);
        // Rows for all media types live in the external Files table, so this one URI covers
        // images, audio, video and other files.
        final Uri contentUri = MediaStore.Files.getContentUri("external");

        // rename the file or directory
        if (oldFile.isDirectory()) {
            logger.debug("::handle: renaming a directory from {} to {}", oldName, newName);

            // move the directory, get old paths to delete, new paths for media scanner
            try {
                FileUtils.moveDirectory(oldFile, newFile);

                String oldPathCanonicalPath = oldFile.getCanonicalPath();
                // Backslash is escaped first so the escapes added for % and _ are not doubled,
                // which keeps LIKE wildcards in folder names literal. For /sdcard/my_pics the
                // pattern becomes /sdcard/my\_pics/%, which matches entries below that folder but
                // not /sdcard/myXpics/a.
                String escapedOldPath = oldPathCanonicalPath.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                // The two arguments pair with the selection: an exact match for the directory's
                // own row, and the LIKE pattern for everything beneath it.
                String[] paths = new String[] {oldPathCanonicalPath, escapedOldPath + separator + "%"};
                String selection = MediaStore.Files.FileColumns.DATA + "=? OR " + MediaStore.Files.FileColumns.DATA
                        + " LIKE ? ESCAPE '\\'";
                // This list is filled before the delete that follows, which reuses the same
                // selection. The old paths can only be read while their rows still exist.
                List<String> filesToScan = new ArrayList<String>(50);

                // find all files in the media store with directories under this one and get their new paths so we can scan
                // them
                final Cursor c = application.getContentResolver().query(contentUri, new String[] {MediaStore.Files
                        .FileColumns.DATA}, selection, paths, MediaStore.Files.FileColumns.DATA);

                // A null cursor leaves the scan list empty, but the old rows are still deleted.
                if (c != null) {
                    String newPathCanonicalPath = newFile.getCanonicalPath();
                    while (c.moveToNext()) {
                        // String.replace swaps every occurrence of the old path, mapping
                        // /a/old/x.jpg to /a/new/x.jpg.
                        String data = c.getString(0).replace(oldPathCanonicalPath, newPathCanonicalPath);
                        filesToScan.add(data);
                    }
                    c.close();
                }

                // delete all media store entries under this one
                application.getContentResolver().delete(contentUri, selection, paths);

                // re-scan with the new file list to add them
                MediaScannerConnection.scanFile(application, filesToScan.toArray(new String[filesToScan.size()]), null, null);
            } catch (Exception e) {
                // Any failure ends with 500, whether the move itself failed or a later store step
                // did. No earlier step is undone.
                logger.warn(e.getMessage());
                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        } else {
            logger.debug("::handle: renaming a file from {} to {}", oldName, newName);

            // move the file, delete the old media store entry, and add the new one
            try {
                FileUtils.moveFile(oldFile, newFile);

                // The scan of the new path starts before the old row is deleted. scanFile returns
                // without waiting, and the null callback means completion is not reported.
                MediaScannerConnection.scanFile(application, new String[] {newFile.getCanonicalPath()}, null, null);
                application.getContentResolver().delete(contentUri, MediaStore.Files.FileColumns.DATA + "=?", new String[] {oldFile
                        .getCanonicalPath()});
            } catch (Exception e) {
                logger.warn(e.getMessage());
                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        }

        logger.debug("Completed rename request.");
    }
}
