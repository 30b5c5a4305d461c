/*
 * Holds the analytics preferences and the network checks that decide whether events are logged and
 * when logs are uploaded. Values are copied from a multi-process SharedPreferences file into plain
 * fields, and refresh reloads them; the logger and the uploader service reach the instance through
 * getInstance. Building an instance starts the uploader service so its alarm is scheduled or
 * cancelled to match the loaded values.
 */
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
  
  /**
   * Looks the shared instance up in ServiceRegistry instead of creating a new one.
   */
  public static AnalyticsSettings getInstance()
  {
    return ServiceRegistry.getService(AnalyticsSettings.class);
  }
  
  public AnalyticsSettings(Context context)
  {
    this.context = context;
    loadSettings(context);
    DebugLog.logDebug("mfl_AnalyticsUploaderSetting", "::sendSettingsChangedIntent Starting AnalyticsUploaderService");
    Intent intent = new Intent(this.context, AnalyticsUploaderService.class);
    intent.putExtra("command", 1);
    // Starting the service makes its onStartCommand schedule or cancel the alarm from the values
    // just loaded.
    this.context.startService(intent);
  }
  
  private void loadSettings(Context context)
  {
    // Defaults are Wi-Fi only, logging allowed, uploadMode 0 (upload
    // on) and a 720-minute period. The period is stored as a string, and parseInt throws if it is
    // not numeric.
    this.prefs = context.getSharedPreferences("AnalyticsUploaderSetting", Context.MODE_MULTI_PROCESS);
    this.wifiOnly = this.prefs.getBoolean("wifionly", true);
    this.logAllowed = this.prefs.getBoolean("logallow", true);
    this.uploadMode = this.prefs.getInt("upload", 0);
    this.period = Integer.parseInt(this.prefs.getString("period", Integer.toString(720)));
    // The connectivity manager is fetched again on each reload and used by the two network checks.
    this.connectivityManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
  }
  
  /**
   * Returns true only when it changed the flag from off to on; commit writes the preference
   * synchronously before returning.
   */
  public final boolean enableLogging()
  {
    if (!this.logAllowed)
    {
      this.logAllowed = true;
      SharedPreferences.Editor editor = this.prefs.edit();
      editor.putBoolean("logallow", true);
      editor.commit();
      return true;
    }
    return false;
  }
  
  public final void refresh(Context context)
  {
    loadSettings(context);
  }
  
  private boolean isMobileConnected()
  {
    try
    {
      // Any exception counts as not connected.
      NetworkInfo info = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
      if ((info != null) && (info.isConnected()))
      {
        return true;
      }
    }
    catch (Exception e)
    {
      DebugLog.logErrorWithThrowable("mfl_AnalyticsUploaderSetting", "::isMobileDataConnectionOn:", e);
    }
    return false;
  }
  
  private boolean isWifiConnected()
  {
    try
    {
      // Any exception counts as not connected.
      NetworkInfo info = this.connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if ((info != null) && (info.isConnected()))
      {
        return true;
      }
    }
    catch (Exception e)
    {
      DebugLog.logErrorWithThrowable("mfl_AnalyticsUploaderSetting", "::isWifiDataConnectionOn:", e);
    }
    return false;
  }
  
  public final boolean isUploadEnabled()
  {
    return this.uploadMode == 0;
  }
  
  /**
   * Uploads need uploadMode 0 plus a network: Wi-Fi when wifiOnly is set, otherwise mobile or
   * Wi-Fi. With wifiOnly true and only mobile data up, wifiOk and anyNetworkOk are both 0, so the
   * result is false; with wifiOnly false the same network gives true.
   */
  public final boolean shouldUpload()
  {
    int enabled = this.uploadMode == 0 ? 1 : 0;
    int wifiOk = (this.wifiOnly) && (isWifiConnected()) ? 1 : 0;
    int anyNetworkOk = (!this.wifiOnly) && ((isMobileConnected()) || (isWifiConnected())) ? 1 : 0;
    return (enabled != 0) && ((wifiOk != 0) || (anyNetworkOk != 0));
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
   * Always ends in "/Analytics/" under the app's private files directory; callers rely on the
   * trailing slash when appending file names.
   */
  public final String getLogDirectory()
  {
    String filesDir = this.context.getFilesDir().getAbsolutePath();
    StringBuilder path = new StringBuilder();
    path.append(filesDir).append("/Analytics/");
    return path.toString();
  }
}
