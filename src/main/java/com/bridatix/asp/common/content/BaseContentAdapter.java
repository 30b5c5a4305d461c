/*
 * Provides the shared machinery for cursor-backed content adapters: load bookkeeping, main-thread
 * notification, per-listener throttling, and single and multi selection kept as IDs with cached
 * row indexes. A background load packs its results into a LoadContext and posts it through
 * postDataLoadedMessage. On the handler's looper, hasDataLoadToFinish compares tokens, listeners
 * are told the data is invalidated, finishDataLoad adopts the context's selection data, and
 * listeners are told loading finished. initContext must run before any post or notify call,
 * because it creates mHandler. The listener list is shared between threads and guarded by
 * mListenerLock, while the notify methods throw unless called on the handler's thread.
 */
package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.BadParcelableException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;

import com.bridatix.asp.common.util.IntVector;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class BaseContentAdapter<T extends ContentId> implements ContentAdapter<T> {

	/**
	 * Results computed during one load. mLoadToken is compared with the adapter's current token so
	 * only the newest load is applied. The selection fields are copied into the adapter by
	 * finishDataLoad, and mSectionLoadContext is passed on to the section adapter to finish or
	 * cancel.
	 */
	protected static class LoadContext {
		public int mLoadToken;
		public int mSingleSelectedIndex = -1;
		public ContentId mSingleSelectedId;
		public IntVector mMultiSelectedRows;
		public HashSet<ContentId> mNotFoundMultiSelections;
		public Object mSectionLoadContext;
	}

	/**
	 * Per-listener throttle bookkeeping. mLastNotification is a millisecond timestamp of the last
	 * data-set-changed callback. mScheduled is true while an EVENT_DATA_CHANGED_SINGLE message for
	 * this state is queued. mPaused suppresses data-set-changed and load-failed callbacks.
	 */
	protected static class ListenerState {
		public final ContentAdapter.ContentAdapterListener mListener;
		public long mThottle;
		public long mLastNotification = 0;
		public boolean mScheduled = false;
		public boolean mPaused = false;

		public ListenerState(final ContentAdapter.ContentAdapterListener listener) {
			this.mListener = listener;
		}
	}

	/**
	 * Runs adapter events on the looper given here, which initContext sets to the main looper, so
	 * listener callbacks and finishDataLoad happen on that thread.
	 */
	protected static class AsyncContentRefreshHandler extends Handler {
		private final BaseContentAdapter<?> mContentAdapter;

		public static final int EVENT_DATA_LOADED = 512356;
		public static final int EVENT_DATA_CHANGED_ALL = 512357;
		public static final int EVENT_DATA_CHANGED_SINGLE = 512358;
		public static final int EVENT_LOAD_FAILED = 512359;

		public AsyncContentRefreshHandler(final BaseContentAdapter<?> contentAdapter, Looper l) {
			super(l);
			mContentAdapter = contentAdapter;
		}

		/**
		 * On the looper's own thread the message is handled inline and recycled here, since it
		 * never enters the queue; from any other thread it is queued and the looper recycles it
		 * after dispatch.
		 */
		public void handleMessageOrQueue(final Message m) {
			if (Thread.currentThread() == getLooper().getThread()) {
				handleMessage(m);
				m.recycle();
			} else {
				sendMessage(m);
			}
		}

		/**
		 * Used by destroy so queued load results and change notifications are not delivered to a
		 * destroyed adapter.
		 */
		public void clear() {
			removeMessages(EVENT_DATA_CHANGED_ALL);
			removeMessages(EVENT_DATA_LOADED);
			removeMessages(EVENT_DATA_CHANGED_SINGLE);
		}

		@Override
		public void handleMessage(final Message msg) {
			boolean handled = true;

			switch (msg.what) {
				case EVENT_DATA_LOADED:
					// A load whose token no longer matches was superseded, so its context is
					// cancelled instead of applied. Otherwise listeners drop the old data first,
					// then selection state is updated, then they are told the load finished.
					if (mContentAdapter.hasDataLoadToFinish(msg.obj)) {
						mContentAdapter.notifyListenerDataSetInvalidated();
						mContentAdapter.finishDataLoad(msg.obj);
						mContentAdapter.notifyListenersDataLoaded();
					}
					else {
						mContentAdapter.cancelLoad(msg.obj);
					}
					break;
				case EVENT_DATA_CHANGED_ALL:
					mContentAdapter.notifyListenersDataSetChanged();
					break;
				case EVENT_DATA_CHANGED_SINGLE:
					// Delayed notification for one throttled listener, scheduled by
					// notifyListenersDataSetChanged; clearing mScheduled lets the next change
					// schedule again.
					ListenerState s = (ListenerState) msg.obj;
					s.mListener.onDataSetChanged(mContentAdapter);
					s.mLastNotification = System.currentTimeMillis();
					s.mScheduled = false;
					break;
				case EVENT_LOAD_FAILED:
					mContentAdapter.notifyListenersLoadFailed();
				default:
					handled = false;
					break;
			}

			if (!handled) {
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Cursor view restricted to the selected rows, snapshotted from getAllSelectedRows at
	 * construction. position indexes that array, and moves are translated to the underlying row.
	 * For example, with selectedRows {2,5,9}, moveToPosition(1) moves the adapter to row 5 and
	 * reports position 1.
	 */
	private static class SelectionCursor extends CursorWrapper {
		private int position = -1;
		private final int[] selectedRows;

		public SelectionCursor(final ContentAdapter<?> contentAdapter) {
			super(contentAdapter);
			selectedRows = contentAdapter.getAllSelectedRows();
		}

		@Override
		public int getPosition() {
			return position;
		}

		@Override
		public boolean moveToPosition(final int position) {
			if (position >= 0 && position < selectedRows.length) {
				final boolean res = super.moveToPosition(selectedRows[position]);
				if (res) {
					this.position = position;
				}
				return res;
			}
			// Out-of-range requests clamp to -1 or the count, so isBeforeFirst and isAfterLast
			// stay consistent; for the example above, moveToPosition(7) leaves position at 3.
			this.position = position < 0 ? -1 : selectedRows.length;
			return false;
		}

		@Override
		public boolean moveToFirst() {
			return moveToPosition(0);
		}

		@Override
		public boolean moveToLast() {
			return moveToPosition(selectedRows.length - 1);
		}

		@Override
		public boolean moveToNext() {
			return moveToPosition(position + 1);
		}

		@Override
		public boolean moveToPrevious() {
			return moveToPosition(position - 1);
		}

		@Override
		public boolean move(final int offset) {
			return moveToPosition(position + offset);
		}

		@Override
		public final boolean isFirst() {
			return position == 0 && getCount() != 0;
		}

		@Override
		public final boolean isLast() {
			final int cnt = getCount();
			return position == cnt - 1 && cnt != 0;
		}

		@Override
		public final boolean isBeforeFirst() {
			return getCount() == 0 || position == -1;
		}

		@Override
		public final boolean isAfterLast() {
			return getCount() == 0 || position == getCount();
		}

		@Override
		public int getCount() {
			return selectedRows.length;
		}
	}

	/**
	 * Written first by writeToParcel; the parcel constructor rejects anything outside
	 * 1..PARCEL_VERSION.
	 */
	private static final int PARCEL_VERSION = 1;
	private static final Logger logger = LoggerFactory.getLogger(BaseContentAdapter.class);

	/**
	 * One executor shared by every adapter; getDefaultExecutor creates it lazily and replaces it
	 * if it has been shut down.
	 */
	private static ScheduledExecutorService mExecutor = null;

	private final ReentrantLock mListenerLock = new ReentrantLock();
	protected AsyncContentRefreshHandler mHandler;
	private final ArrayList<ListenerState> mListeners = new ArrayList<>(3);
	/**
	 * Data counts as stale while mLastChangeTime is later than mLastDataLoadTime. A new adapter
	 * starts with a change time of now and a load time of 0, so it is stale until its first load
	 * finishes.
	 */
	private long mLastChangeTime = System.currentTimeMillis();
	private long mLastDataLoadTime = 0;
	protected boolean mIsLoading;
	/**
	 * Cached row indexes matching mMultiSelections (rows NOT selected when the selection is
	 * inverse); null means getMultiSelectedRowIndexVector must rebuild it by scanning.
	 */
	private IntVector mMultiSelectedRows = null;
	private boolean mIsDestroyed = false;
	/**
	 * Captured when a load starts and cleared by destroy; finalize logs it if destroy was never
	 * called.
	 */
	private String mLoadDataStackTrace = null;
	/**
	 * Bumped by getAndIncrementLoadToken for each load; only a LoadContext carrying the current
	 * value is applied.
	 */
	private int mLoadToken = 0;

	protected boolean mIsEditing = false;
	protected boolean mIsInverseSelection = false;
	/**
	 * -1 means no row; the ID in mSingleSelectedId is kept separately so the row can be found
	 * again after a reload.
	 */
	protected int mSingleSelectedIndex = -1;
	protected T mSingleSelectedId = null;
	protected final HashSet<T> mMultiSelections = new HashSet<>();
	protected SectionContentAdapter<?> mSectionAdapter = null;

	protected BaseContentAdapter() {
		super();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them: version, editing flag, inverse
	 * flag, single ID, ID count and IDs, then a section flag and optional section adapter. Row
	 * indexes and the handler are not parcelled, so initContext and a load are needed before
	 * indexes are valid.
	 */
	protected BaseContentAdapter(final Parcel p) throws BadParcelableException {
		final int version = p.readInt();
		if (version <= 0 || version > PARCEL_VERSION) {
			throw new BadParcelableException("Invalid Parcel version: " + version);
		}

		mIsEditing = p.readByte() == 1;
		mIsInverseSelection = p.readByte() == 1;
		mSingleSelectedId = p.readParcelable(getClass().getClassLoader());
		final int numSelected = p.readInt();
		for (int i = 0; i < numSelected; i++) {
			mMultiSelections.add((T) p.readParcelable(getClass().getClassLoader()));
		}

		final boolean haveSectionAdapter = p.readByte() == 1;
		if (haveSectionAdapter) {
			mSectionAdapter = p.readParcelable(getClass().getClassLoader());
		}
	}

	@Override
	public void writeToParcel(final Parcel p, final int flags) {
		p.writeInt(PARCEL_VERSION);
		p.writeByte((byte) (mIsEditing ? 1 : 0));
		p.writeByte((byte) (mIsInverseSelection ? 1 : 0));
		p.writeParcelable(mSingleSelectedId, flags);
		p.writeInt(mMultiSelections.size());
		for (final T id : mMultiSelections) {
			p.writeParcelable(id, flags);
		}

		p.writeByte((byte) (mSectionAdapter != null ? 1 : 0));
		if (mSectionAdapter != null) {
			p.writeParcelable(mSectionAdapter, flags);
		}
	}

	@Override
	public synchronized void destroy() {
		mIsDestroyed = true;
		mLoadDataStackTrace = null;

		if (mHandler != null) {
			mHandler.clear();
		}

		close();

		// Make sure the section adapter is destroyed as well.
		if (mSectionAdapter != null && !mSectionAdapter.isDestroyed()) {
			mSectionAdapter.destroy();
		}

		mListenerLock.lock();
		try {
			mListeners.clear();
		}
		finally {
			mListenerLock.unlock();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (mLoadDataStackTrace != null) {
			logger.info("Did not call destroy on a loaded ContentAdapter:\n{}", mLoadDataStackTrace);
		}
		super.finalize();
	}

	@Override
	public void loadData() {
		// Marks the adapter as loading and records where the load was started.
		mIsLoading = true;
		recordLoadingStackTrace();
	}

	@Override
	public void loadDataSynchronously() {
		recordLoadingStackTrace();
	}

	/**
	 * Renders a fresh exception's stack trace to a string; it is skipped once destroyed so
	 * destroy's cleared trace is not replaced.
	 */
	private void recordLoadingStackTrace() {
		if (!mIsDestroyed) {
			final Exception exception = new Exception();
			final StringWriter stringWriter = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(stringWriter);
			try {
				exception.printStackTrace(printWriter);
				mLoadDataStackTrace = stringWriter.toString();
			}
			finally {
				printWriter.close();
			}
		}
	}

	@Override
	public boolean isDestroyed() {
		return mIsDestroyed;
	}

	@Override
	public void initContext(final Context context) {
		mIsDestroyed = false;
		if (mHandler == null || mHandler.getLooper() != context.getMainLooper()) {
			mHandler = new AsyncContentRefreshHandler(this, context.getMainLooper());
		}

		if (mSectionAdapter != null) {
			mSectionAdapter.initContext(context);
		}
	}

	@Override
	public void setSectionContentAdapter(final SectionContentAdapter<?> sectionContentAdapter) {
		if (mSectionAdapter != sectionContentAdapter) {
			if (mSectionAdapter != null) {
				mSectionAdapter.destroy();
			}
			mSectionAdapter = sectionContentAdapter;
		}
	}

	@Override
	public SectionContentAdapter<?> getSectionContentAdapter() {
		return mSectionAdapter;
	}

	/**
	 * Synchronized on the class so concurrent first calls cannot create two executors.
	 */
	protected static synchronized ScheduledExecutorService getDefaultExecutor() {
		if (mExecutor == null || mExecutor.isShutdown()) {
			mExecutor = Executors.newSingleThreadScheduledExecutor();
		}

		return mExecutor;
	}

	protected ExecutorService getExecutor() {
		return getDefaultExecutor();
	}

	@Override
	public boolean registerListener(final ContentAdapter.ContentAdapterListener listener, final long throttle, final long lastSeenDate) {
		boolean newDataAvailable = false;

		if (listener != null) {
			mListenerLock.lock();
			try {
				ListenerState foundState = null;
				for (int i = 0; i < mListeners.size(); i++) {
					if (mListeners.get(i).mListener == listener) {
						foundState = mListeners.get(i);
						break;
					}
				}

				if (foundState == null) {
					foundState = new ListenerState(listener);
					mListeners.add(foundState);
					newDataAvailable = mLastChangeTime > mLastDataLoadTime && lastSeenDate < mLastChangeTime;
				}

				foundState.mThottle = throttle;
				foundState.mScheduled = false;
			}
			finally {
				mListenerLock.unlock();
			}
		}

		return newDataAvailable;
	}

	@Override
	public void deregisterListener(final ContentAdapter.ContentAdapterListener listener) {
		if (listener != null) {
			mListenerLock.lock();
			try {
				for (int i = 0; i < mListeners.size(); i++) {
					final ListenerState listenerState = mListeners.get(i);
					if (listenerState.mListener == listener) {
						mListeners.remove(i);
						if (listenerState.mScheduled) {
							mHandler.removeMessages(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_SINGLE, listenerState);
						}
						break;
					}
				}
			}
			finally {
				mListenerLock.unlock();
			}
		}
	}

	@Override
	public void pauseDataSetChangedNotifications(final ContentAdapter.ContentAdapterListener listener) {
		if (listener != null) {
			mListenerLock.lock();
			try {
				for (int i = 0; i < mListeners.size(); i++) {
					final ListenerState listenerState = mListeners.get(i);
					if (listenerState.mListener == listener) {
						listenerState.mPaused = true;
						if (listenerState.mScheduled) {
							mHandler.removeMessages(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_SINGLE, listenerState);
							listenerState.mScheduled = false;
						}
						break;
					}
				}
			}
			finally {
				mListenerLock.unlock();
			}
		}
	}

	@Override
	public boolean resumeDataSetChangedNotifications(final ContentAdapter.ContentAdapterListener listener) {
		boolean newDataFound = false;

		if (listener != null) {
			mListenerLock.lock();
			try {
				for (int i = 0; i < mListeners.size(); i++) {
					final ListenerState listenerState = mListeners.get(i);
					if (listenerState.mListener == listener) {
						if (listenerState.mPaused) {
							listenerState.mPaused = false;
							if (listenerState.mLastNotification < mLastChangeTime && isDataStale()) {
								newDataFound = true;
							}
						}
						break;
					}
				}
			}
			finally {
				mListenerLock.unlock();
			}
		}

		return newDataFound;
	}

	@Override
	public boolean isDataStale() {
		return mLastChangeTime > mLastDataLoadTime;
	}

	private void notifyListenersDataLoaded() {
		// Main-thread only, enforced by the check, because listeners expect callbacks there.
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataLoaded from main thread.");
		}

		mListenerLock.lock();
		try {
			for (int i = 0; i < mListeners.size(); i++) {
				mListeners.get(i).mListener.onDataLoaded(this);
			}
		}
		finally {
			mListenerLock.unlock();
		}
	}

	/**
	 * Records the change time, then applies each unpaused listener's throttle. With a 500 ms
	 * throttle and the last notification at 1000, a change at 1200 queues one message delayed 300
	 * ms. Further changes before 1500 add nothing. A change at 1600 notifies at once and cancels
	 * any pending message. A zero throttle always notifies immediately.
	 */
	protected void notifyListenersDataSetChanged() {
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataSetChanged from main thread.");
		}

		mListenerLock.lock();
		try {
			mLastChangeTime = System.currentTimeMillis();
			for (int i = 0; i < mListeners.size(); i++) {
				final ListenerState state = mListeners.get(i);

				if (!state.mPaused) {
					final long now = System.currentTimeMillis();
					if (state.mLastNotification + state.mThottle <= now) {
						state.mLastNotification = now;
						state.mListener.onDataSetChanged(this);
						if (state.mScheduled) {
							mHandler.removeMessages(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_SINGLE, state);
							state.mScheduled = false;
						}
					}
					else if (!state.mScheduled) {
						final Message message = mHandler.obtainMessage(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_SINGLE, state);
						mHandler.sendMessageDelayed(message, state.mLastNotification + state.mThottle - now);
						state.mScheduled = true;
					}
				}
			}
		}
		finally {
			mListenerLock.unlock();
		}
	}

	/**
	 * Only unpaused listeners receive onLoadFailed.
	 */
	protected void notifyListenersLoadFailed() {
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataSetChanged from main thread.");
		}

		mListenerLock.lock();
		try {
			for (int i = 0; i < mListeners.size(); i++) {
				final ListenerState state = mListeners.get(i);
				if (!state.mPaused) {
					state.mListener.onLoadFailed(this);
				}
			}
		}
		finally {
			mListenerLock.unlock();
		}
	}

	/**
	 * Sent to every listener, paused or not, before finishDataLoad replaces the state they read.
	 */
	private void notifyListenerDataSetInvalidated() {
		if (Thread.currentThread() != mHandler.getLooper().getThread()) {
			throw new IllegalStateException("Should only call notifyListenersDataSetInvalidated from main thread.");
		}

		mListenerLock.lock();
		try {
			for (int i = 0; i < mListeners.size(); i++) {
				mListeners.get(i).mListener.onDataSetInvalidated(this);
			}
		}
		finally {
			mListenerLock.unlock();
		}
	}

	@Override
	public boolean isEditing() {
		return mIsEditing;
	}

	@Override
	public void setIsEditing(final boolean isEditing) {
		// Switching edit mode resets all multi selections.
		if (isEditing != mIsEditing) {
			mIsEditing = isEditing;
			mIsInverseSelection = false;
			mMultiSelections.clear();

			if (mIsEditing) {
				mMultiSelectedRows = new IntVector(20, 20, true, true);
			}
			else {
				mMultiSelectedRows = null;
			}
		}
	}

	@Override
	public boolean isLoading() {
		return mIsLoading;
	}

	protected int getLoadToken() {
		return mLoadToken;
	}

	/**
	 * Pre-increment returns the new value, so the first call from 0 returns 1.
	 */
	protected int getAndIncrementLoadToken() {
		return ++mLoadToken;
	}

	@Override
	public boolean isRowMultiSelected(final int position) {
		if (mIsEditing && isDataLoaded() && (mIsInverseSelection || mMultiSelections.size() > 0)) {
			moveToPosition(position);
			final T id = getIdOfCurrentRow();
			final boolean isSelected = id != null && mMultiSelections.contains(id);
			return mIsInverseSelection ? !isSelected : isSelected;
		}
		return false;
	}

	@Override
	public boolean isAllSelected() {
		boolean allSelected = false;
		if (mIsEditing) {
			if (mIsInverseSelection) {
				allSelected = mMultiSelections.size() == 0;
			}
			else {
				if (isDataLoaded()) {
					allSelected = mMultiSelections.size() == getCount();
				}
			}
		}

		return allSelected;
	}

	/**
	 * Forces the next getMultiSelectedRowIndexVector call to rescan the cursor.
	 */
	protected void invalidateMultiSelectRows() {
		mMultiSelectedRows = null;
	}

	/**
	 * Get a vector of the multi-selected row indexes. NOTE: If the selection is inverse, the indexes in this vector represent rows that are NOT selected.
	 *
	 * @return Vector of selected row indexes
	 */
	protected IntVector getMultiSelectedRowIndexVector() {
		// Rebuilds by walking the cursor from the first row, refilling one reusable ID per row via
		// setValues. It stops early once as many rows are found as there are IDs. The cursor is
		// left moved.
		if (mMultiSelectedRows == null) {
			final int selectionSize = mMultiSelections.size();

			mMultiSelectedRows = new IntVector(selectionSize, 20, true, true);
			if (selectionSize > 0) {
				if (moveToFirst()) {
					final T id = instantiateId();
					int currentRow = 0;
					do {
						id.setValues(this);
						if (mMultiSelections.contains(id)) {
							mMultiSelectedRows.insert(currentRow);
						}

						currentRow++;
					}
					while (moveToNext() && mMultiSelectedRows.size() < selectionSize);
				}
			}
		}

		return mMultiSelectedRows;
	}

	@Override
	public int[] getAllSelectedRows() {
		// getMultiSelectedRowIndexVector is called for its side effect of filling
		// mMultiSelectedRows.
		if (!isEditing()) {
			// On not editing we can only ever have a single selected row, and that may be -1 for no row.
			return mSingleSelectedIndex >= 0 ? new int[] {mSingleSelectedIndex} : new int[0];
		}
		else {
			getMultiSelectedRowIndexVector();
			if (!mIsInverseSelection) {
				return mMultiSelectedRows.toArray();
			}
			else {
				// Builds the complement of the excluded rows and relies on their indexes being
				// ascending. With 5 rows excluding {1,3}, the array has length 3; k runs 0..4,
				// skipping 1 and 3, giving {0,2,4}.
				final int[] allSelected = new int[getNumRowsMultiSelected()];
				int multiSelectedIndex = 0;
				for (int i = 0, k = 0; i < allSelected.length; i++, k++) {
					if (multiSelectedIndex < mMultiSelectedRows.size() && mMultiSelectedRows.elementAt(multiSelectedIndex) == k) {
						multiSelectedIndex++;
						i--; // Subtract one before continuing the loop.
					}
					else {
						allSelected[i] = k;
					}
				}

				return allSelected;
			}
		}
	}

	@Override
	public HashMap<T, Integer> getIdIndexes(final Set<T> ids) {
		final HashMap<T, Integer> indexForEachId = new HashMap<>(ids.size());
		boolean blindlyRegisterIds = true;

		if (isDataLoaded() && moveToFirst()) {
			blindlyRegisterIds = false;
			final T id = instantiateId();
			int index = 0;
			do {
				id.setValues(this);
				if (ids.contains(id)) {
					// Copied because id is overwritten by setValues on the next row.
					indexForEachId.put(copyId(id), index);
				}

				index++;
			}
			while (indexForEachId.size() < ids.size() && moveToNext());

			// This likely means we missed an id.
			if (indexForEachId.size() < ids.size()) {
				final Integer notFound = -1;
				for (final T missingId : ids) {
					if (!indexForEachId.containsKey(missingId)) {
						indexForEachId.put(copyId(missingId), notFound);
					}
				}
			}
		}

		if (blindlyRegisterIds) {
			// Since the data is not loaded, we'll have to assume all IDs are not in the cursor.
			final Integer notFound = -1;
			for (final T id : ids) {
				indexForEachId.put(copyId(id), notFound);
			}
		}

		return indexForEachId;
	}

	@Override
	public int getNumRowsMultiSelected() {
		// In inverse mode the set holds exclusions, so 10 rows with 3 excluded gives 7.
		int rows = 0;
		if (mIsEditing) {
			rows = mMultiSelections.size();
			if (mIsInverseSelection) {
				rows = getCount() - rows;
			}
		}

		return rows;
	}

	@Override
	public void setRowMultiSelected(final int position, final boolean isSelected) {
		if (mIsEditing && isDataLoaded()) {
			final boolean finalSelected = mIsInverseSelection ? !isSelected : isSelected;
			moveToPosition(position);

			final T id = getIdOfCurrentRow();
			if (id != null) {
				if (finalSelected) {
					if (!mMultiSelections.contains(id)) {
						mMultiSelections.add(id);
						if (mMultiSelectedRows != null) {
							mMultiSelectedRows.insert(position);
						}
					}
				}
				else {
					if (mMultiSelections.contains(id)) {
						mMultiSelections.remove(id);
						if (mMultiSelectedRows != null) {
							mMultiSelectedRows.remove(position);
						}
					}
				}
			}
		}
	}

	@Override
	@Deprecated
	public boolean requery() {
		return false;
	}

	@Override
	public void close() {
		// Make sure the section adapter is closed as well.
		if (mSectionAdapter != null && !mSectionAdapter.isClosed()) {
			mSectionAdapter.close();
		}
		mSingleSelectedIndex = -1;
	}

	@Override
	public void setAllRowsMultiSelected(final boolean asInverseSelection) {
		if (mIsEditing) {
			mMultiSelections.clear();
			if (mMultiSelectedRows != null) {
				mMultiSelectedRows.removeAll();
			}
			mIsInverseSelection = asInverseSelection;
		}
	}

	@Override
	public T getSingleSelectedId() {
		// Returns a copy so callers cannot alter the stored ID.
		return mSingleSelectedId == null ? null : copyId(mSingleSelectedId);
	}

	@Override
	public int getSingleSelectedRow() {
		return mSingleSelectedIndex;
	}

	@Override
	public void setSingleSelectedId(T id) {
		if (id != null) {
			id = copyId(id);
		}
		mSingleSelectedId = id;
		if (id == null) {
			mSingleSelectedIndex = -1;
		}
		else if (isDataLoaded()) {
			mSingleSelectedIndex = getRowOfId(id);
			if (mSingleSelectedIndex >= 0) {
				// Move to the position so that the ID is taken from the row itself.
				moveToPosition(mSingleSelectedIndex);
				mSingleSelectedId = getIdOfCurrentRow();
			}
		}
	}

	@Override
	public void setSingleSelectedRow(final int rowPosition) {
		if (moveToPosition(rowPosition)) {
			mSingleSelectedId = getIdOfCurrentRow();
			mSingleSelectedIndex = rowPosition;
		}
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public void setExtras(final Bundle extras) {
	}

	@Override
	public Bundle respond(final Bundle extras) {
		return null;
	}

	@Override
	public Cursor getSelectionCursor() {
		// The selection is snapshotted now; later selection changes are not reflected in the
		// returned cursor.
		return new SelectionCursor(this);
	}

	/**
	 * Any object that is not a LoadContext yields false, which sends it to cancelLoad.
	 */
	protected boolean hasDataLoadToFinish(final Object loadContext) {
		boolean loadMatchesToken = false;
		if (loadContext instanceof LoadContext) {
			loadMatchesToken = ((LoadContext) loadContext).mLoadToken == mLoadToken;
			if (!loadMatchesToken) {
				logger.trace("::hasDataLoadToFinish Updated load token ({}) does not match current load token ({}), returning false. {}",
						((LoadContext) loadContext).mLoadToken, getLoadToken(), this);
			}
		}

		return loadMatchesToken;
	}

	protected void cancelLoad(final Object loadContext) {
		// If we got a load context and we have a section we need to cancel the
		// section load context.
		if (loadContext instanceof LoadContext && mSectionAdapter != null) {
			mSectionAdapter.cancelLoad(((LoadContext) loadContext).mSectionLoadContext);
		}
	}

	/**
	 * A null context does nothing, not even update the load time. Row selections from the load are
	 * adopted only in edit mode, and IDs that vanished from the results are dropped. The single
	 * index found during the load is reused only if the selected ID is unchanged since; otherwise
	 * it is looked up again.
	 */
	protected void finishDataLoad(final Object loadContext) {
		if (loadContext != null) {
			mLastDataLoadTime = System.currentTimeMillis();

			if (loadContext instanceof LoadContext) {
				final LoadContext context = (LoadContext) loadContext;
				if (mIsEditing) {
					// Only set the multi selections if we're editing.
					mMultiSelectedRows = ((LoadContext) loadContext).mMultiSelectedRows;

					// If there were selected IDs that were no longer in the result set, we want clear those out now.
					if (context.mNotFoundMultiSelections != null && context.mNotFoundMultiSelections.size() > 0) {
						for (final ContentId id : context.mNotFoundMultiSelections) {
							mMultiSelections.remove(id);
						}
					}
				}

				if (ObjectUtils.equals(mSingleSelectedId, context.mSingleSelectedId)) {
					// The selected ID is unchanged, so take the index found during the load.
					mSingleSelectedIndex = context.mSingleSelectedIndex;
				}
				else {
					// Something changed, so let's recalculate the index.
					mSingleSelectedIndex = getRowOfId(mSingleSelectedId);
				}

				if (mSectionAdapter != null && mSectionAdapter.hasLoadToFinish(context.mSectionLoadContext)) {
					mSectionAdapter.finishLoad(context.mSectionLoadContext);
				}
			}
		}
	}

	/**
	 * Does nothing after destroy; on the main thread the load is finished inline, otherwise it is
	 * queued there.
	 */
	protected final void postDataLoadedMessage(final Object loadContext) {
		if (!mIsDestroyed) {
			final Message m = mHandler.obtainMessage(AsyncContentRefreshHandler.EVENT_DATA_LOADED);
			m.obj = loadContext;
			mHandler.handleMessageOrQueue(m);
		}
	}

	protected final void postLoadFailedMessage() {
		if (!mIsDestroyed) {
			final Message m = mHandler.obtainMessage(AsyncContentRefreshHandler.EVENT_LOAD_FAILED);
			mHandler.handleMessageOrQueue(m);
		}
	}

	protected final void postDataSetChangedMessage() {
		if (!mIsDestroyed) {
			final Message m = mHandler.obtainMessage(AsyncContentRefreshHandler.EVENT_DATA_CHANGED_ALL);
			mHandler.handleMessageOrQueue(m);
		}
	}

	/**
	 * Must return an independent copy, because callers keep the result while the source ID is
	 * refilled for other rows.
	 */
	protected abstract T copyId(T id);

	protected abstract T getIdOfCurrentRow();
}
