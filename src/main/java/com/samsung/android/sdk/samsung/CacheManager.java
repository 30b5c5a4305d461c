/*
 * Keeps a disk cache of downloaded byte payloads, each addressed by a URL, an optional parameter
 * and a device id. Each payload is stored as a file in a private app directory, and its metadata
 * is a row in a SQLite table keyed by the combined key. One ReentrantLock serialises database and
 * file work across the public calls and the background trimming job. saveCache writes the file,
 * inserts or replaces the row and may schedule eviction, which removes the entries with the oldest
 * checked_time. getCachedFile refreshes checked_time on every hit, so recently read entries are
 * kept longest.
 */
package com.samsung.android.sdk.samsung;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridatix.asp.util.BackgroundExecutor;
import com.sec.pcw.util.DebugLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

public final class CacheManager {

    private Context context = null;
    /**
     * Static, so every CacheManager shares one open helper; it is created only on the first
     * construction.
     */
    private static CacheDbHelper dbHelper = null;
    private static CacheManager instance = null;
    /**
     * Writable handle taken in the constructor; every query and update below uses it while holding
     * lock.
     */
    private SQLiteDatabase database = null;
    /**
     * Guards database and cache-directory access. The eviction job takes it once per deleted entry
     * rather than for its whole loop, so foreground reads and saves can interleave with trimming.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Overwritten in the constructor with the absolute path of the cache directory; every cached
     * file path is built as this value, a slash and the stored filename.
     */
    private String baseDirName = "dummdirectory";

    
    /**
     * Wall-clock milliseconds of the last eviction submission; 0 means this instance has submitted
     * none, so the first successful save schedules one at once.
     */
    private long lastCleanupTime = 0;
    
    /**
     * Handle of the latest eviction job; saveCache queues a new one only when this is null,
     * cancelled or done, so jobs are not stacked while one is pending.
     */
    private Future<Void> cleanupFuture = null;

    private CacheManager(final Context context) {
        this.context = context;
        if (dbHelper == null) {
            dbHelper = new CacheDbHelper(this.context, "asp_cache.db");
        }
        
        if (database == null) {
            database = dbHelper.getWritableDatabase();            
        }
        
        // Mode 0 is MODE_PRIVATE; getDir returns the app-private directory named netres_cache,
        // creating it if needed.
        File baseDir = this.context.getDir("netres_cache", 0); 
        if (baseDir != null) {
            baseDirName = baseDir.getAbsolutePath();
            DebugLog.logInfo("INFO", "mBaseDirName=" + baseDirName);
        }
    }

    /**
     * Opens asp_cache.db at schema version 1 with the default cursor factory; onCreate and
     * onUpgrade build the same cache_table layout.
     */
    private static final class CacheDbHelper extends SQLiteOpenHelper {

        public CacheDbHelper(Context context, String name) {
            super(context, name, null, 1);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            // KEY is the primary key, so a second insert with the same combined key conflicts;
            // saveCache relies on that to detect a replacement.
            String sql = "CREATE TABLE cache_table(" +
                    "KEY TEXT PRIMARY KEY, " +
                    "updated_time INTEGER, " +
                    "checked_time INTEGER, " +
                    "last_modified_time INTEGER, " +
                    "asp_id INTEGER, " +
                    "filename TEXT, " +
                    "original_size INTEGER, " +
                    "cached_size INTEGER, " +
                    "original_width INTEGER, " +
                    "original_height INTEGER, " +
                    "original_orientation INTEGER, " +
                    "mime_type TEXT, " +
                    "media_type INTEGER, " +
                    "device_id INTEGER, " +
                    "uri TEXT, "  +
                    "uri_param TEXT, "  +
                    "name TEXT, "  +
                    "etc TEXT)";        
            db.execSQL(sql);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops every cached row and recreates an empty table rather than
            // migrating data.
            db.execSQL("DROP TABLE IF EXISTS cache_table");
            String sql = "CREATE TABLE cache_table(" +
                    "KEY TEXT PRIMARY KEY, " +
                    "updated_time INTEGER, " +
                    "checked_time INTEGER, " +
                    "last_modified_time INTEGER, " +
                    "asp_id INTEGER, " +
                    "filename TEXT, " +
                    "original_size INTEGER, " +
                    "cached_size INTEGER, " +
                    "original_width INTEGER, " +
                    "original_height INTEGER, " +
                    "original_orientation INTEGER, " +
                    "mime_type TEXT, " +
                    "media_type INTEGER, " +
                    "device_id INTEGER, " +
                    "uri TEXT, "  +
                    "uri_param TEXT, "  +
                    "name TEXT, "  +
                    "etc TEXT)";
            db.execSQL(sql);
        }
    }    

    
    /**
     * Eviction task run on the shared background executor; it works on the enclosing instance's
     * directory, database and lock.
     */
    private final class CacheCleanupJob implements Callable {
        
        private CacheCleanupJob() {
        }
        
        public Object call() throws Exception {

           return trimCache();
        }

        private Void trimCache() throws Exception {
            // Only regular files directly inside the cache directory are counted.
            long nTotalSize = getDirSize(CacheManager.this.baseDirName);
            
            
            // Eviction starts only at or above the 100 MiB high mark (104,857,600 bytes). It then
            // deletes entries until the total falls under the 50 MiB low mark (52,428,800 bytes),
            // so a small overshoot doesn't trigger work on every save.
            if (nTotalSize >= CacheManager.MAX_NETRES_CACHE_SIZE) {
                DebugLog.logInfo("INFO", "CacheBackgroudJob: start job nTotalSize=" + nTotalSize + ", MAX_NETRES_CACHE_SIZE=" + CacheManager.MAX_NETRES_CACHE_SIZE);
                int nLoopCount = 0;
                String key = null;
                
                // Capped at 1000 deletions per run. When the incremented count is 9, 19, 29 and so
                // on, the thread sleeps 100 ms.
                while (nTotalSize >= CacheManager.MAX_NETRES_CACHE_TARGET && nLoopCount < 1000) {     
                                  
                    CacheManager.this.lock.lock();
                    
                    try {
                        String filename = null;
                        
                        // SQLite returns bare columns from the row holding the MIN value, so this
                        // picks the entry with the oldest checked_time. On an empty table the
                        // aggregate still yields one row of NULLs, and the null check below then
                        // ends the loop.
                        String query = "SELECT KEY, filename, MIN(checked_time) FROM cache_table;";                    
                        Cursor result = CacheManager.this.database.rawQuery(query, null);
    
                        if (result != null && result.getCount() > 0) {
                            result.moveToFirst();
                            filename = result.getString(result.getColumnIndex("filename"));
                            key = result.getString(result.getColumnIndex("KEY"));
                        }
                        
                        if (result != null) {
                            result.close();
                        }
                        
                        if (filename == null || key == null) {
                            break;
                        }
                        String strPath = CacheManager.this.baseDirName + "/" + filename;
            
                        File cachedFile = new File(strPath);
                        // The running total shrinks only by files actually found. The row is
                        // deleted either way, so a missing file still drops its entry and the next
                        // pass picks the next oldest.
                        if (cachedFile.exists()) {
                            long nFileSize = cachedFile.length();
            
                            nTotalSize -= nFileSize;
                            cachedFile.delete();
                        }
            
                        String whereClause = "KEY =?";
                        String[] whereArgs = {key};
                        CacheManager.this.database.delete("cache_table", whereClause, whereArgs);
                        
                        DebugLog.logInfo("INFO", "CacheBackgroudJob: delete strPath=" + strPath + ",nTotalSize=" + nTotalSize);
                        
                    } catch (Exception e) {
                        DebugLog.logError(CacheManager.this.logTag, "CheckCacheBackgroudJob error=" + e);
    
                        nTotalSize = CacheManager.MAX_NETRES_CACHE_TARGET;
                    } finally {
                        CacheManager.this.lock.unlock();
                    }
                    
                    nLoopCount++;
                    if (nLoopCount % 10 == 9) {
                        Thread.sleep(100);
                    }
                }

                DebugLog.logInfo("INFO", "CheckCacheBackgroudJob reducing job done nLoopCount=" + nLoopCount);
            }
            else {                
                DebugLog.logInfo("INFO", "CacheBackgroudJob: no need to delete cache files nTotalSize=" + nTotalSize);
            }
            return null;
        }
    }    
    
    private static final long MAX_NETRES_CACHE_TARGET = 1048576 * 50;
    
    private static final long MAX_NETRES_CACHE_SIZE = 1048576 * 100;
    
    private static final long MIN_NETRES_CLEANUP_INTERVAL = 43200000;
    
    protected final String logTag = "mfl_CacheManager";
    
    private static String makeKey(String url, String strParam, int deviceId) {
        return new StringBuilder(deviceId+"").append("_").append(url).append(strParam != null ? (new StringBuilder("_")).append(strParam).toString() : "").toString();
    }

    /**
     * Sums lengths of non-directory entries one level deep, sleeping 100 ms after each 1001
     * entries. Returns 0 when the path can't be listed, and the partial sum if an exception
     * interrupts it.
     */
    private static long getDirSize(String strPath) {
        long nTotalSize = 0;

        try {
            int loopIndex = 0;
            File dir = new File(strPath);
            File flist[] = dir.listFiles();
            
            if (flist == null) {
                return nTotalSize;
            } else {
                for (File f : flist) {
                    if (!f.isDirectory()) {
                        nTotalSize += f.length();
                    }

                    loopIndex++;
                    
                    if (loopIndex > 1000) {
                        Thread.sleep(100);
                        loopIndex = 0;
                    }
                }                
                return nTotalSize;
            }
        } catch (Exception e) {
            DebugLog.logError("mfl_CacheManager", "error during CheckCacheBackgroudJob e=" + e);
        }
        
        return nTotalSize;
    }    
    
    /**
     * Closes the static helper that all instances share.
     */
    @Override
    protected final void finalize() throws Throwable {
        
        try {
            if (dbHelper != null) {
                dbHelper.close();
            }
            
            if (cleanupFuture != null) {
                if (!cleanupFuture.isCancelled()) {
                    if (cleanupFuture.isDone()) {
                        cleanupFuture.cancel(true);
                    }
                }
            }
        } catch(Exception e) {
            DebugLog.logError(this.logTag, "error in finalize e=" + e);
        }
        
        super.finalize();
    }
    
    /**
     * Lazily creates the single instance on first call; the context passed by later calls is
     * ignored.
     */
    public static CacheManager getInstance(final Context context) {
        if (instance == null) {
            instance = new CacheManager(context);
        }
        return instance;
    }
    
    /**
     * Removes every row for this uri and device, whatever its uri_param, deleting each row's file
     * first. A null url does nothing. deviceId is written into the SQL as an int, while the url is
     * bound as an argument.
     */
    public void deleteCache(String url, int deviceId) {  
        String whereClause = "uri =? AND device_id =?";        
        if (url != null) {
            String query = "SELECT * FROM cache_table WHERE uri = ?" + " AND device_id = " + deviceId;
            query = query + ";";
            lock.lock();
            Cursor result = null;
            try {
                result = database.rawQuery(query, new String[] { url });
                if (result != null) {
                    if (result.getCount() > 0) {
                        while (result.moveToNext()) {
                            String filename = result.getString(result.getColumnIndex("filename"));
                            
                            String strPath = baseDirName + "/" + filename;
                            File cachedFile = new File(strPath);
                            if (cachedFile.exists()) {
                                cachedFile.delete();
                            }
                        }
                    }
                }
                if (result != null) {
                    result.close();
                }
                
                // deviceId goes in as its decimal string; SQLite applies the column's INTEGER
                // affinity in the comparison, so it matches the stored integer.
                String[] whereArgs = { url, deviceId + "" };
                database.delete("cache_table", whereClause, whereArgs);
            } catch(Exception e) {
                DebugLog.logError(logTag, "exception during deleteCache e=" + e);
            }
            finally {
                lock.unlock();
            }   
        }
    }    
    
    /**
     * Returns seconds since the entry's updated_time, which saveCache and setCheckTime set; e.g.
     * now 1000 and stored 940 give 60. An unknown key leaves the stored value at 0, so the result
     * is the current epoch seconds. A stored time ahead of now gives 0, as does a null url.
     */
    public long getCheckTime(String url, String uriParam, int deviceId) {
        Long lUpdatedTime = Long.valueOf(0L);    
        // Times in this table are epoch seconds, not milliseconds.
        Long lNow = Long.valueOf(System.currentTimeMillis() / 1000L); 
        if (url != null) {
            String key = makeKey(url, uriParam, deviceId);
            String query = "SELECT * FROM cache_table WHERE KEY = ?;";
            lock.lock();
           
            try {
                 Cursor result = database.rawQuery(query, new String[] { key });           
                 if (result != null && result.getCount() > 0) {
                    result.moveToFirst();
                    lUpdatedTime = Long.valueOf(result.getLong(result.getColumnIndex("updated_time")));
                }
                else {
                    lUpdatedTime = Long.valueOf(0L);
                    DebugLog.logInfo("INFO", "getCheckTime can't find url=" + url);
                }
                if (result != null) {
                    result.close();
                }                
            } catch(Exception e) {
                DebugLog.logError(logTag, "erro during getCheckTime, " + e);
            }
            finally {
                lock.unlock();
            }
            return lNow > lUpdatedTime ? lNow - lUpdatedTime : 0L;
        }
        return 0L;
    }    
    
    /**
     * Sets updated_time to now, which restarts the age getCheckTime reports. It does nothing when
     * no row exists for the key or its filename is null.
     */
    public void setCheckTime(String url, String uriParam, int deviceId) {    
        if (url != null) {
            String key = makeKey(url, uriParam, deviceId); 
            String query = "SELECT * FROM cache_table WHERE KEY = ?;";
            lock.lock();
            try {
                String filename = null;
                Cursor result = database.rawQuery(query, new String[] { key });           
                if (result != null) {
                    if (result.getCount() > 0) {
                        result.moveToFirst();

                        filename = result.getString(result.getColumnIndex("filename"));                        
                    }
                }
                
                if (result != null) {
                    result.close();
                }
                
                if (filename != null) {
                    Long lNow = Long.valueOf(System.currentTimeMillis() / 1000L);                    
                    
                    ContentValues values = new ContentValues();
                    values.put("updated_time", lNow);
                    database.update("cache_table", values, "KEY=?", new String[] { key });    
                }
            } catch(Exception e) {
                DebugLog.logError(logTag, "erro during setCheckTime, " + e);
            }
            finally {
                lock.unlock();
            }   
        }
    }    
    
    /**
     * Appends the cached bytes to imagebyteArray and returns the stored last_modified_time. It
     * returns -1 when url or the buffer is null, no row exists, the file is missing or reading
     * fails. Existing buffer content is kept, and a read failure can leave partial bytes appended.
     */
    public long getCachedFile(String url, String uriParam, int deviceId, ByteArrayOutputStream imagebyteArray) {      
        long nLastModified = -1;
        if (url == null || imagebyteArray == null) {
            return nLastModified;
        }
        
        String key = makeKey(url, uriParam, deviceId);  
        String query = "SELECT * FROM cache_table WHERE KEY = ?;";
        String filename = null;     
        
        lock.lock();
        try {
            Cursor result = database.rawQuery(query, new String[] { key });           
            if (result != null) {
               if (result.getCount() > 0) {
                   result.moveToFirst();
                   filename = result.getString(result.getColumnIndex("filename"));
                   nLastModified = result.getLong(result.getColumnIndex("last_modified_time"));
               }
           }
           if (result != null) {
               result.close();
           }
           
           if (filename != null) {
               Long lNow = Long.valueOf(System.currentTimeMillis() / 1000L);  
               ContentValues values = new ContentValues();
               // Refreshing checked_time on each hit moves the entry to the back of the eviction
               // order trimCache uses.
               values.put("checked_time", lNow);
               database.update("cache_table", values, "KEY=?", new String[] { key });              
           }
        } catch(Exception e) {
            filename = null;            
            DebugLog.logError(logTag, "erro during getCachedFile, " + e);
        } 
        finally {
            // The lock is released before the file read, so the file can be removed in between;
            // that case returns -1 through the exists check.
            lock.unlock();
        }            

        if (filename == null) {
            return -1;
        }       
        
        String strPath = baseDirName + "/" + filename;
        FileInputStream filereader = null;
        try {
            File cachedFile = new File(strPath);
            if (cachedFile.exists()) {
                filereader = new FileInputStream(cachedFile);
                int readLen = 0;
                byte buf[] = new byte[8196];
                while((readLen = filereader.read(buf)) != -1) 
                    imagebyteArray.write(buf,0,readLen);
                
                try {
                    filereader.close();
                } catch (Exception e) {
                    DebugLog.logError(logTag, "can't read cache file to memory buffer e=" + e);
                }
            }
            else {
                return -1;
            }            
        } catch(Exception e)  {
            DebugLog.logError(logTag, "can't read cache file to memory buffer e=" + e);
            nLastModified = -1;
        }

        return nLastModified;
    }
    
    /**
     * Returns false, touching nothing, when url, imagebyteArray or strMime is null or lastModified
     * is negative.
     */
    public boolean saveCache(String url, String uriParam, int deviceId, long lastModified, ByteArrayOutputStream imagebyteArray, String strMime) {

        if (url == null || lastModified < 0 || imagebyteArray == null || strMime == null) {
            return false;
        }
        
        String key = makeKey(url, uriParam, deviceId);
        
        File outputFile = null;  
        boolean bSuccess = false;
        
        long originalSize = 0;
        lock.lock();
        
        try {
         // save file to a disk
            int i =1;    
            // Names come from the key's hashCode; when a name is taken, _1, _2 and so on are
            // tried, e.g. data_123.tmp, then data_123_1.tmp. A replacement therefore writes its
            // new file before the old one is removed.
            String strPath = baseDirName + "/data_" + key.hashCode() + ".tmp";
            outputFile = new File(strPath);
           
            while(outputFile.exists()) {
                strPath =  baseDirName + "/data_" + key.hashCode() + "_" + i + ".tmp";
                outputFile =  new File(strPath);
                i++;
            } 

            byte[] dataBytes = imagebyteArray.toByteArray();
                       
            // Both original_size and cached_size later record this byte count.
            originalSize = dataBytes.length;                
            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(dataBytes);
            fos.close();
            bSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logError(logTag, "error during saveCache");
        }
        finally {
            lock.unlock();  
        }
        
        // A failed write returns before any row is touched.
        if (!bSuccess || outputFile == null) {
            return false;
        }
        

        Long lNow = Long.valueOf(System.currentTimeMillis() / 1000L);     
        
        ContentValues values = new ContentValues();
        values.put("KEY", key);
        values.put("filename", outputFile.getName());
        values.put("last_modified_time", Long.valueOf(lastModified));
        values.put("updated_time", lNow);
        values.put("checked_time", lNow);
        values.put("mime_type", strMime);
        values.put("device_id", deviceId);
        values.put("uri", url);
        values.put("original_size", originalSize);
        values.put("cached_size", originalSize);
        
        if (uriParam != null) {
            values.put("uri_param", uriParam);
        }
        
        lock.lock();
                   
        int nRowId = -1;
        try {
            // With CONFLICT_IGNORE an existing KEY makes the insert return -1 instead of throwing.
            // That branch overwrites the row with the new values and deletes the previous file
            // when its name differs from the new one.
            nRowId = (int) database.insertWithOnConflict("cache_table", null, values, SQLiteDatabase.CONFLICT_IGNORE);
            if (nRowId == -1) {
                Cursor old = database.rawQuery("SELECT filename FROM cache_table WHERE KEY = ?;", new String[] { key });
                String oldName = (old != null && old.moveToFirst()) ? old.getString(0) : null;
                if (old != null) {
                    old.close();
                }
                database.update("cache_table", values, "KEY=?", new String[] { key });
                if (oldName != null && !oldName.equals(outputFile.getName())) {
                    new File(baseDirName + "/" + oldName).delete();
                }
            }
        }
        catch (Exception e) {
            bSuccess = false;
            DebugLog.logError(this.logTag, "error during update cache DB e=" + e);
        } finally {
            lock.unlock();
        }   
        
        boolean startCacheCleanup = false;
        // Eviction is scheduled only when no earlier job is pending, and either none has been
        // submitted yet or more than 43,200,000 ms (12 hours) have passed since the last one. For
        // example, with lastCleanupTime 1,000,000, a save after 44,200,000 qualifies.
        if (cleanupFuture == null || cleanupFuture.isCancelled() || cleanupFuture.isDone()) {
            long currentTime = System.currentTimeMillis();
            if (lastCleanupTime == 0) {
                startCacheCleanup = true;
            }
            else if (currentTime > lastCleanupTime + MIN_NETRES_CLEANUP_INTERVAL) {
                startCacheCleanup = true;
            }
            
            if (startCacheCleanup) {                
                cleanupFuture = BackgroundExecutor.getExecutor().submit(new CacheCleanupJob());
                lastCleanupTime = currentTime;
            } 
        }

        return bSuccess;
    }
    
}
