package com.sec.pcw.service.media;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Files;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.datamodel.ASPMediaStore;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.dws.MediaUrls;
import com.sec.pcw.util.Common;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.LanguageUtil;
import com.sec.pcw.util.LikePatternEscaper;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseSparseArrays")
final public class DocumentList {
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
    
    private final ContentResolver resolver;
    /**
     * Row count of the last query that returned rows; buildPage writes it and toJsonPage reads it,
     * so it is only updated when the cursor has at least one row.
     */
    private int totalCount = 0;
    /**
     * Final and set to false in the constructor, so every page reports mediaScan as false.
     */
    private final boolean mediaScan;

    public DocumentList() {
    	this.resolver = ServiceRegistry.getService(ASPApplication.class).getContentResolver();
    	this.mediaScan = false;
    }

    /**
     * startNumber is a source_media_id, not a position, and the sign of desiredCount picks the
     * paging direction (see buildPage); a null subString lists every document.
     */
    public final String getDocumentList (int startNumber, int desiredCount, int sortBy, String subString) {
    	Cursor cursor = null;
    	final StringBuilder selection = new StringBuilder();
    	final List<String> selectionArgs = new ArrayList<String>();
    	
    	try {
    		final String sortOrder = Common.videoSortOrder(sortBy);

    		Uri uri = ASPMediaStore.Documents.Media.getContentUriForDevice(DeviceDataModel.getInstance().getLocalDevice().getId());

			if (subString == null) {
				cursor = resolver.query(uri, null, null, null, sortOrder);
			} else {
				// Each escaped value becomes its own DISPLAY_NAME LIKE term, joined with OR and
				// bound as an argument wrapped in %, so a name matches if it contains any value.
				// The ESCAPE clause makes a single backslash the escape character.
				String[] q = (new LikePatternEscaper(subString, false)).getEscapedValues();
				for (int i=0; i<q.length; i++) {
					if (i > 0) selection.append(" OR ");
					selection.append(Audio.Media.DISPLAY_NAME).append(" LIKE ? ESCAPE '\\'");
					selectionArgs.add("%"+q[i]+"%");
				}
				cursor = resolver.query(uri, null, selection.toString(),
				        selectionArgs.toArray(new String[selectionArgs.size()]), sortOrder);
			}

    		// The page string is fully built before the finally block closes the cursor.
    		return  buildPage(cursor, startNumber, desiredCount, sortOrder);
    	} finally {
    		if (cursor != null)
    			cursor.close();
    	}
    }

    private String buildPage(Cursor  cursor, int startNumber, int desiredCountparameter, String sortOrder) {
    	JSONArray files = new JSONArray();
        boolean isFirstPage = true;
        boolean isLastPage = true;
        int startPos=0;
        int endPos=0;
        int desiredCount = desiredCountparameter;
        int idx;        
        
        // A null or empty cursor skips all paging and yields an empty files array with both flags
        // true.
        if ((cursor != null) && (cursor.moveToFirst())) {
            this.totalCount = cursor.getCount();
            // positions holds cursor row positions in the order LanguageUtil gives for sortOrder;
            // every index below refers to this list, not to raw cursor positions.
            ArrayList<Integer> positions = LanguageUtil.sortCursorPositions(cursor, sortOrder);
        	ListIterator<Integer> lit = positions.listIterator(0);
			
			// get id index location in list
			idx = -1;
			while(lit.hasNext()) {
				Integer value = lit.next();
				cursor.moveToPosition(value);
				final int sourceMediaId = cursor.getInt(cursor.getColumnIndex("source_media_id"));
				if (sourceMediaId == startNumber) {
					// nextIndex() already points one past the matched element, so subtracting one
					// gives its index in positions; idx stays -1 when no row has that id.
					idx = lit.nextIndex() - 1;
					break;
				}
				cursor.moveToNext();
			}
			
			// compute page range: forward after the id, or backward up to it for a negative count
			if (desiredCount > 0) {
				if (idx >= 0) {
					startPos = idx + 1;
					if (startPos + desiredCount < totalCount) {
						endPos = startPos + desiredCount;
					} else {
						endPos = totalCount;
					}
				} else {
					startPos = 0;
					if (desiredCount < totalCount) {
						endPos = desiredCount;
					} else {
						endPos = totalCount;
					}
				}
			} else {
				if (idx >= 0) {
					endPos = idx;
					if (idx + desiredCount > 0)
						startPos = idx + desiredCount;
					else
						startPos = 0;
				} else {
					startPos = 0;
					if (Math.abs(desiredCount) < totalCount) {
						endPos = Math.abs(desiredCount);
					} else {
						endPos = totalCount;
					}
				}
			}
			
			// i is the position within the sorted list and is written out as each item's index
			// field.
			int i = startPos;
			lit = positions.listIterator(startPos);
			while(i < endPos) {
				Integer value = lit.next();
				cursor.moveToPosition(value);
				files.put(toDocumentJson(cursor, i));
				cursor.moveToNext();
				i++;
			}

            // Both flags are judged on the slice bounds, so a slice in the middle of the list
            // reports neither first nor last.
            if (startPos != 0) { // still not getting first page
                isFirstPage = false;
            }
            if (endPos != this.totalCount) { // still not getting last page
                isLastPage = false;
            }
        }

        return toJsonPage(files, isFirstPage, isLastPage);
    }
    
    private static JSONObject toDocumentJson(Cursor cursor, final int index) {
		JSONObject json = new JSONObject();
		
		try {            
            json.put("index", index);
            // This is the same source_media_id that getDocumentList takes as startNumber, so a
            // client can pass the last id back to fetch the following page.
            json.put("id", cursor.getInt(cursor.getColumnIndex("source_media_id")));
            json.put("uri", MediaUrls.toDownloadPath(cursor.getString(cursor.getColumnIndex(Files.FileColumns.DATA))));
            json.put("modified", cursor.getLong(cursor.getColumnIndex(Files.FileColumns.DATE_MODIFIED)));
            json.put("createdDate", cursor.getLong(cursor.getColumnIndex(Files.FileColumns.DATE_ADDED)));
            json.put("name", cursor.getString(cursor.getColumnIndex(Files.FileColumns.DISPLAY_NAME)));
            json.put("fileSize", cursor.getLong(cursor.getColumnIndex(Files.FileColumns.SIZE)));
            json.put("mimeType", cursor.getString(cursor.getColumnIndex(Files.FileColumns.MIME_TYPE)));
		} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetDocumentListById", "::buildDocument:"+e.getMessage());
			}
		}

		return json;
    }
    
    private String toJsonPage(JSONArray files, boolean isFirstpage, boolean isLastpage) {
    	JSONObject json = new JSONObject();
    	
    	try {
	    	json.put("files", files);
	    	json.put("totalCount", this.totalCount);
	    	json.put("isFirstpage", isFirstpage);
	    	json.put("isLastpage", isLastpage);
	    	json.put("mediaScan", this.mediaScan);
	    	// Common.putMediaRevisions adds further fields to the same object before it is
	    	// serialised.
	    	Common.putMediaRevisions(json);
    	} catch (JSONException e) {
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose("mfl_APIGetDocumentListById", "::toJSONStringGetDocumentList:"+e.getMessage());
			}
    	}
    	
    	return json.toString();
    }
    
}
