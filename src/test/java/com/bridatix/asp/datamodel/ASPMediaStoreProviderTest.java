/*
 * Drives ASPMediaStoreProvider through a ContentResolver under Robolectric, registered for
 * SlinkMediaStore.AUTHORITY, so each test reaches it the way the app does. Before and after every
 * test the static instance field of DeviceDataModel is set to null through reflection, and setUp
 * then calls initInstance, so no test sees another test's model. Helpers insert device and media
 * rows through the provider's URIs and count rows while closing cursors. The tests check that rows
 * come back through entry, per-device, grouping, batch and search URIs, that orphan cleanup and
 * upserts keep related tables consistent, and that call() dispatches method names to handlers or
 * refuses them.
 */
package com.bridatix.asp.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.calls.IntegerStateCallHandler;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.sync.DeviceNotificationManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The provider's URIs and its call() dispatch, through the provider as the app reaches it. */
@RunWith(RobolectricTestRunner.class)
public class ASPMediaStoreProviderTest {
	/**
	 * Shared prefix of the call() method names and extra keys; a test appends a class and member
	 * such as GetImageUriInfo.NAME to build the full string the provider dispatches on.
	 */
	private static final String CALL = "com.samsung.android.sdk.samsunglink.SlinkMediaStore.CallMethods.";

	private Context context;
	private ContentResolver cr;

	/**
	 * The provider is registered before the resolver is fetched, and resetDataModel runs before
	 * DeviceDataModel.initInstance so the instance field is null when initInstance is called.
	 */
	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ASPMediaStoreProvider.class, SlinkMediaStore.AUTHORITY);
		cr = context.getContentResolver();
		resetDataModel();
		DeviceDataModel.initInstance(context);
	}

	@After
	public void tearDown() throws Exception {
		resetDataModel();
	}

	/** the data model is a process singleton; each test starts with its own database */
	private static void resetDataModel() throws Exception {
		// Reflection reaches the private static field named instance; set(null, null) writes null
		// to it because a static field takes no target object.
		final Field instance = DeviceDataModel.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Inserts a device through the Device content URI and returns the id parsed from the row URI
	 * that insert gives back; alias_name is the lower-cased transport, so "SLINK" gives "slink".
	 */
	private long insertDevice(String transport, int priority) {
		final ContentValues values = new ContentValues();
		values.put("transport_type", transport);
		values.put("physical_type", "PC");
		values.put("alias_name", transport.toLowerCase());
		values.put("device_priority", priority);
		return ContentUris.parseId(cr.insert(SlinkMediaStore.Device.CONTENT_URI, values));
	}

	/**
	 * Inserts one media row for deviceId under the given content URI with a fixed _size of 1000,
	 * so two calls with the same name give rows of equal name and size; returns the new row id.
	 */
	private long insertMedia(Uri contentUri, long deviceId, String sourceId, String name) {
		final ContentValues values = new ContentValues();
		values.put("device_id", deviceId);
		values.put("source_media_id", sourceId);
		values.put("_display_name", name);
		values.put("title", name);
		values.put("_size", 1000L);
		values.put("full_uri", "/media/" + name);
		return ContentUris.parseId(cr.insert(contentUri, values));
	}

	/**
	 * Returns the row count and closes the cursor in every case, so a query result can be passed
	 * in inline without leaking it.
	 */
	private static int count(Cursor cursor) {
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	/** Rows inserted through the URIs come back through entry, device, cross-device and grouping URIs. */
	@Test
	public void catalogueRowsComeBackThroughTheirUris() throws Exception {
		// Two SLINK devices with priorities 2 and 3; the grouping check below expects pc, the
		// priority-2 device, to be chosen for the shared image.
		final long pc = insertDevice("SLINK", 2);
		final long tv = insertDevice("SLINK", 3);
		final long image = insertMedia(ASPMediaStore.Images.Media.CONTENT_URI, pc, "p1", "beach.jpg");
		insertMedia(ASPMediaStore.Images.Media.CONTENT_URI, tv, "t1", "beach.jpg");
		final long song = insertMedia(ASPMediaStore.Audio.Media.CONTENT_URI, pc, "s1", "song.mp3");

		Cursor c = cr.query(ASPMediaStore.Images.Media.getEntryUri(image), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("p1", c.getString(c.getColumnIndexOrThrow("source_media_id")));
		// media_type 1 is what the provider reports for this image row, and transport_type comes
		// from the owning device, since the media values never set it.
		assertEquals(1, c.getInt(c.getColumnIndexOrThrow("media_type")));
		assertEquals("SLINK", c.getString(c.getColumnIndexOrThrow("transport_type")));
		c.close();

		// The per-device URI for pc returns only its own copy of beach.jpg although tv holds one
		// too; grouping by _display_name across devices folds the two copies into one row.
		assertEquals(1, count(cr.query(ASPMediaStore.Images.Media.getContentUriForDevice(pc), null, null, null, null)));
		assertEquals(1, count(cr.query(ASPMediaStore.Images.Media.getCrossDeviceGroupingUri("_display_name"), null, null, null, null)));
		// the two copies of beach.jpg have the same size and name, so they share a dup_id
		c = cr.query(ASPMediaStore.Images.Media.getGeneralGroupingUriBestDevice("dup_id"), new String[] { "device_id" }, null, null, null);
		// One group row comes back, and its device_id is pc, the device picked for the group.
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(pc, c.getLong(0));
		c.close();

		// a batch goes in as one transaction
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The update by entry URI and the insert into another table run in one applyBatch call;
		// reading year back as 1999 shows the update was applied.
		ops.add(ContentProviderOperation.newUpdate(ASPMediaStore.Audio.Media.getEntryUri(song)).withValue("year", 1999).build());
		ops.add(ContentProviderOperation.newInsert(ASPMediaStore.FileTransferSessions.CONTENT_URI).withValue("uuid", "u").build());
		cr.applyBatch(SlinkMediaStore.AUTHORITY, ops);
		c = cr.query(ASPMediaStore.Audio.Media.getEntryUri(song), new String[] { "year" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1999, c.getInt(0));
		c.close();

		// deleting a device's images leaves its songs, though all media share one table
		assertEquals(1, cr.delete(ASPMediaStore.Images.Media.getContentUriForDevice(pc), null, null));
		// pc keeps its one song, and across all devices the Files URI counts the tv image and the
		// pc song: 3 rows inserted minus 1 deleted gives 2.
		assertEquals(1, count(cr.query(ASPMediaStore.Audio.Media.getContentUriForDevice(pc), null, null, null, null)));
		assertEquals(2, count(cr.query(SlinkMediaStore.Files.CONTENT_URI, null, null, null, null)));

		// a keyword comes back through the URI its insert gives
		final ContentValues keyword = new ContentValues();
		keyword.put("keyword", "rock");
		// The URI returned by insert is queried directly, so the insert must hand back an entry
		// URI the provider can also read.
		c = cr.query(cr.insert(ASPMediaStore.Files.KeywordList.CONTENT_URI, keyword), new String[] { "keyword" }, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("rock", c.getString(0));
		c.close();
	}

	/** Once a device's songs are deleted, the cleanup URIs remove the album, genre and keywords they left. */
	@Test
	public void orphanCleanupAfterSongsAreDeleted() throws Exception {
		// The song carries album and artist, so its insert creates album, artist and keyword rows
		// that become orphans once the song is deleted.
		final long pc = insertDevice("SLINK", 2);
		final ContentValues song = new ContentValues();
		song.put("device_id", pc);
		song.put("source_media_id", "a1");
		song.put("title", "Song");
		song.put("album", "Album");
		song.put("artist", "Artist");
		cr.insert(ASPMediaStore.Audio.Media.CONTENT_URI, song);
		final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// The genre operations are collected into ops and only take effect through the applyBatch
		// that follows; the genre count of 1 confirms the Rock row.
		ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(cr, ops, new String[] { "Rock" }, (int) pc, "a1");
		cr.applyBatch(SlinkMediaStore.AUTHORITY, ops);
		assertEquals(1, count(cr.query(ASPMediaStore.Audio.Genres.CONTENT_URI, null, null, null, null)));

		// The song goes first; each cleanup delete below then removes exactly one row, the album,
		// artist and genre that no remaining song of the device uses.
		assertEquals(1, cr.delete(ASPMediaStore.Audio.Media.getContentUriForDevice(pc), null, null));
		assertEquals(1, cr.delete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice((int) pc), null, null));
		assertEquals(1, cr.delete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice((int) pc), null, null));
		assertEquals(1, cr.delete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice((int) pc), null, null));
		// the keywords of title, album and artist
		assertEquals(3, cr.delete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice((int) pc), null, null));
		// The genre table is empty afterwards, so no Rock row is left for any device.
		assertEquals(0, count(cr.query(ASPMediaStore.Audio.Genres.CONTENT_URI, null, null, null, null)));
	}

	/** The songs of a compilation share one album row, keyed by their album artist, not their track artists. */
	@Test
	public void compilationSongsShareOneAlbum() {
		// The two songs differ only in track artist, A and B, and share album Hits and
		// album_artist Various.
		final long pc = insertDevice("SLINK", 2);
		final long[] albumIds = new long[2];
		for (int i = 0; i < 2; i++) {
			final ContentValues song = new ContentValues();
			song.put("device_id", pc);
			song.put("source_media_id", "c" + i);
			song.put("title", "Song " + i);
			song.put("album", "Hits");
			song.put("album_artist", "Various");
			song.put("artist", i == 0 ? "A" : "B");
			// Each insert's returned entry URI is queried for album_id, the album row the provider
			// linked that song to.
			final Cursor c = cr.query(cr.insert(ASPMediaStore.Audio.Media.CONTENT_URI, song), new String[] { "album_id" }, null, null, null);
			assertTrue(c.moveToFirst());
			albumIds[i] = c.getLong(0);
			c.close();
		}
		// Equal ids show the album is keyed by album_artist Various; keying by track artist would
		// have given two albums for A and B.
		assertEquals(albumIds[0], albumIds[1]);
	}

	/** An upsert of an unchanged image (as a peer sync sends it) keeps the image's keyword rows as they were. */
	@Test
	public void upsertOfTheSameImageKeepsItsKeywords() {
		final long pc = insertDevice("SLINK", 2);
		// Both inserts go to this URI with insert_or_update=true, and the second repeats the
		// first's values unchanged.
		final Uri upsert = ASPMediaStore.Images.Media.CONTENT_URI.buildUpon().appendQueryParameter("insert_or_update", "true").build();
		final ContentValues values = new ContentValues();
		values.put("device_id", pc);
		values.put("source_media_id", "p1");
		values.put("_display_name", "beach.jpg");
		values.put("bucket_display_name", "Holiday");
		cr.insert(upsert, values);
		final Uri keywords = ASPMediaStore.Files.Keywords.getContentUriForDevice((int) pc);
		final int before = count(cr.query(keywords, null, null, null, null));
		// The first upsert yields two keyword rows for the device; that count is the baseline the
		// repeated upsert must leave unchanged.
		assertEquals(2, before);
		cr.insert(upsert, values);
		assertEquals(before, count(cr.query(keywords, null, null, null, null)));
	}

	/** A transfer session row is written, updated and read back by its entry URI. */
	@Test
	public void transferSessionRoundTrip() {
		// PENDING.toContentValues writes the state into the same map, so the insert carries uuid,
		// device ids, file count and state together.
		final ContentValues values = new ContentValues();
		values.put("uuid", "session-1");
		values.put("sourceDeviceId", 1);
		values.put("targetDeviceId", 2);
		values.put("numFiles", 3);
		ASPMediaStore.FileTransferState.PENDING.toContentValues(values);
		final Uri entry = cr.insert(ASPMediaStore.FileTransferSessions.CONTENT_URI, values);

		final ContentValues update = new ContentValues();
		ASPMediaStore.FileTransferState.COMPLETE.toContentValues(update);
		// Updating through the entry URI that insert returned changes exactly one row, and only
		// the state columns are in the update.
		assertEquals(1, cr.update(entry, update, null, null));

		// Reading by getEntryUri of the parsed id checks that it addresses the same row as the
		// insert's URI, and fromCursor maps the stored state back to COMPLETE.
		final Cursor c = cr.query(ASPMediaStore.FileTransferSessions.getEntryUri(ContentUris.parseId(entry)), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("session-1", c.getString(c.getColumnIndexOrThrow("uuid")));
		assertEquals(ASPMediaStore.FileTransferState.COMPLETE, ASPMediaStore.FileTransferState.fromCursor(c));
		c.close();
	}

	/** call(): a NAME reaches its handler with the arg as its method; unknown names are refused. */
	@Test
	public void callReachesHandlers() {
		// IntegerStateCallHandler holds static state: setValue primes 7 for the
		// GetASP10FileBrowserErrorCode call, and reset after the check keeps that value out of
		// other tests.
		IntegerStateCallHandler.setValue(7);
		final Bundle result = cr.call(SlinkMediaStore.CallMethods.CONTENT_URI, CALL + "GetASP10FileBrowserErrorCode.NAME", null, null);
		assertEquals(7, result.getInt("method_result"));
		IntegerStateCallHandler.reset();

		// Writing true then false and reading after each write shows the setting follows every
		// write, not only the first.
		SlinkMediaStore.Settings.setSetting(cr, SlinkMediaStore.Settings.VIDEO_OPTIMIZATION, true);
		assertTrue(SlinkMediaStore.Settings.getBooleanSetting(cr, SlinkMediaStore.Settings.VIDEO_OPTIMIZATION));
		SlinkMediaStore.Settings.setSetting(cr, SlinkMediaStore.Settings.VIDEO_OPTIMIZATION, false);
		assertFalse(SlinkMediaStore.Settings.getBooleanSetting(cr, SlinkMediaStore.Settings.VIDEO_OPTIMIZATION));

		// the SDK reads IllegalArgumentException as "platform disabled"
		try {
			// An unknown method name must throw; fail() is reached only if call returns instead.
			cr.call(SlinkMediaStore.CallMethods.CONTENT_URI, CALL + "NoSuchMethod.NAME", null, null);
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// the start-up wake-up call has no method
		assertNull(cr.call(SlinkMediaStore.CallMethods.CONTENT_URI, "", null, null));
	}

	/** A local image resolves to its platform media store URI. */
	@Test
	public void imageUriInfoGivesTheLocalFile() {
		final long local = DeviceDataModel.getInstance().getLocalDevice().getId();
		final long image = insertMedia(ASPMediaStore.Images.Media.CONTENT_URI, local, "42", "me.jpg");
		final Bundle extras = new Bundle();
		// The content id goes into the extras under the GetImageUriInfo arg key, and the answer
		// comes back as a Uri parcelable under the local-file key.
		extras.putLong(CALL + "GetImageUriInfo.INTENT_ARG_CONTENT_ID", image);
		final Bundle result = cr.call(SlinkMediaStore.CallMethods.CONTENT_URI, CALL + "GetImageUriInfo.NAME", null, extras);
		assertEquals(Uri.parse("content://media/external/images/media/42"),
				result.getParcelable(CALL + "GetImageUriInfo.KEY_RESULT_LOCAL_FILE_URI"));
	}

	/** The provider serves a device icon. */
	@Test
	public void deviceIconIsServed() throws Exception {
		// Looks up the local device's icon at the small size with the dark theme; only a non-null
		// result is checked.
		final long local = DeviceDataModel.getInstance().getLocalDevice().getId();
		assertNotNull(SlinkMediaStore.Device.getDeviceIcon(context, local, SlinkMediaStore.Device.IconSize.SMALL,
				SlinkMediaStore.Device.IconTheme.DARK, null));
	}

	/** A search suggestion query finds media by the keywords of its name. */
	@Test
	public void searchSuggestionsFindMediaByKeyword() {
		// Two documents, Beach.pdf and forest.pdf; the lower-case prefix bea still finds
		// Beach.pdf, so matching ignores case, while forest.pdf is left out.
		final long pc = insertDevice("SLINK", 2);
		final long doc = insertMedia(ASPMediaStore.Documents.Media.CONTENT_URI, pc, "d1", "Beach.pdf");
		insertMedia(ASPMediaStore.Documents.Media.CONTENT_URI, pc, "d2", "forest.pdf");

		// The last path segment of search_suggest_query is the text searched for; each row gives
		// the entry URI to open in suggest_intent_data and the display name in suggest_text_1.
		final Cursor c = cr.query(Uri.parse("content://" + SlinkMediaStore.AUTHORITY + "/search_suggest_query/bea"), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getCount());
		assertEquals(ASPMediaStore.Documents.Media.getEntryUri(doc).toString(), c.getString(c.getColumnIndexOrThrow("suggest_intent_data")));
		assertEquals("Beach.pdf", c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
		c.close();
	}

	/** Deleting a local file by row id removes the file, its row, and journals the delete. */
	@Test
	public void deleteFileByRowId() throws Exception {
		// Before the delete, a DeviceNotificationManager goes into ServiceRegistry and a provider
		// is registered for the platform's media authority.
		ServiceRegistry.putService(new DeviceNotificationManager(), DeviceNotificationManager.class);
		Robolectric.setupContentProvider(standin.MediaStoreStandIn.class, "media");
		final long local = DeviceDataModel.getInstance().getLocalDevice().getId();
		final File file = new File(context.getFilesDir(), "gone.jpg");
		assertTrue(file.createNewFile());
		// scan returns the platform media URI of the new file; its last segment becomes
		// source_media_id, linking the catalogue row to the platform row.
		final String sourceId = standin.MediaStoreStandIn.scan(context, file).getLastPathSegment();
		final ContentValues values = new ContentValues();
		values.put("device_id", local);
		values.put("source_media_id", sourceId);
		values.put("_display_name", "gone.jpg");
		values.put("_data", file.getAbsolutePath());
		// The catalogue row records the file's absolute path in _data next to the platform id.
		final long row = ContentUris.parseId(cr.insert(ASPMediaStore.Images.Media.CONTENT_URI, values));

		SlinkMediaStore.Files.deleteFile(context, row);

		// After deleteFile the file on disk, the platform media row and the catalogue row are all
		// gone.
		assertFalse(file.exists());
		assertEquals(0, count(cr.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)));
		assertEquals(0, count(cr.query(SlinkMediaStore.Files.getEntryUri(row), null, null, null, null)));
		// The image journal records the delete by the platform id sourceId with is_delete set to
		// 1.
		final Cursor journal = cr.query(ASPMediaStore.Images.Journal.CONTENT_URI, new String[] { "media_id", "is_delete" }, null, null, null);
		assertTrue(journal.moveToFirst());
		assertEquals(sourceId, journal.getString(0));
		assertEquals(1, journal.getInt(1));
		journal.close();
	}
}
