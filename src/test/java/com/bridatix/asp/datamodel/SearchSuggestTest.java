/*
 * Seeds the provider's database directly with two files of the local device and three files of a
 * second device. Each file is linked to one keyword through KEYWORDS and KEYWORD_MAP. Suggestions
 * are then read back through the provider's URIs. The keyword query "bea" returns beach.jpg and
 * trip.pdf from both devices. The tag expression "beach OR sunset" returns notes.txt and trip.pdf
 * from the second device only, leaving out the local beach.jpg.
 */
package com.bridatix.asp.datamodel;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A keyword search suggests the matching media of every device; a tag expression
 * ("a OR b") suggests the matching media of the other devices only.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchSuggestTest {

    private static final String BASE = "content://com.samsung.android.sdk.samsunglink.provider.SLinkMedia/";

    @Test
    public void keywordAndTagExpressionSuggestMatchingMedia() {
        Context context = RuntimeEnvironment.getApplication();
        // The authority is the same one that BASE addresses, so the suggestion queries reach this
        // provider.
        Robolectric.setupContentProvider(ASPMediaStoreProvider.class, "com.samsung.android.sdk.samsunglink.provider.SLinkMedia");
        DeviceDataModel.initInstance(context);
        int local = DeviceDataModel.getInstance().getLocalDevice().getId();

        // This opens the same database file the provider uses, so rows written here skip the
        // provider's insert logic.
        SQLiteDatabase db = new MediaStoreDatabaseHelper(context, MediaStoreDatabaseHelper.DATABASE_NAME).getWritableDatabase();
        ContentValues device = new ContentValues();
        // Adding 100 to the local id gives the second device an id distinct from the local device.
        device.put("_id", local + 100);
        device.put("alias_name", "Tablet");
        device.put("transport_type", "SLINK");
        long remote = db.insert("DEVICES", null, device);
        addFile(db, local, 1, "beach.jpg", "beach");
        addFile(db, local, 1, "hill.jpg", "hill");
        addFile(db, remote, 15, "trip.pdf", "beach");
        addFile(db, remote, 15, "notes.txt", "sunset");
        addFile(db, remote, 15, "plan.doc", "hill");
        db.close();

        assertEquals(Arrays.asList("beach.jpg", "trip.pdf"), suggestions(BASE + "search_suggest_query/bea"));
        // Uri.encode escapes the spaces so the whole expression stays one path segment.
        assertEquals(Arrays.asList("notes.txt", "trip.pdf"), suggestions(BASE + "search_suggest_tag_query/" + Uri.encode("beach OR sunset")));
    }

    /**
     * This writes one FILES row and links it to the keyword, reusing an existing KEYWORDS row when
     * the word is already present.
     */
    private static void addFile(SQLiteDatabase db, long deviceId, int mediaType, String name, String keyword) {
        ContentValues file = new ContentValues();
        file.put("device_id", deviceId);
        file.put("media_type", mediaType);
        file.put("_display_name", name);
        file.put("source_media_id", name);
        file.put("_size", 100);
        long fileId = db.insert("FILES", null, file);
        ContentValues word = new ContentValues();
        word.put("keyword", keyword);
        // With CONFLICT_IGNORE, an ignored insert returns -1. The existing row's id is then looked
        // up, so "beach" and "hill" each have a single keyword row shared by two files.
        long keywordId = db.insertWithOnConflict("KEYWORDS", null, word, SQLiteDatabase.CONFLICT_IGNORE);
        if (keywordId == -1) {
            Cursor c = db.rawQuery("SELECT _id FROM KEYWORDS WHERE keyword=?", new String[]{keyword});
            c.moveToFirst();
            keywordId = c.getLong(0);
            c.close();
        }
        ContentValues map = new ContentValues();
        map.put("file_id", fileId);
        map.put("keyword_id", keywordId);
        db.insert("KEYWORD_MAP", null, map);
    }

    private static List<String> suggestions(String uri) {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Cursor c = resolver.query(Uri.parse(uri), null, null, null, null);
        List<String> titles = new ArrayList<String>();
        while (c.moveToNext()) {
            titles.add(c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
        }
        c.close();
        // The titles are sorted so the comparison does not depend on the order the provider
        // returns rows in.
        Collections.sort(titles);
        return titles;
    }
}
