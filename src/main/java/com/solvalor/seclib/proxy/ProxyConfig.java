/*
 * Plain holder for proxy startup settings: three char values and a log path, each with a getter
 * and a setter.
 */
package com.solvalor.seclib.proxy;

public class ProxyConfig {
	char bindport_instance;
	char network_type;
	char loglevel;
	String logpath;

	public char getBindport_app() {
		return bindport_instance;
	}

	public void setBindport_app(char bindport_app) {
		this.bindport_instance = bindport_app;
	}

	public char getNetwork_type() {
		return network_type;
	}

	public void setNetwork_type(char network_type) {
		this.network_type = network_type;
	}

	public char getLoglevel() {
		return loglevel;
	}

	public void setLoglevel(char loglevel) {
		this.loglevel = loglevel;
	}

	public String getLogpath() {
		return logpath;
	}

	public void setLogpath(String logpath) {
		this.logpath = logpath;
	}
}
