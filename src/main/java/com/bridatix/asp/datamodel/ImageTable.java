/*
 * Image media model reached through one shared instance; it reads from IMAGES, writes to FILES and
 * uses media type 1. Its main logic is findBurstDupId, which derives a shared burst id from an
 * image's group_id.
 */
package com.bridatix.asp.datamodel;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.bridatix.asp.common.datamodel.ASPMediaStore;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageTable extends ImageTable2 {
	private static final class InstanceHolder {
		private static ImageTable instance = new ImageTable();
	}
	
	private static Logger LOGGER = LoggerFactory.getLogger(ImageTable.class);
	
	public static ImageTable getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Prevents instantiation of this class from outside.
	 */
	protected ImageTable() {
		super();
	}

	@Override
	public Uri entryUri(final long id) {
		return buildEntryUri(id, "image");
	}
	
	@Override
	public Uri deviceUri(final long deviceId) {
		return buildDeviceUri(deviceId, "image");
	}
	
	@Override
	public Uri getContentUri() {
		return ASPMediaStore.Images.Media.CONTENT_URI;
	}
	
	@Override
	protected String getTableName() {
		return "IMAGES";
	}

	@Override
	public String getWriteTable() {
		return "FILES";
	}

	@Override
	public String getEntryMimeType() {
		return ASPMediaStore.Images.Media.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return ASPMediaStore.Images.Media.CONTENT_TYPE;
	}
	
	@Override
	protected int getMediaType() {
		// image media type
		return 1;
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}
	
	@Override
	protected long findBurstDupId(QueryContext qc, ContentValues cv, long groupDupId, boolean forInsert) {
        String groupId = null;
        long burstDupId = groupDupId;
        
        // The group id comes from the incoming values. Only for updates that lack it is it read
        // from the IMAGES row whose _id equals groupDupId.
        if (cv.containsKey("group_id")) {
            groupId = cv.getAsString("group_id");
        }
        else if (!forInsert) {
            Cursor cursor = qc.database.query("IMAGES", new String[] { "group_id" }, "_id=?",
                    new String[] { Long.toString(groupDupId) }, null, null, null);
            
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    groupId = cursor.getString(0);
                }
                cursor.close();
            }
        }
        
        // A missing, empty or "0" group id means no burst and gives 0. Otherwise the burst_id of
        // the first IMAGES row with that group id is taken, and groupDupId is kept when no such
        // row has one.
        if (!StringUtils.isEmpty(groupId) && !("0".equals(groupId))) {
            // The burst id of the first entry with the same group id is used as burstDupId
            Cursor cursor0 = qc.database.query("IMAGES", new String[] { "burst_id" }, "burst_id IS NOT NULL AND group_id=?",
                    new String[] { groupId }, null, null, null);
            
            // The query has no ORDER BY, so the first row is whichever one SQLite returns first.
            // Example: for group_id "7" with rows holding burst_id 12, the result is 12; with no
            // such rows, it is groupDupId.
            if (cursor0 != null) {
                if (cursor0.moveToFirst()) {
                    burstDupId = cursor0.getLong(0);
                }
                cursor0.close();
            }
        }
        else {
            burstDupId = 0;
        }
        return burstDupId;
	}
}
