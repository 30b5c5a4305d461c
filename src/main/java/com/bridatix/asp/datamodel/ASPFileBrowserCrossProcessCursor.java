/*
 * Exposes the entries of a file browser's current directory as a cursor that is filled one window
 * at a time, so its rows can be handed to another process. The constructor maps each requested
 * column name to a field kind once. fillWindow then walks a range of browser positions, asks the
 * browser for each file without blocking, and writes one value per column into the window. When a
 * window fills up, the number of rows that fit is kept in filledRowCount and sets the size of the
 * range for every later fill. A content URI for the current directory is registered for change
 * notification.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.database.CursorWindow;
import android.database.DatabaseUtils;
import android.database.StaleDataException;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPFile;
import com.bridatix.asp.common.datamodel.ASPFileBrowser;
import com.bridatix.asp.common.datamodel.ASPFileSpecialType;
import com.bridatix.asp.datamodel.filebrowser.LocalASPFile;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public final class ASPFileBrowserCrossProcessCursor extends FileWindowCursor {
    
    /**
     * Columns returned when the caller passes no projection; their order becomes the column order
     * of the cursor.
     */
    private static final String[] DEFAULT_PROJECTION = new String[] {
        "document_id",
        "_display_name",
        "local_data",
        "mime_type",
        "last_modified",
        "_size",
        "home_sync_flags",
        "icon",
        
    };
    
    /**
     * Field kind for each output column, resolved from the column name in the constructor so that
     * fillWindow switches on an enum instead of comparing strings for every cell.
     */
    private enum FieldValues {
        FILE_ID,
        LOCAL_DATA,
        DISPLAY_NAME,
        MIME_TYPE,
        LAST_MODIFIED,
        SIZE,
        HOME_SYNC_FLAGS,
        ICON_ID,
    }
    
    /**
     * Shared by all instances so that each cursor gets a distinct window name.
     */
    private static AtomicInteger idCounter = new AtomicInteger();
    
    private final String[] columnNames;
    /**
     * Parallel to columnNames: entry i says which file attribute fills column i.
     */
    private final FieldValues[] fieldValues;
    private int filledRowCount; // number of rows that fit in the window the last time it overflowed
    
    @SuppressWarnings("nls")
    public ASPFileBrowserCrossProcessCursor(Context context, long deviceId, String currentDocumentId, String[] projection, String sortOrder) throws InterruptedException, IOException {
        super(context, deviceId, currentDocumentId, sortOrder, (byte) 0);
        // Zero means no window has overflowed yet, so the first fill tries to cover the whole
        // directory.
        filledRowCount = 0;
        // The projection array is used as given, so column order and count follow the caller; an
        // unknown name aborts construction below.
        this.columnNames = (projection == null ? DEFAULT_PROJECTION : projection);
        FieldValues[] tmpFieldValues = new FieldValues[this.columnNames.length];
        for (int ii = 0; ii < columnNames.length; ii++) {
            String name = columnNames[ii];
            if ("document_id".equals(name)) {
                tmpFieldValues[ii] = FieldValues.FILE_ID;
            } else if ("local_data".equals(name)) {
                tmpFieldValues[ii] = FieldValues.LOCAL_DATA;
            } else if ("_display_name".equals(name)) {
                tmpFieldValues[ii] = FieldValues.DISPLAY_NAME;
            } else if ("home_sync_flags".equals(name)) {
                tmpFieldValues[ii] = FieldValues.HOME_SYNC_FLAGS;
            } else if ("icon".equals(name)) {
                tmpFieldValues[ii] = FieldValues.ICON_ID;
            } else if ("last_modified".equals(name)) {
                tmpFieldValues[ii] = FieldValues.LAST_MODIFIED;
            } else if ("mime_type".equals(name)) {
                tmpFieldValues[ii] = FieldValues.MIME_TYPE;
            } else if ("_size".equals(name)) {
                tmpFieldValues[ii] = FieldValues.SIZE;
            } else {
                // Any name outside the eight supported ones, null included, throws before a window
                // is ever created.
                throw new IllegalArgumentException("Unsupported column: " + name);
            }
        }
        this.fieldValues = tmpFieldValues;
        
        windowName = "file_browser_" + Integer.toString(idCounter.incrementAndGet());

        // Without a browser there is nothing to watch, and getCount then reports zero rows.
        if (fileBrowser != null) {
            Uri contentUri = SlinkMediaStore.FileBrowser.FileList.getFileListUri(deviceId,
                    provider.getStorageGatewayFileId(fileBrowser.getBrowser().getCurrentDirectory()));
            setNotificationUri(context.getContentResolver(), contentUri);
        }
    }

    @Override
    public final String[] getColumnNames() {
        return columnNames;
    }

    @Override
    public final int getCount() {
        // The row count comes from the browser's directory listing, not from the rows already
        // placed in a window.
        return (fileBrowser != null ? fileBrowser.getBrowser().getCount() : 0);
    }
    
    private final String windowName;
    
    @Override
    public final void fillWindow(int position, CursorWindow window) {
        clearOrCreateWindow(windowName); // so close() will close the window when we're done
        mWindow.setNumColumns(fieldValues.length);
        
        // With filledRowCount 0 this returns position itself. Otherwise it backs up by a third of
        // that count: position 200 with 90 rows that fit gives start 170 and end 260, so the
        // requested row falls inside the range with earlier rows kept before it.
        int startPos = DatabaseUtils.cursorPickFillWindowStartPosition(position, filledRowCount);
        int maxPos = startPos + filledRowCount;

        ASPFileBrowser<?> browser = null;
        if (fileBrowser != null) {
            browser = fileBrowser.getBrowser();
            // Only when no overflow has been recorded: fill from startPos to the end of the
            // directory and let allocRow or a failed put stop the loop.
            if (maxPos == startPos) {
                maxPos = browser.getCount();
            }
        }
        
        // The put calls below take absolute cursor positions as row numbers, so the window must
        // know its first position before any put.
        mWindow.setStartPosition(startPos);
        
        if (browser != null) {
            PACKED_LOOP:
            for (int pos = startPos; pos < maxPos; pos++) {
                // allocRow fails when the window is full; the rows written so far stay in the
                // window.
                if (!mWindow.allocRow()) {
                    // filled the window but not the range we'd hoped for!
                    // the next time we are asked for a row only this many rows previous to that row will be filled
                    filledRowCount = mWindow.getNumRows();
                    break;
                }
                
                boolean success = true;
                // A file that has not loaded yet comes back null, and its row is written as all
                // nulls rather than blocking the caller.
                ASPFile file = browser.getFileNonBlocking(pos);
                for (int col = 0; col < fieldValues.length; col++) {
                    if (file == null) {
                        success = mWindow.putNull(pos, col);
                    } else {
                        try {
                            ASPFileSpecialType type = getSpecialType(file);
                            switch (fieldValues[col]) {
                                case DISPLAY_NAME:
                                    success = putStringOrNull(resolveDisplayName(file, type), pos, col);
                                    break;
                                case FILE_ID:
                                    success = putStringOrNull(getStorageFileId(file), pos, col);
                                    break;
                                case LOCAL_DATA:
                                    if (file instanceof LocalASPFile) {
                                        File localFile = ((LocalASPFile)file).getFile();
                                        success = putStringOrNull(localFile.getAbsolutePath(), pos, col);
                                    } else {
                                        success = mWindow.putNull(pos, col);
                                    }
                                    break;
                                case HOME_SYNC_FLAGS:
                                    // 1 = secure, 2 = personal, 0 = neither
                                    int info = 0;
                                    // Secure wins over personal: a file that is both secure and
                                    // personal is stored as 1.
                                    if (file.isSecure()) {
                                        info = 1;
                                    } else if (file.isPersonal()) {
                                        info = 2;
                                    }
                                    success = mWindow.putLong(info, pos, col);
                                    break;
                                case ICON_ID:
                                    success = putLongOrNull(getIconResourceId(file, type), pos, col);
                                    break;
                                case LAST_MODIFIED:
                                    success = mWindow.putLong(file.lastModified(), pos, col);
                                    break;
                                case MIME_TYPE:
                                    success = putStringOrNull(getMimeType(file), pos, col);
                                    break;
                                case SIZE:
                                    success = mWindow.putLong(file.length(), pos, col);
                                    break;
                                default:
                                    success = false;
                                    break;
                            }
                        } catch (IOException e) {
                            // I/O errors while reading a file's attributes reach the cursor user
                            // as an unchecked StaleDataException.
                            throw new StaleDataException(e.toString());
                        }
                    }
                    
                    if (!success) {
                        // row too big for window
                        mWindow.freeLastRow();
                        
                        // the next time we are asked for a row only this many rows previous to that row will be filled
                        filledRowCount = mWindow.getNumRows();
                        
                        break PACKED_LOOP;
                    }
                }
            }
        }
    }
}
