/*
 * Receives the repeating analytics alarm and starts the uploader service with a plain intent,
 * which reschedules the alarm and may upload logs.
 */
package com.sec.pcw.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.util.DebugLog;

public class AnalyticsAlarmReceiver
  extends BroadcastReceiver
{
  public void onReceive(Context context, Intent intent)
  {
    DebugLog.logDebug("mfl_AnalyticsAlarmReceiver", "Enter onReceive()");
    context.startService(new Intent(context, AnalyticsUploaderService.class));
  }
}
