/*
 * Reads a transcoded output file while the session may still be writing it, never reading past
 * what the session reports as ready. Each read passes the running bytesRead count to
 * session.bytesAvailable. A result of -1 means end of stream, -100 raises an IOException, and a
 * non-negative count bounds the file read. close unregisters this stream from the session before
 * closing the file.
 */
package com.bridatix.asp.media.videotranscoder;

import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.AspLogLevels.LogLevel;
import com.sec.pcw.util.DebugLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public final class TranscodedVideoInputStream extends InputStream {
	private static final LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;

	private final FileInputStream fileStream;
	private final TranscodingSession2 session;
	private long bytesRead;

	public TranscodedVideoInputStream(String sourceFile, TranscodingSession2 session) throws FileNotFoundException {
		fileStream = new FileInputStream(sourceFile);
		this.session = session;
	}
	
	@Override
	public final void close() throws IOException {
		super.close();
		session.removeListener(this);
		if (fileStream != null) {
			fileStream.close();
		}
	}

	@Override
	public final int read() throws IOException {
		// Delegates to the bulk read and masks the byte to 0..255, so a 0xFF byte is not mistaken
		// for end of stream.
		byte[] buffer = new byte[1];
		
		if (read(buffer, 0, 1) != -1) {
			return buffer[0] & 0xFF;
		} else {
			return -1;
		}
	}
	
	/**
	 * Returns the session's total size, not the number of bytes left to read.
	 */
	public final long getBytesAvailable() {
		return session.getTotalSize();
	}
	
	@Override
	public final int read(byte[] buffer, int offset, int readLimit) throws IOException {
		long bytesAvailable = session.bytesAvailable(bytesRead);
		
		if (bytesAvailable == -1) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_TranscodedVideoInputStream", "::getBytesAvailable: Stream exhausted. " + bytesRead + " bytes read.");
			}
			bytesAvailable = -1;
		} else if (bytesAvailable == -100) {
			// the session reports -100 once it has been released
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_TranscodedVideoInputStream", "::getBytesAvailable: Read failed because the transcoding session was ended");
			}
			throw new IOException("Read failed because the transcoding session was ended");
		}
		
		// Any negative count other than -100 ends the stream.
		if (bytesAvailable < 0) {
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_TranscodedVideoInputStream", "::read: bytesAvailable reported EOF. Returning -1.");
			}
			return -1;
		}
		
		// Clamps the session's long count to an int before taking the minimum with readLimit;
		// 5,000,000,000 available becomes Integer.MAX_VALUE. A count of 0 makes this call return 0
		// without reading.
		int amountToAttemptRead = (int) Math.min(readLimit, bytesAvailable > Integer.MAX_VALUE ? Integer.MAX_VALUE : bytesAvailable);
		int actualBytesRead = fileStream.read(buffer, offset, amountToAttemptRead);
		
		if (actualBytesRead < 0) {
			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logError("mfl_TranscodedVideoInputStream", "::read: Encountered unexpected EOF from transcoded file stream.");
			}
			return -1;
		}
		
		// bytesRead is the position reported to the session on the next read, so it must count
		// exactly the bytes delivered.
		bytesRead += actualBytesRead;
		
		if (logLevel.value() <= Log.DEBUG) {
			DebugLog.logDebug("mfl_TranscodedVideoInputStream", "::read: Avail: " + bytesAvailable + " Req: " + amountToAttemptRead + " Read: " + actualBytesRead + " TotalRead: " + bytesRead);
		}
		return actualBytesRead;
	}
}
