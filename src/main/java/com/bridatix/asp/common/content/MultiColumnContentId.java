/*
 * Identifies one row by the values of one or more id columns, each typed as integer or string,
 * kept in three parallel arrays of field names, types and values. Values are filled from a cursor
 * row by setValues or set directly through setMediaId, and the id can render itself as a SQL WHERE
 * fragment, either with inline literals or with ? placeholders plus a matching argument array. The
 * parcel format (version 4) writes the types, the field names, then for each column a presence
 * byte followed by the value; single-column version 3 parcels are still readable.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

import com.bridatix.asp.common.util.CursorUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class MultiColumnContentId implements ContentId {
	public static final Parcelable.Creator<MultiColumnContentId> CREATOR = new Parcelable.Creator<MultiColumnContentId>() {
		@Override
		public final MultiColumnContentId createFromParcel(Parcel in) {
			return new MultiColumnContentId(in);
		}

		@Override
		public final MultiColumnContentId[] newArray(int size) {
			return new MultiColumnContentId[size];
		}
	};

	/**
	 * Version written by writeToParcel; the parcel constructor accepts 3 and 4.
	 */
	private static final int PARCEL_VERSION = 4;

	private final String[] mIdFields;
	private final int[] mIdTypes;
	private final Object[] mIdValues;

	public MultiColumnContentId() {
		// Default key is a single integer column named "_id".
		this("_id", Cursor.FIELD_TYPE_INTEGER);
	}

	public MultiColumnContentId(String idField, int idType) {
		mIdTypes = new int[1];
		mIdFields = new String[1];
		mIdValues = new Object[1];

		mIdTypes[0] = idType;
		mIdFields[0] = idField;
	}

	public MultiColumnContentId(String[] idFields, int[] idTypes) {
		// Rejecting empty or mismatched arrays keeps all three parallel arrays the same nonzero
		// length, which every loop in this class relies on.
		if ((idFields.length == 0) || (idTypes.length == 0) || (idFields.length != idTypes.length)) {
			throw new IllegalArgumentException("Invalid length for array(s).");
		}
		mIdFields = idFields.clone();
		mIdTypes = idTypes.clone();
		mIdValues = new Object[mIdFields.length];
	}

	public MultiColumnContentId(MultiColumnContentId orig) {
		mIdValues = orig.mIdValues.clone();
		mIdFields = orig.mIdFields.clone();
		mIdTypes = orig.mIdTypes.clone();
	}

	protected MultiColumnContentId(Parcel in) throws BadParcelableException {
		int version = in.readInt();
		if ((version < 3) || (version > PARCEL_VERSION)) {
			throw new BadParcelableException(getClass().getName() + ": Invalid parcel version:" + version);
		}
		// Version 3 holds exactly one type and then one field name, with no array lengths.
		if (version < 4) {
			mIdFields = new String[1];
			mIdTypes = new int[1];
			mIdValues = new Object[1];
			mIdTypes[0] = in.readInt();
			mIdFields[0] = in.readString();
		} else {
			mIdTypes = in.createIntArray();
			mIdFields = in.createStringArray();
			mIdValues = new Object[mIdTypes.length];
		}

		for (int i = 0; i < mIdTypes.length; i++) {
			// A zero byte marks a null value; for a column whose type is neither integer nor
			// string, nothing further is read and the value stays null.
			boolean hasValue = (in.readByte() != 0);
			if (hasValue) {
				switch (mIdTypes[i]) {
					case Cursor.FIELD_TYPE_INTEGER:
						mIdValues[i] = in.readLong();
						break;

					case Cursor.FIELD_TYPE_STRING:
						mIdValues[i] = in.readString();
						break;
				}
			} else {
				mIdValues[i] = null;
			}
		}
	}

	@Override
	public void setValues(Cursor cursor) {
		for (int i = 0; i < mIdTypes.length; i++) {
			// Columns of any other type are skipped and keep their current value.
			switch (mIdTypes[i]) {
				case Cursor.FIELD_TYPE_INTEGER:
					mIdValues[i] = CursorUtils.getLong(cursor, mIdFields[i]);
					break;
	
				case Cursor.FIELD_TYPE_STRING:
					mIdValues[i] = CursorUtils.getString(cursor, mIdFields[i]);
					break;
			}
		}
	}

	public Object getMediaId() {
		return mIdValues[0];
	}

	public Object getMediaId(int index) {
		return mIdValues[index];
	}

	public String getIdFieldName() {
		return mIdFields[0];
	}

	public String getIdFieldName(int index) {
		return mIdFields[index];
	}

	@Override
	public boolean equals(Object obj) {
		boolean eq = false;

		if (obj != null) {
			if (this == obj) {
				eq = true;
			} else if ((obj.getClass() == getClass())) {
				MultiColumnContentId other = (MultiColumnContentId) obj;
				// Compares values and field names but not types; hashCode uses only the values, so
				// equal objects still get equal hash codes.
				if ((Arrays.equals(other.mIdValues, mIdValues)) && (Arrays.equals(other.mIdFields, mIdFields))) {
					eq = true;
				}
			}
		}

		return eq;
	}

	@Override
	public boolean equalsCursorValues(Cursor cursor) {
		boolean eq = false;
		// Returns false at the first column whose cursor value differs; ObjectUtils.equals treats
		// two nulls as equal.
		for (int i = 0; i < mIdTypes.length; i++) {
			Object value = null;
			if (mIdTypes[i] == Cursor.FIELD_TYPE_INTEGER) {
				value = CursorUtils.getLong(cursor, mIdFields[i]);
			} else if (mIdTypes[i] == Cursor.FIELD_TYPE_STRING) {
				value = CursorUtils.getString(cursor, mIdFields[i]);
			}
			if (!ObjectUtils.equals(mIdValues[i], value)) {
				return eq;
			}
		}
		eq = true;
		return eq;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hcb = new HashCodeBuilder();
		for (int i = 0; i < mIdValues.length; i++) {
			hcb.append(mIdValues[i]);
		}
		return hcb.build();
	}

	public String getSqlFilterSelection(boolean inlineValues) {
		// Example: fields {a, b} with values {7, null} give "a=7 AND b IS NULL" when inlining, or
		// "a=? AND b IS NULL" with args {"7"} otherwise.
		StringBuilder sb = new StringBuilder(mIdFields.length * 5);
		for (int x = 0; x < mIdFields.length; x++) {
			if (x > 0) {
				sb.append(" AND ");
			}
			sb.append(mIdFields[x]);
			if (mIdValues[x] == null) {
				sb.append(" IS NULL");
			} else {
				if (inlineValues) {
					sb.append('=');
					if (mIdTypes[x] == Cursor.FIELD_TYPE_STRING) {
						// Doubling single quotes keeps the literal intact, so it's becomes
						// 'it''s'.
						String value = mIdValues[x].toString().replace("'", "''");
						sb.append('\'');
						sb.append(value);
						sb.append('\'');
					} else {
						sb.append(mIdValues[x]);
					}
				} else {
					sb.append("=?");
				}
			}
		}
		return sb.toString();
	}

	public String[] getSqlFilterSelectionArgs() {
		ArrayList<String> selArgs = new ArrayList<String>(mIdFields.length);
		for (int x = 0; x < mIdFields.length; x++) {
			// Null values are skipped because the selection uses IS NULL for them, which keeps the
			// args aligned with the ? placeholders in order.
			if (mIdValues[x] != null) {
				selArgs.add(mIdValues[x].toString());
			}
		}
		// Returns null rather than an empty array when every value is null.
		return selArgs.size() == 0 ? null : selArgs.toArray(new String[selArgs.size()]);
	}

	private void writeToParcel(Parcel out) {
		out.writeInt(PARCEL_VERSION);

		out.writeIntArray(mIdTypes);
		out.writeStringArray(mIdFields);

		for (int i = 0; i < mIdTypes.length; i++) {
			out.writeByte((byte) (mIdValues[i] == null ? 0 : 1));
			if (mIdValues[i] != null) {
				switch (mIdTypes[i]) {
					case Cursor.FIELD_TYPE_INTEGER:
						// The cast relies on integer values being held as Long; the parcel
						// constructor reads them back with readLong.
						out.writeLong((Long) mIdValues[i]);
						break;

					case Cursor.FIELD_TYPE_STRING:
						out.writeString((String) mIdValues[i]);
						break;
				}
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		writeToParcel(out);
	}

	public void setMediaId(Long mediaId) {
		setMediaId(mediaId, 0);
	}

	public void setMediaId(Long mediaId, int index) {
		// Checking the column type keeps each stored value's class matching what writeToParcel
		// casts it to.
		if (mIdTypes[index] != Cursor.FIELD_TYPE_INTEGER) {
			throw new IllegalArgumentException("Id type is not FIELD_TYPE_INTEGER.");
		}
		mIdValues[index] = mediaId;
	}

	public void setMediaId(String mediaId) {
		setMediaId(mediaId, 0);
	}

	public void setMediaId(String mediaId, int index) {
		if (mIdTypes[index] != Cursor.FIELD_TYPE_STRING) {
			throw new IllegalArgumentException("Id type is not FIELD_TYPE_STRING.");
		}
		mIdValues[index] = mediaId;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getClass().getSimpleName()).append(": ");
		for (int x = 0; x < mIdTypes.length; x++) {
			if (x > 0) {
				sb.append(',');
			}
			// Example output: "MultiColumnContentId: _id=5".
			sb.append(mIdFields[x]).append('=').append(mIdValues[x]);
		}
		return sb.toString();
	}
}
