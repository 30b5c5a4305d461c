/*
 * Serves device icons as a readable pipe instead of as table rows; the URI, table, MIME and
 * projection methods all throw UnsupportedOperationException. openFile looks up the device, reads
 * the size, theme and state query parameters from the request URI, and picks the icon bytes. Web
 * storage devices get an in-memory PNG made from a bitmap, and other devices get a raw resource
 * stream. A background thread copies those bytes into the pipe's write end while the read end is
 * returned to the caller. The single instance comes from getInstance.
 */
package com.bridatix.asp.datamodel;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.ui.DeviceHelper;
import com.bridatix.asp.ui.StorageTypeHelper;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkMediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceIconTable extends BaseDataModel {
	private final static Logger logger = LoggerFactory.getLogger(DeviceIconTable.class);

	private static final class InstanceHolder {
		private static DeviceIconTable instance = new DeviceIconTable();
	}

	public static DeviceIconTable getInstance() {
		return InstanceHolder.instance;
	}

	private DeviceIconTable() {
	}

	@Override
	public Uri entryUri(final long id) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri getContentUri() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri deviceUri(final long deviceId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getQueryTable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getWriteTable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean usesJoin() {
		return true;
	}

	@Override
	public String getEntryMimeType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getMimeType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public String[] getProjection(final QueryContext queryContext) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ParcelFileDescriptor openFile(final QueryContext queryContext, final long deviceId) throws FileNotFoundException, InterruptedException {
		final Context context = queryContext.provider.getContext();
		// The id is narrowed to int before the lookup, and an unknown device is reported as
		// FileNotFoundException.
		final Device device = DeviceDataModel.getInstance().getDeviceById((int) deviceId);
		if (device == null) {
			throw new FileNotFoundException("Invalid device id " + deviceId);
		}

		// The size parameter is only validated; an invalid value throws, but the icon is not scaled by it.
		SlinkMediaStore.Device.IconSize.valueOf(queryContext.uri.getQueryParameter("size"));
		// Enum valueOf throws if the theme parameter is absent or does not name a constant.
		final SlinkMediaStore.Device.IconTheme theme = SlinkMediaStore.Device.IconTheme.valueOf(queryContext.uri.getQueryParameter("theme"));
		final List<String> stateStrings = queryContext.uri.getQueryParameters("state");
		// Each state parameter must parse as an int, or NumberFormatException is thrown. With no
		// state parameters the set stays empty.
		final Set<Integer> state = new HashSet<Integer>();
		for (String s : stateStrings) {
			state.add(Integer.parseInt(s));
		}

		final InputStream in;

		if (device.getTransportType() == SlinkDeviceTransportType.WEB_STORAGE) {
			final StorageTypeHelper.ImgType imgType;
			// Only LIGHT and DARK map to an image type, and any other theme throws.
			switch (theme) {
				case LIGHT: {
					imgType = StorageTypeHelper.ImgType.ICON_SMALL_WHITE_THEME;
					break;
				}
				case DARK: {
					imgType = StorageTypeHelper.ImgType.ICON_SMALL_BLACK_THEME;
					break;
				}
				default:
					throw new IllegalArgumentException("Unrecognized theme " + theme);
			}

			// Web storage icons come from StorageTypeHelper instead of the raw resources.
			final boolean mustBeConnected = false;
			final Bitmap bitmap = StorageTypeHelper.getInstance(context).getWebStorageIcon(context.getCacheDir(), imgType, device.getWebStorageType(), mustBeConnected);
			if (bitmap == null) {
				throw new FileNotFoundException("Web storage icon not found for " + device.getName());
			}

			// The whole image is encoded into memory before the pipe is created.
			final ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100 /* higher quality == bigger file */, baos);
			in = new ByteArrayInputStream(baos.toByteArray());

		} else {
			// For other transports the resource id depends on the device, the theme and the state
			// set.
			final int resId = DeviceHelper.getDeviceIconForTheme(device, theme, state);
			in = context.getResources().openRawResource(resId);
		}

		final ParcelFileDescriptor[] pipe;
		// If the pipe cannot be created, the already-opened input is closed and the failure is
		// reported as FileNotFoundException.
		try {
			pipe = ParcelFileDescriptor.createPipe();
		} catch (IOException e) {
			logger.warn("Trouble creating pipe for device icon", e);
			IOUtils.closeQuietly(in);
			throw new FileNotFoundException(e.getMessage());
		}
		// Closing this stream closes the write descriptor, which gives the reader end-of-stream.
		final OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);
		// The copy runs on its own thread because a pipe holds a limited amount of data. Writing
		// everything before returning the read end could block with no reader.
		new Thread() {
			@Override
			public void run() {
				try {
					IOUtils.copy(in, out);
				} catch (IOException e) {
					logger.warn("Trouble piping device icon", e);
				} finally {
					// Both streams are closed in finally, so the reader reaches end-of-stream even
					// after a copy error.
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}
		}.start();
		return pipe[0];
	}
}
