package com.bridatix.asp.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LruCache;

import com.bridatix.asp.ContentAggregatorService;
import com.bridatix.asp.common.util.IntentHelper;
import com.bridatix.asp.util.HandlerExchanger;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractSyncManager {
	private final static Logger log = LoggerFactory.getLogger(AbstractSyncManager.class);

	/** Duration to ignore duplicate sync requests */
	private static final int DUPLICATE_SYNC_INTERVAL = 10000;

	/** The maximum number of retries for a failed sync */
	private static final int MAX_SYNC_RETRIES = 4;

	protected final Context context;

	private Handler handler;
	private boolean started = false;
	private int retryCount = 0;

	/**
	 * Only the 10 most recent keys are kept; an evicted key loses its duplicate window and its
	 * next request runs at once.
	 */
	private final LruCache<SyncIntentKey, Long> recentSyncTimes = new LruCache<SyncIntentKey, Long>(10);

	protected final BroadcastReceiver localReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			requestSync2(intent);
		}

	};

	private boolean receiversRegistered = false;

	protected AbstractSyncManager(Context context) {
		// Keeps the application context so a passed Activity or Service context is not retained.
		this.context = context.getApplicationContext();
	}

	/**
	 * onStart runs only once per start/stop cycle, but every call requests a sync.
	 */
	public final void start(Intent intent) {
		if (!this.started) {
			onStart(intent);
			this.started = true;
		}
		requestSync2(intent);
	}

	protected void onStart(Intent intent) {
		log.info("Starting {}", this);
		// create the handler to do the sync processing
		try {
			// Blocks until a handler is handed over. If interrupted, started stays false and a
			// later start tries again.
			this.handler = HandlerExchanger.getInstance().createHandler(new SyncHandlerCallback(this));
		} catch (InterruptedException e) {
			throw new RuntimeException("Interrupted while waiting for handler exchange", e);
		}

		Collection<IntentFilter> filters = getIntentFilters2();
		if (filters != null) {
			for (IntentFilter filter : filters) {
				LocalBroadcastManager.getInstance(this.context).registerReceiver(this.localReceiver, filter);
				// Set only when at least one filter exists, so onStop never unregisters a receiver
				// that was never registered.
				this.receiversRegistered = true;
			}
		}
	}

	public final void stop(Intent intent) {
		if (this.started) {
			// onStop quits the handler's looper, so the next start must go through onStart to get
			// a new handler.
			onStop(intent);
			// Reset everything
			this.started = false;
			this.retryCount = 0;
			this.recentSyncTimes.evictAll();
		}
	}

	protected void onStop(Intent intent) {
		log.info("Stopping {}", this);
		// unregister receivers and shutdown the handler when we are no longer active
		if (this.receiversRegistered) {
			LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this.localReceiver);
		}
		if (this.handler != null) {
			this.handler.getLooper().quit();
		}
	}

	/**
	 * Received a sync request and needs to be sent to the sync method.
	 */
	public synchronized void requestSync2(Intent intent) {
		scheduleSync(intent, 0);
	}

	public final synchronized void scheduleSync(Intent intent, long delay) {
		// SERVICE_ON_CREATE intents are dropped unless the subclass opts in.
		if (bypassesActionCheck() || !ContentAggregatorService.SERVICE_ON_CREATE_INTENT_ACTION.equals(intent.getAction())) {
			SyncIntentKey key = new SyncIntentKey(intent);
			Long last = this.recentSyncTimes.get(key);
			if (last == null) {
				last = 0L;
			}

			long now = SystemClock.elapsedRealtime();
			// The cache holds the time a queued sync will run, so a time still in the future means
			// an equal request is pending.
			if (now < last) {
				log.debug("Ignoring sync intent {} because one is already queued", intent);
			} else {
				// Schedule the sync and prevent a duplicate sync for the next interval
				Message msg = this.handler.obtainMessage(1, intent);
				// Default 10000 ms: last run at 100000, request at 103000 with delay 0 gives 7000,
				// so it runs at 110000. A repeat at 105000 is then ignored.
				long calculatedDelay = getSyncDelay() - (now - last);
				if (!(calculatedDelay > delay)) {
					calculatedDelay = delay;
				} else {
					log.debug("Delaying sync intent {} because not enough time has elapsed since the last one. Original delay: {} New Delay: {}", intent, delay, calculatedDelay);
				}

				if (calculatedDelay > 0) {
					// We are setting the time to ignore duplicates in the future to account for the delay
					this.recentSyncTimes.put(key, now + calculatedDelay);
					this.handler.sendMessageDelayed(msg, calculatedDelay);
				} else {
					// We are setting the time to ignore duplicates to be now so any duplicate request that comes in immediately after this is ignored.
					this.recentSyncTimes.put(key, now);
					this.handler.sendMessage(msg);
				}

				// Handler matches obj by reference, so this cancels only retries queued with this
				// same Intent instance.
				this.handler.removeMessages(2, intent);
				this.retryCount = 0;
			}
		}
	}

	protected final synchronized void resetRetryCount() {
		this.retryCount = 0;
	}

	/**
	 * Schedules a retry timer if one hasn't already been scheduled.
	 *
	 * @param intent
	 *            the original intent that will create the retry message
	 */
	protected final synchronized void scheduleRetry(Intent intent) {
		// don't retry forever!
		if (!this.handler.hasMessages(1, intent) && !this.handler.hasMessages(2, intent) && this.retryCount < MAX_SYNC_RETRIES) {
			Message msg = this.handler.obtainMessage(2, intent);
			this.retryCount++;
			long retry = 0;
			for (int retryIncIdx = 1; retryIncIdx <= this.retryCount; retryIncIdx++) {
				retry += retryIncIdx;
			}
			retry *= 60000;

			log.trace("{}::syncRetry will retry sync in {} millis.", this.getClass().getName(), retry);
			this.handler.sendMessageDelayed(msg, retry);
		} else if (this.retryCount >= MAX_SYNC_RETRIES) {
			log.trace("{}::syncRetry too many retries. Giving up.", this.getClass().getName());
		}
	}

	/**
	 * If this returns true, requestSync2(Intent) will be handled even if
	 * the Intent is ContentAggregatorService.SERVICE_ON_CREATE_INTENT_ACTION.
	 *
	 * @return true if a SERVICE_ON_CREATE_INTENT_ACTION intent should start this manager, false otherwise, defaults to false.
	 */
	protected boolean bypassesActionCheck() {
		return false;
	}

	/**
	 * Sub-classes should override this or {@link #onStart(Intent)} to register intent filters.
	 *
	 * @return The collection of IntentFilters or null if none should be registered.
	 */
	protected Collection<IntentFilter> getIntentFilters2() {
		return new HashSet<IntentFilter>();
	}

	/**
	 * Null until onStart has run.
	 */
	protected final Handler getHandler() {
		return this.handler;
	}

	protected static int getRefreshFromExtra(Intent intent) {
		return intent.getIntExtra("REFRESH_FROM_KEY", -1);
	}

	protected long getSyncDelay() {
		return DUPLICATE_SYNC_INTERVAL;
	}

	protected abstract void doSync2(Intent intent);

	protected void appendIntentEquals(EqualsBuilder equalsBuilder, Intent intent1, Intent intent2) {

	}

	protected void appendIntentHashCode(HashCodeBuilder hashCodeBuilder, Intent intent) {
	}

	/**
	 * Equality uses action, data, REFRESH_FROM_KEY (-1 if absent) and subclass additions. Other
	 * extras are ignored, and what is always 2.
	 */
	private final class SyncIntentKey {
		private final Intent intent;

		private final int what;

		public SyncIntentKey(Intent intent) {
			this.what = 2;
			this.intent = intent;
		}

		@Override
		public final boolean equals(Object obj) {
			SyncIntentKey other = (SyncIntentKey) obj;
			Intent otherIntent = other.intent;

			EqualsBuilder equalsBuilder = new EqualsBuilder()
					.append(this.what, other.what)
					.append(this.intent.getAction(), otherIntent.getAction())
					.append(this.intent.getData(), otherIntent.getData())
					.append(getRefreshFromExtra(this.intent), getRefreshFromExtra(otherIntent));

			appendIntentEquals(equalsBuilder, this.intent, otherIntent);

			return equalsBuilder.isEquals();
		}

		@Override
		public final int hashCode() {
			HashCodeBuilder hashCodeBuilder = new HashCodeBuilder()
					.append(this.what)
					.append(this.intent.getAction())
					.append(this.intent.getData())
					.append(getRefreshFromExtra(this.intent));

			appendIntentHashCode(hashCodeBuilder, this.intent);

			return hashCodeBuilder.hashCode();
		}

	}

	/**
	 * Dispatches sync messages to the owning manager, which is held through a WeakReference
	 * so that queued messages do not keep it alive.
	 */
	private final static class SyncHandlerCallback<T extends AbstractSyncManager> implements Handler.Callback {

		protected final WeakReference<T> ownerRef;

		public SyncHandlerCallback(T owner) {
			this.ownerRef = new WeakReference<T>(owner);
		}

		@Override
		public final boolean handleMessage(Message msg) {
			// Sync (1) and retry (2) messages both run doSync2. Throwables are caught so the
			// handler thread keeps serving later messages.
			if ((msg.what != 1) && (msg.what != 2)) {
				return false;
			}

			T owner = this.ownerRef.get();
			if (owner != null) {
				Intent intent = (Intent) msg.obj;

				log.info("Syncing {} with intent {}", owner, IntentHelper.intentToString(intent));

				try {
					owner.doSync2(intent);
				} catch (Throwable t) {
					log.error("::handleMessage: exception in doSync()", t);
				}
			} else {
				log.debug("::handleMessage: WeakReference has been nulled out {}", this);
			}

			return true;
		}
	}
}
