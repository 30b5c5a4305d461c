package com.sec.pcw.analytics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bridatix.asp.ServiceRegistry;
import com.sec.pcw.util.DebugLog;

public class AnalyticsSettings
{
  private final Context context;
  ConnectivityManager connectivityManager;
  private boolean logAllowed;
  private SharedPreferences prefs;
  private boolean wifiOnly;
  private int period;
  private int uploadMode;
  
  public static AnalyticsSettings getInstance()
  {
    return ServiceRegistry.getService(AnalyticsSettings.class);
  }
  
  /**
   * Building the settings starts the uploader service, which schedules or cancels the upload alarm
   * from these values.
   */
  public AnalyticsSettings(Context paramContext)
  {
    this.context = paramContext;
    loadSettings(paramContext);
    DebugLog.logDebug("mfl_AnalyticsUploaderSetting", "::sendSettingsChangedIntent Starting AnalyticsUploaderService");
    Intent localIntent = new Intent(this.context, AnalyticsUploaderService.class);
    localIntent.putExtra("command", 1);
    this.context.startService(localIntent);
  }
  
  private void loadSettings(Context paramContext)
  {
    // Mode 4 is MODE_MULTI_PROCESS. Defaults are Wi-Fi only, logging allowed, uploadMode 0 (upload
    // on) and a 720-minute period. The period is stored as a string, and parseInt throws if it is
    // not numeric.
    this.prefs = paramContext.getSharedPreferences("AnalyticsUploaderSetting", 4);
    this.wifiOnly = this.prefs.getBoolean("wifionly", true);
    this.logAllowed = this.prefs.getBoolean("logallow", true);
    this.uploadMode = this.prefs.getInt("upload", 0);
    this.period = Integer.parseInt(this.prefs.getString("period", Integer.toString(720)));
    this.connectivityManager = ((ConnectivityManager)paramContext.getSystemService("connectivity"));
  }
  
  /**
   * Returns true only when the flag actually changed and was committed.
   */
  public final boolean enableLogging()
  {
    if (!this.logAllowed)
    {
      this.logAllowed = true;
      SharedPreferences.Editor localEditor = this.prefs.edit();
      localEditor.putBoolean("logallow", true);
      localEditor.commit();
      return true;
    }
    return false;
  }
  
  public final void refresh(Context paramContext)
  {
    loadSettings(paramContext);
  }
  
  private boolean isMobileConnected()
  {
    boolean bool1;
    try
    {
      // Network type 0 is TYPE_MOBILE. Any exception counts as not connected.
      NetworkInfo localNetworkInfo = this.connectivityManager.getNetworkInfo(0);
      if ((localNetworkInfo != null) && (localNetworkInfo.isConnected()))
      {
        bool1 = true;
        return bool1;
      }
    }
    catch (Exception localException)
    {
      DebugLog.logErrorWithThrowable("mfl_AnalyticsUploaderSetting", "::isMobileDataConnectionOn:", localException);
    }
    boolean bool2 = false;
    return bool2;
  }
  
  private boolean isWifiConnected()
  {
    boolean bool1;
    try
    {
      // Network type 1 is TYPE_WIFI. Any exception counts as not connected.
      NetworkInfo localNetworkInfo = this.connectivityManager.getNetworkInfo(1);
      if ((localNetworkInfo != null) && (localNetworkInfo.isConnected()))
      {
        bool1 = true;
        return bool1;
      }
    }
    catch (Exception localException)
    {
      DebugLog.logErrorWithThrowable("mfl_AnalyticsUploaderSetting", "::isWifiDataConnectionOn:", localException);
    }
    boolean bool2 = false;
    return bool2;
  }
  
  public final boolean isUploadEnabled()
  {
    return this.uploadMode == 0;
  }
  
  /**
   * Needs upload enabled. When wifiOnly is set, only Wi-Fi qualifies; otherwise mobile or Wi-Fi is
   * enough.
   */
  public final boolean shouldUpload()
  {
    int i = this.uploadMode == 0 ? 1 : 0;
    int j = (this.wifiOnly) && (isWifiConnected()) ? 1 : 0;
    int k = (!this.wifiOnly) && ((isMobileConnected()) || (isWifiConnected())) ? 1 : 0;
    return (i != 0) && ((j != 0) || (k != 0));
  }
  
  public final boolean isLogAllowed()
  {
    return this.logAllowed;
  }
  
  public final int getPeriod()
  {
    return this.period;
  }
  
  /**
   * Ends with a slash, so callers append file names directly.
   */
  public final String getLogDirectory()
  {
    String str = this.context.getFilesDir().getAbsolutePath();
    StringBuilder localStringBuilder = new StringBuilder();
    localStringBuilder.append(str).append("/Analytics/");
    return localStringBuilder.toString();
  }
}
