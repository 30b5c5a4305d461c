/*
 * Builds the adapter's data by running a ContentResolver query from a stored uri, projection,
 * selection, selection arguments and sort order, and keeps those parameters across a Parcel.
 * loadData hands a requery to the executor with a load token taken at scheduling time, and
 * openCursor runs the query itself once a resolver is available. A separate notification uri, when
 * set, is watched through a ContentObserver that reports changes to the registered listeners. That
 * registration needs both the uri and the resolver obtained in initContext, and destroy undoes it.
 * createFilteredAdapter copies the query into a new adapter and can narrow it with a filter
 * supplied by the subclass.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.util.Pair;

import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * {@link ContentResolverContentAdapter} runs a {@link ContentResolver} query built from a {@link Uri}, projection,
 * selection, selection arguments and sort order. Whenever a {@link ContentObserver} detects a change at the
 * notification {@link Uri}, the registered listeners are told that the data set changed.
 */
public abstract class ContentResolverContentAdapter<T extends ContentId> extends BaseCursorWrappingContentAdapter<T> {

	/**
	 * Written after the parent's state; version 1 parcels lack the notification uri, and version 2
	 * adds it.
	 */
	private static final int PARCEL_VERSION = 2;

	private ContentResolver mContentResolver = null;
	private Uri mUri;
	private String[] mProjection;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSortOrder;

	private Uri mNotificationUri = null;
	/**
	 * Created once on the first registration and reused by later registrations.
	 */
	private ContentObserver mNotificationObserver = null;
	/**
	 * Guards against registering the same observer twice and against unregistering one that was
	 * never registered.
	 */
	private boolean mNotificationUriRegistered = false;

	protected ContentResolverContentAdapter() {
	}

	protected ContentResolverContentAdapter(Parcel parcel) throws BadParcelableException {
		super(parcel);

		final int parcelVersion = parcel.readInt();
		// Rejects versions this code cannot read, including zero and any version newer than the
		// one it writes.
		if ((parcelVersion <= 0) || (parcelVersion > PARCEL_VERSION)) {
			throw new BadParcelableException("Invalid Parcel version: " + parcelVersion);
		}

		String argString;

		argString = parcel.readString();
		// An absent uri is written as null, so both null and empty strings read back as no uri.
		if (StringUtils.isNotEmpty(argString)) {
			mUri = Uri.parse(argString);
		}

		mProjection = parcel.createStringArray();
		mSelection = parcel.readString();
		mSelectionArgs = parcel.createStringArray();
		mSortOrder = parcel.readString();

		// Version 1 parcels end before this field, so the notification uri stays null for them.
		if (parcelVersion >= 2) {
			argString = parcel.readString();
			if (StringUtils.isNotEmpty(argString)) {
				mNotificationUri = Uri.parse(argString);
			}
		}
	}

	protected abstract Pair<String, String[]> createFilteredSelection();

	protected abstract ContentResolverContentAdapter<T> instantiateNewContentAdapter();

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeInt(PARCEL_VERSION);

		// Field order here must match the Parcel constructor exactly.
		dest.writeString(mUri != null ? mUri.toString() : null);
		dest.writeStringArray(mProjection);
		dest.writeString(mSelection);
		dest.writeStringArray(mSelectionArgs);
		dest.writeString(mSortOrder);

		if (mNotificationUri == null) {
			// An empty string marks no notification uri, and the constructor turns it back into
			// null.
			dest.writeString("");
		} else {
			dest.writeString(mNotificationUri.toString());
		}
	}

	@Override
	public void initContext(Context context) {
		super.initContext(context);

		// A notification uri restored or set before this call is registered now, because
		// registration needs the resolver.
		mContentResolver = context.getContentResolver();
		registerNotificationUri();
	}

	private void registerNotificationUri() {
		if (!mNotificationUriRegistered && (mContentResolver != null) && (mNotificationUri != null)) {
			if (mNotificationObserver == null) {
				mNotificationObserver = new ContentObserver(mHandler) {
					@Override
					public void onChange(boolean selfChange) {
						notifyListenersDataSetChanged();
					}
				};
			}
			// Passing true also delivers changes at uris below the notification uri.
			mContentResolver.registerContentObserver(mNotificationUri, true, mNotificationObserver);
			mNotificationUriRegistered = true;
		}
	}

	private void unregisterNotificationUri() {
		if (mNotificationUriRegistered && (mContentResolver != null) && (mNotificationObserver != null)) {
			mContentResolver.unregisterContentObserver(mNotificationObserver);
			mNotificationUriRegistered = false;
		}
	}

	@Override
	public synchronized void destroy() {
		super.destroy();
		// Unregisters after the parent's destroy; the flag makes a second destroy a no-op for the
		// observer.
		unregisterNotificationUri();
	}

	/**
	 * Sets the parameters for the query.
	 *
	 * @return Returns true if any of the parameters for the query have been updated as a result of this call; false otherwise.
	 */
	public boolean setQueryParams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Bitwise | evaluates every setter, so all five parameters are stored even when an earlier
		// one already changed; || would skip the rest.
		return false
				| setUri(uri)
				| setProjection(projection)
				| setSelection(selection)
				| setSelectionArgs(selectionArgs)
				| setSortOrder(sortOrder);
	}

	public boolean setUri(Uri uri) {
		boolean isUpdated = false;
		// Null-safe inequality: null to a uri, a uri to null, or two unequal uris count as an
		// update.
		if (((uri == null) && (mUri != null))
				|| ((uri != null) && (mUri == null))
				|| ((uri != null) && !uri.equals(mUri))) {
			mUri = uri;
			isUpdated = true;
		}
		return isUpdated;
	}

	public Uri getUri() {
		return mUri;
	}

	public boolean setProjection(String[] projection) {
		boolean isUpdated = false;
		if (!Arrays.equals(projection, mProjection)) {
			// The caller's array is kept as is, while the getter returns a clone; selection args
			// follow the same pattern.
			mProjection = projection;
			isUpdated = true;
		}
		return isUpdated;
	}

	public String[] getProjection() {
		return (mProjection != null) ? mProjection.clone() : null;
	}

	public boolean setSelection(String selection) {
		boolean isUpdated = false;
		if (!StringUtils.equals(mSelection, selection)) {
			mSelection = selection;
			isUpdated = true;
		}
		return isUpdated;
	}

	public String getSelection() {
		return mSelection;
	}

	public boolean setSelectionArgs(String[] selectionArgs) {
		boolean isUpdated = false;
		if (!Arrays.equals(selectionArgs, mSelectionArgs)) {
			mSelectionArgs = selectionArgs;
			isUpdated = true;
		}
		return isUpdated;
	}

	public String[] getSelectionArgs() {
		return (mSelectionArgs != null) ? mSelectionArgs.clone() : null;
	}

	public boolean setSortOrder(String sortOrder) {
		boolean isUpdated = false;
		if (!StringUtils.equals(sortOrder, mSortOrder)) {
			mSortOrder = sortOrder;
			isUpdated = true;
		}
		return isUpdated;
	}

	public String getSortOrder() {
		return mSortOrder;
	}

	@Override
	public void loadData() {
		if (!isDestroyed()) {
			super.loadData();
			// The token is taken before scheduling, so the queued requery carries the value
			// current at this call.
			final int loadToken = getAndIncrementLoadToken();
			getExecutor().execute(new Runnable() {

				@Override
				public void run() {
					ContentResolverContentAdapter.this.doRequery(true, loadToken);
				}
			});
		}
	}

	@Override
	protected Cursor openCursor() {
		Cursor cursor;
		if ((mContentResolver != null) && (mUri != null)) {
			// A null resolver or uri makes this return null instead of querying, for example
			// before initContext.
			cursor = mContentResolver.query(mUri, mProjection, mSelection, mSelectionArgs, mSortOrder);
			if (cursor != null) {
				// The cursor is watched at the query uri, which can differ from the adapter's own
				// notification uri.
				cursor.setNotificationUri(mContentResolver, mUri);
			}
		} else {
			cursor = null;
		}
		return cursor;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {
		// Ignore all registerContentObserver calls.
	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {
		// Ignore all unregisterContentObserver calls.
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Ignore all registerDataSetObserver() calls; use the adapter's own listeners instead.
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Ignore all unregisterDataSetObserver() calls.
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri notifyUri) {
		// The resolver argument is ignored in favour of the one from initContext. Without that
		// resolver the new uri is stored but stays unregistered until initContext runs.
		if (!ObjectUtils.equals(notifyUri, mNotificationUri)) {
			// The old observer is dropped before the field changes, so it is never left watching
			// the previous uri.
			unregisterNotificationUri();
			mNotificationUri = notifyUri;
			registerNotificationUri();
		}
	}

	@Override
	public Uri getNotificationUri() {
		return mNotificationUri;
	}

	@SuppressWarnings("deprecation")
	@Override
	public ContentAdapter<T> createFilteredAdapter(boolean createForEdit) {
		final ContentResolverContentAdapter<T> newAdapter = instantiateNewContentAdapter();

		newAdapter.mUri = mUri;
		// Arrays are cloned so the two adapters can be changed independently.
		if (mProjection != null) {
			newAdapter.mProjection = mProjection.clone();
		}
		newAdapter.mSelection = mSelection;
		if (mSelectionArgs != null) {
			newAdapter.mSelectionArgs = mSelectionArgs.clone();
		}
		newAdapter.mSortOrder = mSortOrder;

		// Example: selection "a=?" with args {"1"} and a filter "b=?" with {"2"} give "(a=?) AND
		// (b=?)" with {"1","2"}, keeping args in placeholder order.
		if (mIsEditing || createForEdit) {
			final Pair<String, String[]> filteredSelection = createFilteredSelection();
			// An empty own selection takes the filter alone, and an empty filter leaves the copied
			// selection as is.
			if (StringUtils.isEmpty(newAdapter.mSelection)) {
				newAdapter.mSelection = filteredSelection.first;
			} else if (StringUtils.isNotEmpty(filteredSelection.first)) {
				newAdapter.mSelection = "(" + newAdapter.mSelection + ") AND (" + filteredSelection.first + ")";
			}
			if (ArrayUtils.isEmpty(newAdapter.mSelectionArgs)) {
				newAdapter.mSelectionArgs = filteredSelection.second;
			} else if (ArrayUtils.isNotEmpty(filteredSelection.second)) {
				newAdapter.mSelectionArgs = (String[]) ArrayUtils.addAll(newAdapter.mSelectionArgs, filteredSelection.second);
			}
		} else {
			// Without filtering, the copy carries over the single selected id instead.
			newAdapter.mSingleSelectedId = copyId(mSingleSelectedId);
		}

		// Set directly, so no observer is registered for the copy here.
		newAdapter.mNotificationUri = mNotificationUri;

		return newAdapter;
	}

	@Override
	public SlinkMediaSet createMediaSet() {
		return null;
	}
}
