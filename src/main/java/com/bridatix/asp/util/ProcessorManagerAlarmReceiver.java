/*
 * Handles an alarm broadcast by asking the ProcessorManager instance obtained for the given
 * context to start its alarm thread.
 */
package com.bridatix.asp.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ProcessorManagerAlarmReceiver extends BroadcastReceiver {
	
	
	@Override
    public void onReceive(Context context, Intent intent) {
		ProcessorManager pm = ProcessorManager.getInstance(context);
		pm.startAlarmThread();
    }
}
