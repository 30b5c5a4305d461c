package com.solvalor.seclib.proxy;

import android.os.Build;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements JNI definitions for the Proxy Library. Only 1 proxy instance is implemented with this interface.
 */
public class ProxyLibJNI {
	private static final Logger logger = LoggerFactory.getLogger(ProxyLibJNI.class);
	
	static {
		try {
			logger.info("Loading SLPF_scone_proxy...");
			
			// API level 23 loads a separate native build; every other level loads the default
			// library.
			switch(Build.VERSION.SDK_INT){
				case 23:
					System.loadLibrary("SLPF_scone_proxy_mm");
					break;
				default:
					System.loadLibrary("SLPF_scone_proxy");
					break;
			}
			logger.info("SLPF_scone_proxy loaded");
		} catch (Exception e) {
			logger.error("could not load SLPF_scone_proxy", e);
		}
	}
	private static ProxyLibJNI instance_ = new ProxyLibJNI();
	public synchronized static ProxyLibJNI getInstance() {return instance_;}
	private ProxyLibJNI(){}

	/**
	 * Static, so one registration is shared by every caller. The default keeps this non-null until
	 * startProxy supplies a callback.
	 */
	private static ProxyCallbacks callback_ = new ProxyCallbacksDefaultImpl();
	
	/**
	 * Holds the value the last registered callback returned. It stays -1 until a disconnection
	 * reaches a callback.
	 */
	private static int retry_flag_ = -1;
	
	/** JNI MAPPING */
	// registers the callbacks and starts the SCONE Proxy
	public int startProxy(ProxyConfig config, ProxyCallbacks callback) {
		// Stored before the native start, so it is in place for any notification the start
		// triggers. If null is passed, later disconnections return 0 and leave the retry flag
		// unchanged.
		callback_ = callback;
		return startProxy_i(config);
	}
	public native int startProxy_i(ProxyConfig config); // starts the proxy without replacing the registered callbacks
	public native void stopProxy();
	public native ProxyConfig getProxyConfig();
	public native String getProxyVersion();
	public native int getProxyStatus();
	/** called by the client when the network has changed 
	 * @param networkState new network state
	 */
	public native void networkChanged(char networkState);
	
	/** CALLBACKS */
	// FOR LIBRARY: communication towards client
	private int presDisconnNotify(int arg) {
		int retry;
		if(null == callback_){
			retry = 0;
		} else {
			retry = callback_.presDisconnNotify(arg);
			retry_flag_ = retry;
		}
		return retry;
	}
	
	private void presConnNotify() {
		if(null != callback_){
			callback_.presConnNotify();
		}
	}
}
