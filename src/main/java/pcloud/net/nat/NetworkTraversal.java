package pcloud.net.nat;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.NTSLockService;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.LifecycleManagingNetworkTraversal;
import com.bridatix.asp.util.AspCommonUtils;
import com.bridatix.asp.util.NetworkUtil;
import com.bridatix.asp.util.ProcessorManager;
import com.solvalor.seclib.CoreConfig;
import com.solvalor.seclib.PeerInfo;
import com.solvalor.seclib.SecLibCallbacks;
import com.solvalor.seclib.SecLibJNI;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool.KeyedObjectPool;
import org.apache.commons.pool.KeyedPoolableObjectFactory;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Core class which manages NTS Network Traversal lifecycle
 */
public abstract class NetworkTraversal implements SecLibCallbacks {

	static final Logger LOG = LoggerFactory.getLogger(NetworkTraversal.class);
	static {
		LOG.debug("NetworkTraversal static init");
	}

	// sometimes -25 and -8 are received by initialization:
	private int retryCount;

	/**
	 * Pool factory for client connections, keyed by remote peer id. Each pooled object is a
	 * ConnectionInfo opened through secLib.connect.
	 */
	final class ConnectionPoolFactory implements KeyedPoolableObjectFactory
	{
		@Override
		public final void activateObject(Object key, Object obj) throws Exception {
			ConnectionInfo connectionInfo = (ConnectionInfo) obj;
			LOG.trace("pool activateObject {}", connectionInfo);
			ConnectionInfo.warmUp();
		}

		@Override
		public final void destroyObject(Object key, Object obj) throws Exception {
			ConnectionInfo connectionInfo = (ConnectionInfo) obj;
			LOG.trace("pool destroyObject {}", connectionInfo);
			// The native close runs on the executor, so the pool's destroy call returns without
			// waiting for it. Close errors are logged in DestroyConnectionTask and never reach the
			// pool.
			executor.execute(new DestroyConnectionTask(this, connectionInfo));
		}

		/**
		 * Opens a new connection to the peer named by the key, using the group id from the last
		 * initializeCore call.
		 */
		@Override
		public final Object makeObject(Object key) throws Exception {
			String remotePeerId = (String) key;
			ConnectionInfo connectionInfo = new ConnectionInfo(false);
			connectionInfo.setRemote_peer_id(remotePeerId);
			int result = secLib.connect(groupId, getAppKey(), connectionInfo.getRemote_peer_id(), connectionInfo);
			// -6 is thrown as IOException so that borrowConnection retries it. Any other negative
			// result is a plain Exception, which makes borrowConnection give up at once.
			if (result == -6) {
				throw new IOException("Failed to create connection for peerId " + remotePeerId + ": result was " + result);
			}
			if (result < 0) {
				throw new Exception("Failed to create connection for peerId " + remotePeerId + ": result was " + result);
			}
			// put the connection in the pool ONLY after it is initialized when this method returns:
			LOG.trace("pool makeObject {}", connectionInfo);
			return connectionInfo;
		}

		@Override
		public final void passivateObject(Object key, Object obj) throws Exception {
			ConnectionInfo connectionInfo = (ConnectionInfo) obj;
			LOG.trace("pool passivateObject {}", connectionInfo);
			// Called by the pool each time a connection is returned.
			connectionInfo.recordActivity();
		}

		/** A dummy buffer used by {@link #validateObject} to check whether a socket is actually still open */
		private final byte[] dummyBuffer = new byte[10];

		/**
		 * Runs on every borrow because testOnBorrow is set. Returning false makes the pool destroy
		 * this connection and try another.
		 */
		@Override
		public final boolean validateObject(Object key, Object obj) {
			// Try to read from the socket with a minimal timeout to see if it has been closed; a timeout (-3) means it is still open.
			boolean result = false;
			ConnectionInfo connectionInfo = (ConnectionInfo) obj;
			LOG.trace("pool validateObject {}", connectionInfo);
			if (!connectionInfo.isAlive()) {
				LOG.debug("pool Invalidating {} because isValid returned false", connectionInfo);
			} else {
				// Only -3 (timeout) counts as open. A closed socket, any other error, or data
				// actually arriving all mark the connection invalid.
				int numRead = secLib.recv(connectionInfo.getConn_id(), this.dummyBuffer, this.dummyBuffer.length, 1);
				if (numRead != -3) {
					LOG.debug("pool Invalidating {} because recv check returned {}", connectionInfo, numRead);
				} else {
					LOG.debug("pool Validated {} because recv check returned {}", connectionInfo, numRead);
					result = true;
				}
			}
			return result;
		}
	}

	protected final Context context;
	private String groupId;
	/**
	 * Shared by background initialization, pooled connection destruction and server connection
	 * closing.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();
	static SecLibJNI secLib = SecLibJNI.getInstance();
	/**
	 * Lazy singleton, guarded by the class lock. A null context is only logged here, but it makes
	 * the constructor throw if no instance exists yet. Once an instance exists, the context
	 * argument is ignored.
	 */
	public static synchronized NetworkTraversal getInstance(Context context)
	{
		if (context == null) {
			LOG.error("::getInstance: context is null");
		}
		if (instance == null)
		{
			instance = new LifecycleManagingNetworkTraversal(context);
		}
		return instance;
	}
	private static NetworkTraversal instance = null;
	private final HashMap<String, Integer> connectionCounts = new HashMap<String, Integer>();
	private final KeyedObjectPool<String, ConnectionInfo> connectionPool;

	private boolean initialized = false;
	private boolean presenceConnected = false;
	private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
	private Object cpuLock = null;
	protected final WifiManager.WifiLock wifiLock;

	/**
	 * One permit, so at most one background initialization runs at a time.
	 */
	protected final Semaphore initSemaphore = new Semaphore(1);

	protected NetworkTraversal(Context context)
	{
		LOG.debug("enter ctor");
		if (context == null)
		{
			throw new NullPointerException("Network Traversal may not be constructed with a null context");
		}
		// The application context is kept instead of the caller's, so this long-lived singleton
		// does not hold on to an Activity.
		this.context = context.getApplicationContext();
		this.context.getSystemService(Context.POWER_SERVICE);
		WifiManager wm = ((WifiManager)this.context.getSystemService(Context.WIFI_SERVICE));
		this.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "mfl_NetworkTraversal_HiPerf_WiFi_Lock");
		wifiLock.setReferenceCounted(false); // a single release() frees the lock regardless of how often it was acquired

		try
		{
			// A missing permission to start the proxy service is logged, and construction
			// continues.
			AspCommonUtils.startNTSCProxyService2(this.context);
		} catch (SecurityException e) {
			LOG.warn("Failed to startService NTSCProxyService : ", e);
		}

		LOG.debug("registering callback");
		// From here on, the native library may call back into this object.
		SecLibJNI.registerCallback(this);
		LOG.debug("registered callback");

		// make a connection pool
		GenericKeyedObjectPool poolFactory = new GenericKeyedObjectPool(new ConnectionPoolFactory());
		// With 10 connections to one peer already out, borrowObject waits up to maxWait and then
		// throws NoSuchElementException. borrowConnection catches that and retries.
		poolFactory.setMaxActive(10); // maximum connections to a single peerId.
		poolFactory.setMaxIdle(-1); // any number of idle connections per peer id.
		poolFactory.setMaxTotal(-1); // any number of connections total.
		poolFactory.setMaxWait(TimeUnit.SECONDS.toMillis(5)); // wait up to 5 seconds to get an item from the pool
		poolFactory.setMinEvictableIdleTimeMillis(TimeUnit.MINUTES.toMillis(10)); // minimum number of milliseconds a connection must be idle for before evicting it when validating.
		poolFactory.setMinIdle(0); // sizing the connection pool: always release sockets after they have been idle for a while.
		poolFactory.setNumTestsPerEvictionRun(-1); // test every connection for proper idle time against min when running validation.
		// Every borrow costs one 1 ms recv probe in validateObject.
		poolFactory.setTestOnBorrow(true); // call validate method on borrow
		poolFactory.setTestOnReturn(false); // do not call validate method on return
		poolFactory.setTestWhileIdle(false); // do not validate connections while they are idle
		// No evictor thread runs, so idle connections are only checked when they are borrowed.
		poolFactory.setTimeBetweenEvictionRunsMillis(-1); // no validation thread running
		this.connectionPool = poolFactory;
	}

	public static String getAppKey() {
		return "YOUR_APP_KEY";
	}

	/**
	 * Starts NTS initialization in the background.  May be called repeatedly but will not actually perform any actions unless the object is not initialized as detected by {@link #isInitialized()}
	 */
	public final void initializeInBackground()
	{
		// do only if we think we are not initialized and no one else has already kicked off initialization concurrently
		if (!this.initialized && this.initSemaphore.tryAcquire())
		{
			// The permit taken above is released in finally. An exception in startInitialization
			// therefore does not block later calls.
			this.executor.execute(
					new Runnable()
					{
						@Override
						public final void run()
						{
							LOG.debug("::initializeInBackground: requested");
							try
							{
								startInitialization(false, false);
							} catch (Exception e)
							{
								LOG.warn("::initializeInBackground: trouble with initialize: ", e);
							} finally
							{
								initSemaphore.release();
							}
						}
					});
		}
	}

	/**
	 * Initializes the NTS core in the calling thread. On -8 and -25 a retry is scheduled. Throws an exception if the presence connection is not established.
	 */
	protected final synchronized void initializeCore(CoreConfig coreConfig) throws ConnectException
	{
		LOG.info("initializeCore");
		// Stored before the native call, so pooled connects and peer list queries use this group
		// even if initialization fails.
		this.groupId = coreConfig.getGroup_id();

		int result = -63;
		if (secLib != null)
		{
			result = secLib.initializeCore(coreConfig);
		} else {
			throw new ConnectException("no stub library");
		}

		// Only consecutive -8/-25 results count toward the retry limit. Any other result resets
		// it, so at most 5 automatic retries follow in a row.
		if (result != -8 && result != -25) {
			this.retryCount = 0;
		}

		boolean failed = false;
		String resultString = "Unkown";
		if (result < 0) {
			switch (result) {
			case -1:
				failed = true;
				resultString = "-1 : Local IP 조회 실패 (단말로부터 IP를 얻어올 수 없음)";
				break;
			case -2:
				failed = true;
				resultString = "-2 : P2P 연결을 위한 서비스 포트(5050:default) 바인딩 실패.(이미 다른 프로세스가 사용중이거나 android의 경우 소켓 엑세스 권한 있는지 확인 필요)";
				break;
			case -3:
				failed = true;
				resultString = "-3 : Presence/STUN server address is not correct - 서버의 주소가 올바르지 않음 (SCoreConfig의 svr_domain, stun_domain 확인)";
				break;
			case -4:
				failed = true;
				resultString = "-4 : Unable to connect to presence server - Presence 서버 연결 실패 (STUN 서버는 연결 실패일 경우 skip)";
				// Restarts the proxy service before reporting the presence connection failure.
				AspCommonUtils.startNTSCProxyService2(this.context);
				break;
			case -5:
				failed = true;
				resultString = "-5 : 로그인 실패 (Presence 서버로부터 ";
				break;
			case -6:
				failed = true;
				resultString = "-6 : NAT/방화벽 정보 추출 실패 (정확하게는 쓰레드 생성 실패)";
				break;
			case -7:
				failed = true;
				resultString = "-7 : Misc initialize error - 기타 초기화 에러";
				break;
			case -8:
				// Delete existing credential
				AccessManager ai = AccessManager.getInstance(ServiceRegistry.getService(ASPApplication.class));
				// Stored credentials are dropped before retrying, so the next attempt does not
				// reuse them.
				ai.invalidateAuthInfo();
				// Example: the 1st through 5th consecutive -8 each schedule a retry 10 seconds
				// later; the 6th only logs. The -25 branch below shares the same counter.
				if (this.retryCount < 5)
				{
					this.retryCount = this.retryCount + 1;
					LOG.debug("::initializeCore: Received {} - Will try to initializeCore in {} seconds", result, 10);
					this.scheduler.schedule(new Runnable() {
						@SuppressWarnings("synthetic-access")
						@Override
						public final void run() {
							// The retry runs on the scheduler thread, and only if the lock service
							// is still bound; otherwise it is dropped.
							boolean notifyCoordinatorConnectedToNTSMService = NTSLockService.isBound();
							LOG.debug("::run: Trying to reinitialize core after -8 if still bound isBound={}", notifyCoordinatorConnectedToNTSMService);
							if (notifyCoordinatorConnectedToNTSMService)
							{
								try {
									startCore();
								} catch (IOException e) {
									LOG.debug("::run: Trouble initializing core in -8 retry runnable");
								}
							}
						}
					}, 10, TimeUnit.SECONDS);
				} else
				{
					LOG.debug("::initializeCore: Received {} - but auto retry count ({}) has been exceeded", result, this.retryCount);
				}
				failed = true;
				resultString = "-8 : Group ID, Peer ID 검증 실패 (ID가 유효하지 않거나 웹 서비스 접속 실패)";
				break;
			case -9:
				failed = true;
				resultString = "-9 : Server error, DB Query failed or web service call failed - 서버 에러(서버에서 에러를 반환) - DB Query 실패, 웹 서비스 호출 실패 등";
				break;
			case -10:
				failed = true; // we were able to log in
				resultString = "-10 : Able to login but could not get peer list - 로그인에는 성공했으나, 그룹 피어 목록 조회에 실패한 경우 리턴한다. 반환하기 전 Presence 서버와의 연결을 종료한다";
				break;
			case -20:
				failed = true;
				resultString = "-20 : SCA 기타 에러";
				break;
			case -21:
				failed = true;
				resultString = "-21 : SCA API 서버 GetHostbyname 실패";
				break;
			case -22:
				failed = true;
				resultString = "-22 : SCA API 서버 TCP 연결 실패";
				break;
			case -23:
				failed = true;
				resultString = "-23 : SCA API 서버와 암호화(SSL) 연결 실패";
				break;
			case -24:
				failed = true;
				resultString = "-24 : 입력된 MCC, CC 값이 모두 없는 경우";
				break;
			case -25:
				AccessManager ai2 = AccessManager.getInstance(ServiceRegistry.getService(ASPApplication.class));
				ai2.invalidateAuthInfo();
				if (this.retryCount < 5)
				{
					this.retryCount = this.retryCount + 1;
					LOG.debug("::initializeCore: Received {} - Will try to initializeCore in {} seconds", result, 10);
					this.scheduler.schedule(new Runnable() {
						@SuppressWarnings("synthetic-access")
						@Override
						public final void run() {
							boolean notifyCoordinatorConnectedToNTSMService = NTSLockService.isBound();
							LOG.debug("::run: Trying to reinitialize core after -25 if still bound isBound={}", notifyCoordinatorConnectedToNTSMService);
							if (notifyCoordinatorConnectedToNTSMService)
							{
								try {
									startCore();
								} catch (IOException e) {
									LOG.debug("::run: Trouble initializing core in -25 retry runnable");
								}
							}
						}
					}, 10, TimeUnit.SECONDS);
				} else
				{
					LOG.debug("::initializeCore: Received {} - but auto retry count ({}) has been exceeded", result, this.retryCount);
				}
				failed = true;
				resultString = "-25 : SCA 서버 응답 - SSO 인증 에러(1401)";
				break;
			case -26:
				failed = true;
				resultString = "-26 : SCA 서버 응답 - X-SCS-SSO 헤더 에러 (1402)";
				break;
			case -27:
				failed = true;
				resultString = "-27 : SCA 서버 응답 - HTTP Body 메시지 에러 (1403)";
				break;
			case -28:
				failed = true;
				resultString = "-28 : SCA 서버 응답 - MCC, CC값이 모두 없는 경우 (1404)";
				break;
			case -29:
				failed = true;
				resultString = "-29 : SCA 서버 응답 - SSO 값이 없는 경우 에러코드 (1405)";
				break;
			case -30:
				failed = true;
				resultString = "-30 : SCA 서버 응답 - Http로 요청한 경우 (1406)";
				break;
			case -31:
				failed = true;
				resultString = "-31 : SCA 잘못된 Parameter";
				break;
			case -32:
				failed = true;
				resultString = "-32 : SCA 서버 송싞 실패";
				break;
			case -33:
				failed = true;
				resultString = "-33 : SCA 서버 응답 수싞 실패";
				break;
			case -34:
				failed = true;
				resultString = "-34 : 잘못된 Server Type";
				break;
			case -35:
				failed = true;
				resultString = "-35 : SCA 서버 응답 – 입력된 MCC, CC 값의 해당되는 값이 DB에 없는 경우 (1407)";
				break;
			case -36:
				failed = true;
				resultString = "-36 : SCA 서버 응답 – 등록되지 않은 PeerID, GroupID (1408)";
				break;
			case -37:
				failed = true;
				resultString = "-37 : SSL Initialize중 에러";
				break;
			case -98:
				// Already online is not a failure: the core is not terminated, and the state is
				// marked initialized with presence taken from the library's login state.
				resultString = "-98 : Online already - 이미 온라임 임";
				// already online: treat as initialized
				setInitialized(true);
				// return the current state of the presence connection
				setPresenceConnected(secLib.getIsLoggedin());


				break;
			case -99:
				// Not treated as a failure: nothing is terminated and no state changes. An
				// exception still follows unless presence is already connected.
				resultString = "-99 : Cannot call this API in current state (core initialized already) - 현재 status에서는 해당 API를 실행할 수 없음 (이미 초기화 한 상태에서 다시 초기화를 하는 경우 등)";
				break;
			case -100:
				failed = true;
				resultString = "-100 : SCS_Proxy 연결 실패..(Stub)";
				break;
			case -101:
				failed = true;
				resultString = "-101 : lock 획득 실패.(Stub)";
				break;
			case -102:
				failed = true;
				resultString = "-102 : 쓰레드 생성실패 (Stub)";
				break;
			case -103:
				failed = true;
				resultString = "-103 : 소켓 IO 에러. (Stub)패";
				break;
			case -104:
				failed = true;
				resultString = "-104 : 메세지 serialize/deserialize 실패. (Stub)";
				break;
			case -105:
				failed = true;
				resultString = "-105 : 응답메시지 대기 타임아웃. (Stub)";
				break;
			case -106:
				failed = true;
				resultString = "-106 : 메시지 맵 바인드 오류. (Stub)";
				break;
			case -110:
				failed = true;
				resultString = "-110 : 잘못된 피어 ID - 다른 app의 peer id와 다름. (Stub)";
				break;
			case -121:
				failed = true;
				resultString = "-121 : 동일 그룹에 동일한 instance_id가 이미 있음. (Stub)";
				break;
			default:
				failed = true;
				break;
			}

			// log the result.
			LOG.error("initializeCore: {}", resultString);
			// if error, try to clean up
			if (failed)
			{
				// clean up
				terminateCore();
			}
			// throw exception if not presenceConnected:
			if (!this.presenceConnected)
			{
				// Every failed result reaches here with presenceConnected cleared by
				// terminateCore, so it always throws. The message is the numeric result.
				throw new ConnectException(Integer.toString(result));
			}
		} else {
			// object is initialized
			setInitialized(true);
			// return the current state of the presence connection
			setPresenceConnected(true);
			// save last core config:
			NetworkUtil.setLastCoreConfig(coreConfig);
		}
	}

	/**
	 * Terminates NTS.  Blocks for up to 5 seconds waiting for the NTS core to terminate.
	 */
	public synchronized void terminateCore()
	{
		LOG.info("terminateCore");
		// Counted down only if the native terminate returns normally. If it throws, the caller
		// waits the full 5 seconds.
		final CountDownLatch terminated = new CountDownLatch(1);
		// The native call runs on its own thread so that a hung terminate cannot block the caller
		// past the timeout.
		Thread termThread = new Thread()
		{
			@Override
			public final void run()
			{
				LOG.debug("::terminateCore: requested");
				try
				{
					secLib.terminateCore();
					terminated.countDown();
				} catch (Exception e)
				{
					LOG.warn("::terminateCore: trouble with terminateCore: ", e);
				}
			}
		};
		termThread.start();
		boolean timedOut;
		try
		{
			timedOut = !terminated.await(5, TimeUnit.SECONDS);
		} catch (InterruptedException e)
		{
			// The interrupt flag is restored and the wait is abandoned. This is not logged as a
			// timeout.
			Thread.currentThread().interrupt();
			timedOut = false;
		}
		if (timedOut)
		{
			LOG.info("Time elapsed waiting for terminateCore to complete");
		}

		// The state is cleared even if the native terminate has not finished or failed.
		setInitialized(false);
		setPresenceConnected(false);
	}

	/**
	 * @return true if the stub core is initialized, false if we think we have not yet
	 * successfully initialized NTS
	 */
	public final boolean isInitialized()
	{
		return this.initialized;
	}

	/**
	 *
	 * @return true if last connection notify was non-error
	 */
	public final boolean isPresenceConnected()
	{
		return this.presenceConnected;
	}

	private PeerEventHandler peerListener = null;
	public final void setPeerListener(PeerEventHandler peerListener) {
		this.peerListener = peerListener;
	}

	@Override
	public int groupPeerStatusNotify(PeerInfo peerInfo) {
		return 0;
	}

	@Override
	public int peerConnNotify(PeerInfo peerInfo, int eventType, char status) {
		LOG.trace("peerConnNotify {}", peerInfo);
		groupPeerStatusNotify(peerInfo);
		// Returns 0 when no listener is set; otherwise whatever the listener returns.
		return this.peerListener != null ? this.peerListener.handlePeerEvent(peerInfo, eventType, status) : 0;
	}

	@Override
	public int terminateNotify() {
		LOG.info("terminateNotify");
		setInitialized(false);
		setPresenceConnected(false);
		return 0;
	}

	@Override
	public void presConnNotify() {
		LOG.info("presConnNotify");
		setPresenceConnected(true);
	}

	@Override
	public int presDisconnNotify(int reason) {
		LOG.info("presDisconnNotify {}", reason);

		// Restarting from the callback would run terminate and start on the native callback
		// thread. Here they run 2 seconds later on the scheduler instead.
		scheduler.schedule(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					terminateCore();
					startCore();
				} catch (Exception e)
				{
					LOG.warn("Failed to reestablish NTS after onDisconnected", e);
				}
			}
		}, 2, TimeUnit.SECONDS);
		return -1;
	}

	public void getInstancePeerList2(Vector<PeerInfo> peerInfoList) throws IOException
	{
		LOG.trace("Enter ::getInstancePeerList(): PeerInfoList:" + peerInfoList);
		// Results are added to the caller's vector; a negative result throws instead.
		int result = secLib.getInstancePeerList(this.groupId, getAppKey(), peerInfoList);
		if (result < 0)
		{
			String message = "Unkown";
			switch (result) {
			case -2:
				message = "-2 : Insufficient memmory (malloc error)";
				break;
			case -99:
				message = "-99 : Off-Line";
				break;
			default:
				message = result + " : Unkown";
				break;
			}
			throw new IOException(message);
		}
	}

	/**
	 * Throws InterruptedIOException on interrupt.
	 * @throws IOException
	 */
	public int send2(ConnectionInfo connectionInfo, byte[] buffer, int size, int offset, boolean sendImmediate, boolean blocking) throws IOException
	{
		if (connectionInfo == null) {
			throw new IOException("connectionInfo is null");
		}
		int connectionId = connectionInfo.getConn_id();
		// Checked before the native send so that an interrupted thread does not start a new write.
		checkInterrupted(connectionInfo);
		int result = secLib.send(
				connectionId,                 // (i) connection id.
				buffer,                   	  // (i) buffer.
				size,                   	  // (i) size
				sendImmediate,                // (i) sendImmediate
				offset                   	  // (i) offset
				);
		if (result < 0)
		{
			String message = "Unkown";
			switch (result) {
			case -1:
				message = "-1: 잘못된 conn_id 값 또는 Object Not Found (이미 종료되었거나 잘못된 id값임)";
				break;
			case -2:
				message = "-2: 파라미터 오류 buf_size <= 0 또는 buf_size > MAX_PACKET_SIZE(1GB)";
				break;
			case -3:
				message = "-3: Timeout";
				break;
			case -4:
				message = "-4: Disconnected socket";
				break;			
			case -5:
				message = "-5: Socket IO error.. (send() res가 < 0 일 경우)";
				break;			
			case -6:
				message = "-6: Etc error (serialize, 또는 상태 오류 등)";
				break;
			case -99:
				message = "-99: Off-Line";
				break;
			default:
				break;
			}

			connectionInfo.enableKeepAlive(); // this connection will become invalid now, make sure it will not be kept alive when returned to the pool.

			throw new IOException(message);
		}
		return result;
	}

	/**
	 * throws interruptedioexception if interrupted
	 * @param connectionInfo
	 * @throws IOException
	 */
	private static void checkInterrupted(ConnectionInfo connectionInfo) throws IOException
	{
		// isInterrupted does not clear the flag, so the caller still sees the interrupt after
		// catching the exception.
		if (Thread.currentThread().isInterrupted()) {
			LOG.info("Invalidating connection {} due to interrupt", connectionInfo);
			connectionInfo.enableKeepAlive(); // this connection will become invalid now, make sure it will not be kept alive when returned to the pool.

			throw new InterruptedIOException("Interrupted while attempting to read or write to/from nts");
		}
	}

	/**
	 * Waits up to timeout milliseconds for data to arrive.
	 * Throws InterruptedIOException on interrupt.
	 * @return the number of bytes received, or -1 if a server connection timed out.
	 * @throws IOException on NTS error
	 */
	public int receive(ConnectionInfo connectionInfo, byte[] buffer, int length, int timeout, boolean blocking) throws IOException
	{
		int connectionId = connectionInfo.getConn_id();
		int count = 0;
		// poll in 1-second slices until data arrives or the timeout is used up
		final int millis = 1000;
		checkInterrupted(connectionInfo);
		// Example: timeout 2500 allows 4 one-second slices (the first, then at count 1000, 2000
		// and 3000), so up to about 4 seconds. A timeout of 0 still waits one slice.
		int recv = secLib.recv(connectionId, buffer, length, millis);
		while (recv == -3 && count < timeout) {
			count += millis;
			checkInterrupted(connectionInfo);
			recv = secLib.recv(connectionId, buffer, length, millis);
		}
		if (recv < 0)
		{
			String message = "Unkown";

			switch (recv) {
			case -1:
				message = "-1: Invalid Parameter : 잘못된 conn_id 값 또는 Object Not Found (이미 종료되었거나 잘못된 id값임) 또는 buf_size <= 0";
				break;
			case -2:
				message = "-2: Insufficient memmory";
				break;
			case -3:
				message = "-3: Wait timeout " + timeout;
				// A timeout on a server connection returns -1 instead of throwing. A client
				// connection treats it as an error.
				if (connectionInfo.isServerConnection()) {
					LOG.debug("SeverSocket(cid: {}) (time_out:{}): Apache Server will close this socket silently::{}", connectionId, timeout);
					return -1;
				}
				LOG.debug("ClientSocket Recv Error(cid: {}): {}", connectionId, message);
				break;
			case -4:
				message = "-4: Disconnected socket";
				LOG.debug("Recv Error(cid: {}): {}", connectionId, message);
				break;
			case -5:
				message = "-5: Socket IO error";
				break;
			case -6:
				message = "-6: Etc error (serialize, 또는 상태 오류 등)";
				break;
			case -7:
				message = "-7: Parameter error buf_size <= 0 또는 buf_size > MAX_PACKET_SIZE(1GB)";
				break;
			case -99:
				message = "-99: Off-Line";
				break;
			default:
				break;
			}
			connectionInfo.enableKeepAlive(); // this connection will become invalid now, make sure it will not be kept alive when returned to the pool.

			throw new IOException(message);
		}

		return recv;
	}

	/**
	 * Gets an existing connection for peerId or creates a new one.  Connections are pooled and should be returned using {@link #returnConnection(ConnectionInfo)}
	 * @throws IOException
	 */
	public ConnectionInfo borrowConnection(String remotePeerId, int unused, int wait) throws IOException
	{
		final long startMillis = System.currentTimeMillis();
		// wait is in milliseconds; with wait <= 0 nothing is tried. A single borrow can block up
		// to the pool's 5 second maxWait, so the total time can exceed wait.
		while ((System.currentTimeMillis() - startMillis) < wait)
		{
			ConnectionInfo connection;
			try {
				// A pool exhausted for this peer, or a -6 from connect, is retried until the time
				// runs out. Any other failure aborts at once.
				connection = connectionPool.borrowObject(remotePeerId);
				return connection;
			} catch (NoSuchElementException e)
			{
				// try again
			} catch (IOException ioe) {
				// try again
			} catch (Exception e) {
				throw new IOException("Trouble getting a connection from the pool for peerId " + remotePeerId, e);
			}
		}
		throw new IOException("Timed out waiting for a connection from the pool for peerId " + remotePeerId);
	}


	/**
	 * Returns a client connection to the pool or closes a server connection. Should be called when done with connection.
	 * Errors while closing a server connection are ignored.
	 * @throws IOException
	 */
	public final void returnConnection(ConnectionInfo connectionInfo) throws IOException
	{
		if (connectionInfo == null) {
			LOG.warn("returnConnection: ConnectionToken is null");
		} else if (connectionInfo.isServerConnection())
		{
			// Server connections are closed, not pooled. Every IOException below, including the
			// interrupt case, is swallowed by the outer catch.
			try {
				// close the service connection
				final int conn_id = connectionInfo.getConn_id();
				Future<Integer> future = this.executor.<Integer>submit(new CloseConnectionCallable(this, conn_id));
				int result;
				try {
					// The close runs on the executor, so a hung native close delays the caller by
					// at most 1 second.
					result = future.get(1, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					// The interrupt flag stays set even though the exception raised here is
					// swallowed below.
					Thread.currentThread().interrupt();
					throw new InterruptedIOException("Interrupted while attempting to close " + conn_id);
				} catch (Exception e) {
					throw new IOException("Trouble closing " + conn_id, e);
				}
				LOG.debug("Close the Socket (ID: {})", conn_id);
				// throw IOException if it is not closed.
				if (result < 0)
				{
					String message = "Unkown";
					switch (result) {
					case -1:
						message = "-1: Object Not Found (이미 종료되었거나 잘못된 id값임)";
						break;
					case -2:
						message = "-2: Error in close";
						break;
					case -99:
						message = "-99: Off-Line";
						break;
					default:
						break;
					}
					throw new IOException(message);
				}
			} catch (IOException e) {
				// errors while closing are ignored
			}
		} else
		{
			try {
				LOG.debug("returnConnection::ClientSocket returning to the pool::{}", connectionInfo);
				// Keyed by remote peer id. The connection must have come from borrowConnection for
				// that same peer.
				connectionPool.returnObject(connectionInfo.getRemote_peer_id(), connectionInfo);
			} catch (Exception e) {
				throw new IOException("returnConnection::Trouble returning " + connectionInfo + " to the pool");
			}
		}
	}


	public abstract void startInitialization(boolean allowRetry, boolean startPresenceConnection) throws IOException;
	public abstract void startCore() throws IOException;


	private void setInitialized(boolean init)
	{
		// The hook runs only on a real change, but the resource locks are refreshed on every call,
		// since the network mode may have changed.
		if (this.initialized != init)
		{
			LOG.info("setInitialized {}", init);
			this.initialized = init;
			onInitializedChanged();
		}
		LOG.debug("::setInitialized: updating resource locks"); 
		updateCPULockState();
		updateWifiLockState();
	}

	protected void onInitializedChanged()
	{
	}

	private void setPresenceConnected(boolean connected)
	{
		if (this.presenceConnected != connected)
		{
			LOG.info("setPresenceConnected {}", connected);
			this.presenceConnected = connected;
			onPresenceConnectedChanged();
		}
	}

	protected void onPresenceConnectedChanged()
	{
	}

	/** Lock CPU automatically if NTS is initialized. */
	private void updateCPULockState() {
		// if initialized, acquire the lock, otherwise release it
		if (this.initialized) {
			LOG.debug("::updateCPULockState: Acquiring CPU lock");
			// The new token is acquired before the old one is released, so the CPU is never left
			// unheld between the two. Each call while initialized swaps the token.
			Object newCPULock = ProcessorManager.getInstance(this.context).acquireToken();
			if (this.cpuLock != null) {
				ProcessorManager.getInstance(this.context).releaseToken(this.cpuLock);
			}
			this.cpuLock = newCPULock;
		} else {
			LOG.debug("::updateCPULockState: Releasing CPU lock");
			if (this.cpuLock != null) {
				ProcessorManager.getInstance(this.context).releaseToken(this.cpuLock);
				this.cpuLock = null;
			}
		}
	}

	/** Lock Wifi automatically if NTS is initialized and the local device is on wifi */
	protected final void updateWifiLockState() {
		SlinkNetworkMode networkMode = DeviceDataModel.getInstance().getLocalDevice().getNetworkMode();
		boolean wifiEnabled = (networkMode == SlinkNetworkMode.WIFI);

		// if initialized, acquire the lock, otherwise release it
		if (this.initialized && wifiEnabled) {
			LOG.debug("::updateWifiLockState: Acquiring Wifi Lock");
			// The lock is not reference-counted, so repeated acquires here are undone by a single
			// release.
			wifiLock.acquire();
		} else {
			LOG.debug("::updateWifiLockState: Releasing Wifi Lock");
			// Also released while initialized if the local device has left wifi.
			wifiLock.release();
		}
	}
}
