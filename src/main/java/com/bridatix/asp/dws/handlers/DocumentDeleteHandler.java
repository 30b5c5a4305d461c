/*
 * Deletes document entries from the files table. It returns their bare file names, not full paths,
 * in the failure report. In exclude mode it turns the request into an explicit list of ids before
 * the base handler builds its delete query. Personal requests produce no delete spec, so nothing
 * is removed and the reply is "OK".
 */
package com.bridatix.asp.dws.handlers;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.MediaUris;

import java.util.ArrayList;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class DocumentDeleteHandler extends BaseDeleteHandler
{

	@Override
	protected Uri getContentUri()
	{
		return MediaUris.FILES_URI;
	}

	@Override
	protected String getDataColumn() {
		// Surviving rows are reported by their DATA path, which normalizePath() reduces to the
		// file name.
		return MediaColumns.DATA;
	}

	@Override
	protected String normalizePath(String path)
	{
		return FilenameUtils.getName(path);
	}
	
	@Override
	protected ArrayList<DeleteSpec> parseDeleteRequests(JSONObject documentJson) throws JSONException
	{
		ArrayList<DeleteSpec> list = null;
		// A true "isPersonal" leaves the list null, which the base handler treats as nothing to
		// delete.
		if (!documentJson.optBoolean("isPersonal"))
		{
			DeleteSpec include = new DeleteSpec();
			include.include = isIncluded(documentJson);
			include.idColumn = MediaStore.MediaColumns._ID;
			readItems(documentJson, include.ids);
			
			// Exclude mode queries the local device's Documents media table for every
			// source_media_id outside the excluded ids that also matches the search. Those values
			// then become the include list matched against _ID in the files table.
			if (!include.include) {
				applySearch(documentJson, include, MediaStore.MediaColumns.DISPLAY_NAME);
				//Add a filter on source_media_id and re-scan
	
				StringBuilder where = new StringBuilder(100);
				ArrayList<String> whereArgs = new ArrayList<String>(include.ids.size() + 2);
				if (StringUtils.isNotEmpty(include.searchText) && StringUtils.isNotEmpty(include.searchColumn)) {
					whereArgs.add(escapeLike(include.searchText));
					where.append(include.searchColumn);
					where.append(" LIKE '%' || ? || '%' ESCAPE '\\' AND ");
				}
				where.append("source_media_id").append(" NOT IN(");
				for (int lp = 0; lp < include.ids.size(); lp++) {
					whereArgs.add(include.ids.get(lp));
					if (lp > 0) {
						where.append(',');
					}
					where.append('?');
				}
				where.append(')');
				final String[] selectionArgs = whereArgs.toArray(new String[whereArgs.size()]);
				Uri uri = ASPMediaStore.Documents.Media.getContentUriForDevice(DeviceDataModel.getInstance().getLocalDevice().getId());
				ArrayList<String> ids = new ArrayList<String>();
				Cursor cursor = contentResolver.query(uri, new String[]{"source_media_id"}, where.toString(), selectionArgs, null);
				if (cursor != null) {
					try {
						while (cursor.moveToNext()) {
							if (!cursor.isNull(0)) {
								ids.add(cursor.getString(0));
							}
						}
					} finally {
						cursor.close();
					}
				}
				// An empty result returns an empty list instead of a spec. The base handler would
				// otherwise build an "IN ()" clause.
				if (ids.isEmpty()) {
					// nothing outside the excluded items is left to delete
					return new ArrayList<DeleteSpec>();
				}
				include.ids.clear();
				include.ids.addAll(ids);
				// The spec is switched to include mode with the search cleared, because the query
				// above already applied both filters. Switching to include also turns on the base
				// handler's check for undeleted rows.
				include.include = true;
				include.searchText = null;
				include.searchColumn = null;
			}
			list = new ArrayList<DeleteSpec>(1);
			list.add(include);
		}

		return list;
	}
}
