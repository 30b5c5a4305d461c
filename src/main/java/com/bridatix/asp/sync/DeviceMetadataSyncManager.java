/*
 * Synchronizes one remote device's media metadata into the local media provider by repeatedly
 * posting a sync request and applying the returned add, update and delete commands. doSync drives
 * the loop: buildSyncCommand asks for every media class that is still unfinished, and
 * processSyncResponse hands each returned class to its MediaHandler. processCommands then turns
 * the commands into batched provider operations that flushBatch applies. Each handler keeps its
 * queued operations between reset and flushBatch, and the device's per-class sync keys carry
 * progress from one round to the next. Photo and video records that carry a locale also queue
 * geolocation rows and trigger a location notification.
 */
package com.bridatix.asp.sync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.Device.SyncedMediaType;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.MediaColumns;
import com.bridatix.asp.nts.NtsUtils;
import com.bridatix.asp.util.AspCommonUtils;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceMetadataSyncManager {
	private final static Logger logger = LoggerFactory.getLogger(DeviceMetadataSyncManager.class);
	/**
	 * Gates the optional debug and verbose logging in every method of the class.
	 */
	private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	private static final String LOG_TAG = "mfl_ASP15DeviceMetadataSyncManager";

	/**
	 * Holds the enum name of the media type that is requested first in each sync command.
	 */
	private static final String PRIORITIZED_SYNC_MEDIA_TYPE_PREF_KEY = "com.bridatix.asp.sync.ASP15DeviceMetadataSyncManager.PRIORITIZED_SYNC_MEDIA_TYPE_PREF_KEY";

	private final Device device;
	private final ContentResolver resolver;
	/**
	 * One handler per class label; the keys match both getTypeName and the "Class" values in
	 * requests and responses, so a response item finds its handler by label.
	 */
	private final HashMap<String, MediaHandler> handlersByType;
	/**
	 * Locales already queued for insertion; the set lives as long as this manager and is never
	 * cleared here, so a locale is queued at most once across all doSync calls on this instance.
	 */
	private final Set<String> geoLocales;

	private static final String SYNC_COMMAND = "Sync";

	/**
	 * Sent as "MaxRecords" in every request, so a class with more records comes back with
	 * MoreAvailable and stays in the loop.
	 */
	private static final int MAX_RECORDS = 100;

	/**
	 * Set once by the static initializer; it turns on the initial-sync notification and the
	 * location notification.
	 */
	private static boolean sfinderEnabled = false;

	/**
	 * Handlers are created once here and reused for every sync round; their batch state is cleared
	 * per commands array.
	 */
	public DeviceMetadataSyncManager(final Device device, final ContentResolver resolver) {
		this.handlersByType = new HashMap<String, MediaHandler>();
		this.handlersByType.put("Photo", new PhotoHandler());
		this.handlersByType.put("Music", new MusicHandler());
		this.handlersByType.put("Video", new VideoHandler());
		this.handlersByType.put("Document", new DocumentHandler());
		this.geoLocales = new TreeSet<String>();
		this.device = device;
		this.resolver = resolver;
	}

	/**
	 * Returns true only when an IOException ends a request; going offline, a missing or non-Sync
	 * response, other exceptions and normal completion all return false.
	 */
	public final boolean doSync() {
		boolean requiresFullSync = false;
		long startTime = SystemClock.elapsedRealtime();

		if (logLevel.canLog(Log.DEBUG)) {
			DebugLog.logDebug(LOG_TAG, "::doSync - " + device.getName() + " - sync started.");
		}

		try {

			if (!device.isOnline()) {
				return false;
			}

			// Handlers leave this list once their class is fully synced, so the loop ends when
			// every synced class is done.
			final ArrayList<MediaHandler> unfinished = getSyncedHandlers();
			// Counts consecutive invalid-key statuses per class across rounds; the keys must match
			// the handler labels, since processSyncResponse treats any other class as unknown.
			final Map<String, SyncCounter> handlerCountMap = new HashMap<String, SyncCounter>();
			handlerCountMap.put("Photo", new SyncCounter());
			handlerCountMap.put("Music", new SyncCounter());
			handlerCountMap.put("Video", new SyncCounter());
			handlerCountMap.put("Document", new SyncCounter());

			while (!unfinished.isEmpty()) {
				JSONObject responseObject = null;
				try {
					final JSONObject command = buildSyncCommand(unfinished);
					if (logLevel.canLog(Log.DEBUG)) {
						DebugLog.logDebug(LOG_TAG, "::doSync - " + device.getName() + " Sending sync request: " + command);
					}
					// Each round sends only the classes still unfinished, each with its current
					// sync key.
					responseObject = NtsUtils.getInstance().post(device, "/v1/media/sync", command);
					// A response without a "Command" field throws JSONException, which the generic
					// catch turns into a break.
					if ((responseObject != null) && StringUtils.equals(responseObject.getString("Command"), SYNC_COMMAND)) {
						if (logLevel.canLog(Log.DEBUG)) {
							DebugLog.logDebug(LOG_TAG, "::doSync - " + device.getName() + " Received response");
						}
						// The call sits before the OR so it still runs after an earlier round
						// already set the flag.
						requiresFullSync = processSyncResponse(responseObject.getJSONArray("Items"), unfinished,
								handlerCountMap) || requiresFullSync;
					} else {
						if (logLevel.canLog(Log.DEBUG)) {
							DebugLog.logDebug(LOG_TAG, "::doSync - " + device.getName()
									+ " - Quitting sync. No response object or no commands in response.");
						}
						return false;
					}
				} catch (final IOException e) {
					DebugLog.logErrorWithThrowable(LOG_TAG, "::doSync - " + device.getName() + " - Trouble with http request - ", e);
					// A transport failure ends the sync immediately, skipping the device update
					// and notification below.
					return true;
				} catch (final Exception e) {
					DebugLog.logErrorWithThrowable(LOG_TAG, "::doSync - " + device.getName() + " - Trouble with http request - ", e);
					// Any other failure, including provider batch errors, leaves the loop but
					// still lets the device update below run for keys changed in earlier rounds.
					break;
				}
			}
			// The flag is set whenever any class's sync key changed, so the device is saved with
			// its new keys.
			if (requiresFullSync) {
				DeviceDataModel.getInstance().updateDevice(device);
				if (sfinderEnabled) {
					final SharedPreferences preferences = ServiceRegistry.getService(ASPApplication.class).getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE);
					final String notifiedPrefKey = "com.bridatix.asp.sync.ASP15DeviceMetadataSyncManager.INITIAL_SYNC_COMPLETE_NOTIFIED_PREF_KEY_DEVICE_ID_"
							+ device.getId();
					// The per-device flag is written only when the notification call returns true,
					// so a failed notification is tried again on a later sync.
					if (!preferences.getBoolean(notifiedPrefKey, false) && AspCommonUtils.notifyInitialSyncComplete(device)) {
						final SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean(notifiedPrefKey, true);
						editor.commit();
						DebugLog.logVerbose(LOG_TAG, notifiedPrefKey + " set to true ");
					}
				}
			}
		} finally {
			// Runs on every exit, including the early returns, so the elapsed time is always
			// logged at debug level.
			if (logLevel.canLog(Log.DEBUG)) {
				DebugLog.logDebug(LOG_TAG, "::doSync - " + device.getName() + " - sync complete. "
						+ (SystemClock.elapsedRealtime() - startTime) + "ms");
			}
		}
		return false;
	}

	/**
	 * Synced types with no matching handler label are dropped, so they are never requested.
	 */
	private ArrayList<MediaHandler> getSyncedHandlers() {
		final ArrayList<MediaHandler> result = new ArrayList<MediaHandler>();
		for (final SyncedMediaType t : device.getSyncedMediaTypes()) {
			final MediaHandler handler = getHandler(t);
			if (handler != null) {
				result.add(handler);
			}
		}
		return result;
	}

	private MediaHandler getHandler(final SyncedMediaType type) {
		final String typeStr = MediaColumns.MediaTypeLabels.toLabel(type);
		return handlersByType.get(typeStr);
	}

	/**
	 * Returns true when at least one sync key was stored, and removes a handler from unfinished
	 * once its class has nothing more to send.
	 */
	private boolean processSyncResponse(final JSONArray items, final Collection<MediaHandler> unfinished,
			Map<String, SyncCounter> handlerCountMap) throws RemoteException, OperationApplicationException {
		boolean deviceKeyChanged = false;
		if (items != null) {
			for (int i = 0; i < items.length(); i++) {
				JSONObject item = null;
				final String mediaClass;
				final boolean invalidSyncKey;
				String syncKey;
				try {
					item = items.getJSONObject(i);
					mediaClass = item.getString("Class");
					// A status of 4 marks the item as an invalid-key reply, which the code treats
					// as a reset of that class.
					invalidSyncKey = (item.getInt("Status") == 4);
					// For an invalid-key reply the key defaults to "0" in case the item carries
					// none.
					syncKey = (invalidSyncKey) ? "0" : null;
					try {
						syncKey = item.getString("SyncKey");
					} catch (final JSONException e) {
						// A missing key on a normal reply skips the whole item through the outer
						// catch, leaving its handler unfinished.
						if (!invalidSyncKey) {
							throw e;
						}
						// An invalid key status without a sync key violates the protocol; a full sync is performed anyway.
						DebugLog.logWarning(LOG_TAG, "Received \"Invalid Sync Key\" status, but missing sync key in 1.5 sync response item at index "
								+ i + ". This violates the protocol, but we'll perform full sync anyway.\nItem: "
								+ ((item == null) ? "<null>" : item.toString()));
					}
				} catch (final JSONException e) {
					DebugLog.logWarning(LOG_TAG, "Failed to parse 1.5 sync response item at index " + i + "\nItem: "
							+ ((item == null) ? "<null>" : item.toString()));
					continue;
				}
				// Unknown classes are logged and ignored, so their handler state and keys stay
				// untouched.
				if (!handlerCountMap.containsKey(mediaClass)) {
					DebugLog.logWarning(LOG_TAG, "Received unknown media type: " + mediaClass);
				} else {
					final MediaHandler handler = handlersByType.get(mediaClass);
					// On an invalid key every local row of this class for the device is deleted
					// and the key is reset to "0", the same key sent for a class that has never
					// synced.
					if (invalidSyncKey) {
						syncKey = "0";
						final Uri uri = handler.getUriForDevice(device.getId());
						if (uri != null) {
							resolver.delete(uri, null, null);
						}
					} else {
						final JSONArray commands = item.optJSONArray("Commands");
						processCommands(handler, commands);
					}

					// Ends the sync and returns false, not deviceKeyChanged, so a deleted device is
					// never written back by updateDevice.
					if (device.isDeleted()) {
						// Stops the sync and returns false rather than the key flag, so a deleted
						// device is never written back by updateDevice.
						unfinished.clear();
						return false;
					}

					final boolean moreAvailable = item.optBoolean("MoreAvailable");
					final SyncedMediaType type = handler.getMediaType();
					// Only a changed key marks the device as needing an update.
					if (!StringUtils.equals(syncKey, device.getSyncKey(type))) {
						DebugLog.logDebug(LOG_TAG, "Storing sync key " + type + ": " + syncKey);
						device.setSyncKey(type, syncKey);
						deviceKeyChanged = true;
					}
					final SyncCounter count = handlerCountMap.get(mediaClass);
					// A normal reply resets the counter, so only back-to-back invalid replies
					// accumulate.
					count.syncCount = (invalidSyncKey) ? count.syncCount + 1 : 0;
					// For example, the first invalid reply raises the count from 0 to 1 and 1 < 2
					// keeps the class for another round; a second invalid reply in a row reaches
					// 2, so the class is finished unless MoreAvailable is set.
					final boolean resync = (invalidSyncKey && (count.syncCount < 2));
					DebugLog.logDebug(LOG_TAG, "" + type + " moreAvailable: " + moreAvailable + " resync from invalid key:" + resync);
					if (resync || moreAvailable) {
						continue;
					}

					// A no-op if the handler was already removed or never requested.
					unfinished.remove(handler);
				}
			}
		}
		return deviceKeyChanged;
	}

	/**
	 * Queues one provider operation per command and applies them in a single flushBatch; a null
	 * commands array leaves the handler and provider untouched.
	 */
	private void processCommands(final MediaHandler handler, final JSONArray commands) throws RemoteException, OperationApplicationException {
		if (commands != null) {
			// Clears operations left over from a failed batch so they are not applied twice.
			handler.reset();
			final long start = SystemClock.elapsedRealtime();
			final Uri uri = handler.getBaseUri();
			// The flag asks the provider to treat the insert as an upsert, so Add and Update both
			// use one insert.
			final Uri insertUri = uri.buildUpon().appendQueryParameter("insert_or_update", Boolean.TRUE.toString()).build();
			final MediaColumns.ColumnSpec[] fieldMappings = handler.getFieldMappings();

			// Media Ids list to request geoLocation Info
			final ArrayList<Integer> remoteMediaIdsWithMapCoord = new ArrayList<Integer>();

			for (int i = 0; i < commands.length(); i++) {
				// The device read lock is held for each command and released in finally, including
				// on continue and on the deleted-device return.
				device.getReadLock().lock();
				JSONObject command = null;
				try {
					// Returning here skips flushBatch, so commands already queued in this call are
					// not applied.
					if (device.isDeleted()) {
						DebugLog.logInfo(LOG_TAG, device + " deleted during sync");
						return;
					}
					String mediaId;
					command = commands.getJSONObject(i);
					// A missing Command yields null, which falls through to the bad-command
					// branch.
					final String commandStr = command.optString("Command", null);
					if ("Add".equals(commandStr) || "Update".equals(commandStr)) {
						try {
							mediaId = command.getString("id");
						} catch (final JSONException e) {
							// commands without an id are skipped without logging
							continue;
						}

						final ContentValues values = new ContentValues();
						applyFieldMappings(values, command, fieldMappings);
						// Set after the mapped fields, so the device id always wins over any value
						// written by a mapping.
						values.put("device_id", Integer.valueOf(device.getId()));
						ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(insertUri);
						builder.withValues(values);
						// Queued under the remote id, so a later command for the same id in this
						// array replaces it.
						queueOperation(handler, builder.build(), mediaId);

						// Additional DB interaction for Geolocation
						if (handler.getTypeName().equalsIgnoreCase("Photo")
								|| handler.getTypeName().equalsIgnoreCase("Video")) {
							final String geoLocale = values.getAsString("geo_loc_locale");
							if (geoLocale != null && !geoLocale.isEmpty()) {
								updateGeoLocationRecord(values, handler);
								// The id must parse as an integer here, or a NumberFormatException
								// leaves processCommands and is caught by doSync as a generic
								// failure.
								remoteMediaIdsWithMapCoord.add(new Integer(mediaId));
							}
						}
						// Runs after the insert is queued; the music handler uses it to record the
						// genre for flushBatch.
						handler.onRecordUpserted(resolver, device.getId(), mediaId, command, values);
					} else if ("Delete".equals(commandStr)) {
						try {
							mediaId = command.getString("id");
						} catch (final JSONException e) {
							// commands without an id are skipped without logging
							continue;
						}
						// The delete matches the remote id within this device only, so other
						// devices' rows with the same source id are kept.
						queueOperation(handler,
								ContentProviderOperation.newDelete(uri).withSelection("source_media_id=? AND device_id=?", new String[] { mediaId, Integer.toString(device.getId()) }).build(), mediaId);
						handler.onRecordDeleted(resolver, device.getId(), mediaId);
					} else if (Log.DEBUG >= logLevel.value()) {
						DebugLog.logDebug(LOG_TAG, "Bad command field for mediaType " + handler.getTypeName() + " at index " + i + "\nCommand: "
								+ ((commandStr == null) ? "<null>" : commandStr));
					}
				} catch (final JSONException e) {
					// A command that is not a JSON object is logged and skipped; the loop
					// continues with the next index.
					if (Log.DEBUG >= logLevel.value()) {
						DebugLog.logDebug(LOG_TAG, "Failed to parse 1.5 sync response command for mediaType " + handler.getTypeName() + " at index " + i
								+ "\nCommand: " + command);
					}
				} finally {
					device.getReadLock().unlock();
				}
			}
			if (logLevel.canLog(Log.DEBUG)) {
				final long end = SystemClock.elapsedRealtime();
				DebugLog.logDebug(LOG_TAG, "::processCommandsArray - " + device.getName() + " - processed " + commands.length() + " " + handler.getTypeName()
						+ " commands." + (end - start) + "ms. remoteMediaIdsWithMapCoord:" + remoteMediaIdsWithMapCoord);
			}
			// Applies everything queued above, including geolocation inserts, before the
			// notification looks up local ids.
			handler.flushBatch(resolver, device.getId());
			// Triggers a Remote Notify to sfinder for GeoLocation
			notifySFinder(handler.getBaseUri(), remoteMediaIdsWithMapCoord);
			// The list is local to this call, so clearing it only frees it for reuse within this
			// method.
			remoteMediaIdsWithMapCoord.clear();
		}
	}

	/**
	 * Keeps at most one operation per media id: the newest replaces the older one and moves to the
	 * end, so Add 7 followed by Delete 7 in one batch leaves only the delete.
	 */
	private static void queueOperation(final MediaHandler handler, final ContentProviderOperation operation, final String mediaId) {
		final ContentProviderOperation previousOp = handler.operationsByMediaId.put(mediaId, operation);
		if (previousOp != null) {
			if (logLevel.canLog(Log.VERBOSE)) {
				DebugLog.logVerbose(LOG_TAG, "Duplicate operation removed from list for mediaId:" + mediaId + " old: " + previousOp + " new: " + operation);
			}
			handler.pendingOperations.remove(previousOp);
		}
		handler.pendingOperations.add(operation);
	}

	/**
	 * A column is written when it has a default or when the JSON key is present and not null;
	 * isNull also reports missing keys, so absent fields without defaults are left out.
	 */
	private static void applyFieldMappings(final ContentValues values, final JSONObject command, final MediaColumns.ColumnSpec[] fieldMappings) {
		for (int i = 0; i < fieldMappings.length; i++) {
			final MediaColumns.ColumnSpec col = fieldMappings[i];
			if (col.hasDefaultValue() || !command.isNull(col.jsonKey)) {
				col.writeValue(command, values);
			}
		}

	}

	/**
	 * Holds one class's batch state: pendingOperations is the ordered list sent to the provider,
	 * operationsByMediaId points at each media id's latest queued operation for deduplication.
	 */
	private static abstract class MediaHandler {
		protected final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
		protected final HashMap<String, ContentProviderOperation> operationsByMediaId = new HashMap<String, ContentProviderOperation>();

		public abstract SyncedMediaType getMediaType();

		public abstract Uri getBaseUri();

		/**
		 * Used to delete all records of a device when its sync key is invalid.
		 **/
		public abstract Uri getUriForDevice(int deviceId);

		public abstract String getTypeName();

		public abstract MediaColumns.ColumnSpec[] getFieldMappings();

		/**
		 * Must run before queuing so the id map and the list stay consistent.
		 */
		public void reset() {
			pendingOperations.clear();
			operationsByMediaId.clear();
		}

		/**
		 * No-op hooks that subclasses override to collect extra per-record state.
		 */
		public void onRecordUpserted(final ContentResolver resolver, final int deviceId,
				final String mediaId, final JSONObject command,
				final ContentValues values) {
		}

		public void onRecordDeleted(final ContentResolver resolver, final int deviceId, final String mediaId) {
		}

		/**
		 * Appends the keyword orphan cleanup last, applies the batch to the media provider
		 * authority, and clears both collections even when the batch throws.
		 */
		public void flushBatch(final ContentResolver resolver, final int deviceId) throws RemoteException, OperationApplicationException {
			pendingOperations.add(ContentProviderOperation.newDelete(ASPMediaStore.Files.Keywords.getOrphanCleanUriForDevice(deviceId)).build());
			try {
				resolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", pendingOperations);
			} finally {
				this.pendingOperations.clear();
				operationsByMediaId.clear();
			}
		}
	}

	private static final class PhotoHandler extends MediaHandler {
		@Override
		public SyncedMediaType getMediaType() {
			return SyncedMediaType.IMAGES;
		}

		@Override
		public Uri getBaseUri() {
			return ASPMediaStore.Images.Media.CONTENT_URI;
		}
		@Override
		public Uri getUriForDevice(final int deviceId) {
			return ASPMediaStore.Images.Media.getContentUriForDevice(deviceId);
		}

		@Override
		public String getTypeName() {
			return "Photo";
		}

		@Override
		public MediaColumns.ColumnSpec[] getFieldMappings() {
			return MediaColumns.imageColumns;
		}
	}

	private static final class MusicHandler extends MediaHandler {
		/**
		 * Genre per remote media id, collected while commands are processed and turned into
		 * operations in flushBatch.
		 */
		private final HashMap<String, String[]> genresByMediaId = new HashMap<String, String[]>();

		public MusicHandler() {
		}

		@Override
		public void reset() {
			super.reset();
			genresByMediaId.clear();
		}

		@Override
		public SyncedMediaType getMediaType() {
			return SyncedMediaType.AUDIO;
		}

		@Override
		public Uri getBaseUri() {
			return ASPMediaStore.Audio.Media.CONTENT_URI;
		}
		@Override
		public Uri getUriForDevice(final int deviceId) {
			return ASPMediaStore.Audio.Media.getContentUriForDevice(deviceId);
		}

		@Override
		public String getTypeName() {
			return "Music";
		}

		@Override
		public MediaColumns.ColumnSpec[] getFieldMappings() {
			return MediaColumns.audioColumns;
		}

		@Override
		public void onRecordUpserted(final ContentResolver resolver, final int deviceId, final String mediaId, final JSONObject command,
				final ContentValues values) {
			super.onRecordUpserted(resolver, deviceId, mediaId, command, values);
			String genre = command.optString("genre", null);
			// A missing or empty genre is recorded as "<unknown>", so every upserted track gets
			// one genre entry.
			genre = StringUtils.isEmpty(genre) ? "<unknown>" : genre;
			genresByMediaId.put(mediaId, new String[] { genre });
		}

		@Override
		public void onRecordDeleted(final ContentResolver resolver, final int deviceId, final String mediaId) {
			super.onRecordDeleted(resolver, deviceId, mediaId);
			// A deleted track gets no genre operations even if it was upserted earlier in the same
			// array.
			genresByMediaId.remove(mediaId);
		}

		@Override
		public void flushBatch(final ContentResolver resolver, final int deviceId) throws RemoteException, OperationApplicationException {
			// Flush previously scheduled ops before adding the genre operations.
			if (genresByMediaId.size() > 0) {
				// When genres are pending, the queued media operations are applied first, so the
				// genre operations below are built only after the media rows are written.
				try { // also clear pending/dup ops with current batch
					resolver.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", pendingOperations);
				} finally {
					this.pendingOperations.clear();
					operationsByMediaId.clear();
				}
			}

			// setAudioGenresBySourceMediaId adds its operations to pendingOperations, which was
			// just emptied, so they start a second batch.
			for (final Map.Entry<String, String[]> entry : genresByMediaId.entrySet()) {
				ASPMediaStore.Audio.Genres.Members.setAudioGenresBySourceMediaId(resolver, pendingOperations, entry.getValue(), deviceId, entry.getKey());
			}
			genresByMediaId.clear();

			// clear out any orphan artists, albums and genres
			pendingOperations.add(ContentProviderOperation.newDelete(ASPMediaStore.Audio.Artists.getOrphanCleanUriForDevice(deviceId)).build());
			// The orphan cleanups follow the genre operations so they see the final membership.
			pendingOperations.add(ContentProviderOperation.newDelete(ASPMediaStore.Audio.Albums.getOrphanCleanUriForDevice(deviceId)).build());
			pendingOperations.add(ContentProviderOperation.newDelete(ASPMediaStore.Audio.Genres.getOrphanCleanUriForDevice(deviceId)).build());
			// The base method adds the keyword cleanup and applies this second batch.
			super.flushBatch(resolver, deviceId);
		}
	}

	private static final class VideoHandler extends MediaHandler {
		@Override
		public SyncedMediaType getMediaType() {
			return SyncedMediaType.VIDEOS;
		}

		@Override
		public Uri getBaseUri() {
			return ASPMediaStore.Video.Media.CONTENT_URI;
		}
		@Override
		public Uri getUriForDevice(final int deviceId) {
			return ASPMediaStore.Video.Media.getContentUriForDevice(deviceId);
		}

		@Override
		public String getTypeName() {
			return "Video";
		}

		@Override
		public MediaColumns.ColumnSpec[] getFieldMappings() {
			return MediaColumns.videoColumns;
		}
	}

	private static final class DocumentHandler extends MediaHandler {
		@Override
		public SyncedMediaType getMediaType() {
			return SyncedMediaType.DOCUMENTS;
		}

		@Override
		public Uri getBaseUri() {
			return ASPMediaStore.Documents.Media.CONTENT_URI;
		}
		@Override
		public Uri getUriForDevice(final int deviceId) {
			return ASPMediaStore.Documents.Media.getContentUriForDevice(deviceId);
		}

		@Override
		public String getTypeName() {
			return "Document";
		}

		@Override
		public MediaColumns.ColumnSpec[] getFieldMappings() {
			return MediaColumns.personalColumns;
		}
	}

	/**
	 * Builds one request listing every unfinished class with its current key; the prioritized
	 * class, when unfinished, comes first. For example, with Photo, Music and Video unfinished and
	 * AUDIO prioritized, Items is Music, Photo, Video.
	 */
	private JSONObject buildSyncCommand(final ArrayList<MediaHandler> handlerList) throws JSONException {
		final JSONObject requestObject = new JSONObject();
		requestObject.put("Command", SYNC_COMMAND);
		requestObject.put("MaxRecords", MAX_RECORDS);
		final JSONArray items = new JSONArray();
		requestObject.put("Items", items);
		final SyncedMediaType priorityMediaType = loadPrioritizedMediaType();
		logger.debug("::createSyncCommandEntity: {} - Hi Priority Media Type = {}", device.getName(), priorityMediaType);

		final MediaHandler priorityHandler = (priorityMediaType == null) ? null : getHandler(priorityMediaType);
		// A saved priority for a class that is already finished or not synced is ignored.
		if (priorityHandler != null && handlerList.contains(priorityHandler)) {
			addSyncEntry(items, priorityHandler);
		}
		for (final MediaHandler handler : handlerList) {
			// Identity check, since each label has a single handler instance; it keeps the
			// prioritized class from being listed twice.
			if (handler != priorityHandler) {
				addSyncEntry(items, handler);
			}
		}
		return requestObject;
	}

	/**
	 * A class with no stored key is sent with "0", the same value stored after an invalid-key
	 * reset.
	 */
	private void addSyncEntry(final JSONArray items, final MediaHandler handler) throws JSONException {
		String syncKey = device.getSyncKey(handler.getMediaType());
		if (syncKey == null) {
			syncKey = "0";
		}
		final JSONObject item = new JSONObject();
		item.put("SyncKey", syncKey);
		item.put("Class", handler.getTypeName());
		items.put(item);
	}

	/**
	 * Stores the enum name so loadPrioritizedMediaType can restore it with valueOf; null leaves
	 * the current setting unchanged.
	 */
	public static void savePrioritizedMediaType(final SyncedMediaType mediaType) {
		if (mediaType == null) {
			return;
		}
		final ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
		final SharedPreferences preferences = app.getPreferences();
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(PRIORITIZED_SYNC_MEDIA_TYPE_PREF_KEY, mediaType.toString());
		editor.commit();
	}

	/**
	 * Returns null when nothing is stored or the stored name is not a current enum constant.
	 */
	private static SyncedMediaType loadPrioritizedMediaType() {
		final ASPApplication app = ServiceRegistry.getService(ASPApplication.class);
		final SharedPreferences preferences = app.getPreferences();
		SyncedMediaType type = null;
		final String prefString = preferences.getString(PRIORITIZED_SYNC_MEDIA_TYPE_PREF_KEY, null);
		if (prefString != null) {
			try {
				type = SyncedMediaType.valueOf(prefString);
			} catch (final IllegalArgumentException e) {
				// bogus settings value -- ignore
			}
		}
		return type;
	}

	/**
	 * Mutable counter kept in a map across rounds of one doSync call.
	 */
	private final class SyncCounter {
		public int syncCount = 0;
	}

	/**
	 * Despite its name, logs at verbose level and only when the log level allows verbose.
	 */
	private static void logDebug(final String msg) {
		if (logLevel.canLog(Log.VERBOSE)) {
			DebugLog.logVerbose(LOG_TAG, msg);
		}
	}

	//Find AspId and notify sFinder2 on device.
	private void notifySFinder(Uri uri, ArrayList<Integer> remoteMediaIdsWithMapCoord) {

		// The local id lookups run even when notification is disabled; only the final call depends
		// on the flag.
		if(!remoteMediaIdsWithMapCoord.isEmpty()) {
			logger.trace("::notifySFinder() - uri:{} mediaIds:{} USE_SFINDER2_REMOTE_NOTIFY:{}", uri, remoteMediaIdsWithMapCoord, sfinderEnabled);

			ArrayList<Integer> aspIdsWithMapCoord = new ArrayList<Integer>();

			for(Integer id: remoteMediaIdsWithMapCoord) {
				// Ids with no local row are dropped, so the notification can carry fewer ids than
				// were collected.
				int aspIdtoNotify = getAspIdFromMediaId(this.device.getId(),Integer.toString(id.intValue()));
				if(aspIdtoNotify != -1) {
					aspIdsWithMapCoord.add(new Integer(aspIdtoNotify));
				}
			}

			if (sfinderEnabled) {
				//Sending notification to SFinder2
				AspCommonUtils.notifySFinderMediaLocation(uri, aspIdsWithMapCoord);
			}

		}
	}

	/**
	 * Returns the local _id of the first row matching the device and remote id, or -1 when nothing
	 * matches or the query throws; the cursor is closed in every case.
	 */
	private int getAspIdFromMediaId(int deviceId, String mediaId) {
		int aspId = -1;
		Cursor cursor = null;
		try {
			final Uri specialURI = SlinkMediaStore.Files.CONTENT_URI;
			final String selection = "device_id=? AND source_media_id=?";
			final String deviceIdStr = Integer.toString(deviceId);
			String[] selArgs = {deviceIdStr,mediaId};
			cursor = resolver.query(specialURI ,new String[] {"_id"},selection,selArgs,null);
			if(cursor!=null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				int columnIndex = cursor.getColumnIndex("_id");
				aspId = cursor.getInt(columnIndex);
				logger.trace("::getAspIdFromMediaId() - mediaId:{}", aspId);
			}
		} catch(Exception e) {
			logger.error("Exception at getAspIdFromMediaId.",e);
		} finally {
			if(cursor!=null)
				cursor.close();
		}
		return aspId;
	}

	/**
	 * Appends a geolocation insert to the given list so it is applied in the same batch as the
	 * media rows.
	 */
	private void insertGeoLocales(ArrayList<ContentProviderOperation> pendingOps,
			ContentValues cv) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(ASPMediaStore.GeoLocation.CONTENT_URI);
		builder.withValues(cv);
		pendingOps.add(builder.build());
	}

	/**
	 * Queues a geolocation row for a locale that is in neither the provider table nor this
	 * manager's in-memory set.
	 */
	private void updateGeoLocationRecord(final ContentValues values, MediaHandler mediaTypeHelper) {

		logDebug("::updateGeoLocationRecord(): mediatypeHelper:" + mediaTypeHelper.getTypeName());

		String geoLocaleCheck = values.getAsString("geo_loc_locale");
		// Callers already check this, so the guard only matters for other callers.
		if(geoLocaleCheck != null && !geoLocaleCheck.isEmpty()) {
			// check geoLocale already in DB and exclude fetching duplicates
			Cursor cursor = null;
			try {
				cursor = resolver.query(ASPMediaStore.GeoLocation.CONTENT_URI,
						new String[]{"geo_loc_locale"},
						"geo_loc_locale=?"
						, new String[] {geoLocaleCheck}, null);
				// The provider check misses locales queued but not yet applied, which the
				// in-memory set covers.
				if(cursor != null && (cursor.getCount() > 0)){
					logDebug("::updateGeoLocationRecord(): Found Duplicate geoLocale in DB:"+geoLocaleCheck);
				} else if(geoLocales.contains(geoLocaleCheck)) {
					logDebug("::updateGeoLocationRecord(): Found Duplicate geoLocale:"+geoLocaleCheck);
				} else {
					// we havent fetched it in current sync yet
					geoLocales.add(geoLocaleCheck);
					// The locale is added to the set before queuing, so a second record with the
					// same locale in this batch is skipped.
					logDebug("::updateGeoLocationRecord(): Inserting geoLocale:"+geoLocaleCheck);
					// Queue a new GeoLocation entry.

					ContentValues cv = new ContentValues();

					// Only the location columns are copied from the media values into the new row.
					cv.put("latitude", values.getAsString("latitude"));
					cv.put("longitude", values.getAsString("longitude"));
					cv.put("geo_loc_locale", values.getAsString("geo_loc_locale"));
					cv.put("geo_loc_country", values.getAsString("geo_loc_country"));
					cv.put("geo_loc_province", values.getAsString("geo_loc_province"));
					cv.put("geo_loc_sub_province", values.getAsString("geo_loc_sub_province"));
					cv.put("geo_loc_locality", values.getAsString("geo_loc_locality"));
					cv.put("geo_loc_sub_locality", values.getAsString("geo_loc_sub_locality"));
					cv.put("geo_loc_feature", values.getAsString("geo_loc_feature"));
					cv.put("geo_loc_thoroughfare", values.getAsString("geo_loc_thoroughfare"));
					cv.put("geo_loc_sub_thoroughfare", values.getAsString("geo_loc_sub_thoroughfare"));
					cv.put("geo_loc_premises", values.getAsString("geo_loc_premises"));

					// Goes straight into the handler's list, not through queueOperation, so it is
					// not deduplicated by media id.
					insertGeoLocales(mediaTypeHelper.pendingOperations, cv);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	static {
		// Checked once when the class loads, so creating or removing the marker file later has no
		// effect until the process restarts.
		try {
			if(!sfinderEnabled ) {
				File f = new File("/mnt/sdcard/SL_SFINDER2");
				if(f.exists())
					sfinderEnabled = true;
			}
		}catch(Exception e) {
			logger.error("Failed to check SFinder Path.", e);
		}
	}

}
