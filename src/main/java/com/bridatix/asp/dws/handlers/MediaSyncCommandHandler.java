/*
 * Answers a Sync command by returning, for each requested media class, a page of Add or Delete
 * commands and a new sync key. execute checks each item, decodes its Base64 sync key into c, i, j
 * and v fields, and picks a path: key "0" or c=0 pages through the device media table newest first
 * (querySyncItems, queryMediaPage), while c=1 replays journal rows after the stored position
 * (queryChangedItems, appendJournalChanges). Both paths build rows with buildAddCommand, which
 * reads ColumnSpec columns and lets the media subclass add keywords or genres. execute sets the
 * resolver, device id and client id fields before any helper runs, and the MaxRecords budget is
 * shared across all items of one request.
 */
package com.bridatix.asp.dws.handlers;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.JournalHelper;
import com.bridatix.asp.dws.MediaColumns;
import com.bridatix.asp.dws.MediaColumns.ColumnSpec;
import com.bridatix.asp.dws.MediaColumns.KeywordConstants.KeywordGroup.KeywordNames;
import com.sec.pcw.util.DebugLog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MediaSyncCommandHandler implements MetadataSyncHandler.SyncCommand {

	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_DWS;

	/**
	 * Compared with the decoded "c" field: c=0 means full paging is still in progress, c=1 means
	 * only journal changes remain.
	 */
	private static final CharSequence ZERO = "0";
	private static final CharSequence ONE = "1";
	/**
	 * Static, yet filled by the constructor, so each new handler puts the same four entries again.
	 * Its keys are the only accepted values of an item's Class field.
	 */
	private static final HashMap<String, MediaSyncType> MEDIA_TYPES = new HashMap<String, MediaSyncType>();
	private static final Pattern COMMA_PATTERN = Pattern.compile(",");
	private static final Pattern EQUALS_PATTERN = Pattern.compile("=");

	// per-command 'global' variables.
	private ContentResolver resolver;
	/**
	 * Set by execute and used to build the per-device media table URIs.
	 */
	private int deviceId;
	/**
	 * Set by execute and passed on when the client's synced journal position is recorded.
	 */
	private int clientId;

	public MediaSyncCommandHandler() {
		MEDIA_TYPES.put("Photo", new ImageSync());
		MEDIA_TYPES.put("Video", new VideoSync());
		MEDIA_TYPES.put("Music", new AudioSync());
		MEDIA_TYPES.put("Document", new DocumentSync());
	}

	@Override
	public JSONObject execute(JSONObject request, ContentResolver cr, int deviceId, int clientId) throws MetadataSyncHandler.SyncProtocolException {
		if (logLevel.value() <= Log.DEBUG) {
			DebugLog.logDebug("mfl_SyncCommandHandler", "Processing Sync command request");
		}
		resolver = cr;
		this.deviceId = deviceId;
		this.clientId = clientId;

		JSONObject response = new JSONObject();
		JSONArray items = new JSONArray();

		try {
			response.put("Command", "Sync");
			response.put("Status", STATUS_OK);
			response.put("Items", items);
		} catch (JSONException e) {
			throw new RuntimeException("Trouble building JSON response - couldn't add command and items fields");
		}

		JSONArray requestItems = request.optJSONArray("Items");
		if (null == requestItems) {
			throw new MetadataSyncHandler.SyncProtocolException("Invalid Sync command - Items array required.");
		}
		// The budget is shared across all items: with MaxRecords 100, if the first item returns 40
		// commands, the second item may return at most 60 (see the subtraction below).
		int maxDataItems = request.optInt("MaxRecords", 100);

		for (int i = 0; i < requestItems.length(); i++) {
			final JSONObject syncItem = requestItems.optJSONObject(i);
			if (null == syncItem) {
				throw new MetadataSyncHandler.SyncProtocolException("Invalid Sync command - expected an object in the Items array");
			}

			final String mediaClassString = syncItem.optString("Class", null);
			if (null == mediaClassString) {
				throw new MetadataSyncHandler.SyncProtocolException("Invalid Sync command - each object in the Items array must have a Class field.");
			}

			// An unknown Class aborts the whole request with a protocol exception, not just this
			// item.
			final MediaSyncType mediaType = MEDIA_TYPES.get(mediaClassString);
			if (null == mediaType) {
				throw new MetadataSyncHandler.SyncProtocolException("Invalid Sync Command - invalid media type in Class field");
			}

			String syncKeyString = syncItem.optString("SyncKey", null);
			if (null == syncKeyString) {
				throw new MetadataSyncHandler.SyncProtocolException("Invalid Sync command - each object in the Items array must have a SyncKey field.");
			}
			final JSONObject jsonObjTemp = new JSONObject();
			try {
				// is this an initial sync?
				final boolean initialSync = syncKeyString.equals("0");

				// parse the sync key
				HashMap<String, String> syncParams = parseSyncKey(syncKeyString);
				// A key of "0" decodes to an empty map, so on an initial sync this is null and is
				// not used.
				String continuationString = syncParams.get("c");

				// get the media records for this class
				SyncResult result = null;
				if (initialSync) {
					// initial sync - start at the beginning
					result = querySyncItems(mediaType, null, maxDataItems);
				} else {
					// continuation sync - check DB id against sync key
					String syncKeyId = syncParams.get("v");
					// A continuation key is honoured only while its "v" matches the current
					// files-table validity. A mismatch, a missing validity value, a key that fails
					// to decode, or a "c" other than 0 or 1 all leave result null.
					String currentDatabaseId = getDatabaseValidity();
					boolean keyValid = (currentDatabaseId != null && currentDatabaseId.equals(syncKeyId));
					if (keyValid) {
						// if sync key contains a zero, query for more items
						if (StringUtils.equals(continuationString, ZERO)) {
							result = querySyncItems(mediaType, syncParams, maxDataItems);
						} else if (StringUtils.equals(continuationString, ONE)) {
							result = queryChangedItems(mediaType, syncParams, maxDataItems);
						}
					}
				}

				jsonObjTemp.put("Class", mediaClassString);

				// A null result tells the client to restart: status 4 with sync key "0".
				if (null == result) {
					// result will be null if there's a total failure while
					// processing the current request
					jsonObjTemp.put("Status", STATUS_INVALID_SYNC_KEY);
					jsonObjTemp.put("SyncKey", "0");
				} else {
					jsonObjTemp.put("Status", STATUS_OK);
					jsonObjTemp.put("SyncKey", result.syncKey);
					jsonObjTemp.put("MoreAvailable", result.moreAvailable);
					jsonObjTemp.put("Commands", result.commands);

					if (null != result.commands) {
						// Shrinks the shared budget for the items still to come.
						maxDataItems -= result.commands.length();
					}
				}
			} catch (JSONException e) {
				throw new RuntimeException("Trouble building JSON response - couldn't add sync data items");
			}

			items.put(jsonObjTemp);
		}

		return response;
	}

	/**
	 * Processes a request for updates.
	 *
	 * @return <code>null</code> result if there's a fatal error.
	 */
	private SyncResult queryChangedItems(MediaSyncType mediaClass, HashMap<String, String> syncParams, int maxDataItems) throws JSONException {
		// get journal position from sync params
		String buff = syncParams.get("j");
		// The validity id is carried unchanged into the new key, since execute has already checked
		// it.
		String databaseId = syncParams.get("v");
		long journalId;
		try {
			// A key without a "j" field gives parseLong(null), which throws NumberFormatException,
			// so the item is reported as an invalid key.
			journalId = Long.parseLong(buff);
		} catch (NumberFormatException e) {
			return null;
		}
		// see if any records don't exist in the journal anymore
		final Uri crUri = mediaClass.getContentUri();

		ASPMediaStore.JournalColumns journalColumns = mediaClass.getJournalColumns();
		long droppedJournalId = JournalHelper.getDroppedJournalId(resolver, journalColumns);
		// If the journal has dropped entries at or beyond the client's position, some changes can
		// no longer be replayed, so the client is forced to do a full resync.
		if (droppedJournalId >= journalId) {
			// not defined, or we skipped
			return null;
		}

		// Add one to the maxDataItems to determine if there are more items to
		// query.
		final String limitPhrase = "LIMIT " + (1 + maxDataItems);

		// Journal rows give the media id and a delete flag. The media row itself is fetched
		// separately in appendJournalChanges.
		final String[] projection = { "_id", "media_id", "is_delete" };
		final String selection = "_id>?";
		final String[] selectionArgs = { Long.toString(journalId) };
		// The limit rides on the sort order string: with maxDataItems 100 this gives "_id ASC
		// LIMIT 101", returning journal rows after the client's position, oldest first.
		final String sortOrder = "_id ASC " + limitPhrase;

		SyncResult result;

		Cursor records = resolver.query(crUri, projection, selection, selectionArgs, sortOrder);
		if (records == null) {
			throw new RuntimeException("Unexpected null cursor returned when trying to get media records");
		}

		try {
			boolean moreAvailable = false;
			JSONArray commands = new JSONArray();
			// Gives the journal _id of the last row turned into a command, or -1 when none was
			// read, in which case the position stays where the key put it.
			long newPos = appendJournalChanges(mediaClass, commands, records, maxDataItems);
			if (newPos == -1) {
				newPos = journalId;
			}

			// The stored per-class position advances to the last row sent.
			setJournalPosition(mediaClass, newPos);
			journalColumns = mediaClass.getJournalColumns();
			// Records this client's synced journal position as the position the request started
			// from (journalId), not newPos.
			JournalHelper.updateDeviceSyncedJournal(resolver, journalColumns, clientId, journalId);
			JournalHelper.purgeDeletedEntries(resolver, journalColumns);

			// give MoreAvailable flag meaning
			moreAvailable = (records.getCount() > maxDataItems);
			// The next key is again c=1, now pointing at newPos.
			String syncKey = buildSyncKey(newPos, databaseId);
			result = new SyncResult(syncKey, moreAvailable, commands);
		} finally {
			records.close();
		}

		return result;
	}

	/**
	 * Persists the per-class synced journal position through JournalHelper.
	 */
	private void setJournalPosition(MediaSyncType mediaClass, long newPosition) {
		final ASPMediaStore.JournalColumns journalColumns = mediaClass.getJournalColumns();
		JournalHelper.setSyncedJournalId(resolver, journalColumns, newPosition);
	}

	/**
	 * Processes a request for more SyncItems to sync.
	 *
	 * @return SyncResult which is null if there was a fatal error.
	 */
	private SyncResult querySyncItems(final MediaSyncType mediaClass, HashMap<String, String> syncParams, int maxDataItems) throws JSONException {
		boolean moreAvailable;
		int recId;
		int journalId;
		String databaseId;
		String syncKey;
		SyncResult result = null;

		// The Continuation parameter has a value 0
		if (syncParams == null) {
			// no sync key given, this is the first sync for this class. Get
			// journal
			// position and validity info
			recId = -1;
			// On a first sync the journal's highest _id is captured before paging starts, so
			// changes made while paging are replayed later through the c=1 path. recId -1 means
			// paging starts from the newest media row.
			journalId = getMaxRecordId(mediaClass);
			databaseId = getDatabaseValidity();

			// set journal to the current position
			setJournalPosition(mediaClass, journalId);
		} else {
			// parse record id and journal id from sync params
			try {
				// A key missing "i" or "j", or holding values outside int range, makes parseInt
				// throw, and null is returned.
				String buff = syncParams.get("i");
				String buff2 = syncParams.get("j");
				recId = Integer.parseInt(buff);
				journalId = Integer.parseInt(buff2);
				databaseId = syncParams.get("v");
			} catch (NumberFormatException e) {
				return result;
			}
		}

		final BatchResult batchResult = queryMediaPage(mediaClass, recId, maxDataItems);

		// More rows remain, so the key stays at c=0 and "i" holds the lowest _id sent. For
		// example, "c=0,i=57,j=900,v=X", Base64-encoded, makes the next page start below 57.
		if (batchResult.hasMore) {
			// a sync key with a C=0 field indicates there are more records to
			// query
			long globalJournalPos = journalId;
			StringBuilder buf = new StringBuilder(96);
			buf.append("c=0,");
			buf.append("i=").append(batchResult.id).append(",");
			buf.append("j=").append(globalJournalPos).append(",");
			buf.append("v=").append(databaseId);
			syncKey = encodeSyncKey(buf.toString());
			moreAvailable = true;
		} else {
			// the sync key for the next sync session contains the DB id and
			// journal pos
			syncKey = buildSyncKey(journalId, databaseId);
			int maxRecordId = getMaxRecordId(mediaClass);
			// True when the journal has grown past that captured position, meaning changes made
			// during paging are waiting. -1 means no max id could be read.
			moreAvailable = ((maxRecordId != -1) && (journalId < maxRecordId));
		}

		result = new SyncResult(syncKey, moreAvailable, batchResult.items);

		return result;
	}

	private BatchResult queryMediaPage(MediaSyncType mediaClass, final int baseId, int maxDataItems) throws JSONException {
		// Starts at baseId, so an empty page returns the same lower bound it was given.
		int maxRecordId = baseId;
		// Get a cursor to the media
		final Uri crUri = mediaClass.getDeviceContentUri(deviceId);
		final String[] colPrj = mediaClass.getProjection();
		// Fetches one row beyond the budget only to learn whether more rows exist. That row is
		// never sent.
		final String limitPhrase = "LIMIT " + (maxDataItems + 1); // see below...
		final String idName = "_id";

		String selection;
		String[] selectionArgs;
		// -1 means no lower bound (first page). Otherwise only rows below the previous page's
		// lowest _id are read.
		if (baseId == -1) {
			selection = null;
			selectionArgs = null;
		} else {
			selection = idName + "<?";
			selectionArgs = new String[1];
			selectionArgs[0] = Integer.toString(baseId);
		}

		// Descending order, so each page moves from newest to oldest and the last row read holds
		// the smallest _id.
		String sortOrder = idName + " DESC " + limitPhrase;

		Cursor records = resolver.query(crUri, colPrj, selection, selectionArgs, sortOrder);

		if (records == null) {
			throw new RuntimeException("Unexpected null cursor returned when trying to get media records");
		}
		try {
			int colId = records.getColumnIndexOrThrow(idName);

			final ColumnSpec[] colDef = mediaClass.getColumnDefs();
			HashMap<String, Integer> colIdxs = mapColumnIndexes(colDef, records);

			JSONArray itemContainer = new JSONArray();
			// Stops at the budget even if the extra row was fetched. maxRecordId ends as the
			// smallest _id sent.
			for (int j = 0; j < maxDataItems && records.moveToNext(); j++) {
				itemContainer.put(buildAddCommand(mediaClass, records, colDef, colIdxs));
				maxRecordId = records.getInt(colId);
			}
			int totalCount = records.getCount();
			boolean hasMore = totalCount > maxDataItems;
			BatchResult batchResult = new BatchResult(maxRecordId, hasMore, itemContainer);
			return batchResult;
		} finally {
			records.close();
		}
	}

	/**
	 * Turns journal rows into commands, up to maxDataItems. Returns the journal _id of the last
	 * row read, or -1 when no row was read (no rows, or a budget of 0).
	 */
	private int appendJournalChanges(final MediaSyncType mediaClass, JSONArray items, Cursor records, int maxDataItems) throws JSONException {
		int recId = -1;

		final Uri crUri = mediaClass.getDeviceContentUri(deviceId);
		final ColumnSpec[] colDef = mediaClass.getColumnDefs();
		HashMap<String, Integer> colIdxs = null;

		// A journal's media_id is matched against the device media table's source_media_id column.
		String selection = "source_media_id=?";
		// One argument array is reused and overwritten for each journal row.
		String[] selectionArgs = { null };

		// query journal to get changed SyncItems
		final int colId = records.getColumnIndexOrThrow("_id");
		final int colIsDelete = records.getColumnIndexOrThrow("is_delete");
		final int colMediaId = records.getColumnIndexOrThrow("media_id");

		for (int j = 0; j < maxDataItems && records.moveToNext(); j++) {
			Cursor cursor = null;
			JSONObject itemOp = new JSONObject();
			recId = records.getInt(colId);
			final String mediaId = records.getString(colMediaId);
			final boolean isDelete = (records.getInt(colIsDelete) != 0);

			// A delete needs no media lookup, because the id comes straight from the journal row.
			if (isDelete) {
				// media id is in the media_id field of the current row
				itemOp.put("Command", "Delete");
				itemOp.put("id", mediaId);
			} else {
				selectionArgs[0] = mediaId;
				cursor = resolver.query(crUri, mediaClass.getProjection(), selection, selectionArgs, null);

				if (cursor == null) {
					throw new RuntimeException("Unexpected null cursor returned when trying to get media records");
				}

				try {
					// Column indexes are mapped once from the first lookup cursor and reused,
					// since every lookup uses the same projection.
					if (colIdxs == null) {
						colIdxs = mapColumnIndexes(colDef, cursor);
					}
					if (cursor.moveToNext()) {
						itemOp = buildAddCommand(mediaClass, cursor, colDef, colIdxs);
					} else {
						DebugLog.logError("mfl_SyncCommandHandler", "Skipping sending change sync record for a media item (source media ID: " + mediaId + " content uri: " + crUri
								+ ") because no record was found in the media table.");
					}
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// Each journal row read adds one entry. When the lookup found no media row, the entry
			// is the empty object created at the top of the loop.
			items.put(itemOp);
		}
		return recId;
	}

	/**
	 * Maps each ColumnSpec's JSON key to its cursor column index. getColumnIndexOrThrow throws if
	 * the projection lacks a column, and duplicate JSON keys keep the last index.
	 */
	static private HashMap<String, Integer> mapColumnIndexes(final ColumnSpec[] colDef, Cursor records) {
		HashMap<String, Integer> idxs = new HashMap<String, Integer>(colDef.length);
		for (ColumnSpec cd : colDef) {
			idxs.put(cd.jsonKey, records.getColumnIndexOrThrow(cd.columnName));
		}
		return idxs;
	}

	/**
	 * Builds an Add command from the values in the current cursor row.
	 */
	private JSONObject buildAddCommand(final MediaSyncType mediaClass, final Cursor crQuery, final ColumnSpec[] colDef, HashMap<String, Integer> colIdxs) throws JSONException {
		// build an Add command for this record
		final JSONObject addCommand = new JSONObject();
		addCommand.put("Command", "Add");
		for (int i = 0; i < colDef.length; i++) {
			final ColumnSpec col = colDef[i];
			final Object value = col.readValue(crQuery, colIdxs.get(col.jsonKey));
			// putOpt skips null values, so empty columns are left out of the command instead of
			// being sent as JSON null.
			addCommand.putOpt(col.jsonKey, value);
		}
		// use methods from mediaClass to build keyword array and other
		// protocol-specific data fields
		mediaClass.appendExtraFields(resolver, addCommand, crQuery);

		return addCommand;
	}

	/**
	 * Returns an empty map for "0" or for a key that is not valid Base64. Callers then find every
	 * field null.
	 */
	static private HashMap<String, String> parseSyncKey(String syncKey) {
		final String decodedKey = decodeSyncKey(syncKey);
		HashMap<String, String> paramMap;
		if (decodedKey != null && !decodedKey.equals("0")) {
			// At most four pieces are produced, and the fourth keeps any further commas. For
			// example, "c=1,j=900,v=X" gives c, j and v.
			final String[] params = COMMA_PATTERN.split(decodedKey, 4);
			paramMap = new HashMap<String, String>();
			for (String param : params) {
				// The limit of 2 keeps any '=' inside a value. Pieces without '=' are dropped.
				final String[] nameVal = EQUALS_PATTERN.split(param, 2);
				if (nameVal.length == 2) {
					paramMap.put(nameVal[0], nameVal[1]);
				}
			}
		} else {
			paramMap = new HashMap<String, String>();
		}
		return paramMap;
	}

	/**
	 * Per-class strategy: getContentUri is the class's journal table (queried for changes and max
	 * id), and getDeviceContentUri is the device's media table (queried for rows to send).
	 */
	private abstract static class MediaSyncType {
		private static final String[] KEYWORD_PROJECTION = { "keyword" };

		public abstract String[] getProjection();

		public abstract ColumnSpec[] getColumnDefs();

		public abstract Uri getContentUri();

		public abstract ASPMediaStore.JournalColumns getJournalColumns();

		public abstract Uri getDeviceContentUri(int deviceId);

		/**
		 * Appends keyword details.
		 */
		public void appendExtraFields(ContentResolver resolver, JSONObject jsonObj, Cursor cursor) throws JSONException {
			// build a keywords field
			final int recId = cursor.getInt(cursor.getColumnIndex("_id"));
			// keywordTypes and keywordNames are parallel arrays indexed by i. Each type costs one
			// query, keywords are sorted, and a type with no keywords is left out of the JSON.
			for (int i = 0; i < KeywordNames.keywordTypes.length; i++) {
				final int type = KeywordNames.keywordTypes[i];
				final JSONArray keywordsJson = new JSONArray();
				Cursor kwc = resolver.query(ASPMediaStore.Files.Keywords.CONTENT_URI, KEYWORD_PROJECTION, "file_id=? AND keyword_type=?", new String[] { Integer.toString(recId),
						Integer.toString(type) }, "keyword");
				if (null != kwc) {
					while (kwc.moveToNext()) {
						keywordsJson.put(kwc.getString(0));
					}
					kwc.close();
				}
				if (keywordsJson.length() > 0) {
					jsonObj.put(KeywordNames.keywordNames[i], keywordsJson);
				}
			}
		}

		/**
		 * Appends "_id" after the ColumnSpec columns, because queryMediaPage and appendExtraFields
		 * read _id from the cursor.
		 */
		protected static String[] buildProjection(final ColumnSpec[] colDef) {
			ArrayList<String> cols = new ArrayList<String>(1 + colDef.length);

			for (ColumnSpec col : colDef) {
				col.addColumnNames(cols);
			}

			cols.add("_id");

			return cols.toArray(new String[cols.size()]);
		}
	}

	private final static class ImageSync extends MediaSyncType {
		private static final String[] PROJECTION = buildProjection(MediaColumns.imageColumns);
		private static final ASPMediaStore.JournalColumns JOURNAL_COLUMNS = new ASPMediaStore.Images.Journal();

		@Override
		public String[] getProjection() {
			return PROJECTION;
		}

		@Override
		public ColumnSpec[] getColumnDefs() {
			return MediaColumns.imageColumns;
		}

		@Override
		public Uri getContentUri() {
			return ASPMediaStore.Images.Journal.CONTENT_URI;
		}

		@Override
		public ASPMediaStore.JournalColumns getJournalColumns() {
			return JOURNAL_COLUMNS;
		}

		@Override
		public Uri getDeviceContentUri(int deviceId) {
			return ASPMediaStore.Images.Media.getContentUriForDevice(deviceId);
		}
	}

	private final static class VideoSync extends MediaSyncType {
		private static final String[] PROJECTION = buildProjection(MediaColumns.videoColumns);
		private static final ASPMediaStore.JournalColumns JOURNAL_COLUMNS = new ASPMediaStore.Video.Journal();

		@Override
		public String[] getProjection() {
			return PROJECTION;
		}

		@Override
		public ColumnSpec[] getColumnDefs() {
			return MediaColumns.videoColumns;
		}

		@Override
		public Uri getContentUri() {
			return ASPMediaStore.Video.Journal.CONTENT_URI;
		}

		@Override
		public ASPMediaStore.JournalColumns getJournalColumns() {
			return JOURNAL_COLUMNS;
		}

		@Override
		public Uri getDeviceContentUri(int deviceId) {
			return ASPMediaStore.Video.Media.getContentUriForDevice(deviceId);
		}
	}

	private final static class AudioSync extends MediaSyncType {
		private static final String[] PROJECTION = buildProjection(MediaColumns.audioColumns);
		private static final ASPMediaStore.JournalColumns JOURNAL_COLUMNS = new ASPMediaStore.Audio.Journal();
		private static final String[] GENRE_PROJECTION = { "name" };

		@Override
		public String[] getProjection() {
			return PROJECTION;
		}

		@Override
		public ColumnSpec[] getColumnDefs() {
			return MediaColumns.audioColumns;
		}

		@Override
		public Uri getContentUri() {
			return ASPMediaStore.Audio.Journal.CONTENT_URI;
		}

		@Override
		public ASPMediaStore.JournalColumns getJournalColumns() {
			return JOURNAL_COLUMNS;
		}

		@Override
		public Uri getDeviceContentUri(int deviceId) {
			return ASPMediaStore.Audio.Media.getContentUriForDevice(deviceId);
		}

		/**
		 * Replaces keyword output for music: genre names are sorted, joined with commas and always
		 * put under "genre", as an empty string when there are none or the query returns null.
		 */
		@Override
		public void appendExtraFields(ContentResolver resolver, JSONObject jsonObj, Cursor cursor) throws JSONException {
			final int recId = cursor.getInt(cursor.getColumnIndex("_id"));
			// get a cursor for all the genres associated with this media item.
			final Cursor genres = resolver.query(ASPMediaStore.Audio.Genres.Members.CONTENT_URI, GENRE_PROJECTION, "audio_id=?", new String[] { Integer.toString(recId) },
					"name");
			// append all those names to a comma-separated list.
			StringBuilder genreBuf = new StringBuilder(50);
			if (null != genres) {
				try {
					while (genres.moveToNext()) {
						if (genreBuf.length() > 0) {
							genreBuf.append(',');
						}
						genreBuf.append(genres.getString(0));
					}
				} finally {
					genres.close();
				}
			}
			// append the genre field with the list of genres.
			jsonObj.put("genre", genreBuf.toString());
		}
	}

	private final static class DocumentSync extends MediaSyncType {
		private static final String[] PROJECTION = buildProjection(MediaColumns.personalColumns);
		private static final ASPMediaStore.JournalColumns JOURNAL_COLUMNS = new ASPMediaStore.Documents.Journal();

		@Override
		public String[] getProjection() {
			return PROJECTION;
		}

		@Override
		public ColumnSpec[] getColumnDefs() {
			return MediaColumns.personalColumns;
		}

		@Override
		public Uri getContentUri() {
			return ASPMediaStore.Documents.Journal.CONTENT_URI;
		}

		@Override
		public ASPMediaStore.JournalColumns getJournalColumns() {
			return JOURNAL_COLUMNS;
		}

		@Override
		public Uri getDeviceContentUri(int deviceId) {
			return ASPMediaStore.Documents.Media.getContentUriForDevice(deviceId);
		}
	}

	/**
	 * One class's answer: the encoded next key, whether more data waits, and the commands to send.
	 */
	private static final class SyncResult {
		public String syncKey;
		public boolean moreAvailable;
		public JSONArray commands;

		public SyncResult(String key, boolean more, JSONArray commands) {
			this.syncKey = key;
			this.moreAvailable = more;
			this.commands = commands;
		}
	}

	/**
	 * id is the smallest media _id in the page (or the base id when the page is empty). hasMore
	 * comes from the extra row fetched.
	 */
	private final class BatchResult {
		int id;
		boolean hasMore;
		JSONArray items;

		public BatchResult(int anId, boolean more, JSONArray batchItems) {
			this.id = anId;
			this.hasMore = more;
			this.items = batchItems;
		}
	}

	static private final int STATUS_OK = 1;
	/**
	 * Sent with sync key "0" to make the client restart from scratch.
	 */
	static private final int STATUS_INVALID_SYNC_KEY = 4;

	/**
	 * Builds a c=1 key with no "i" field. For example, position 900 and validity X encode
	 * "c=1,j=900,v=X" as Base64.
	 */
	private static String buildSyncKey(long journalPos, String databaseIdentifier) {
		// build a sync key with all the fields it will contain
		final int command = 1;
		final long journalId = journalPos;
		final String databaseId = databaseIdentifier;
		final StringBuilder rawKeyBuffer = new StringBuilder(64);
		rawKeyBuffer.append("c=").append(command).append(",");
		rawKeyBuffer.append("j=").append(journalId).append(",");
		rawKeyBuffer.append("v=").append(databaseId);
		String syncKey = encodeSyncKey(rawKeyBuffer.toString());
		return syncKey;
	}

	/**
	 * Returns the files table validity.
	 */
	private String getDatabaseValidity() {
		// A null value makes every continuation key fail the check in execute.
		return ASPMediaStore.DatabaseIntegrity.getValue(resolver, "files_table_validity");
	}

	/**
	 * "0" passes through unencoded so initial-sync keys stay literal.
	 */
	static private String encodeSyncKey(String buf) {
		if (!buf.equals("0")) {
			try {
				byte[] compressedBytes = buf.getBytes("UTF-8");
				buf = Base64.encodeToString(compressedBytes, Base64.DEFAULT);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Trouble encoding sync key");
			}
		}
		return buf;
	}

	/**
	 * Base64.DEFAULT output ends in a line break, which decoding accepts. Input that is not valid
	 * Base64 yields null instead of an exception.
	 */
	static private String decodeSyncKey(String syncKey) {
		if (!syncKey.equals("0")) {
			// decode base64
			byte[] decodedBytes;
			try {
				decodedBytes = Base64.decode(syncKey, Base64.DEFAULT);
			} catch (IllegalArgumentException e) {
				return null;
			}
			try {
				syncKey = new String(decodedBytes, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("Trouble encoding sync key");
			}
		}
		return syncKey;
	}

	/**
	 * Reads max(_id) from the class's journal table, not the media table. Returns -1 when the
	 * cursor is null or has no row.
	 */
	private int getMaxRecordId(MediaSyncType mediaClass) {
		Uri crUri = mediaClass.getContentUri();
		String[] buffProjection = { "max(_id)" };
		Cursor cursor = resolver.query(crUri, buffProjection, null, null, null);
		int maxRecId;
		try {
			maxRecId = -1;
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					maxRecId = cursor.getInt(0);
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return maxRecId;
	}
}
