package com.sec.pcw.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sec.pcw.util.DebugLog;

public class AnalyticsAlarmReceiver
  extends BroadcastReceiver
{
  /**
   * Every alarm firing starts the uploader service, which re-arms or cancels the alarm.
   */
  public void onReceive(Context paramContext, Intent paramIntent)
  {
    DebugLog.logDebug("mfl_AnalyticsAlarmReceiver", "Enter onReceive()");
    paramContext.startService(new Intent(paramContext, AnalyticsUploaderService.class));
  }
}
