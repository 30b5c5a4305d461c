/*
 * Records app usage events as text lines in a rotating statistics log for later upload. log checks
 * the shared settings, formats one line per event and offers it to a bounded queue; on the first
 * allowed call it starts a single background thread that takes lines from the queue and hands each
 * to writeLogEntry. writeLogEntry moves the current file to a timestamped name once a new
 * 20-minute slot has begun, then appends. The queue and the loggerStarted flag are static and
 * shared by every caller.
 */
package com.sec.pcw.analytics;

import android.content.Context;

import com.samsung.android.sdk.samsunglink.SlinkConstants;
import com.sec.pcw.util.DebugLog;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

public final class AnalyticsLogger
{
  /**
   * Holds at most 10 pending lines; producers wait up to 250 ms for room, and the writer thread
   * blocks on take while the queue is empty.
   */
  static BlockingQueue<String> logQueue = new ArrayBlockingQueue<String>(10);
  /**
   * Read and set only inside the synchronized log method, so at most one writer executor is ever
   * created.
   */
  private static boolean loggerStarted = false;
  
  /**
   * Runs only on the single writer thread, so file rotation and appends never overlap. The flag canWrite
   * stays 0 only when the directory cannot be made or the rename fails, and then this entry is
   * dropped.
   */
  private static void writeLogEntry(String entry)
  {
    int canWrite = 0;
    // The directory path ends with a slash, so the file names below are appended to it directly.
    String logDirPath = AnalyticsSettings.getInstance().getLogDirectory();
    File logDir = new File(logDirPath);
    if ((!logDir.exists()) && (!logDir.mkdirs()))
    {
      DebugLog.logError("mfl_AnalyticsLogger", "::checkOldFile:cannot make logs directory!" + logDirPath);
    }
    else
    {
      File existingLog = new File(logDirPath + "statistics.log");
      if (existingLog.exists())
      {
        long lastModified = existingLog.lastModified();
        long elapsed = System.currentTimeMillis() - lastModified;
        // offsetInHour is the last write's offset within its epoch hour, in ms. For a write at :15 past the
        // hour, offsetInHour = 900000, which is slot 0. A write 10 minutes later gives (900000 + 600000) /
        // 1200000 = 1, so the file rotates. The gap elapsed is added to offsetInHour, so gaps that cross an hour
        // still compare correctly: a write at :05 with elapsed = 3600000 gives 3 against 0.
        long offsetInHour = lastModified - lastModified / 3600000L * 3600000L;
        // Rotate the log once a new 20-minute slot has begun since its last write
        if (offsetInHour / 1200000L != (elapsed + offsetInHour) / 1200000L)
        {
          // The rotated name carries the old file's last-modified time, not the current time, so
          // each archived file is named after its final write.
          String stamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date(lastModified));
          StringBuilder rotatedName = new StringBuilder();
          rotatedName.append(logDirPath);
          rotatedName.append("statistics_").append(stamp).append(".log");
          if (!existingLog.renameTo(new File(rotatedName.toString())))
          {
            DebugLog.logError("mfl_AnalyticsLogger", "::checkOldFile:cannot rename file to " + rotatedName.toString() + '!');
          }
          else
          {
            DebugLog.logDebug("mfl_AnalyticsLogger", "Analytics log created : " + rotatedName.toString());
            canWrite = 1;
          }
        }
        else
        {
          canWrite = 1;
        }
      }
      else
      {
        canWrite = 1;
      }
    }
    if (canWrite == 0) {
      return;
    }
    // After a rotation the old file has been renamed away, so opening in append mode creates a
    // fresh statistics.log; otherwise the entry is added to the end of the existing file.
    File logFile = new File(AnalyticsSettings.getInstance().getLogDirectory() + "statistics.log");
    FileWriter writer = null;
    try
    {
      writer = new FileWriter(logFile, true);
      writer.write(entry);
      writer.close();
    }
    catch (Exception e)
    {
      DebugLog.logError("mfl_AnalyticsLogger", "::log: exception: " + e);
    }
    finally
    {
      // Any open or write failure is logged and this entry is lost, but the exception is caught,
      // so the queue loop keeps running.
      IOUtils.closeQuietly(writer);
    }
  }
  
  /**
   * Maps a client-app value from SlinkConstants to the category with the same meaning.
   * GEO_LOCATION_USAGE_STATISTICS and SLINK_PLATFORM_GENERAL are never returned from here, and any
   * unmatched value yields NONE.
   */
  public static synchronized AnalyticsCategory getCategoryFromValue(int value)
  {
    if (value == SlinkConstants.ClientApp.SLINK_UI_APP.getValue()) {
      return AnalyticsCategory.SLINK_UI_APP;
    }
    if (value == SlinkConstants.ClientApp.GALLERY_APP.getValue()) {
      return AnalyticsCategory.GALLERY_APP;
    }
    if (value == SlinkConstants.ClientApp.MUSIC_APP.getValue()) {
      return AnalyticsCategory.MUSIC_APP;
    }
    if (value == SlinkConstants.ClientApp.VIDEO_APP.getValue()) {
      return AnalyticsCategory.VIDEO_APP;
    }
    if (value == SlinkConstants.ClientApp.SLINK_PLATFORM_SAMPLE_APP.getValue()) {
      return AnalyticsCategory.SLINK_PLATFORM_SAMPLE_APP;
    }
    return AnalyticsCategory.NONE;
  }
  
  /**
   * Returns false when context is null or logging is disabled in settings. Because the first
   * message calls category.getValue() and itemCode.getValue(), a null argument throws before any
   * of these checks.
   */
  public static synchronized boolean log(Context context, AnalyticsCategory category, AnalyticsItemCode itemCode)
  {
    boolean allowed = false;
    StringBuilder enterMessage = new StringBuilder().append("Enter log() : categoryCode:").append(category).append("(").append(category.getValue()).append(") itemCode:").append(itemCode).append("(").append(itemCode.getValue()).append(")");
    DebugLog.logDebug("mfl_AnalyticsLogger", enterMessage.toString());
    if (context == null)
    {
      DebugLog.logError("mfl_AnalyticsLogger", "Initialization is not proper. context is null");
    }
    else
    {
      AnalyticsSettings settings = AnalyticsSettings.getInstance();
      // Settings are reloaded from preferences on every call, so a change saved by another process
      // is seen on the next event.
      settings.refresh(context);
      if (settings.isLogAllowed())
      {
        // Each line is a timestamp, the category value and the item value separated by spaces;
        // GALLERY_APP with DOWNLOAD_PHOTO_FROM_STORAGE_TO_CURRENT_DEVICE ends in " 201 101" and a
        // newline.
        StringBuilder line = new StringBuilder().append(new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())).append(" ").append(category.getValue()).append(" ").append(itemCode.getValue()).append("\n");
        try
        {
          // The boolean from offer is not checked: if the queue stays full for 250 ms the line is
          // not queued and nothing is logged, and only an interrupt during the wait reaches the
          // catch below.
          logQueue.offer(line.toString(), 250L, TimeUnit.MILLISECONDS);
          if (!loggerStarted)
          {
            // Single background writer that drains the queue into the log file
            Executors.newSingleThreadExecutor().submit(new Runnable()
            {
              public final void run()
              {
                try
                {
                  for (;;)
                  {
                    // take blocks until a line arrives, so this thread waits idle between events
                    // and ends only when interrupted.
                    String entry = AnalyticsLogger.logQueue.take();
                    DebugLog.logVerbose("mfl_AnalyticsLogger", "Read From Queue: " + entry);
                    AnalyticsLogger.writeLogEntry(entry);
                  }
                }
                catch (InterruptedException e)
                {
                  DebugLog.logError("mfl_AnalyticsLogger", "::log: exception: " + e);
                }
              }
            });
            // Set after submit while still holding the class lock, so a concurrent call cannot
            // start a second writer.
            loggerStarted = true;
          }
        }
        catch (InterruptedException e)
        {
          DebugLog.logError("mfl_AnalyticsLogger", "::Queue Full for Data : " + line.toString());
        }
        catch (NullPointerException e)
        {
          DebugLog.logError("mfl_AnalyticsLogger", "::Logger : " + e);
        }
        // Reached whether the line was queued, timed out or hit one of the exceptions above.
        allowed = true;
      }
      else
      {
        DebugLog.logWarning("mfl_AnalyticsLogger", "AnalyticsLogger.log() is ignored");
      }
    }
    return allowed;
  }
  
  /**
   * Each category carries the numeric code written as the second field of a log line; NONE is -1.
   */
  public static enum AnalyticsCategory
  {
    GEO_LOCATION_USAGE_STATISTICS(115),
    SLINK_UI_APP(200),
    GALLERY_APP(201),
    MUSIC_APP(202),
    VIDEO_APP(203),
    SLINK_PLATFORM_GENERAL(204),
    SLINK_PLATFORM_SAMPLE_APP(2050),
    NONE(-1);
    
    private final int value;
    
    private AnalyticsCategory(int value)
    {
      this.value = value;
    }
    
    public final int getValue()
    {
      return this.value;
    }
  }
  
  /**
   * Item codes form the third field of a log line. Sends use 1 to 15, downloads 101 to 115 and the
   * geotag counters 115001 to 115012, whose first three digits match
   * GEO_LOCATION_USAGE_STATISTICS.
   */
  public static enum AnalyticsItemCode
  {
    SEND_PHOTO_FROM_CURRENT_DEVICE_TO_STORAGE(1),
    SEND_MUSIC_FROM_CURRENT_DEVICE_TO_STORAGE(2),
    SEND_VIDEO_FROM_CURRENT_DEVICE_TO_STORAGE(3),
    SEND_FILE_FROM_CURRENT_DEVICE_TO_STORAGE(4),
    SEND_DOCUMENT_FROM_CURRENT_DEVICE_TO_STORAGE(5),
    SEND_PHOTO_FROM_CURRENT_DEVICE_TO_PC(6),
    SEND_MUSIC_FROM_CURRENT_DEVICE_TO_PC(7),
    SEND_VIDEO_FROM_CURRENT_DEVICE_TO_PC(8),
    SEND_FILE_FROM_CURRENT_DEVICE_TO_PC(9),
    SEND_DOCUMENT_FROM_CURRENT_DEVICE_TO_PC(10),
    SEND_PHOTO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC(11),
    SEND_MUSIC_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC(12),
    SEND_VIDEO_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC(13),
    SEND_FILE_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC(14),
    SEND_DOCUMENT_FROM_CURRENT_DEVICE_TO_OTHER_DEVICE_EXCEPT_PC(15),
    DOWNLOAD_PHOTO_FROM_STORAGE_TO_CURRENT_DEVICE(101),
    DOWNLOAD_MUSIC_FROM_STORAGE_TO_CURRENT_DEVICE(102),
    DOWNLOAD_VIDEO_FROM_STORAGE_TO_CURRENT_DEVICE(103),
    DOWNLOAD_FILE_FROM_STORAGE_TO_CURRENT_DEVICE(104),
    DOWNLOAD_DOCUMENT_FROM_STORAGE_TO_CURRENT_DEVICE(105),
    DOWNLOAD_PHOTO_FROM_PC_TO_CURRENT_DEVICE(106),
    DOWNLOAD_MUSIC_FROM_PC_TO_CURRENT_DEVICE(107),
    DOWNLOAD_VIDEO_FROM_PC_TO_CURRENT_DEVICE(108),
    DOWNLOAD_FILE_FROM_PC_TO_CURRENT_DEVICE(109),
    DOWNLOAD_DOCUMENT_FROM_PC_TO_CURRENT_DEVICE(110),
    DOWNLOAD_PHOTO_FROM_OTHER_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE(111),
    DOWNLOAD_MUSIC_FROM_OTHER_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE(112),
    DOWNLOAD_VIDEO_FROM_OTHER_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE(113),
    DOWNLOAD_FILE_FROM_OTHER_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE(114),
    DOWNLOAD_DOCUMENT_FROM_DEVICE_EXCEPT_PC_TO_CURRENT_DEVICE(115),
    NUMBER_OF_GEOTAGGED_PHOTOS(115001),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO(115002),
    NUMBER_OF_GEOTAGGED_VIDEOS(115003),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO(115004),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_RETURN_SUCCESS(115005),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_RETURN_EMPTY(115006),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_EXC_SERVICE_NOT_AVAIL(115007),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_PHOTO_EXC_OTHERS(115008),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_RETURN_SUCCESS(115009),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_RETURN_EMPTY(115010),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_EXC_SERVICE_NOT_AVAIL(115011),
    NUMBER_OF_REVERSE_GEOCODING_CALLS_FOR_VIDEO_EXC_OTHERS(115012),
    NONE(-1);
    
    private final int value;
    
    private AnalyticsItemCode(int value)
    {
      this.value = value;
    }
    
    public final int getValue()
    {
      return this.value;
    }
  }
}
