/*
 * Base adapter that serves the ContentAdapter cursor API from a wrapped Cursor and reloads that
 * cursor on demand. doRequery checks the load token, then opens a cursor through the subclass's
 * openCursor under the section adapter's read lock. The section adapter indexes the new cursor,
 * and doRequery records where the current single and multi selections now sit. finishDataLoad
 * swaps the new cursor in, closing the old one and moving the shared content observer across,
 * while cancelLoad closes a result that will not be used. Without a cursor the accessors return
 * neutral values instead of failing.
 */
package com.bridatix.asp.common.content;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;

import com.bridatix.asp.common.util.IntVector;

import java.util.HashSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends {@code BaseContentAdapter} and provides methods to support wrapping a {@code Cursor} and delegating many of the {@code ContentAdapter} methods to
 * the {@code Cursor} that it is wrapping.
 */
public abstract class BaseCursorWrappingContentAdapter<T extends ContentId> extends BaseContentAdapter<T> {
	private static final Logger logger = LoggerFactory.getLogger(BaseCursorWrappingContentAdapter.class);
	/**
	 * The current {@code Cursor}
	 */
	protected Cursor mCursor = null;
	/**
	 * Created once in initContext and shared by whichever cursor is current; a change that cursor
	 * reports becomes notifyListenersDataSetChanged, dispatched on mHandler.
	 */
	private ContentObserver mContentObserver = null;

	/**
	 * Constructor, set visibility of the default constructor to protected so that the compiler does not auto-generate of one with default visibility.
	 */
	protected BaseCursorWrappingContentAdapter() {

		super();
	}

	/**
	 * Constructor for unmarshaling from a {@code Parcel}.
	 * 
	 * @param source
	 *            The {@code Parcel} to read the object's data from.
	 * @throws BadParcelableException
	 *             thrown when an exception occurs while accessing the parcel
	 */
	protected BaseCursorWrappingContentAdapter(Parcel source) throws BadParcelableException {

		super(source);
	}

	@Override
	public void initContext(Context context) {

		super.initContext(context);
		// Guarded so repeated initContext calls keep one observer, since unregisterCursor must
		// pass the same instance that was registered.
		if (mContentObserver == null) {
			mContentObserver = new ContentObserver(mHandler) {
				@Override
				public void onChange(boolean selfChange) {

					notifyListenersDataSetChanged();
				}
			};
		}
	}

	@Override
	public int getCount() {

		// With no cursor the adapter reads as empty: count 0, position -1, and every move and
		// isFirst/isLast check returns false.
		return (mCursor != null) ? mCursor.getCount() : 0;
	}

	@Override
	public int getPosition() {

		return (mCursor != null) ? mCursor.getPosition() : -1;
	}

	@Override
	public boolean move(int offset) {

		return (mCursor != null) ? mCursor.move(offset) : false;
	}

	@Override
	public boolean moveToPosition(int position) {

		return (mCursor != null) ? mCursor.moveToPosition(position) : false;
	}

	@Override
	public boolean moveToFirst() {

		return (mCursor != null) ? mCursor.moveToFirst() : false;
	}

	@Override
	public boolean moveToLast() {

		return (mCursor != null) ? mCursor.moveToLast() : false;
	}

	@Override
	public boolean moveToNext() {

		return (mCursor != null) ? mCursor.moveToNext() : false;
	}

	@Override
	public boolean moveToPrevious() {

		return (mCursor != null) ? mCursor.moveToPrevious() : false;
	}

	@Override
	public boolean isFirst() {

		return (mCursor != null) ? mCursor.isFirst() : false;
	}

	@Override
	public boolean isLast() {

		return (mCursor != null) ? mCursor.isLast() : false;
	}

	@Override
	public boolean isBeforeFirst() {

		return (mCursor != null) ? mCursor.isBeforeFirst() : false;
	}

	@Override
	public boolean isAfterLast() {

		return (mCursor != null) ? mCursor.isAfterLast() : false;
	}

	@Override
	public int getColumnIndex(String columnName) {

		return (mCursor != null) ? mCursor.getColumnIndex(columnName) : -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {

		// Goes through getColumnIndex, so with no cursor the -1 it returns also throws.
		final int columnIndex = getColumnIndex(columnName);
		if (columnIndex < 0) {
			throw new IllegalArgumentException("Column " + columnName + " not found.");
		}
		return columnIndex;
	}

	@Override
	public String getColumnName(int columnIndex) {

		return (mCursor != null) ? mCursor.getColumnName(columnIndex) : null;
	}

	@Override
	public String[] getColumnNames() {

		return (mCursor != null) ? mCursor.getColumnNames() : null;
	}

	@Override
	public int getColumnCount() {

		return (mCursor != null) ? mCursor.getColumnCount() : 0;
	}

	@Override
	public byte[] getBlob(int columnIndex) {

		return (mCursor != null) ? mCursor.getBlob(columnIndex) : null;
	}

	@Override
	public String getString(int columnIndex) {

		return (mCursor != null) ? mCursor.getString(columnIndex) : null;
	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

		if (mCursor != null) {
			mCursor.copyStringToBuffer(columnIndex, buffer);
		}
	}

	@Override
	public short getShort(int columnIndex) {

		return (mCursor != null) ? mCursor.getShort(columnIndex) : 0;
	}

	@Override
	public int getInt(int columnIndex) {

		return (mCursor != null) ? mCursor.getInt(columnIndex) : 0;
	}

	@Override
	public long getLong(int columnIndex) {

		return (mCursor != null) ? mCursor.getLong(columnIndex) : 0;
	}

	@Override
	public float getFloat(int columnIndex) {

		return (mCursor != null) ? mCursor.getFloat(columnIndex) : 0;
	}

	@Override
	public double getDouble(int columnIndex) {

		return (mCursor != null) ? mCursor.getDouble(columnIndex) : 0;
	}

	@Override
	public int getType(int columnIndex) {

		return (mCursor != null) ? mCursor.getType(columnIndex) : Cursor.FIELD_TYPE_NULL;
	}

	@Override
	public boolean isNull(int columnIndex) {

		// Without a cursor every column reads as null, matching getType's FIELD_TYPE_NULL.
		return (mCursor != null) ? mCursor.isNull(columnIndex) : true;
	}

	@SuppressWarnings("deprecation")
	@Override
	@Deprecated
	public void deactivate() {

		// Treated as a full close, so the cursor is released rather than just deactivated.
		close();
	}

	@Override
	public void close() {

		super.close();
		// The observer is unregistered before the cursor closes; clearing the field makes
		// isDataLoaded false and sends later accessors to their defaults.
		if (mCursor != null) {
			unregisterCursor(mCursor);
			mCursor.close();
			mCursor = null;
		}
	}

	@Override
	public boolean isClosed() {

		// No cursor counts as closed.
		return (mCursor != null) ? mCursor.isClosed() : true;
	}

	@Override
	public boolean isDataLoaded() {

		return (mCursor != null);
	}

	@Override
	protected T getIdOfCurrentRow() {

		final T id = instantiateId();
		// Before the first row or after the last, the freshly instantiated id keeps its initial
		// values instead of reading the cursor.
		if (mCursor != null && !mCursor.isAfterLast() && !mCursor.isBeforeFirst()) {
			id.setValues(mCursor);
		}
		return id;
	}

	@Override
	public int getRowOfId(T id) {

		// Moves the wrapped cursor: on a match it is left on that row, otherwise past the last
		// row.
		return findRowOfId(id, mCursor);
	}

	private int findRowOfId(ContentId id, Cursor cursor) {

		if (id == null) {
			return -1;
		}

		// Example: rows A, B, C and id B give 1; an empty or null cursor, or a null id, gives -1.
		if (cursor != null && cursor.moveToFirst()) {
			int row = 0;
			do {
				if (id.equalsCursorValues(cursor)) {
					return row;
				}
				row++;
			} while (cursor.moveToNext());
		}
		return -1;
	}

	/**
	 * Unregisters a {@code mContentObserver} from listening for changes in the {@code source} data set.
	 * 
	 * @param cursor
	 *            The {@code Cursor} to unregister from.
	 */
	protected void unregisterCursor(Cursor cursor) {

		cursor.unregisterContentObserver(mContentObserver);
	}

	/**
	 * Registers a {@code mContentObserver} to listen for changes in the {@code source} data set.
	 * 
	 * @param cursor
	 *            The {@code Cursor} to register with.
	 */
	protected void registerCursor(Cursor cursor) {

		cursor.registerContentObserver(mContentObserver);
	}

	@Override
	public void loadDataSynchronously() {

		if (isDestroyed()) {
			return;
		}

		super.loadDataSynchronously();
		// Runs on the calling thread and applies the result directly, so nothing is posted; a null
		// context leaves the current cursor in place.
		finishDataLoad(doRequery(false, getAndIncrementLoadToken()));
	}

	@Override
	protected void finishDataLoad(Object loadContext) {

		super.finishDataLoad(loadContext);
		// Only a CursorLoadContext swaps cursors; the old one is unregistered and closed before
		// the new one is registered, so one cursor at most reports to the shared observer.
		if (loadContext instanceof CursorLoadContext) {
			final CursorLoadContext context = (CursorLoadContext) loadContext;
			if (mCursor != null) {
				unregisterCursor(mCursor);
				mCursor.close();
			}
			mCursor = context.mCursor;
			if (mCursor != null) {
				registerCursor(mCursor);
			}
		}
	}

	@Override
	protected void cancelLoad(Object loadContext) {

		super.cancelLoad(loadContext);
		if (loadContext instanceof CursorLoadContext) {
			final CursorLoadContext context = (CursorLoadContext) loadContext;
			// Closes a result that will not be applied; nulling the field keeps it from being
			// closed twice.
			if (context.mCursor != null) {
				context.mCursor.close();
				context.mCursor = null;
			}
		}
	}

	/**
	 * Opens a new cursor for the given load token and locates the rows of the current selections in it.
	 */
	protected CursorLoadContext doRequery(boolean postResult, int myToken) {

		CursorLoadContext context = null;
		// A token that no longer matches skips the query; with postResult set, a load-failed
		// message is still posted.
		if (myToken == getLoadToken()) {
			try {
				// Held in a local so the adapter locked here is the one unlocked in the finally
				// block.
				final SectionContentAdapter sectionAdapter = mSectionAdapter;
				if (sectionAdapter != null) {
					sectionAdapter.acquireSourceReadLock();
				}
				try {
					final Cursor cursor = openCursor();
					if (cursor != null) {
						context = new CursorLoadContext();
						context.mCursor = cursor;
						context.mLoadToken = myToken;
						if (mSectionAdapter != null) {
							context.mSectionLoadContext = mSectionAdapter.loadData(context.mCursor);
						}
					}
				} finally {
					// The lock covers only opening and indexing the cursor; the selection search
					// below runs after release. mIsLoading is cleared even when openCursor throws.
					if (sectionAdapter != null) {
						sectionAdapter.releaseSourceReadLock();
					}
					mIsLoading = false;
				}

				if (context != null) {
					// One forward pass with moveToNext finds the single selection and, while
					// editing, each multi selection, stopping once all are found; positions count
					// from 0, matching row numbers when the cursor starts before the first row.
					context.mSingleSelectedId = getSingleSelectedId();
					boolean needLooking = (context.mSingleSelectedId != null);
					T idOfCurrentRow = null;
					if (isEditing()) {
						// mNotFoundMultiSelections starts as a copy of the selections and shrinks
						// as each is found; ids left after the pass are no longer in the data.
						context.mMultiSelectedRows = new IntVector(20, 20, true, true);
						context.mNotFoundMultiSelections = new HashSet<ContentId>(mMultiSelections);
						idOfCurrentRow = instantiateId();
					}
					int position = 0;
					while (needLooking || (context.mNotFoundMultiSelections != null && context.mNotFoundMultiSelections.size() > 0)) {
						if (context.mCursor.moveToNext()) {
							if (needLooking && context.mSingleSelectedId.equalsCursorValues(context.mCursor)) {
								context.mSingleSelectedIndex = position;
								needLooking = false;
							}
							if (context.mNotFoundMultiSelections != null && context.mNotFoundMultiSelections.size() > 0) {
								idOfCurrentRow.setValues(context.mCursor);
								// Relies on ContentId equals and hashCode, with one id object
								// refilled per row. Example: selections {B, D} over rows A, B, C,
								// D remove at 1 and 3, the set empties, and rows [1, 3] are
								// recorded.
								if (context.mNotFoundMultiSelections.remove(idOfCurrentRow)) {
									context.mMultiSelectedRows.insert(position);
								}
							}
						} else {
							break;
						}
						position++;
					}
				}
			} catch (Exception e) {
				// An exception before the context exists gives null, reported as a failed load;
				// one during the selection search still returns the context with its cursor.
				logger.error("::doRequery error loading data.", e);
			}
		} else {
			logger.trace("::doRequery Load token ({}) does not match the latest token ({}). Skipping load. {}.", myToken, getLoadToken(), this.toString());
		}

		// Asynchronous callers pass true so the outcome is posted as a message; the context is
		// returned either way.
		if (postResult) {
			if (context != null) {
				postDataLoadedMessage(context);
			} else {
				postLoadFailedMessage();
			}
		}

		return context;
	}

	/**
	 * Open a cursor.
	 * 
	 * @return The opened cursor or null.
	 */
	protected abstract Cursor openCursor();

	/**
	 * Used to hold the return value from {@code doRequery()}.
	 */
	protected static class CursorLoadContext extends BaseContentAdapter.LoadContext {
		/**
		 * The adapter takes this cursor over in finishDataLoad; cancelLoad closes it instead.
		 */
		public Cursor mCursor;
	}

}
