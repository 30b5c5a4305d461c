/*
 * Presents the browser's current directory as a single cursor row. The row holds the directory's
 * id, name, privacy and icon values, the number of entries it contains and its absolute path, plus
 * the same id, name and icon values for its parent directory. The constructor maps each requested
 * column to a field kind. fillWindow writes that one row into a freshly cleared window at position
 * 0. A directory-info content URI for the current directory is registered for change notification,
 * and without a browser the cursor has no rows.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.database.CursorWindow;
import android.database.StaleDataException;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class ASPFileBrowserDirectoryCrossProcessCursor extends FileWindowCursor {

    /**
     * Default column list used when no projection is passed; its order sets the column order.
     */
    private static final String[] DEFAULT_PROJECTION = new String[] {
        "document_id", 
        "_display_name",
        "home_sync_flags",
        "icon",
        "file_count",
        "path",
        "parent_display_name",
        "parent_id",
        "home_sync_flags",
        "parent_icon",
    };
    
    /**
     * Field kind for each output column, so that fillWindow switches on an enum rather than on
     * strings.
     */
    private enum FieldValues {
        FILE_ID,
        DISPLAY_NAME,
        HOME_SYNC_FLAGS,
        ICON_ID,
        FILE_COUNT,
        PATH,
        PARENT_DISPLAY_NAME,
        PARENT_FILE_ID,
        PARENT_HOME_SYNC_FLAGS,
        PARENT_ICON_ID,
    }
    
    /**
     * Shared counter that gives each instance its own window name.
     */
    private static AtomicInteger idCounter = new AtomicInteger();
    
    private final String[] columnNames;
    private final FieldValues[] fieldValues;
    
    @SuppressWarnings("nls")
    public ASPFileBrowserDirectoryCrossProcessCursor(Context context, long deviceId, String currentDocumentId, String[] projection, String sortOrder) throws InterruptedException, IOException {
        super(context, deviceId, currentDocumentId, sortOrder, (byte) 0);
        // A null projection selects the defaults; unknown names throw below.
        this.columnNames = (projection == null ? DEFAULT_PROJECTION : projection);
        FieldValues[] tmpFieldValues = new FieldValues[this.columnNames.length];
        for (int ii = 0; ii < columnNames.length; ii++) {
            String name = columnNames[ii];
            if ("document_id".equals(name)) {
                tmpFieldValues[ii] = FieldValues.FILE_ID;
            } else if ("_display_name".equals(name)) {
                tmpFieldValues[ii] = FieldValues.DISPLAY_NAME;
            } else if ("home_sync_flags".equals(name)) {
                tmpFieldValues[ii] = FieldValues.HOME_SYNC_FLAGS;
            } else if ("icon".equals(name)) {
                tmpFieldValues[ii] = FieldValues.ICON_ID;
            } else if ("file_count".equals(name)) {
                tmpFieldValues[ii] = FieldValues.FILE_COUNT;
            } else if ("path".equals(name)) {
                tmpFieldValues[ii] = FieldValues.PATH;
            } else if ("parent_id".equals(name)) {
                tmpFieldValues[ii] = FieldValues.PARENT_FILE_ID;
            } else if ("parent_display_name".equals(name)) {
                tmpFieldValues[ii] = FieldValues.PARENT_DISPLAY_NAME;
            } else if ("home_sync_flags".equals(name)) {
                tmpFieldValues[ii] = FieldValues.PARENT_HOME_SYNC_FLAGS;
            } else if ("parent_icon".equals(name)) {
                tmpFieldValues[ii] = FieldValues.PARENT_ICON_ID;
            } else {
                // Construction fails on the first unsupported name, before any window exists.
                throw new IllegalArgumentException("Unsupported column: " + name);
            }
        }
        this.fieldValues = tmpFieldValues;
        
        // The "dir" prefix keeps these names apart from the file-list cursor's windows, which use
        // a plain number after the same stem.
        windowName = "file_browser_dir" + Integer.toString(idCounter.incrementAndGet());

        if (fileBrowser != null) {
            Uri contentUri = SlinkMediaStore.FileBrowser.DirectoryInfo.getDirectoryInfoUri(deviceId,
                    provider.getStorageGatewayFileId(fileBrowser.getBrowser().getCurrentDirectory()));
            this.setNotificationUri(context.getContentResolver(), contentUri);
        }
    }

    @Override
    public final String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public final int getCount() {
        // At most one row: it describes the directory itself, not its entries.
        return (fileBrowser != null ? 1 : 0);
    }
    
    private final String windowName;
    
    @Override
    public final void fillWindow(int position, CursorWindow window) {
        clearOrCreateWindow(windowName); // so close() will close the window when we're done
        mWindow.setNumColumns(fieldValues.length);
        // The requested position is not used; the single row always sits at position 0.
        mWindow.setStartPosition(0);
        
        // If the window cannot take a row, it stays empty and the cursor shows no data.
        if (fileBrowser != null && mWindow.allocRow()) {
            ASPFileBrowser<?> browser = fileBrowser.getBrowser();
            ASPFile currentFolder = browser.getCurrentDirectory();
            // The parent is read once here and used only by the PARENT_ columns.
            ASPFile parentFolder = browser.getParentDirectory();
            for (int col = 0; col < fieldValues.length; col++) {
                boolean success;
                try {
                    switch (fieldValues[col]) {
                        case DISPLAY_NAME:
                            success = putStringOrNull(getDisplayName(currentFolder), 0, col);
                            break;
                        case FILE_COUNT:
                            // The number of entries the browser lists in the current directory.
                            success = mWindow.putLong(browser.getCount(), 0, col);
                            break;
                        case FILE_ID:
                            success = putStringOrNull(getStorageFileId(currentFolder), 0, col);
                            break;
                        case HOME_SYNC_FLAGS:
                            success = putLongOrNull(getPrivacyLevel(currentFolder), 0, col);
                            break;
                        case ICON_ID:
                            success = putLongOrNull(getIconResource(currentFolder), 0, col);
                            break;
                        case PARENT_DISPLAY_NAME:
                            success = putStringOrNull(getDisplayName(parentFolder), 0, col);
                            break;
                        case PARENT_FILE_ID:
                            success = putStringOrNull(getStorageFileId(parentFolder), 0, col);
                            break;
                        case PARENT_HOME_SYNC_FLAGS:
                            success = putLongOrNull(getPrivacyLevel(parentFolder), 0, col);
                            break;
                        case PARENT_ICON_ID:
                            success = putLongOrNull(getIconResource(parentFolder), 0, col);
                            break;
                        case PATH:
                            success = putStringOrNull(browser.getCurrentDirectoryAbsolutePath(), 0, col);
                            break;
                        default:
                            success = false;
                            break;
                    }
                } catch (IOException e) {
                    // I/O errors while reading folder attributes are rethrown to the cursor user
                    // as an unchecked StaleDataException.
                    throw new StaleDataException(e.toString());
                }
                
                // No row count is remembered here: the partial row is freed and the window is left
                // with no rows.
                if (!success) {
                    // row too big for window
                    mWindow.freeLastRow();
                    break;
                }
            }
        }
    }
}
