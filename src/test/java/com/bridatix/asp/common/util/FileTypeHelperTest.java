/*
 * Checks that FileTypeHelper maps file names to MIME types and recognizes document types by
 * extension, and that SortOrderMapper.caseOrderClause ranks documents by type. The first test
 * covers extension lookup with a caller default and a cursor-based lookup. The second fills an
 * in-memory SQLite table and reads it back in the clause's order.
 */
package com.bridatix.asp.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;

import com.bridatix.asp.SortOrderMapper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File types by name: MIME types, document types, and the sort by file type built from them. */
@RunWith(RobolectricTestRunner.class)
public class FileTypeHelperTest {

    @Test
    public void mimeTypeFollowsExtensionIgnoringCaseElseDefault() {
        assertEquals("application/pdf", FileTypeHelper.getMimeTypeForFile("Report.PDF", null));
        // Only the last extension counts, so "a.b.jpg" gives image/jpeg, and the default "x" is
        // ignored because the extension is known.
        assertEquals("image/jpeg", FileTypeHelper.getMimeTypeForFile("a.b.jpg", "x"));
        // With no extension, or with an extension the helper does not know, the caller's default
        // comes back unchanged.
        assertEquals("FILE", FileTypeHelper.getMimeTypeForFile("noextension", "FILE"));
        assertEquals("FILE", FileTypeHelper.getMimeTypeForFile("a.zzunknown", "FILE"));
        // The File overload takes no default and falls back to application/octet-stream.
        assertEquals("application/octet-stream", FileTypeHelper.getMimeTypeForFile(new File("/x/a.zzunknown")));

        MatrixCursor c = new MatrixCursor(new String[] {"mime_type", "_data"});
        c.addRow(new Object[] {"audio/x-custom", "/s/a.mp3"});
        // This row has a null mime_type, so the type has to come from the _data path: the .mp3
        // extension gives audio/mpeg.
        c.addRow(new Object[] {null, "/s/a.mp3"});
        c.moveToFirst();
        assertEquals("audio/x-custom", FileTypeHelper.getMimeTypeForMedia(c));
        c.moveToNext();
        assertEquals("audio/mpeg", FileTypeHelper.getMimeTypeForMedia(c));
    }

    @Test
    public void documentsAreKnownByExtensionAndRankedFirstInTypeSort() {
        assertTrue(FileTypeHelper.isAspDocument("notes.TXT"));
        assertTrue(FileTypeHelper.getAspDocumentExtensions().contains("docx"));
        assertFalse(FileTypeHelper.isAspDocument("photo.jpg"));

        // Passing a null factory to create() opens an in-memory database, which is thrown away on
        // close.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE f (_display_name TEXT)");
        for (String name : new String[] {"d.jpg", "a.txt", "c.docx", "b.pdf", "e.xls"}) {
            db.execSQL("INSERT INTO f VALUES (?)", new Object[] {name});
        }
        Cursor c = db.query("f", null, null, null, null, null, SortOrderMapper.caseOrderClause);
        StringBuilder order = new StringBuilder();
        while (c.moveToNext()) {
            order.append(c.getString(0)).append(' ');
        }
        c.close();
        db.close();
        // Documents come first, in the order pdf, docx, xls, txt, and d.jpg comes last. The order
        // follows the extension rank, not the name: a.txt sorts after e.xls.
        assertEquals("b.pdf c.docx e.xls a.txt d.jpg ", order.toString());
    }
}
