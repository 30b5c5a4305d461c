/*
 * Points the inherited delete handling at external video MediaStore rows. After the base class
 * deletes a video file, it also removes subtitle companions named after that file.
 */
package com.bridatix.asp.dws.handlers;

import android.net.Uri;
import android.provider.MediaStore;

import com.sec.pcw.util.Common;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public final class VideoQueryHandler extends BaseDeleteHandler {

	@Override
	protected final Uri getContentUri() {
		return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
	}

	@Override
	protected final String getDataColumn() {
		return MediaStore.Video.VideoColumns.DISPLAY_NAME;
	}

	@Override
	protected final void deleteFile(final String fsPath) {
		super.deleteFile(fsPath);

		// The base name is cut at the last dot in the path; for example /v/movie.mp4 becomes
		// /v/movie.
		int extPosition = fsPath.lastIndexOf('.');
		String fsPathNoExt;
		if (extPosition >= 0) {
			fsPathNoExt = fsPath.substring(0, extPosition);
		} else {
			fsPathNoExt = fsPath;
		}

		// delete any companion files that share the base name of the deleted file.
		for (int ixtn = 0; ixtn < Common.subtitleExtensions.length; ++ixtn) {
			final File subtitleFile = new File(fsPathNoExt + Common.subtitleExtensions[ixtn]);
			if (subtitleFile.exists()) {
				subtitleFile.delete();
			}
			// subtitleIndexSuffixes is indexed alongside subtitleExtensions, and an empty entry
			// means that extension has no index file. Delete results are not checked.
			if (StringUtils.isNotEmpty(Common.subtitleIndexSuffixes[ixtn])) {
				final File indexFile = new File(fsPathNoExt + Common.subtitleIndexSuffixes[ixtn]);
				if (indexFile.exists()) {
					indexFile.delete();
				}
			}
		}
	}

}
