package com.solvalor.seclib.proxy;

/**
 * This interface must be implemented and registered, through startProxy(ProxyConfig, ProxyCallbacks) method, by the client application
 */
public interface ProxyCallbacks {
	/**
	 * This method is triggered when the Proxy library reports a disconnection
	 * @param arg value passed by the Proxy library
	 * @return value stored as the retry flag
	 */
	public int presDisconnNotify(int arg);
	/**
	 * This method is triggered when the Proxy library reports a connection
	 */
	public void presConnNotify();
}
