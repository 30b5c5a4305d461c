/*
 * Extends the FilesInfoHandler summary so that, besides count and total size, the response lists
 * every matched file.
 */
package com.bridatix.asp.dws.handlers;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bridatix.asp.dws.MediaUrls;

public final class FileItemsInfoHandler extends FilesInfoHandler {
	
	@Override
	protected final JSONObject buildSummary(List<File> matches) throws JSONException {
		final JSONObject result = super.buildSummary(matches);
        final JSONArray itemsJsonAry = new JSONArray();
        for (File file : matches) {
            final JSONObject jsFile = new JSONObject();
            jsFile.put("fileName", file.getName());
            // lastModified is in milliseconds, so dividing by 1000 gives whole seconds; uri is the
            // download path from MediaUrls, not a Base64 directory id.
            jsFile.put("mtime", file.lastModified()/1000);
            jsFile.put("size", file.length());
            jsFile.put("uri", MediaUrls.toDownloadPath(file.getAbsolutePath()));
            itemsJsonAry.put(jsFile);
        }
        result.put("items", itemsJsonAry);

        return result;
	}
	
    
}
