/*
 * Provides thumbnail descriptors from a cache, a direct remote download or a streaming pipe;
 * subclasses supply only the remote stream, through fetchStream. loadDescriptor tries the cache
 * when asked. It then either downloads into the cache and opens the cached file (home), or opens a
 * provider pipe whose writer is writeDataToPipe. For the pipe, openPipe blocks on a lock-guarded
 * state until the writer reports data, end of stream or an error.
 */
package com.bridatix.asp.media.thumbnail;

import android.content.ContentProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.common.media.thumbnails.ImageInfo;
import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.media.ThumbnailCache;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ThumbnailGetter extends ThumbnailGetter2 implements ContentProvider.PipeDataWriter {

	private static final Logger log = LoggerFactory.getLogger(ThumbnailGetter.class);

	/**
	 * These values mirror PipeWriterBase but guard this class's own lock and condition.
	 */
	private static final int STATE_OBTAINED = 0;
	private static final int STATE_FLOWING = 1;
	private static final int STATE_ERROR = 2;

	private final ThumbnailCache cache;

	private final Condition stateChanged;

	private final ReentrantLock lock;

	private int state;

	public ThumbnailGetter(ImageInfo info, ThumbnailCache cache) {
		super(info);
		this.cache = cache;
		state = STATE_OBTAINED;
		lock = new ReentrantLock();
		stateChanged = lock.newCondition();
	}

	@Override
	public void writeDataToPipe(ParcelFileDescriptor output, Uri uri, String mimeType, Bundle opts, Object args) {

		InputStream remoteStream = null;

		byte[] bytes = new byte[0x2000];

		FileOutputStream fileOutput = null;
		try {
			// This runs on the pipe writer thread. A null from fetchStream fails at the read below
			// and ends as STATE_ERROR through the catch.
			remoteStream = fetchStream();

			fileOutput = new FileOutputStream(output.getFileDescriptor());
			int read = 0;
			while ((read = remoteStream.read(bytes)) >= 0) {
				if (read > 0) {
					// The first non-empty chunk releases openPipe. Later calls find the state
					// unchanged and do not signal.
					setState(STATE_FLOWING);
					fileOutput.write(bytes, 0, read);
				}
			}
			// This line is reached for an empty body too, so openPipe returns an empty pipe
			// instead of waiting forever.
			setState(STATE_FLOWING);
		} catch (Exception e) {
			log.error("Trouble opening remote thumbnail end of pipe.", e);
			// If data has already flowed, openPipe has returned, so this only marks the state and
			// the reader sees the pipe close early.
			try {
				setState(STATE_ERROR);
			} catch (InterruptedException ie) {
			}
		} finally {
			IOUtils.closeQuietly(remoteStream);
			IOUtils.closeQuietly(fileOutput);
		}
	}

	private void setState(int state) throws InterruptedException {
		lock.lockInterruptibly();
		try {
			if (this.state != state) {
				this.state = state;
				stateChanged.signal();
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	protected final ParcelFileDescriptor loadDescriptor(ASPMediaStoreProvider provider, boolean checkCache, boolean home, boolean noNetwork, long timeoutRemaining)
			throws FileNotFoundException,
			InterruptedException {
		ParcelFileDescriptor ret = null;
		ThumbnailCacheEntry cached = null;

		boolean tryCache = checkCache;

		// The cache is also read when noNetwork is set, because it is then the only source.
		// Example: checkCache false with noNetwork true still opens a cached file.
		if (tryCache || noNetwork) {
			cached = cache.getFile(getInfo());
			if (cached != null && cached.getFile() != null && cached.getFile().exists()) {
				ret = ParcelFileDescriptor.open(cached.getFile(), ParcelFileDescriptor.MODE_READ_ONLY);
			}
		}

		// The network is used only when the cache gave nothing. The home path downloads the whole
		// thumbnail into the cache before opening it; the other path streams through a pipe.
		if (ret == null && !noNetwork) {
			if (home) {
				ThumbnailCacheEntry fetched = null;
				try {
					fetched = fetchRemote();
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
				}
				if (fetched != null && fetched.getFile() != null && fetched.getFile().exists()) {
					ret = ParcelFileDescriptor.open(fetched.getFile(), ParcelFileDescriptor.MODE_READ_ONLY);
				}
			} else {
				ret = openPipe(provider);
			}
		}

		if (ret == null) {
			throw new FileNotFoundException("Failed to retrieve thumbnail for ImageInfo: " + getInfo());
		}

		return ret;
	}

	private ParcelFileDescriptor openPipe(ASPMediaStoreProvider provider) throws FileNotFoundException, InterruptedException {
		ParcelFileDescriptor ret = null;
		// A null URI is passed; the info is the args object handed to writeDataToPipe.
		ParcelFileDescriptor output = provider.openPipeHelper(null, null, null, getInfo(), this);
		lock.lockInterruptibly();
		try {
			// Waits until the writer has sent bytes, reached the end or failed; state starts at STATE_OBTAINED.
			while (state == STATE_OBTAINED) {
				stateChanged.await();
			}
			if (state != STATE_ERROR) {
				ret = output;
			} else {
				if (output != null) {
					IOUtils.closeQuietly(output);
				}
			}
		} finally {
			lock.unlock();
		}
		if (ret == null) {
			throw new FileNotFoundException();
		}
		return ret;
	}

	@Override
	public final ThumbnailCacheEntry fetchCached() {
		// This is a cache lookup only, with no network access.
		return cache.getFile(getInfo());
	}

	@Override
	protected final ThumbnailCacheEntry fetchRemote() throws Exception {
		ThumbnailCacheEntry ret = null;

		SizedInputStream remoteStream = null;
		try {
			remoteStream = fetchStream();
			// The stream's length, -1 when unknown, goes to the cache with the data. The entry is
			// then read back from the cache for the stored file.
			cache.putFile(getInfo(), remoteStream, remoteStream.getLength());
			ret = cache.getFile(getInfo());
		} finally {
			IOUtils.closeQuietly(remoteStream);
		}

		return ret;
	}

	protected static class SizedInputStream extends FilterInputStream {

		/**
		 * -1 marks an unknown length until setLength is called.
		 */
		private long length = -1;

		public SizedInputStream(InputStream in) {
			super(in);
		}

		public final void setLength(long length) {
			this.length = length;
		}

		public final long getLength() {
			return length;
		}
	}

	protected abstract SizedInputStream fetchStream() throws Exception;

}
