/*
 * Gives access to files on this device's own storage, using LocalFileBrowser's Base64 path tokens
 * as file ids. A browse request decodes an id and returns a LocalFileBrowser already loaded for
 * that directory. A delete request removes chosen children of one directory, first from the media
 * store and then from disk. Every id goes through LocalFileBrowser.decodeFile, so ids that resolve
 * outside the storage root throw IllegalArgumentException.
 */
package com.bridatix.asp.datamodel.filebrowser;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.CloudDevice;
import com.bridatix.asp.datamodel.Device;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class LocalFileProvider implements ASPFileProvider {
    private final Context context;
    private final Device device;

    public LocalFileProvider(final Context context, final Device device) {
        this.context = context;
        this.device = device;
    }

    @Override
    public Context getApplicationContext() {
        return context;
    }

    @Override
    public CloudDevice getCloudDevice() {
        return device;
    }

    @Override
    public String getStorageGatewayFileId(final ASPFile file) throws FileNotFoundException {
        // Only a LocalASPFile carries a java.io.File to encode; any other type, null included,
        // throws IllegalArgumentException.
        if (!(file instanceof LocalASPFile)) {
            throw new IllegalArgumentException("Parameter must be of type " + LocalASPFile.class.getName());
        }
        return LocalFileBrowser.encodePath((LocalASPFile) file);
    }

    @Override
    public ASPFileBrowser<?> getCloudStorageFileBrowser(final String fileId, final ASPFileSortType sortType, final String nameFilter, final boolean filterFiles) throws InterruptedException, IOException {
        // An empty id decodes to null, and an invalid or out-of-root id throws before anything is
        // loaded.
        final LocalASPFile file = LocalFileBrowser.decodeFile(fileId);

        if (file != null) { // file == null means the default directory is browsed
            final File file1 = file.getFile();

            if (!file1.exists()) {
                throw new FileNotFoundException("File does not exist: " + file1.getAbsolutePath());
            }

            if (!file1.isDirectory()) {
                throw new IllegalArgumentException("File is not a directory: " + file1.getAbsolutePath());
            }
        }

        final LocalFileBrowser ret = new LocalFileBrowser();
        // loadDirectory returns only after the listing is built, so the browser is ready to use
        // when it is returned.
        ret.loadDirectory(file, sortType, nameFilter);

        return ret;
    }

    @Override
    public int deleteFiles(final String fileId, final ASPFileSortType sortType, final String... fileIds) {
        int ret = 0;
        final ContentResolver cr = context.getContentResolver();
        final String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        final String[] args = new String[1];

        final LocalASPFile parentFile = LocalFileBrowser.decodeFile(fileId);

        if (parentFile != null) {
            final File parent = parentFile.getFile();

            if (!parent.exists()) {
                // consider the parent directory's children already deleted
                return fileIds.length;
            }

            final List<File> filesToDelete = new ArrayList<File>(fileIds.length);

            // Every id is checked before anything is deleted, so one id outside the parent throws
            // and leaves all files in place; empty ids are skipped.
            for (final String fileToDelete : fileIds) {
                final LocalASPFile localASPFile = LocalFileBrowser.decodeFile(fileToDelete);

                if (localASPFile != null) {
                    final File file = localASPFile.getFile();

                    if (!ObjectUtils.equals(file.getParentFile(), parent)) {
                        throw new IllegalArgumentException("File to delete: " + file.getAbsolutePath() + " is not a child of directory:" + parent.getAbsolutePath());
                    }

                    if (!file.exists()) {
                        // consider the file already deleted
                        ++ret;
                    } else {
                        filesToDelete.add(file);
                    }
                }
            }

            for (final File file : filesToDelete) {
                Cursor cursor = null;

                try {
                    // If the canonical path cannot be read, the media lookup for this file is
                    // skipped, but the file is still deleted from disk below.
                    final String filePath = file.getCanonicalPath();

                    args[0] = file.getName();
                    // Rows are found by display name and then narrowed by comparing canonical
                    // paths, since files with the same name can sit in several folders.
                    cursor = cr.query(MediaStore.Files.getContentUri("external"), projection, "_display_name=?", args, null);

                    // -1 means no row matched; only a positive id leads to a delete.
                    int fileID = -1;

                    if (cursor != null) {
                        while (cursor.moveToNext()) {
                            final String dataPath = cursor.getString(1);

                            if (StringUtils.isEmpty(dataPath)) {
                                continue;
                            }

                            try {
                            	final String cursorPath = new File(dataPath).getCanonicalPath();

                            	if (filePath.equals(cursorPath)) {
                            		fileID = cursor.getInt(0);
                            		break;
                            	}
                            } catch (final IOException e) {
                            	// Keep going
                            }
                        }

                        // A single row with that name is used only if it has no path to compare.
                        if (fileID == -1 && cursor.getCount() == 1) {
                            cursor.moveToFirst();
                            if (StringUtils.isEmpty(cursor.getString(1))) {
                                fileID = cursor.getInt(0);
                            }
                        }
                    }

                    if (fileID > 0) {
                        ret += cr.delete(MediaStore.Files.getContentUri("external", fileID), null, null);
                    }
                } catch (final IOException e) {
                    // Keep going
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }

            // Disk deletion stops at the first failure, which leaves that file and the ones after
            // it in place and uncounted.
            for (final File file : filesToDelete) {
                if (file.delete()) {
                    ++ret;
                } else {
                    break;
                }
            }
        }
        return ret;
    }
}
