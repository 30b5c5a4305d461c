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
  
  protected void onHandleIntent(Intent paramIntent)
  {
    // The base name "statistics" matches both the live file and the rotated
    // statistics_<timestamp>.log files.
    RemoteLogUploader localRemoteLogUploader = new RemoteLogUploader(this.context, this.serverUrl, AnalyticsSettings.getInstance().getLogDirectory(), "statistics");
    if (this.settings.shouldUpload()) {
      localRemoteLogUploader.uploadLogs2();
    }
  }
  
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // Upload period is stored in minutes
    int i = 60000 * this.settings.getPeriod();
    if (this.settings.isUploadEnabled())
    {
      // Type 3 is ELAPSED_REALTIME_WAKEUP. The first firing is one full period from now, and
      // re-running this replaces the earlier alarm for the same PendingIntent.
      long l = i + SystemClock.elapsedRealtime();
      this.alarmManager.setInexactRepeating(3, l, i, this.alarmIntent);
    }
    else
    {
      this.alarmManager.cancel(this.alarmIntent);
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
  
  public void onCreate()
  {
    super.onCreate();
    this.context = getApplicationContext();
    this.settings = AnalyticsSettings.getInstance();
    String str1 = DeviceInfo.getAccessUrl("bss", DeviceInfo.getServerRegion(this.context));
    String str2 = this.urlFormat;
    Object[] arrayOfObject = new Object[1];
    arrayOfObject[0] = str1;
    this.serverUrl = String.format(str2, arrayOfObject);
    // A server named in the "fwkUrl" setting takes the upload too, as it takes the push requests
    // (PushUtil.getServerUrl); without it the region's bss host.
    if (!TextUtils.isEmpty(getSharedPreferences("slpf_pref_20", 0).getString("fwkUrl", null)))
    {
      try
      {
        this.serverUrl = AccessManager.getInstance(this.context).getFwkUrl("upload");
      }
      catch (IOException localIOException)
      {
        DebugLog.logError("mfl_AnalyticsUploaderService", "no server URL: " + localIOException);
      }
    }
    DebugLog.logInfo("mfl_AnalyticsUploaderService", "Server URL : " + this.serverUrl);
    this.alarmManager = ((AlarmManager)getSystemService("alarm"));
    // Same request code, intent and flags every time, so the cancel in onStartCommand matches the
    // alarm set on an earlier start.
    this.alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(getApplicationContext(), AnalyticsAlarmReceiver.class), 0);
  }
}
