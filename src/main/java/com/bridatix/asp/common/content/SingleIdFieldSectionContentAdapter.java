/*
 * Section adapter that queries a content resolver and keys each section by a single id column of a
 * given name and type. Its parcel data is the superclass data followed by the field name and type,
 * read back in that same order.
 */
package com.bridatix.asp.common.content;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class SingleIdFieldSectionContentAdapter extends ContentResolverSectionContentAdapter<MultiColumnContentId> {
	public static final Parcelable.Creator<SingleIdFieldSectionContentAdapter> CREATOR = new Parcelable.Creator<SingleIdFieldSectionContentAdapter>() {
		@Override
		public final SingleIdFieldSectionContentAdapter createFromParcel(Parcel in) {
			return new SingleIdFieldSectionContentAdapter(in);
		}

		@Override
		public final SingleIdFieldSectionContentAdapter[] newArray(int size) {
			return new SingleIdFieldSectionContentAdapter[size];
		}
	};

	/**
	 * Both constructors overwrite these initial values, one from its arguments and the other from
	 * the parcel.
	 */
	private String mIdField = "_id";
	private int mIdType = Cursor.FIELD_TYPE_INTEGER;

	public SingleIdFieldSectionContentAdapter(String idField, int idType) {
		mIdField = idField;
		mIdType = idType;
	}

	protected SingleIdFieldSectionContentAdapter(Parcel in) {
		super(in);
		mIdField = in.readString();
		mIdType = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(mIdField);
		out.writeInt(mIdType);
	}

	public String getIdField() {
		return mIdField;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	protected MultiColumnContentId instantiateSectionId() {
		// Each new section id uses this adapter's column and type and starts with no value.
		return new MultiColumnContentId(mIdField, mIdType);
	}

	@Override
	protected MultiColumnContentId copySectionId(MultiColumnContentId orig) {
		return new MultiColumnContentId(orig);
	}
}
