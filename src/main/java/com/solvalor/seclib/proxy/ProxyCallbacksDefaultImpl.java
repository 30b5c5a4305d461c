/*
 * Fallback proxy callbacks that only log, at error level, and only when
 * NTSCProxyService.verboseLog is set.
 */
package com.solvalor.seclib.proxy;

import android.util.Log;

import com.sec.msc.nts.proxy.NTSCProxyService;

public class ProxyCallbacksDefaultImpl implements ProxyCallbacks {
	@Override
	public int presDisconnNotify(int arg0) {
		if(NTSCProxyService.verboseLog) Log.e("mfl_SCONEProxyService", "presDisconnNotify called. arg0: "+arg0+", return: "+0);
		// Always reports 0 as the retry value, whatever arg0 is.
		return 0;
	}
	@Override
	public void presConnNotify() {
		if(NTSCProxyService.verboseLog) Log.e("mfl_SCONEProxyService", "presConnNotify called");
	}
}
