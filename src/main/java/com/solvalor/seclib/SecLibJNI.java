/*
 * A singleton Java-side bridge to a native library. The static initializer picks a library name by
 * Android SDK level and falls back to a library file under /system/lib. If neither loads,
 * bNoSecLib makes getInstance return null. The native methods cover core setup and teardown,
 * groups, peer queries, connections, send and receive, and SMS. The private forwarding methods are
 * never called in this class; they hand each native notification to the shared static callback_,
 * which starts as SecLibCallbacksDefaultImpl and is swapped by registerCallback. presDisconnNotify
 * also stores its result in the static retry_flag_.
 */
package com.solvalor.seclib;

import android.os.Build;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecLibJNI {
	private static final Logger logger = LoggerFactory.getLogger(SecLibJNI.class);
    private static final String TAG = "mfl_nts_SecLibJNI";
	
    /**
     * Only the error log in the missing-library branch is gated by this level.
     */
    private static AspLogLevels.LogLevel LOG_LEVEL = AspLogLevels.LOGLEVEL_NTS;
	private static SecLibJNI instance_ = new SecLibJNI();
	private static SecLibCallbacks callback_ = new SecLibCallbacksDefaultImpl();
	private static int retry_flag_ = -1;
	/**
	 * Static fields are set up in text order before the static block runs, so this "= false"
	 * happens first and the block's assignments are the ones that last.
	 */
	private static boolean bNoSecLib = false;
	static
	{
		logger.debug("SecLibJNI static init");
		
		try
		{
			logger.debug("static init: loading SLPF_scone_stub");
			// Only API level M loads the "_mm" variant; every other level loads the plain name,
			// which System.loadLibrary maps to a lib*.so file.
			switch (Build.VERSION.SDK_INT) {
            case Build.VERSION_CODES.M:
				System.loadLibrary("SLPF_scone_stub_mm");
            	break;
			default:
				System.loadLibrary("SLPF_scone_stub");
				break;
            }
			logger.debug("static init: loaded SLPF_scone_stub");
			bNoSecLib = false; 
		}
		catch (UnsatisfiedLinkError e)
		{
			// Reached only when the first load throws UnsatisfiedLinkError; "scone_stub" is tried
			// only if this absolute path exists, and otherwise the library is marked absent
			// without trying.
			File sconeStubFile = new File("/system/lib/libscone_stub.so");
			if ( sconeStubFile.exists() )
			{
				logger.debug("static init: loading scone_stub");
				try
				{
					System.loadLibrary("scone_stub");
					logger.debug("static init: loaded scone_stub");
					bNoSecLib = false;
				}
				catch (UnsatisfiedLinkError e1)
				{
					bNoSecLib = true;
					logger.error("SCS error(UnsatisfiedLinkError): no scs stub so files!");
				}
			}
			else
			{
				bNoSecLib = true;
				// Logs only when the configured level's value is at or below Log.ERROR.
				if (LOG_LEVEL.value() <= Log.ERROR) {	            	
					DebugLog.logErrorWithThrowable(TAG, "::could not load NTS library: " + e.getMessage(), e);
	            }
			}
		}
		catch (Exception e){
			logger.error("SCS error: " + e.getMessage());
		}
	}
	private SecLibJNI(){}
    /**
     * A null return means no library was loaded; callers must check for it, because calling a
     * native method with no library bound throws UnsatisfiedLinkError.
     */
    public static SecLibJNI getInstance(){
    	if(bNoSecLib) {
    		return null;
    	}
    	return instance_; 
    }
    
    /**
     * This replaces the one static target for all callbacks; passing null is accepted here and
     * turns the next forwarded notification into a NullPointerException.
     */
    public static void registerCallback(SecLibCallbacks callback){
    	callback_ = callback;
    }
    
    /**
     * The callback's int result is handed straight back to the caller; the other int-returning
     * forwarders work the same way.
     */
    private int groupPeerStatusNotify(PeerInfo info) {
    	return callback_.groupPeerStatusNotify(info);
    }
    
    private int peerConnNotify(PeerInfo peerInfo, int socket, char is_listen) {
    	return callback_.peerConnNotify(peerInfo, socket, is_listen);
    }
    
    private int presDisconnNotify(int retry_flag) {
    	// The result is kept in retry_flag_ as well as returned; with the default callback it is
    	// -1.
    	retry_flag_ = callback_.presDisconnNotify(retry_flag);
    	return retry_flag_;
    }
    
    private void presConnNotify() {
    	callback_.presConnNotify();
    }
    
    private void smsNotify(String msg, String peerId, String groupId, int len) {
    	callback_.smsNotify(msg, peerId, groupId, len);
    }
    
    private void smsNotifyEx(String msg, String peerId, String groupId, String instanceId, int len) {
    	callback_.smsNotifyEx(msg, peerId, groupId, instanceId, len);
    }
    
    private void netChangedNotify(char networkType) {
    	callback_.netChangedNotify(networkType);
    }
    
    private int terminateNotify() {
    	return callback_.terminateNotify();
    }
    
	/*
	 *  SLPFLib related functions
	 */
	
	public native int initializeCore(CoreConfig cInfo);
	
	public native int getStatus();
	
	public native int addGroup(GroupConfig gInfo);
	
	public native int addGroup_ex(GroupConfig gInfo, String userId, char type);
	
	public native int removeGroup(String groupId);
	
	public native int getConfig(String name, CoreConfig config);	
	
	public native String getVersion();
	
	public native int getGroupList(Vector<String> grpList);
	
	public native int getGroupPeerList(String groupId, Vector<PeerInfo> peerList);
	
	public native int getInstancePeerList(String peerId, String groupId, Vector<PeerInfo> peerList);
	
	public native int getLocalPeerList(Vector<PeerInfo> peerList);
	
	public native int getPeerInfo(String peerId, String groupId, String instanceId, PeerInfo peerInfo);
	
	public native int connect(String peerId, String groupId, String instanceId, ConnInfo connInfo);
	
	public native int connect_ex(String peerId, String groupId, String instanceId, char type, ConnInfo connInfo);
	
	public native int connect_udp(String peerId, String groupId, String instanceId, ConnInfo connInfo);
	
	public native int close(int connSoc, int type);
	
	public native int send(int type, byte[] buffer, int len, boolean secure, int sendid);
	
	public native int sendOffset(int socket, byte[] buf, int len, int type, int sendid, boolean secure, int to_sec);
	
	public native int getConnList(String peerId, Vector<ConnInfo> connList);
	
	public native int sendSMS(String msg, String peerId, String groupId, int len);
	
	public native int sendSMS_ex(String msg, String peerId, String groupId, String instanceId, int len);
	
	public native boolean getIsLoggedin();
	
	public native int recv(int socket, byte[] buffer, int length, int type);
	
	public native int getDeviceType();
	
	public native void terminateCore();
	
	public native int getOSType();
}
