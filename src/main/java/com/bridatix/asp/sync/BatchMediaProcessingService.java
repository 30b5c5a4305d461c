/*
 * Provides a long-lived service that queues media work and processes it in batches on one worker
 * thread. Clients collect source media ids with BatchIntentSender, which sends them as intents of
 * at most 250 ids each. onStartCommand adds those ids to an ordered pending set under the lock and
 * wakes the worker. The worker drains runs of items sharing a device and media type, passes each
 * run to processBatch with the lock released, and asks the service to stop after 30 idle seconds.
 * queryAndApplyBatches lets subclasses look the ids up in a provider in chunks and apply the
 * resulting operations.
 */
package com.bridatix.asp.sync;

import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.location.Address;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.secutil.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;

/**
 * Base class for services which operate on large datasets that can't be operated on at once.
 */
public abstract class BatchMediaProcessingService extends Service {
	private static final String LOG_TAG = "mfl_BatchMediaProcessingService";
	/**
	 * Sets the maximum number of ids per sent intent, per worker batch and per IN-clause chunk.
	 */
	private static final int BATCH_LIMIT = 250;
	/**
	 * Milliseconds the idle worker waits for new work before asking the service to stop.
	 */
	private static final long IDLE_TIMEOUT = 30000L;

	/**
	 * Collects ids on the client side; flush sends them to the named component as intents sharing
	 * one device, media type and action.
	 */
	public static final class BatchIntentSender {
		private final Context appContext;
		private final int mediaType;
		private final String action;
		private final long deviceId;
		private final String componentClass;
		private final HashSet<String> sourceMediaIds = new HashSet<String>(BATCH_LIMIT);

		public BatchIntentSender(Context context, long deviceId, int mediaType, String action, String componentClass) {
			this.appContext = context.getApplicationContext();
			this.mediaType = mediaType;
			this.action = action;
			this.deviceId = deviceId;
			this.componentClass = componentClass;
		}

		/**
		 * Null or empty ids are dropped, and the set removes duplicates before sending.
		 */
		public final void add(String sourceMediaId) {
			if (StringUtils.isNotEmpty(sourceMediaId)) {
				sourceMediaIds.add(sourceMediaId);
			}
		}

		public final void flush() {
			if (sourceMediaIds.size() != 0) {

				ComponentName cn = new ComponentName(appContext, componentClass);

				final String[] sourceMediaIds = this.sourceMediaIds.toArray(new String[this.sourceMediaIds.size()]);

				String[] sourceMediaIdsToFlush = null;
				// Walks the ids in chunks of 250, so 600 ids give intents of 250, 250 and 100; a
				// new array is made only when the chunk length changes.
				for (int i = 0; i < sourceMediaIds.length; i += BATCH_LIMIT) {
					final int copyLength = Math.min(sourceMediaIds.length - i, BATCH_LIMIT);
					if (sourceMediaIdsToFlush == null || sourceMediaIdsToFlush.length != copyLength) {
						sourceMediaIdsToFlush = new String[copyLength];
					}
					System.arraycopy(sourceMediaIds, i, sourceMediaIdsToFlush, 0, copyLength);

					final Intent intent = new Intent();
					intent.setAction(action);
					intent.setComponent(cn);
					intent.putExtra("mfl_MEDIA_TYPE", mediaType);
					intent.putExtra("mfl_DEVICE_ID", deviceId);
					intent.putExtra("mfl_SOURCE_MEDIA_ID_ARRAY", sourceMediaIdsToFlush);
					appContext.startService(intent);
				}

				// Cleared only after every chunk has been started, so the sender can collect the
				// next group.
				this.sourceMediaIds.clear();
			}
		}
	}
	
	/**
	 * Identity is the device plus the source media id, so the same id queued again with another
	 * media type counts as a duplicate and the first entry stays.
	 */
	protected static final class BatchItem {
		public final long deviceId;
		public final String sourceMediaId;
		public final int mediaType;
		
		public BatchItem(long deviceId, String sourceMediaId, int mediaType) {
			this.deviceId = deviceId;
			this.sourceMediaId = sourceMediaId;
			this.mediaType = mediaType;
		}
		
		@Override
		public final int hashCode() {
			// Shifts the device id left 24 bits, truncates it to int, and XORs in the hash of the
			// id string.
			return ((int)(deviceId << 24)) ^ sourceMediaId.hashCode();
		}
		
		@Override
		public final boolean equals(Object o) {
			boolean retVal = true;
			
			if (o != this) {
				BatchItem other = (BatchItem)o;
				
				if (other.deviceId != deviceId || ! other.sourceMediaId.equals(sourceMediaId)) {
					retVal = false;
				}
			}
				
			return retVal;
		}
	}
	
	/**
	 * Guards pendingItems, stopped and the worker's batch; workAvailable is signalled when items
	 * arrive or the service is destroyed.
	 */
	private final ReentrantLock lock;
	private final Condition workAvailable;
	private final String threadName;
	private boolean stopped = false;
	/**
	 * Insertion order makes items drain in arrival order, while an equal item queued twice is kept
	 * once.
	 */
	private final LinkedHashSet<BatchItem> pendingItems = new LinkedHashSet<BatchItem>();
	private Thread worker;
	private final ArrayList<BatchItem> batch = new ArrayList<BatchItem>();
	/**
	 * Holds the latest start id for stopSelfResult, which stops the service only if no newer start
	 * has arrived since.
	 */
	private int startId = -1;
	
	public BatchMediaProcessingService(String threadName) {		
		this.threadName = threadName;
		lock = new ReentrantLock();
		workAvailable = lock.newCondition();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		worker = new Thread(threadName) {
			@Override
			public final void run() {
				lock.lock();
				try {
					// Each round takes one batch or, if nothing was taken, waits; the loop ends
					// only after onDestroy sets stopped.
					while (!stopped) {
						batch.clear();

						Iterator<BatchItem> iter = pendingItems.iterator();
						
						int mediaType = -1;
						long deviceId = -1;
						
						// a batch holds items of a single media type and device only
						while (batch.size() < BATCH_LIMIT && iter.hasNext()) {
							BatchItem next = iter.next();
							
							// The first item fixes the batch's type and device, and the scan
							// breaks at the first mismatch, leaving that item queued. Pending
							// A(dev 1, image), B(dev 1, image), C(dev 2, image) gives batch A, B,
							// then C in the next round.
							if (mediaType == -1) {
								mediaType = next.mediaType;
							}
							else {
								if (mediaType != next.mediaType) {
									break;
								}
							}
							
							if (deviceId == -1) {
								deviceId = next.deviceId;
							}
							else {
								if (deviceId != next.deviceId) {
									break;
								}
							}
							
							// Taken items leave pendingItems at once, so items queued while this
							// batch is processed are not repeated.
							iter.remove();
							batch.add(next);
						}
						
						boolean didWork;
						if (batch.size() > 0) {
							// The lock is dropped during processBatch so onStartCommand can keep
							// queuing, and any Throwable is logged so the worker survives a
							// failing batch.
							lock.unlock();
							try {
								processBatch(batch);
							} catch (Throwable t) {
								Log.e(LOG_TAG, threadName + "::processNextBatch uncaught throwable.", t);
							} finally {
								lock.lock();
							}
							didWork = true;
						} else {
							didWork = false;
						}

						if (!didWork) {
							try {
								// await releases the lock while waiting. A timeout with no signal
								// asks the service to stop, and the loop goes on until onDestroy
								// sets stopped.
								if (!workAvailable.await(IDLE_TIMEOUT, TimeUnit.MILLISECONDS)) {
									Log.v(LOG_TAG, threadName + " calling stopSelf due to no activity for "
											+ IDLE_TIMEOUT / 1000 + " seconds.");

									stopSelfResult(startId);
								}
							} catch (InterruptedException e) {
								// nothing to do
							}
						}
					}
				} finally {
					lock.unlock();
				}
			}
		};

		worker.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Runs on the worker thread without the lock held; the list is cleared and refilled next
	 * round, so it must not be kept.
	 */
	protected void processBatch(ArrayList<BatchItem> batch) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final long deviceId = intent.getLongExtra("mfl_DEVICE_ID", -1L);
			final int mediaType = intent.getIntExtra("mfl_MEDIA_TYPE", 0);
			final String[] sourceMediaIds = intent.getStringArrayExtra("mfl_SOURCE_MEDIA_ID_ARRAY");
			// Items are queued only when the device id is positive and at least one source id is
			// given; other intents still update startId.
			if (sourceMediaIds != null && sourceMediaIds.length > 0 && deviceId > 0) {
				lock.lock();
				try {
					for (int i = 0; i < sourceMediaIds.length; i++) {
						BatchItem item = new BatchItem(deviceId, sourceMediaIds[i], mediaType);
						pendingItems.add(item);
					}
					
					workAvailable.signalAll();
				} finally {
					lock.unlock();
				}
			}

			this.startId = startId;
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		lock.lock();
		try {
			// Setting stopped and signalling wakes an idle worker so it exits; a worker inside
			// processBatch finishes that batch first.
			stopped = true;
			worker = null;
			workAvailable.signalAll();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The flag is read under the lock so that code on the worker thread sees the value set by
	 * onDestroy.
	 */
	protected final boolean isStopped() {
		lock.lock();
		try {
			return stopped;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Queries uri for the items in chunks of 250 ids and passes each row to
	 * buildOperationsWithAddresses. After each chunk it calls onBatchComplete, applies the
	 * collected operations, then applies the collected addresses. It stops between chunks and rows
	 * once isStopped is true.
	 */
	protected final void queryAndApplyBatches(ArrayList<BatchItem> items,
			Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) throws RemoteException,
			OperationApplicationException {

		if (items.size() == 0) {
			return;
		}

		// Every chunk uses the first item's device; batches built by the worker hold a single
		// device.
		final String deviceId = Long.toString(items.get(0).deviceId);
		
		final ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>(items.size());
		
		// addresses collected while building operations, applied after each batch
		final HashMap<String, Address> addressCache = new HashMap<String, Address>();

		final ContentResolver cr = this.getContentResolver();
		String[] params = null;

		for (int i = 0; i < items.size() && !isStopped(); i += BATCH_LIMIT) {
			final StringBuilder sb = new StringBuilder(750);

			if (StringUtils.isNotEmpty(selection)) {
				sb.append('(').append(selection).append(") AND (");
			}

			// Counts one slot per id in this chunk, plus the caller's args, plus one for the
			// device id, which Long.toString never leaves empty. For example, 300 ids with one
			// selection arg give 252 params, then 52.
			final int paramCount = Math.min(items.size() - i, BATCH_LIMIT) + (selectionArgs != null ? selectionArgs.length : 0)
					+ (StringUtils.isNotEmpty(deviceId) ? 1 : 0);
			if (params == null || params.length != paramCount) {
				params = new String[paramCount];
			}

			int paramIndex = 0;

			// Caller args come first, then the device id, then the ids, matching the placeholder
			// order in (x=?) AND (device_id=? AND source_media_id IN (?,?,...)).
			if (selectionArgs != null && selectionArgs.length > 0) {
				for (int j = 0; j < selectionArgs.length; j++) {
					params[paramIndex++] = selectionArgs[j];
				}
			}

			if (StringUtils.isNotEmpty(deviceId)) {
				sb.append("device_id").append("=? AND ");
				params[paramIndex++] = deviceId;
			}

			sb.append("source_media_id").append(" IN (");
			boolean isFirst = true;
			// Fills the remaining slots, as many as the chunk's items, with consecutive items
			// starting at index i.
			for (int j = i; paramIndex < params.length; paramIndex++, j++) {
				if (!isFirst) {
					sb.append(',');
				}
				isFirst = false;
				sb.append('?');
				params[paramIndex] = items.get(j).sourceMediaId;
			}
			sb.append(')');

			if (StringUtils.isNotEmpty(selection)) {
				sb.append(')');
			}
			final String fullWhereClause = sb.toString();
			Cursor cursor = null;
			try {
				cursor = cr.query(uri, projection, fullWhereClause, params, sortOrder);
				if (cursor != null) {
					while (cursor.moveToNext() && !isStopped()) {
						buildOperationsWithAddresses(addressCache, batch, cursor);
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// Runs after the chunk's rows are read and before its operations and addresses are
			// applied.
			onBatchComplete(cr);

			if (batch.size() > 0) {
				cr.applyBatch("com.samsung.android.sdk.samsunglink.provider.SLinkMedia", batch);
				batch.clear();
			}
			if (addressCache.size() > 0) {
				applyAddresses(addressCache, cr);
				addressCache.clear();
			}
		}
	}

	protected void buildOperations(ArrayList<ContentProviderOperation> batch,
			Cursor cursor) {
	}
	
	/**
	 * The default ignores the address cache and delegates to buildOperations.
	 */
	protected void buildOperationsWithAddresses(HashMap<String, Address> addressCache, ArrayList<ContentProviderOperation> batch,
			Cursor cursor) {
		buildOperations(batch, cursor);
	}

	protected void onBatchComplete(ContentResolver cr) throws RemoteException,
			OperationApplicationException {
	}

	protected void applyAddresses(final HashMap<String, Address> addressCache,
			final ContentResolver cr) throws RemoteException,
			OperationApplicationException {
	}
}
