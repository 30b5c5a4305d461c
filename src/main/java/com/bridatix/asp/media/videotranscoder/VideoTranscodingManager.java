/*
 * Owns the one native transcoder and a single current session, serving transcoded video to one
 * device at a time. The constructor loads the native library and polls create(); only on success
 * does it set the static transcoder that isAvailable and openStream check. openStream creates a
 * session under the lock if canStartNewSession allows, releasing any earlier one, and opens and
 * starts it. It then wraps the output file in a TranscodedVideoInputStream. interruptSession
 * releases a session and swaps the current one for a CompletedTranscodingSession, so another
 * device must wait out the idle timeout after completion.
 */
package com.bridatix.asp.media.videotranscoder;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.common.util.AspLogLevels.LogLevel;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.util.CacheDirectoryUtils;
import com.sec.pcw.util.DebugLog;
import com.lorsavel.transcode.Transcoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class VideoTranscodingManager implements TranscodingSession2.SessionReleaseListener {
	
	/**
	 * Another device may take over a finished session only once its completion is at least this
	 * old.
	 */
	private static final long idleTimeoutMs = TimeUnit.SECONDS.toMillis(30);
	private static final LogLevel logLevel = AspLogLevels.LOGLEVEL_GENERAL;
	/**
	 * Every task submitted through TranscoderTask or TranscoderCallableTask runs one at a time on
	 * this single thread.
	 */
	private static ExecutorService executor = Executors.newSingleThreadExecutor();
	private static final AtomicInteger sessionIdCounter = new AtomicInteger();
	/**
	 * Set only after create() succeeds, so after a failed initialisation it stays null and a later
	 * constructor call is not rejected.
	 */
	private static Transcoder transcoder;
	/**
	 * Reentrant because openStream holds it while calling createSession, canStartNewSession and
	 * interruptSession, which each lock it again.
	 */
	private final Lock lock = new ReentrantLock();
	
	private TranscodingSession currentSession;
	private String transcodeDir;

	public VideoTranscodingManager() {
		if (transcoder != null) {
			throw new IllegalStateException("TMI Mobile Transcoder already instantiated. There should only be one in the system.");
		}
		
		createTranscodeDir();
		
		if (logLevel.value() <= Log.DEBUG) {
			DebugLog.logDebug("mfl_VideoTranscodingManager", "Initializing Transcoder");
		}
		
		Transcoder tmpl = new Transcoder();
		transcoder = null;
		// A negative result means the native library did not load, so create() is never attempted.
		int result = Transcoder.loadNativeLibrary();
		if (result < 0) {
			if (logLevel.value() <= Log.INFO) {
				DebugLog.logInfo("mfl_VideoTranscodingManager", "Initializing Transcoder Failed - load()");
			}
		} else {
			// Retry create() for up to two seconds while it keeps returning 1.
			result = new TimedValuePoller<Integer>() {
				@Override
				protected Integer produceValue() {
					return tryCreate();
				}
				
				private Integer tryCreate() {
					Integer result = 0;
					try {
						result = tmpl.create();
					} catch (UnsatisfiedLinkError e) {
						// A missing native method maps to 8. Since 8 differs from 1, polling stops
						// at once, and the nonzero result counts as failure.
						result = 8;
					}
					return result;
				}
			}.waitUntilChanged(1, TimeUnit.SECONDS.toMillis(2), TimeUnit.MILLISECONDS.toMillis(500));
			
			// Any nonzero result counts as failure.
			if (result != 0) {
				if (logLevel.value() <= Log.INFO) {
					DebugLog.logInfo("mfl_VideoTranscodingManager", "Initializing Transcoder Failed - create()");
				}				
			} else {
				if (logLevel.value() <= Log.INFO) {
					DebugLog.logInfo("mfl_VideoTranscodingManager", "Initializing Transcoder Succeeded");
				}
				transcoder = tmpl;
			}
		}
	}
	
	/**
	 * Ids start at 0 and rise by one per session across all managers.
	 */
	static int nextSessionId() {
		return sessionIdCounter.getAndIncrement();
	}
	
	public static boolean isAvailable() {
		return transcoder != null;
	}

	private synchronized void createTranscodeDir() {
		Context context = ServiceRegistry.getService(ASPApplication.class);
		// getDir creates the private directory if needed; transcodeDir is the prefix for every
		// output file openStream names.
		File transcodeDirFile = context.getDir("transcoded_videos", Context.MODE_PRIVATE);
		
		transcodeDir = transcodeDirFile.getAbsolutePath();
		
		CacheDirectoryUtils.ensureExists(transcodeDirFile);
	}
	
	/**
	 * Holds either a stream with error OK or no stream with a non-OK error; the private
	 * constructor rejects any other pairing.
	 */
	public static final class OpenStreamResult {
		public enum Error {
			OK, TRANSCODER_BUSY, UNKNOWN
		}
		
		public TranscodedVideoInputStream stream;
		public Error error;
		
		private OpenStreamResult(TranscodedVideoInputStream stream, Error error) {
			if (error == Error.OK && stream == null) {
				throw new IllegalArgumentException("Error should not be set to OK without a stream");
			}
			if (error != Error.OK && stream != null) {
				throw new IllegalArgumentException("Error should be OK when setting a stream");
			}
			
			this.stream = stream;
			this.error = error;
		}
		
		public OpenStreamResult(TranscodedVideoInputStream stream) {
			this(stream, Error.OK);
		}
		
		public OpenStreamResult(Error error) {
			this(null, error);
		}
	}
	
	public final OpenStreamResult openStream(String sourceFile, int width, int height, int bitRate, int resumePosition, Device device) {
		// Output files are named by wall-clock milliseconds with a .ts extension inside the
		// private transcode directory.
		String outputFile = transcodeDir + "/" + System.currentTimeMillis() + ".ts";
		
		if (device == null) {
			if (logLevel.value() <= Log.ERROR) {
				DebugLog.logError("mfl_VideoTranscodingManager", "::openStream: Requesting device must not be null");
			}
			return new OpenStreamResult(OpenStreamResult.Error.UNKNOWN);
		} else if (transcoder == null) {
			if (logLevel.value() <= Log.WARN) {
				DebugLog.logWarning("mfl_VideoTranscodingManager", "::openStream: Transcoder is null. Transcoding is probably not supported on this device.");
			}
			return new OpenStreamResult(OpenStreamResult.Error.UNKNOWN);
		}
		
		if (bitRate == -1) {
			// Passing -1 picks a bitrate by height: a height of 480 gives 1228000, while a height
			// of 240 is not above 240 and gives 400000.
			bitRate = height > 240 ? 1228000 : 400000;
		}
		
		lock.lock();
		try {
			TranscodingSession2 session = createSession(sourceFile, outputFile, width, height, bitRate, resumePosition, device.getId());
			
			if (session != null) {
				// Becomes current before openStream is tried, so a failed open leaves a completed
				// record for this session rather than the previous one.
				currentSession = session;
				if (!session.openStream()) {
					if (logLevel.value() <= Log.DEBUG) {
						DebugLog.logDebug("mfl_VideoTranscodingManager", "::openStream: Clearing newly created session because it never initialized - session: " + session);
					}
					// interruptSession records a completion time for this session, so other
					// devices wait out the idle timeout from this moment.
					interruptSession(session);
					return new OpenStreamResult(OpenStreamResult.Error.UNKNOWN);
				}
				
				session.start();
				
				TranscodedVideoInputStream tvis = null;
				try {
					tvis = new TranscodedVideoInputStream(outputFile, session);
				} catch (FileNotFoundException e) {
					if (logLevel.value() <= Log.ERROR) {
						DebugLog.logErrorWithThrowable("mfl_VideoTranscodingManager", "::openStream: Failed to open transcoding output file: " + outputFile + " for source file: " + sourceFile, e);
					}
					interruptSession(session);
					return new OpenStreamResult(OpenStreamResult.Error.UNKNOWN);
				}
				
				// Paired with the removeListener call in TranscodedVideoInputStream.close.
				session.setListener(tvis);
				
				return new OpenStreamResult(tvis);
			} else {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_VideoTranscodingManager", "::openStream: Not creating a new session, because the transcoder is occupied");
				}
				// canStartNewSession refused, so the current session is left untouched.
				return new OpenStreamResult(OpenStreamResult.Error.TRANSCODER_BUSY);
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns null when canStartNewSession refuses. Otherwise it releases any current session
	 * first, so at most one live session exists, and then builds the new one, passing this
	 * manager, which implements SessionReleaseListener.
	 */
	private TranscodingSession2 createSession(String sourceFile, String destFile, int width, int height, int bitRate, int resumePosition, int deviceId) {
		lock.lock();
		
		try {
			if (!canStartNewSession(deviceId)) {
				return null;
			}
			
			if (currentSession == null) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_VideoTranscodingManager", "::createTranscodingSession: Current session is null - no need to stop it.");
				}
			} else {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_VideoTranscodingManager", "::createTranscodingSession: Stopping current session: " + currentSession);
				}
				interruptSession(currentSession);
			}
			
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_VideoTranscodingManager", "::createTranscodingSession: Creating new TranscodingSession");
			}
			
			TranscodingSession2 newSession;
			
			newSession = new TranscodingSession2(this, new File(sourceFile),
					new File(destFile), width, height,
					bitRate, resumePosition, deviceId);
			
			if (logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_VideoTranscodingManager", "::createTranscodingSession: Created new session: " + newSession);
			}
			
			return newSession;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Checks in order: no session, then the same device (which may always replace its own
	 * session), then a session still running with no completion time, which blocks others. Last
	 * comes the idle check; a completion at 100000 ms and a current time of 125000 ms gives 25000
	 * < 30000, so the request is refused.
	 */
	private boolean canStartNewSession(int deviceId) {
		lock.lock();
		try {
			if (currentSession == null) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_VideoTranscodingManager", "::canStartNewTranscodingSession: No current session");
				}
				return true;
			}
			
			if (deviceId == currentSession.getTargetDeviceId()) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_VideoTranscodingManager", "::canStartNewTranscodingSession: Current transcoding session will be interrupted by same device - device id: " + deviceId + " session: " + currentSession);
				}
				return true;
			}
			
			Long completionTime = currentSession.getCompletionTime();
			if (completionTime == null) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_VideoTranscodingManager", "::canStartNewTranscodingSession: Transcoder is busy - requesting device: " + deviceId + " session: " + currentSession);
				}
				return false;
			}
			
			long currentTime = SystemClock.elapsedRealtime();
			long timeSinceCompletion = currentTime - completionTime;
			
			boolean okToStartNewSession = timeSinceCompletion >= idleTimeoutMs;
			
			if (!okToStartNewSession && logLevel.value() <= Log.DEBUG) {
				DebugLog.logDebug("mfl_VideoTranscodingManager", "::canStartNewTranscodingSession: Transcoder is idle, but not long enough - timeSinceCompletion: " + timeSinceCompletion + "/" + idleTimeoutMs + "ms requesting device: " + deviceId + " session: " + currentSession);
			}
			
			return okToStartNewSession;
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * The lock is taken before the null check, so the early return must unlock by hand.
	 */
	private void interruptSession(TranscodingSession session) {
		lock.lock();
		
		if (session == null) {
			lock.unlock();
			return;
		}
		
		try {
			// Every non-null session is released; only the current one is also replaced by a
			// record.
			session.release();
			if (session == currentSession) {
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_VideoTranscodingManager", "::interruptSession: Replacing current session with completed session - current session: " + session);
				}
				
				Long completionTime = session.getCompletionTime();
				if (completionTime == null) {
					// A session with no completion time of its own is stamped with the current
					// time, which starts the idle timeout now.
					completionTime = SystemClock.elapsedRealtime();
				}
				
				currentSession = new CompletedTranscodingSession(session.getId(), session.getTargetDeviceId(), completionTime);
				
				if (logLevel.value() <= Log.DEBUG) {
					DebugLog.logDebug("mfl_VideoTranscodingManager", "::interruptSession: Current session replaced with completed session - new current session: " + currentSession);
				}
			}
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Keeps only the id, device and completion time of a released session. Its release() does
	 * nothing, so interrupting it again has no effect.
	 */
	private static final class CompletedTranscodingSession extends AbstractTranscodingSession {
		private final int targetDeviceId;
		private final long completionTime;
		
		private CompletedTranscodingSession(int sessionId, int targetDeviceId, long completionTime) {
			super(sessionId);
			this.targetDeviceId = targetDeviceId;
			this.completionTime = completionTime;
		}
		
		@Override
		public final int getTargetDeviceId() {
			return targetDeviceId;
		}

		@Override
		public final Long getCompletionTime() {
			return completionTime;
		}

		@Override
		public final void release() {}
	}

	abstract static class TranscoderTask implements Runnable {
		protected Transcoder transcoder = null;
		
		public final Future<?> submit() {
			// Captures the transcoder at submit time, which is null if initialisation failed.
			transcoder = VideoTranscodingManager.transcoder;
			return executor.submit(this);
		}
	}
	
	abstract static class TranscoderCallableTask<V> implements Callable<V> {
		protected Transcoder transcoder = null;
		
		public final Future<V> submit() {
			transcoder = VideoTranscodingManager.transcoder;
			return executor.submit(this);
		}
	}

	@Override
	public final void onSessionReleased(TranscodingSession2 session) {
		// Releasing the session through interruptSession also retires it as the current session if
		// it is current.
		interruptSession(session);
	}
	
	/**
	 * Polls produceValue until a condition holds or the time budget ends, returning the last value
	 * it produced.
	 */
	public abstract static class TimedValuePoller<V> {

		public final V waitUntilChanged(V initialValue, long waitTimeMs, long pollIntervalMs) {
			return pollValue(false, initialValue, waitTimeMs, pollIntervalMs);
		}
		
		public final V waitUntilEqual(V targetValue, long waitTimeMs, long pollIntervalMs) {
			return pollValue(true, targetValue, waitTimeMs, pollIntervalMs);
		}
		
		private V pollValue(boolean waitUntilEqual, V valueOfInterest, long waitTimeMs, long pollIntervalMs) {
			V newValue;
			final long startTimeMs = SystemClock.elapsedRealtime();
			// In changed mode the first value that differs from valueOfInterest is returned; in
			// equal mode the first value that matches it is returned.
			boolean isChanged = !waitUntilEqual;
			
			do {
				// produceValue must not return null, since equals is called on the result; it
				// always runs at least once.
				newValue = produceValue();
				
				boolean replaceWithNewValue = (waitUntilEqual && newValue.equals(valueOfInterest)) || (isChanged && !newValue.equals(valueOfInterest));
				
				if (replaceWithNewValue) {
					return newValue;
				}
				
				try {
					// With the constructor's figures (2000 ms budget, 500 ms interval), a create()
					// that keeps returning 1 is polled about four times before 1 is returned.
					Thread.sleep(pollIntervalMs);
				} catch (InterruptedException e) {
					// ok to ignore - poll again
				}
			} while (SystemClock.elapsedRealtime() - startTimeMs < waitTimeMs);
			
			return newValue;
		}
		
		protected abstract V produceValue();
	}
}
