/*
 * Content adapter whose rows are keyed by MultiColumnContentId values built from the configured id
 * columns, and which turns the current selection into a SQL selection plus arguments. In editing
 * mode it filters on every multi-selected id (an IN list for one column, an OR of AND groups for
 * several), negated when the selection is inverse; otherwise it filters on the single selected id,
 * if there is one. Changing the id columns rebuilds the stored selections from cursor rows, so the
 * ids keep the new key shape. After the superclass data, the parcel holds a version, the field
 * names, then the types.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Pair;

import com.bridatix.asp.common.util.IntVector;
import com.samsung.android.sdk.samsunglink.SlinkMediaSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class SingleMediaTypeContentAdapter extends ContentResolverContentAdapter<MultiColumnContentId> {
	public static final Parcelable.Creator<SingleMediaTypeContentAdapter> CREATOR = new Parcelable.Creator<SingleMediaTypeContentAdapter>() {
		@Override
		public final SingleMediaTypeContentAdapter createFromParcel(Parcel in) {
			return new SingleMediaTypeContentAdapter(in);
		}

		@Override
		public final SingleMediaTypeContentAdapter[] newArray(int size) {
			return new SingleMediaTypeContentAdapter[size];
		}
	};

	private static final int PARCEL_VERSION = 2;
	
	/**
	 * Total bound-parameter count above which values are written into the SQL as literals instead
	 * of ? placeholders.
	 */
	private static final int LIMIT_BOUND_PARAMS = 250;

	private int[] mIdTypes;
	private String[] mIdFieldNames;

	public SingleMediaTypeContentAdapter() {
		this("_id", Cursor.FIELD_TYPE_INTEGER);
	}

	public SingleMediaTypeContentAdapter(String idFieldName, int idType) {
		mIdFieldNames = new String[] { idFieldName };
		mIdTypes = new int[] { idType };
	}

	public SingleMediaTypeContentAdapter(String[] idFieldNames, int[] idTypes) {
		mIdFieldNames = idFieldNames.clone();
		mIdTypes = idTypes.clone();
	}

	public String[] getIdFieldNamesCopy() {
		return null != mIdFieldNames ? mIdFieldNames.clone() : null;
	}

	public int[] getIdTypesCopy() {
		return null != mIdTypes ? mIdTypes.clone() : null;
	}

	protected SingleMediaTypeContentAdapter(Parcel in) {
		super(in);
		int version = in.readInt();
		if ((version <= 0) || (version > PARCEL_VERSION)) {
			throw new BadParcelableException("Bad parcel version.");
		}
		// Version 1 stored a single field name followed by a single type.
		if (version < 2) {
			mIdFieldNames = new String[] { in.readString() };
			mIdTypes = new int[] { in.readInt() };
		} else {
			mIdFieldNames = in.createStringArray();
			mIdTypes = in.createIntArray();
		}
	}
	
	public boolean setIdFields(String[] idFieldNames, int[] idTypes) {
		boolean taint = false;
		// A difference in either names or types triggers the rebuild; when both match, nothing
		// changes and false is returned.
		if (!Arrays.equals(idFieldNames, mIdFieldNames) || !Arrays.equals(idTypes, mIdTypes)) {
			taint = true;
			
			mSingleSelectedId = new MultiColumnContentId(idFieldNames, idTypes);
			// if there is any index, update its selection
			if (mSingleSelectedIndex >= 0) {
				// If the row can no longer be reached, the index is reset to -1, and the new
				// single id keeps no values.
				if (moveToPosition(mSingleSelectedIndex)) {
					mSingleSelectedId.setValues(mCursor);
				} else {
					// the selected index is no longer valid
					mSingleSelectedIndex = -1;
				}
			}
			
			// multiselections
			if (isEditing()) {
				// Ids are rebuilt from the selected row indices, since the old ids lack values for
				// any new columns; rows that cannot be reached are dropped.
				IntVector indices = getMultiSelectedRowIndexVector();
				HashSet<MultiColumnContentId> newMultiSelections = new HashSet<MultiColumnContentId>(mMultiSelections.size());
				for (int i = 0; i < indices.size(); ++i) {
					if (moveToPosition(indices.elementAt(i))) {
						MultiColumnContentId id = new MultiColumnContentId(idFieldNames, idTypes);
						id.setValues(mCursor);
						newMultiSelections.add(id);
					}
				}
				mMultiSelections.clear();
				mMultiSelections.addAll(newMultiSelections);
			}
		
			// Assigned only after the rebuild; the caller's arrays are kept by reference.
			mIdFieldNames = idFieldNames;
			mIdTypes = idTypes;
		}
		return taint;
	}

	@Override
	public SlinkMediaSet createMediaSet() {
		return SlinkMediaSet.createExcludeSet(getUri(), getSelection(), getSelectionArgs(), null);
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeInt(PARCEL_VERSION);
		out.writeStringArray(mIdFieldNames);
		out.writeIntArray(mIdTypes);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	protected Pair<String, String[]> createFilteredSelection() {
		String sel = null;
		String[] selArgs = null;
		if (mIsEditing) {
			// Capacities are only size estimates for the buffers.
			StringBuffer selBuf = new StringBuffer(mMultiSelections.size() * 10 * mIdFieldNames.length);
			ArrayList<String> selArgsList = new ArrayList<String>(mMultiSelections.size() * mIdFieldNames.length);

			// too many bound parameters: inline the values into the selection instead
			boolean inlineValues = ((mMultiSelections.size() * mIdFieldNames.length) + (null == getSelectionArgs() ? 0 : getSelectionArgs().length) > LIMIT_BOUND_PARAMS);

			// Example with one column "_id", selections 3 and 5, bound values: "_id IN (?,?)" with
			// args {"3","5"}, or "_id NOT IN (?,?)" when inverse; the order follows HashSet
			// iteration.
			if ((mIdTypes.length == 1)) {
				selBuf.append(mIdFieldNames[0]);
				if (mIsInverseSelection) {
					selBuf.append(" NOT");
				}
				selBuf.append(" IN (");
				int i = 0;
				for (MultiColumnContentId mcid : mMultiSelections) {
					if (i++ > 0) {
						selBuf.append(',');
					}
					if (inlineValues) {
						if (mIdTypes[0] == Cursor.FIELD_TYPE_STRING) {
							String value = mcid.getMediaId().toString().replace("'", "''");
							selBuf.append('\'');
							selBuf.append(value);
							selBuf.append('\'');
						} else {
							selBuf.append(mcid.getMediaId());
						}
					} else {
						selBuf.append('?');
						selArgsList.add(mcid.getMediaId().toString());
					}
				}
				selBuf.append(')');
			} else {
				if (mIsInverseSelection) {
					selBuf.append("NOT ");
				}
				selBuf.append('(');
				// The extra outer parentheses are added only for more than one group, so a single
				// group reads "(a=? AND b=?)".
				if (mMultiSelections.size() > 1) {
					selBuf.append('(');
				}
				boolean first = true;
				for (MultiColumnContentId mcid : mMultiSelections) {
					// each id is its own parenthesized group, joined by OR
					if (!first) {
						selBuf.append(") OR (");
					}
					first = false;
					// Example with columns a and b and ids (1,x) and (2,y): "((a=? AND b=?) OR
					// (a=? AND b=?))" with args {"1","x","2","y"}.
					selBuf.append(mcid.getSqlFilterSelection(inlineValues));
					if (!inlineValues) {
						String[] tmpSelArgs = mcid.getSqlFilterSelectionArgs();
						if (tmpSelArgs != null) {
							for (int x = 0; x < tmpSelArgs.length; x++) {
								selArgsList.add(tmpSelArgs[x]);
							}
						}
					}
				}
				// With no multi-selections the group becomes "(0)", which matches no row, or "NOT
				// (0)", which matches every row.
				if (first) {
					selBuf.append('0');
				}
				if (mMultiSelections.size() > 1) {
					selBuf.append(')');
				}
				selBuf.append(')');
			}
			sel = selBuf.toString();
			// Yields null rather than an empty array when no placeholders were used.
			selArgs = (selArgsList.size() > 0) ? selArgsList.toArray(new String[selArgsList.size()]) : null;
		} else if (null != getSingleSelectedId()) {
			MultiColumnContentId mcid = getSingleSelectedId();
			// The single selection always uses placeholders, with one argument for each non-null
			// column.
			sel = mcid.getSqlFilterSelection(false);
			selArgs = mcid.getSqlFilterSelectionArgs();
		}
		return new Pair<String, String[]>(sel, selArgs);
	}

	@Override
	protected MultiColumnContentId copyId(MultiColumnContentId orig) {
		// A copy is returned, so the result does not share its value array with the original.
		return (orig == null ? null : new MultiColumnContentId(orig));
	}

	@Override
	protected ContentResolverContentAdapter<MultiColumnContentId> instantiateNewContentAdapter() {
		// The new adapter receives the same id column arrays by reference.
		return new SingleMediaTypeContentAdapter(mIdFieldNames, mIdTypes);
	}

	@Override
	public MultiColumnContentId instantiateId() {
		return new MultiColumnContentId(mIdFieldNames, mIdTypes);
	}
}
