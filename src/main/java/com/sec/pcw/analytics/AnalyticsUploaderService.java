/*
 * Runs the periodic analytics upload. onCreate builds the upload URL and the alarm's
 * PendingIntent. onStartCommand runs on each start, such as those from the alarm receiver and from
 * AnalyticsSettings; it schedules or cancels the repeating alarm and then passes the intent to the
 * worker thread. There onHandleIntent calls uploadLogs2 on a RemoteLogUploader pointed at the log
 * directory when shouldUpload allows it.
 */
package com.sec.pcw.analytics;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.util.RemoteLogUploader;
import com.sec.pcw.service.device.DeviceInfo;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;

public class AnalyticsUploaderService
  extends IntentService
{
  public static long lastUploadTime = -1L;
  private final String urlFormat;
  private AlarmManager alarmManager;
  private PendingIntent alarmIntent;
  private Context context;
  AnalyticsSettings settings;
  private String serverUrl;
  
  public AnalyticsUploaderService()
  {
    super("AnalyticsUploaderService");
    this.urlFormat = "https://%s/upload";
  }
  
  /**
   * Runs on the IntentService worker thread, so the upload does not block the main thread;
   * shouldUpload uses the values last loaded into settings.
   */
  protected void onHandleIntent(Intent intent)
  {
    RemoteLogUploader uploader = new RemoteLogUploader(this.context, this.serverUrl, AnalyticsSettings.getInstance().getLogDirectory(), "statistics");
    if (this.settings.shouldUpload()) {
      uploader.uploadLogs2();
    }
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Upload period is stored in minutes
    int periodMs = 60000 * this.settings.getPeriod();
    if (this.settings.isUploadEnabled())
    {
      // The first firing is one full period from now, and
      // re-running this replaces the earlier alarm for the same PendingIntent.
      long firstTrigger = periodMs + SystemClock.elapsedRealtime();
      this.alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTrigger, periodMs, this.alarmIntent);
    }
    else
    {
      this.alarmManager.cancel(this.alarmIntent);
    }
    return super.onStartCommand(intent, flags, startId);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.context = getApplicationContext();
    this.settings = AnalyticsSettings.getInstance();
    String host = DeviceInfo.getAccessUrl("bss", DeviceInfo.getServerRegion(this.context));
    String format = this.urlFormat;
    Object[] formatArgs = new Object[1];
    formatArgs[0] = host;
    this.serverUrl = String.format(format, formatArgs);
    // A server named in the "fwkUrl" setting takes the upload too, as it takes the push requests
    // (PushUtil.getServerUrl); without it the region's bss host.
    if (!TextUtils.isEmpty(getSharedPreferences("slpf_pref_20", Context.MODE_PRIVATE).getString("fwkUrl", null)))
    {
      try
      {
        this.serverUrl = AccessManager.getInstance(this.context).getFwkUrl("upload");
      }
      catch (IOException e)
      {
        // On failure serverUrl keeps the region URL built above.
        DebugLog.logError("mfl_AnalyticsUploaderService", "no server URL: " + e);
      }
    }
    DebugLog.logInfo("mfl_AnalyticsUploaderService", "Server URL : " + this.serverUrl);
    this.alarmManager = ((AlarmManager)getSystemService(Context.ALARM_SERVICE));
    // Request code 0 and the same explicit intent on every create yield a matching PendingIntent,
    // so cancel in onStartCommand removes an alarm set earlier.
    this.alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(getApplicationContext(), AnalyticsAlarmReceiver.class), 0);
  }
}
