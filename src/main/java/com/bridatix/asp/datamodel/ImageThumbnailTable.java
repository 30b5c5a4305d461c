/*
 * Read-only image thumbnail model over the IMAGES table. It supplies a fixed thumbnail column
 * list, SlinkMediaStore thumbnail MIME types and media type 1, and returns null as its write
 * table.
 */
package com.bridatix.asp.datamodel;

import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

public final class ImageThumbnailTable extends AbstractImageProvider {
	private static final class InstanceHolder {
		private static ImageThumbnailTable instance = new ImageThumbnailTable();
	}
	
	public static ImageThumbnailTable getInstance() {
		return InstanceHolder.instance;
	}
	
	/**
	 * Columns returned for thumbnail queries: file and thumbnail paths, thumbnail size, source
	 * ids, URIs, orientation, device and transport data, and the full image size.
	 */
	private static final String[] projection = new String[] {
			"_id",
			"_data",
			"thumb_data",
			"thumb_width",
			"thumb_height",
			"media_type",
			"source_media_id",
			"full_uri",
			"thumbnail_uri",
			"_display_name",
			"orientation",
			"device_id",
			"transport_type",
			"width",
			"height",
	};

	/**
	 * Prevents instantiation of this class from outside.
	 */
	private ImageThumbnailTable() {
		super();
	}

	/** {@inheritDoc} */
	@Override
	protected String[] getProjection() {
		return projection;
	}

	/** {@inheritDoc} */
	@Override
	public String getQueryTable() {
		return "IMAGES";
	}

	/** {@inheritDoc} */
	@Override
	public String getWriteTable() {
		return null;
	}

	@Override
	public String getEntryMimeType() {
		return SlinkMediaStore.Images.Thumbnails.ENTRY_CONTENT_TYPE;
	}

	@Override
	public String getMimeType() {
		return SlinkMediaStore.Images.Thumbnails.CONTENT_TYPE;
	}
	
	@Override
	protected int getMediaType() {
		// image media type
		return 1;
	}
}
