/*
 * Tracks the device's SIOP thermal level and gives throttling and pacing hints. The singleton
 * registers a static receiver for the CHECK_SIOP_LEVEL broadcast on the application context. The
 * sticky intent returned at registration seeds the level, and later broadcasts update it through
 * getInstance. shouldThrottle and getCpuUsage relax their limits while the sync manager's
 * imageCount is between 1 and 999. getCpuUsage keeps the previous /proc/stat counters in static
 * fields, so each call measures the interval since the last one.
 */
package com.samsung.android.sdk.samsung;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.sync.LocalDeviceMetadataSyncManager;
import com.sec.pcw.util.DebugLog;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeatManager {
    private static final Logger log = LoggerFactory.getLogger(HeatManager.class);
    private static HeatManager instance = null;
    private int siopLevel = 0;    

    /**
     * Cumulative /proc/stat counters from the previous getCpuUsage call; -1 marks that no sample
     * has been taken yet.
     */
    static long prev_total = -1;
    static long prev_idle = -1;
        
    private HeatManager(final Context context) {
        
        // registerReceiver returns the last sticky broadcast for this action, or null if none,
        // which gives the current level before any new broadcast arrives.
        Intent stickyIntent = context.getApplicationContext().registerReceiver(siopReceiver,
                new IntentFilter("android.intent.action.CHECK_SIOP_LEVEL"));
        
        log.debug("::HeatManager: registered SIOP receiver - stickyIntent: {}", stickyIntent);
        
        if (stickyIntent != null) {
            if (stickyIntent.hasExtra("siop_level_broadcast")) {
                siopLevel = stickyIntent.getIntExtra("siop_level_broadcast", 0);
            }            
        }
    }

    public synchronized static HeatManager getInstance(Context context) {
        if (instance == null) {
            instance = new HeatManager(context);           
        }
        return instance;
    }
    
    public final int getSiopLevel() {
        return siopLevel;
    }
    
    public final void setSiopLevel(final int siopLevEl) {
        siopLevel = siopLevEl;
    }    

    /**
     * Throttles at level 4 or above while imageCount is 1 to 999, otherwise at level 2 or above.
     * For example, level 3 with 500 images doesn't throttle, but with 0 or 5000 it does.
     */
    public final boolean shouldThrottle() {
        if (LocalDeviceMetadataSyncManager.imageCount > 0 && LocalDeviceMetadataSyncManager.imageCount < 1000) {
            return siopLevel >= 4;
        }
        return siopLevel >= 2;
    }

    private static BroadcastReceiver siopReceiver  = new BroadcastReceiver() {
        public final void onReceive(Context context, Intent intent) {
        
            // Broadcasts handled before getInstance has stored the singleton are ignored.
            if (instance != null) {           
                HeatManager heatManager = HeatManager.getInstance(context);
                
                if (intent.hasExtra("siop_level_broadcast")) {
                    
                    final int level = intent.getIntExtra("siop_level_broadcast", heatManager.getSiopLevel());                         
                    
                    heatManager.setSiopLevel(level);
                    
                    log.debug("::onReceive: set SIOP level {}", Integer.valueOf(level));
                }
                else {
                    log.debug("::onReceive: SIOP level not found");                             
                }
            }
        }        
    };
    
    /**
     * Returns a sleep hint rather than a percentage: 10 on the first sample, 20 when usage over
     * the interval exceeds 70%, and 0 otherwise. It is always 0 while imageCount is 1 to 999.
     */
    public static int getCpuUsage() {
        long cpu = 0;
        long idle_val = 0;
        long total_val = 0;       
        int nSleepValue = 0;

        RandomAccessFile reader = null;

        try {
            reader = new RandomAccessFile("/proc/stat", "r");
            
            String load = reader.readLine();
    
            // The aggregate line is "cpu" followed by two spaces, so a single-space split leaves
            // an empty token at index 1. Indexes 2 to 8 are user, nice, system, idle, iowait, irq
            // and softirq, with idle at 5.
            String[] toks = load.split(" ");    
      
            long idle1 = Long.parseLong(toks[5]);
            
            long cpu1 = Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[4]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            
            long total = cpu1;
            long idle = idle1;
             
            if (prev_total < 0 || prev_idle < 0) {
                // first sample: nothing to compare against yet
                nSleepValue = 10;
                prev_total = cpu1;
                prev_idle = idle1;
                total = 0;
                idle = 0;
            }
            else {
                total = cpu1 - prev_total;
                idle = idle1 - prev_idle;

                prev_total = cpu1;
                prev_idle = idle1;              
               
            }
            
            // Busy share of the interval. For example, a total delta of 200 with an idle delta of
            // 50 gives 150 * 100 / 200 = 75%, which exceeds 70 and yields 20.
            cpu = total > idle ? total - idle : 0;
            
            idle_val = idle;
            total_val = total;
       
            if (total > 0) {
                cpu = ((long) (cpu * 100)) / total;
            }
                
            DebugLog.logInfo("INFO", "cpu=" + cpu + "%, idle_val=" + idle_val + ",total_val=" + total_val);
        
            if (cpu > 70) {
                nSleepValue = 20;
            }           
         
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();

                } catch (IOException ex) {
                }
            }
        }  
        
        if (LocalDeviceMetadataSyncManager.imageCount > 0 && LocalDeviceMetadataSyncManager.imageCount < 1000) {
            return 0;
        }
        return nSleepValue;
    }    
    
    
    /**
     * Reports ActivityManager's lowMemory flag, using the application context from
     * ServiceRegistry; any exception is logged and false is returned.
     */
    public static boolean isMemoryLow2() {   
        boolean isMemLow = false;
        try {
            Context appContext = ServiceRegistry.getService(ASPApplication.class).getApplicationContext();
            ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            am.getMemoryInfo(mem);
            isMemLow = mem.lowMemory;
            log.debug("::isMemoryLow() : {} availableMem:{}MB", isMemLow, mem.availMem / 1048576L);
            
        } catch (Exception e) {
            log.error("Exception at ::isMemoryLow()", e);
        }
        return isMemLow;
    }
}
