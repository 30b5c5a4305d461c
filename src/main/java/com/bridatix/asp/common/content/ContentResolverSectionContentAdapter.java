/*
 * Holds the five ContentResolver query parameters (uri, projection, selection, selection args,
 * sort order) for a section adapter, carries them through a Parcel, and runs the query when the
 * base class asks for a new cursor. Each setter reports whether its value actually changed, so a
 * caller can decide whether a reload is needed. initContext must have supplied the resolver before
 * loadCursor runs, because loadCursor uses it without a check. The parcel constructor and
 * writeToParcel handle the same fields in the same order, after the superclass data: uri string,
 * projection, selection, args, sort order.
 */
package com.bridatix.asp.common.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;

import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;

public abstract class ContentResolverSectionContentAdapter<T extends ContentId> extends BaseCursorWrappingSectionContentAdapter<T> {
	/**
	 * Content resolver reference.
	 * 
	 */
	protected ContentResolver mContentResolver = null;
	
	/**
	 * Our query params.
	 * 
	 */
	private Uri mUri;
	private String[] mProjection;
	private String mSelection;
	private String[] mSelectionArgs;
	private String mSortOrder;
		
	
	public ContentResolverSectionContentAdapter() {
	}
	
	public ContentResolverSectionContentAdapter(Parcel in) {
		super(in);
		String s = in.readString();
		// A null or empty string means no uri was written, since writeToParcel writes null for a
		// null mUri; the field then stays null.
		if (StringUtils.isNotEmpty(s)) {
			mUri = Uri.parse(s);
		}
		mProjection = in.createStringArray();
		mSelection = in.readString();
		mSelectionArgs = in.createStringArray();
		mSortOrder = in.readString();
	}

	@Override
	public void initContext(Context context) {
		super.initContext(context);
		if (null != context) {
			mContentResolver = context.getContentResolver();
		}
	}
	
	/**
	 * Every setter runs even after an earlier one reports a change, because |= does not
	 * short-circuit; the result is true if any of the five changed.
	 */
	public boolean setQueryParams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean taint = false;	
		
		taint |= setUri(uri);
		taint |= setProjection(projection);
		taint |= setSelection(selection);
		taint |= setSelectionArgs(selectionArgs);
		taint |= setSortOrder(sortOrder);
		
		return taint;
	}

	public boolean setUri(Uri uri) {
		boolean taint = false;
		// The null cases are handled by hand so that equals is never called on a null uri; two
		// nulls leave taint false.
		if ((null == uri && null != mUri) ||
				(null != uri && null == mUri) ||
				(null != uri && !uri.equals(mUri))) {
			taint = true;
			mUri = uri;
		}
		return taint;
	}
	
	public Uri getUri() {
		return mUri;
	}

	public boolean setProjection(String[] projection) {
		boolean taint = false;
		// Arrays.equals compares element by element and treats two nulls as equal; the caller's
		// array reference is stored as is.
		if (!Arrays.equals(projection, mProjection)) {
			taint = true;
			mProjection = projection;
		}
		return taint;
	}
	
	public String[] getProjection() {
		// Hands out a copy so callers cannot alter the stored projection through the returned
		// array.
		return null != mProjection ? mProjection.clone() : null;
	}
	
	public boolean setSelection(String selection) {
		boolean taint = false;
		if (!StringUtils.equals(mSelection, selection)) {
			taint = true;
			mSelection = selection;
		}
		return taint;
	}
	
	public String getSelection() {
		return mSelection;
	}

	public boolean setSelectionArgs(String[] selectionArgs) {
		boolean taint = false;
		if (!Arrays.equals(selectionArgs, mSelectionArgs)) {
			taint = true;
			mSelectionArgs = selectionArgs;
		}
		return taint;
	}
	
	public String[] getSelectionArgs() {
		return null != mSelectionArgs ? mSelectionArgs.clone() : null;
	}

	public boolean setSortOrder(String sortOrder) {
		boolean taint = false;
		if (!StringUtils.equals(sortOrder, mSortOrder)) {
			taint = true;
			mSortOrder = sortOrder;
		}
		return taint;
	}
	
	public String getSortOrder() {
		return mSortOrder;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		out.writeString(null != mUri ? mUri.toString() : null);
		out.writeStringArray(mProjection);
		out.writeString(mSelection);
		out.writeStringArray(mSelectionArgs);
		out.writeString(mSortOrder);
	}
	
	@Override
	protected Cursor loadCursor(Cursor oldCursor) {
		// mContentResolver is set only by initContext with a non-null context; oldCursor plays no
		// part in the new query.
		Cursor newCursor = mContentResolver.query(
				mUri,
				mProjection,
				mSelection,
				mSelectionArgs,
				mSortOrder);
		return newCursor;
	}
}
