/*
 * Abstract windowed cursor over one directory listing of a device. Opening looks up the device's
 * file provider, resolves the sort order and acquires a shared file browser from
 * FileBrowserManager. Deactivating or closing releases that browser once. onMove asks fillWindow
 * to reload the CursorWindow whenever the target row lies outside the rows currently loaded.
 * Static and instance helpers turn an ASPFile into column values (display name, icon id, MIME
 * type, privacy level, storage id), and subclasses write them with the null-aware put helpers.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.content.res.Resources;
import android.database.AbstractWindowedCursor;
import android.provider.DocumentsContract.Document;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileProvider;
import com.bridatix.asp.common.datamodel.ASPFileSortType;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;
import com.bridatix.asp.common.util.FileTypeHelper;
import com.bridatix.asp.datamodel.filebrowser.FileBrowserManager;
import com.bridatix.asp.datamodel.filebrowser.FileProviderFactory;
import com.bridatix.asp.datamodel.filebrowser.SlinkFileProvider;
import com.samsung.android.sdk.samsunglink.R;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

abstract class FileWindowCursor extends AbstractWindowedCursor {
    protected long itemId;

    protected String sourcePath;
    protected ASPFileProvider provider;
    protected FileBrowserManager.FileBrowserRef fileBrowser;
    protected String filter;
    protected ASPFileSortType sortType;
    protected Resources resources;

    /**
     * Set only after a browser is actually acquired, so release is paired with a successful
     * acquire.
     */
    protected boolean opened = false;

    /**
     * This constructor enables the new browser when the provider allows it. The byte overload
     * below differs only in passing false, and its byte value is ignored.
     */
    protected FileWindowCursor(Context context, long itemId, String sourcePath, String sortOrder) throws InterruptedException, IOException {
        open(context, itemId, sourcePath, sortOrder, true);
    }

    protected FileWindowCursor(Context context, long itemId, String sourcePath, String sortOrder, byte dummyByte) throws InterruptedException, IOException {
        open(context, itemId, sourcePath, sortOrder, false);
    }

    private void open(Context context, long itemId, String sourcePath, String sortOrder, boolean useNewBrowser) throws InterruptedException, IOException {
        resources = context.getResources();

        this.itemId = itemId;
        this.sourcePath = sourcePath;

        final Device device = DeviceDataModel.getInstance().getDeviceById(itemId);
        provider = FileProviderFactory.createProvider(context, device);
        // Matches the exact SlinkFileProvider class only, so subclasses of it do not get the new
        // browser enabled.
        if (useNewBrowser && provider.getClass() == SlinkFileProvider.class) {
            ((SlinkFileProvider) provider).enableNewBrowser();
        }

        // An empty order gives DATE_MODIFIED_DESC. More than one comma-separated field throws.
        // StringUtils.split drops empty tokens, so "name," counts as a single field. Unrecognized
        // single fields also fall back to DATE_MODIFIED_DESC.
        if (StringUtils.isEmpty(sortOrder)) {
            sortType = ASPFileSortType.DATE_MODIFIED_DESC;
        } else if (StringUtils.split(sortOrder, ',').length > 1) {
            throw new IllegalArgumentException("Only a single sort field may be specified.");
        } else {
            final ASPFileSortType parsed = ASPFileSortType.getSortTypeFromCursorSortOrder(sortOrder);
            if (parsed != null) {
                sortType = parsed;
            } else {
                // Default for unknown/unspecified sort orders is DATE_MODIFIED DESC
                sortType = ASPFileSortType.DATE_MODIFIED_DESC;
            }
        }

        // No filter is applied on open, and this same null filter is passed back on release.
        filter = null;

        // If acquire throws, opened stays false and fileBrowser stays unset, so
        // onDeactivateOrClose will not try to release anything.
        try {
            fileBrowser = FileBrowserManager.getInstance().acquire(provider, sourcePath, sortType, useNewBrowser);
            opened = true;
        } catch (InterruptedException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        }
    }

    @Override
    public boolean onMove(int oldPosition, int newPosition) {
        // Refills when there is no window yet, or the target falls outside [start, start +
        // numRows). Example: with start 100 and 50 rows, position 149 is served directly and 150
        // triggers a refill.
        if (mWindow == null || newPosition < mWindow.getStartPosition() || newPosition >= (mWindow.getStartPosition() + mWindow.getNumRows())) {
            fillWindow(newPosition, mWindow);
        }

        // Always reports success, so moves are never rejected here.
        return true;
    }

    /**
     * Both put helpers return the window's success flag and write SQL NULL for null values.
     */
    protected final boolean putStringOrNull(String value, int row, int column) {
        return value != null ? mWindow.putString(value, row, column) : mWindow.putNull(row, column);
    }

    protected final boolean putLongOrNull(Long value, int row, int column) {
        return value != null ? mWindow.putLong(value, row, column) : mWindow.putNull(row, column);
    }

    /**
     * Maps the file's special-directory name to the enum. A null file, an empty name or a name
     * matching no constant yields null, because valueOf's exception is swallowed.
     */
    protected static ASPFileSpecialType getSpecialType(ASPFile file) {
        ASPFileSpecialType result = null;
        if (file != null) {
            final String typeName = file.getSpecialDirectoryType();
            if (StringUtils.isNotEmpty(typeName)) {
                try {
                    result = ASPFileSpecialType.valueOf(typeName);
                } catch (Exception e) {
                    // Unknown type names are ignored.
                }
            }
        }
        return result;
    }

    protected final String getStorageFileId(ASPFile file) throws FileNotFoundException {
        return file != null ? provider.getStorageGatewayFileId(file) : null;
    }

    /**
     * Secure takes precedence over personal: secure gives 1, personal-only gives 2, neither gives
     * 0, and a null file gives null.
     */
    protected static Long getPrivacyLevel(ASPFile file) {
        return file != null ? file.isSecure() ? Long.valueOf(1L) : (file.isPersonal() ? Long.valueOf(2L) : Long.valueOf(0L)) : null;
    }

    protected final String getDisplayName(ASPFile file) {
        return resolveDisplayName(file, getSpecialType(file));
    }

    /**
     * Defaults to the file's own name. Five special types replace it with a localized string
     * resource. Any other special type keeps the file name, and a null file gives null.
     */
    protected final String resolveDisplayName(ASPFile file, ASPFileSpecialType special) {
        String result = null;

        if (file != null) {
            result = file.getName();

            if (special != null) {
                int resourceId = -1;
                switch (special) {
                    case INTERNAL_STORAGE:
                        resourceId = R.string.file_device_root;
                        break;
                    case EXTERNAL_STORAGE:
                        resourceId = R.string.file_sdcard_root;
                        break;
                    case HOMESYNC_PRIVATE:
                        resourceId = R.string.homesync_others_encrypted;
                        break;
                    case HOMESYNC_PERSONAL:
                        resourceId = R.string.homesync_others_personal;
                        break;
                    case HOMESYNC_SHARED:
                        resourceId = R.string.homesync_others_shared;
                        break;
                }

                if (resourceId != -1) {
                    result = resources.getString(resourceId);
                }
            }
        }

        return result;
    }

    protected static Long getIconResource(ASPFile file) {
        return getIconResourceId(file, getSpecialType(file));
    }

    /**
     * Only three special types have icons, so HOMESYNC_PERSONAL, HOMESYNC_SHARED and non-special
     * files give null. Resource ids are widened to long for the window's long column.
     */
    protected static Long getIconResourceId(ASPFile file, ASPFileSpecialType special) {
        Long result = null;
        if (file != null && special != null) {
            switch (special) {
                case INTERNAL_STORAGE:
                    result = (long) R.drawable.list_ic_internal_memory;
                    break;
                case EXTERNAL_STORAGE:
                    result = (long) R.drawable.list_ic_sdcard;
                    break;
                case HOMESYNC_PRIVATE:
                    result = (long) R.drawable.list_ic_privatemode;
                    break;
            }
        }
        return result;
    }

    /**
     * Directories get the Documents directory MIME type. Files are typed from their name alone,
     * and a null file gives null.
     */
    protected static String getMimeType(ASPFile file) {
        return file != null ? (file.isDirectory() ? Document.MIME_TYPE_DIR : FileTypeHelper.getMimeTypeForFile(file.getName(), null)) : null;
    }

    /**
     * The flag is cleared before releasing, so repeated deactivate or close calls release the
     * browser only once. The browser is identified by device id, path, sort type and filter.
     */
    @Override
    public void onDeactivateOrClose() {
        super.onDeactivateOrClose();

        if (opened) {
            opened = false;
            FileBrowserManager.getInstance().release(fileBrowser, itemId, sourcePath, sortType, filter);
            fileBrowser = null;
        }
    }
}
