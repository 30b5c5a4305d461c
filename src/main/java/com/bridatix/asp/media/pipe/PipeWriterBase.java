/*
 * Base for openers whose data is produced on a writer thread through a provider pipe.
 * openDescriptor asks the provider for a pipe whose writing side is handed to this object's
 * writeDataToPipe. It then blocks on a lock-guarded state until the writer calls setState with
 * STATE_FLOWING or STATE_ERROR. On flowing it returns the read end; on error it closes that end
 * and throws FileNotFoundException.
 */
package com.bridatix.asp.media.pipe;

import android.content.ContentProvider;
import android.os.ParcelFileDescriptor;

import com.bridatix.asp.datamodel.ASPMediaStoreProvider;
import com.bridatix.asp.media.MediaItemKey;

import java.io.FileNotFoundException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.IOUtils;

public abstract class PipeWriterBase extends MediaOpener implements ContentProvider.PipeDataWriter {

	private ReentrantLock lock = new ReentrantLock();
	private final Condition stateChanged;
	private int state;
	
	protected static final int STATE_OBTAINED = 0;
	protected static final int STATE_FLOWING = 1;
	protected static final int STATE_ERROR = 2;

	public PipeWriterBase(MediaItemKey item, ASPMediaStoreProvider provider) {
		super(item, provider);
		lock = new ReentrantLock();
		stateChanged = lock.newCondition();
	}

	@Override
	protected final ParcelFileDescriptor openDescriptor() throws FileNotFoundException, InterruptedException {
		ParcelFileDescriptor ret = null;
		// The item is passed as the args object that writeDataToPipe receives.
		ParcelFileDescriptor output = getProvider().openPipeHelper(getItem().getUri(), null, null, getItem(), this);

		lock.lockInterruptibly();
		try {
			// The loop re-checks after each wakeup. state starts at STATE_OBTAINED because that is
			// the default int value, 0.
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

	/**
	 * Only a real change signals, so writers calling STATE_FLOWING for every chunk pay just the
	 * lock after the first call. In this class, the only waiter on the condition is
	 * openDescriptor.
	 */
	protected final void setState(int state) throws InterruptedException {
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

}
