/*
 * Links audio entries to genres through one shared instance, reading from GENRE_MEMBERS_DETAIL and
 * writing to GENRE_MEMBERS. Insert accepts either ids or lookup keys. The audio id comes from
 * audio_id, or from source_media_id with device_id through AudioTable. The genre id comes from
 * genre_id, or from a name passed to GenreTable, which creates the genre when it is absent. A row
 * is written only when both ids resolve to positive values.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

/**
 * SQLite Genre member table, mapping audio entries to genres.
 */
public class GenreMemberTable extends DupAwareDataModel {
	/** The columns required to sync an entry. */
	private static final String[] syncColumns = {
			"local_id",
			"local_data",
			"local_thumb_data",
			"local_source_media_id",
			"local_source_album_id" };

	private static final class InstanceHolder {
		private static GenreMemberTable instance = new GenreMemberTable();
	}
	
	public static GenreMemberTable getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Prevents instantiation of this class from outside.
	 */
	protected GenreMemberTable() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	public Uri entryUri(final long id) {
		return buildEntryUri(id, "genre_members");
	}

	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Audio.Genres.Members.CONTENT_URI;
	}

	/** {@inheritDoc} */
	@Override
	public Uri deviceUri(final long deviceId) {
		return buildDeviceUri(deviceId, "genre_members");
	}

	/** {@inheritDoc} */
	@Override
	protected String getTableName() {
		return "GENRE_MEMBERS_DETAIL";
	}

	/** {@inheritDoc} */
	@Override
	public String getWriteTable() {
		return "GENRE_MEMBERS";
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.Audio.Genres.Members.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.Audio.Genres.Members.CONTENT_TYPE;
	}

	@Override
	public String[] getProjection(QueryContext qc) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getRequiredColumns() {
		return syncColumns;
	}

	@Override
	public long insert(QueryContext qc, final ContentValues values, ContentValues forSync) {
		final ContentValues resolved = new ContentValues();
		Integer deviceId = null;
		Long audioId = null;
		Integer genreId = null;

		if (values.containsKey("device_id")) {
			deviceId = values.getAsInteger("device_id");
		}
		
		if (values.containsKey("audio_id")) {
			audioId = values.getAsLong("audio_id");
		}
		else if (values.containsKey("source_media_id") && deviceId != null) {
			audioId = AudioTable.findIdBySourceAndDevice(qc.database, deviceId,
					values.getAsString("source_media_id"));
		}
		
		if (values.containsKey("genre_id")) {
			genreId = values.getAsInteger("genre_id");
		}
		else if (values.containsKey("name")) {
			genreId = GenreTable.getInstance().getOrCreateGenreId(qc, values.getAsString("name"));
		}
		
		// Null, zero and negative ids are left out of resolved, so the check below treats them as
		// missing.
		if (genreId != null && genreId > 0){
			resolved.put("genre_id", genreId);
		}
		
		if (audioId != null && audioId > 0){
			resolved.put("audio_id", audioId);
		}

		if (resolved.containsKey("audio_id") && resolved.containsKey("genre_id")) {
			return super.insert(qc, resolved, forSync);
		}
		else {
			// -1 reports that nothing was inserted, for example when audio_id is 0 or the genre
			// name is empty; a genre created from the name before this point stays in GENRES.
			return -1;
		}

	}

	@Override
	public boolean usesJoin() {
		return true;
	}
}
