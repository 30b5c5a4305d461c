/*
 * Gathers log files from a directory, packs them into a zip archive and uploads each archive to a
 * server over HTTP. The public entry method moves underscore-named files into a "scheduled/"
 * subdirectory up to a 100 MB running total. It then runs three private steps in fixed order:
 * delete zips at least a week old, zip the scheduled files matching the prefix (newest first,
 * deleting each source), and upload every ".zip" in the "zip/" subdirectory. Each upload first
 * probes the URL with HEAD, then POSTs a multipart body whose X-DID header is an HMAC of the
 * device id keyed by part of the zip name.
 */
package com.bridatix.asp.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only fixed configuration; every step hands its work to the next through the directories on
 * disk, so runs can resume from whatever files a previous run left behind.
 */
public final class RemoteLogUploader
{
    /**
     * Multipart bodies require CRLF line endings, so this is used for every header and boundary
     * line written in writeMultipartBody.
     */
    private final String newLine = "\r\n";

    private final String serverUrl;
    private final String logDir;
    private final String filePrefix;
    private final String scheduledDir;
    private final String zipDir;
    private final Context context;

    // 100MB
    private final int maxZipBytes = 100 * 1024 * 1024;

    // Values for compression level:
    // 9 - Best compression (usually)
    // 0 - No compression (just stores the data into the archive)
    // -1 - Default compression level (balance of compression speed vs storage
    // space)
    private final int compressionLevel = 9;

    /**
     * Chunk size for copying each log file into the zip entry.
     */
    private final int bufferSize = 1024;

    /**
     * 86,400,000 ms, which fits in int arithmetic before widening to long.
     */
    private final long millisPerDay = 1000 * 60 * 60 * 24;
    /**
     * 604,800,000 ms; deleteOldLogFiles removes zips whose age reaches this.
     */
    private final long maxLogAge = 7 * millisPerDay; // 1 week

    /**
     * The directory is concatenated without adding a separator, so it must end with "/": "/logs/"
     * gives "/logs/zip/" and "/logs/scheduled/".
     */
    public RemoteLogUploader(Context context, String serverUrl, String logFileDirectory, String logFilePrefix)
    {

        this.context = context;
        this.serverUrl = serverUrl;
        this.logDir = logFileDirectory;
        this.zipDir = logFileDirectory + "zip/";
        this.scheduledDir = logFileDirectory + "scheduled/";
        this.filePrefix = logFilePrefix;
    }

    /**
     * Runs the whole pipeline synchronously on the calling thread, including network I/O, so it
     * must not be called where blocking is disallowed.
     */
    public void uploadLogs2()
    {
        DebugLog.logDebug("mfl_RemoteLogger", "Enter uploadLogs()");

        int uploadCapacity = 0;
        File dir = new File(logDir);
        if (dir.exists())
        {
            File scheduledDirFile = new File(scheduledDir);
            if (!scheduledDirFile.exists() && !scheduledDirFile.mkdirs())
            {
                DebugLog.logError("mfl_RemoteLogger", "can not make scheduled directory : " + scheduledDir);

            }
            else
            {
                // Only direct children are looked at; the "zip" and "scheduled" subdirectories
                // themselves are skipped by the isFile check.
                for (File f : dir.listFiles())
                {
                    if (f.isFile())
                    {
                        if (f.getName().indexOf("_") != -1)
                        {
                            // The total keeps growing even for files that are not moved. With
                            // files of 60, 30, 20 and 5 MB in listing order the totals are 60, 90,
                            // 110 and 115 MB, so only the first two move and the rest wait for a
                            // later run.
                            uploadCapacity += f.length();
                            if (uploadCapacity < maxZipBytes)
                            {
                                // Moving the file out of the log directory is what stops the next
                                // run from collecting it again.
                                f.renameTo(new File(scheduledDir + f.getName()));
                            }
                        }
                    }
                }
            }
        }

        // Old zips are pruned before the new one is written, so the archive made in this run is
        // never deleted, and stale ones are not uploaded.
        deleteOldLogFiles();
        zipScheduledLogs();
        uploadZipFiles();
    }

    /**
     * Age is judged by last-modified time, e.g. a zip last touched 8 days ago has now - lmt of
     * about 691,200,000 ms, which is at least maxLogAge, so it is deleted.
     */
    private void deleteOldLogFiles()
    {
        File dir = new File(zipDir);
        if (dir.exists())
        {
            final long now = new Date().getTime();
            File[] files = dir.listFiles();
            for (File f : files)
            {
                long lmt = f.lastModified();
                DebugLog.logDebug("mfl_RemoteLogger", "log file age - now: " + now + ", lmt: " + lmt + ", age: " + ((1.0 * (now - lmt)) / millisPerDay));
                if (now - lmt >= maxLogAge)
                {
                    DebugLog.logDebug("mfl_RemoteLogger", "delete old log file...");
                    f.delete();
                }
            }
        }
    }

    /**
     * Colons are replaced because the id ends up in a file name, e.g. "ABCDE:1234" becomes
     * "ABCDE_1234".
     */
    private String getDeviceId()
    {
        String deviceId = KeyProvider.getRegisterId(context);

        if (deviceId == null)
        {
            deviceId = "DEFAULT:00000000";
        }

        deviceId = deviceId.replace(":", "_");

        return deviceId;
    }

    private void zipScheduledLogs()
    {
        File zipDirFile = new File(zipDir);
        // Without the zip directory there is nowhere to write the archive, so nothing is zipped
        // and the scheduled files stay for a later run.
        if (!zipDirFile.exists() && !zipDirFile.mkdirs())
        {
            DebugLog.logError("mfl_RemoteLogger", "can not make zip directory : " + zipDir);

            return;
        }

        File dir = new File(scheduledDir);

        // list() returns null when the scheduled directory does not exist, so this also covers a
        // missing directory.
        if (dir.list() == null)
        {
            DebugLog.logDebug("mfl_RemoteLogger", "scheduledDirectory.list() is null");
            return;
        }
        DebugLog.logInfo("mfl_RemoteLogger", "list count : " + dir.list().length);
        if (!dir.exists() || dir.list().length <= 0)
        {
            return;
        }

        String deviceId = getDeviceId();
        String sha256DeviceId = getDeviceId();
        try
        {
            // The first five characters are dropped before hashing, e.g. "ABCDE_1234" hashes
            // "_1234". If the algorithm is unavailable the unhashed id is used in the file name
            // instead.
            sha256DeviceId = HashUtils.sha256(sha256DeviceId.substring(5));
        }
        catch (NoSuchAlgorithmException e)
        {
            DebugLog.logError("mfl_RemoteLogger", "HashUtils fails with : " + e);
        }
        String release = "2_0";
        PackageInfo info;
        try
        {
            PackageManager packageManager = context.getPackageManager();
            info = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Dots are swapped for underscores so the version reads as name segments, e.g. "1.2.3"
            // becomes "1_2_3"; if lookup fails the default "2_0" is kept.
            release = info.versionName;
            release = release.replace('.', '_');
        }
        catch (Exception e)
        {
            DebugLog.logErrorWithThrowable("mfl_RemoteLogger", "::onCreate: Failed to get package info for logging version info", e);
        }
        // The name has the form STAT_<hash>_<yyyyMMddHHmmss>_slinkplatform_<release>.zip;
        // writeMultipartBody later derives its HMAC key from the text after the last underscore.
        final String zipFileName = "STAT_" + sha256DeviceId + "_" + currentTimestamp() + "_slinkplatform_" + release + ".zip";
        final String zipFilePath = zipDir + zipFileName;

        // First create a list of files to zip
        List<File> fileList = new ArrayList<File>();

        for (File f : dir.listFiles())
        {
            if (f.isFile())
            {
                // Matches the prefix followed by an underscore anywhere in the name; scheduled
                // files that do not match are left in place.
                if (f.getName().indexOf(filePrefix + "_") != -1)
                {
                    fileList.add(f);
                }
            }
        }

        Object[] array = fileList.toArray();
        // Newest-first order means that when the 100 MB cap is hit, the most recent logs are the
        // ones kept in the archive.
        Arrays.sort(array, new NewestFirstComparator());

        DebugLog.logDebug("mfl_RemoteLogger", "files length : " + array.length);
        if (array.length > 0)
        {
            FileOutputStream output = null;
            ZipOutputStream zipOutput = null;

            int size;
            try
            {
                output = new FileOutputStream(zipFilePath);
                zipOutput = new ZipOutputStream(output);

                zipOutput.setLevel(compressionLevel);
                int uploadCapacity = 0;

                // zip file list
                BufferedInputStream input = null;
                for (int i = 0; i < array.length; i++)
                {
                    final File f = (File) array[i];
                    uploadCapacity += f.length();
                    // The same running-total cap as in the move step: a 70 MB file followed by a
                    // 40 MB file gives totals of 70 and 110 MB, so only the first is archived.
                    if (uploadCapacity < maxZipBytes)
                    {
                        try
                        {
                            final ZipEntry zipEntry = new ZipEntry(f.getName());
                            input = new BufferedInputStream(new FileInputStream(f));
                            zipOutput.putNextEntry(zipEntry);

                            byte[] bytes = new byte[bufferSize];
                            while ((size = input.read(bytes, 0, bufferSize)) != -1)
                            {
                                zipOutput.write(bytes, 0, size);
                            }
                        }
                        catch (Exception e)
                        {
                            DebugLog.logError("mfl_RemoteLogger", "Compression Exception: " + e);
                        }
                        finally
                        {
                            // closeEntry runs even when reading fails, so the next putNextEntry
                            // starts cleanly; it does nothing when no entry was opened.
                            zipOutput.closeEntry();
                            if (input != null)
                            {
                                input.close();
                            }
                        }
                    }

                    // Every listed file is deleted here, including those skipped by the cap, so
                    // they are dropped rather than kept for the next run.
                    boolean deleteResult = f.delete();
                    if (!deleteResult)
                    {
                        f.deleteOnExit();
                    }
                }
                zipOutput.close();
                output.close();
            }
            catch (ZipException e)
            {
                DebugLog.logError("mfl_RemoteLogger", "Compression ZipException: " + e);
                // Removing the archive on a zip format error keeps uploadZipFiles from sending it.
                if (new File(zipFilePath).delete())
                {
                    DebugLog.logWarning("mfl_RemoteLogger", "Deleting empty file... " + zipFileName);
                }
            }
            catch (IOException e)
            {
                DebugLog.logError("mfl_RemoteLogger", "Compression IOException: " + e);
                e.printStackTrace();
            }
            catch (Exception e)
            {
                DebugLog.logError("mfl_RemoteLogger", "Compression Exception: " + e);
            }
            finally
            {
                // Each close is wrapped separately, so a failure in one, including a null stream
                // when opening the file failed, does not skip the other.
                try
                {
                    zipOutput.close();
                }
                catch (Exception e)
                {
                    DebugLog.logError("mfl_RemoteLogger", "Compression IOException: " + e);
                }
                try
                {
                    output.close();
                }
                catch (Exception e)
                {
                    DebugLog.logError("mfl_RemoteLogger", "Compression IOException: " + e);
                }
            }
        }
        else
        {

            DebugLog.logDebug("mfl_RemoteLogger", "Log file not found.");
        }
    }

    /**
     * Each successfully uploaded zip is deleted at once; failed ones stay on disk and are retried
     * on later runs until deleteOldLogFiles removes them after a week.
     */
    private void uploadZipFiles()
    {
        File zipDirFile = new File(zipDir);
        if (zipDirFile.exists())
        {
            boolean uploadResult = false;
            boolean allUploaded = true;

            for (String listFile : zipDirFile.list())
            {
                String filePath = zipDir + listFile;
                try
                {
                    if (!listFile.endsWith(".zip"))
                    {
                        // uploader should not attempt to upload unfinished zip file.
                    }
                    else
                    {
                        DebugLog.logDebug("mfl_RemoteLogger", "SERVER URL and File Path: " + serverUrl + "/ " + filePath);
                        uploadResult = upload(serverUrl, filePath, listFile);

                        if (uploadResult)
                        {
                            DebugLog.logInfo("mfl_RemoteLogger", "Upload complete: " + serverUrl + "/ " + filePath);

                            // Deleting right after a confirmed upload keeps the next run from
                            // sending the same archive again.
                            boolean delResult = new File(filePath).delete();

                            if (delResult)
                            {
                                DebugLog.logDebug("mfl_RemoteLogger", "Deleting uploaded file... ");
                            }
                        }
                        else
                        {
                            allUploaded = false;
                            DebugLog.logError("mfl_RemoteLogger", "Failed to upload file...");
                        }
                    }
                }
                catch (Exception e)
                {
                    // A single exception marks the batch as incomplete, which blocks the final
                    // cleanup below.
                    uploadResult = false;
                    allUploaded = false;
                    DebugLog.logError("mfl_RemoteLogger", "uploadLogFiles - exception: " + e);
                }
            }

            // if every upload succeeded, delete everything left in the zip directory.
            if (uploadResult && allUploaded && zipDirFile.listFiles() != null)
            {
                // uploadResult holds only the last zip's outcome, so when the directory has no
                // ".zip" files nothing is cleared. When it does run, it also removes non-zip
                // entries.
                for (File f : zipDirFile.listFiles())
                {
                    if (f != null)
                    {
                        boolean deleteResult = f.delete();
                        if (!deleteResult)
                        {
                            f.deleteOnExit();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only when both requests get HTTP 200 and a chunk of the reply parses as JSON
     * with "result" equal to "success" or "ok" in any case. Any exception or other reply gives
     * false.
     */
    private boolean upload(String URLString, String filePath, String fileName)
    {
        DebugLog.logDebug("mfl_RemoteLogger", "Enter upload( URL:" + URLString + " File:" + filePath + " FileName:" + fileName + " )");
        try
        {
            // get header
            URL server = new URL(URLString);
            HttpURLConnection connection = (HttpURLConnection) server.openConnection();

            // A HEAD request probes the server first; the file is only sent when this probe
            // answers 200.
            connection.setRequestMethod("HEAD");
            int responseCode = connection.getResponseCode();
            DebugLog.logInfo("mfl_RemoteLogger", "head response: " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK)
            {
                // A fresh connection is opened because an HttpURLConnection carries a single
                // request and this one has already received its response.
                connection = (HttpURLConnection) server.openConnection();
                connection.setDoInput(true);
                connection.setDoOutput(true);
                connection.setUseCaches(false);
                connection.setRequestMethod("POST");

                // The body must be fully written before getResponseCode, which completes the
                // request and reads the reply.
                writeMultipartBody(connection, filePath, fileName);

                int respCode = connection.getResponseCode();

                DebugLog.logInfo("mfl_RemoteLogger", "response code : " + respCode);

                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                {

                    byte[] responseData = new byte[1024];
                    InputStream inputStream = connection.getInputStream();
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                    int readLength;
                    DebugLog.logInfo("mfl_RemoteLogger", "msg: " + connection.getResponseMessage());

                    // Each read of up to 1024 bytes is parsed as a JSON object on its own, so a
                    // reply split across reads yields JSON errors for its pieces and the method
                    // returns false.
                    while ((readLength = bufferedInputStream.read(responseData)) != -1)
                    {
                        try
                        {
                            JSONObject json = null;
                            String response = new String(responseData, 0, readLength);
                            json = new JSONObject(response);
                            // A reply without "result" throws JSONException, which is logged and
                            // the loop reads on.
                            String result = json.getString("result").toLowerCase(Locale.US);
                            if (result.equals("success") || result.equals("ok"))
                            {
                                DebugLog.logInfo("mfl_RemoteLogger", "Upload: " + "Upload complete. " + "FileName: " + fileName);

                                inputStream.close();
                                bufferedInputStream.close();

                                return true;
                            }
                            else
                            {
                                DebugLog.logError("mfl_RemoteLogger", "Upload failed with " + result);
                            }

                        }
                        catch (JSONException e)
                        {
                            DebugLog.logError("mfl_RemoteLogger", "Upload failed : " + e);
                        }

                    }
                    DebugLog.logInfo("mfl_RemoteLogger", "len : " + readLength);
                    inputStream.close();
                    bufferedInputStream.close();

                }
                else
                    DebugLog.logError("mfl_RemoteLogger", "Please check ResponseCode: " + connection.getResponseCode());

            } // end head request
            else
                DebugLog.logError("mfl_RemoteLogger", "Please check ResponseCode: " + connection.getResponseCode());
        }
        catch (Exception e)
        {
            DebugLog.logError("mfl_RemoteLogger", "Upload failed : " + e);
        }
        return false;
    }

    /**
     * Request headers are set before getOutputStream, because HttpURLConnection rejects header
     * changes once the output stream is opened.
     */
    private void writeMultipartBody(HttpURLConnection connection, String filePath, String fileName)
    {

        FileInputStream file = null;

        try
        {
            connection.setRequestProperty("Connection", "Keep-Alive");
            final String partBoundary = createBoundary();
            connection.setRequestProperty("Content-Type",
                    "multipart/form-data;boundary=" + partBoundary);

            // set Request Header Field
            String deviceID = KeyProvider.getRegisterId(context);
            if (deviceID == null)
            {
                deviceID = "00000000";
            }

            // Keeps only the text after the first colon, e.g. "ABC:123" gives "123"; with no colon
            // indexOf returns -1 and the whole string is kept.
            deviceID = deviceID.substring(deviceID.indexOf(":") + 1);
            String hashedID = null;

            // Takes the text between the last underscore and the last dot of the zip name, e.g.
            // release "1_2_3" in the name gives "3", and the default "2_0" gives "0".
            String callLogChecker = fileName.substring(fileName.lastIndexOf("_") + 1, fileName.lastIndexOf("."));

            // Argument order matters: the device id is the message and the name segment is the
            // HMAC key.
            hashedID = hmacSha256(deviceID, callLogChecker);

            connection.setRequestProperty("X-DID", hashedID);

            //Output Stream 
            DataOutputStream multiPartSteam = new DataOutputStream(connection.getOutputStream());

            //start content wrapper and boundary
            multiPartSteam.writeBytes("--" + partBoundary + newLine);

            // Content-Disposition
            multiPartSteam.writeBytes("Content-Disposition: form-data; name=\"upload\";filename=\"" + fileName + "\"" + newLine);
            multiPartSteam.writeBytes(newLine);

            //Set Input I/O Stream and Buffer
            file = new FileInputStream(filePath);
            // Each read is sized by available(), capped at 1024 bytes; the loop ends once
            // available() drops to 0, because a zero-length read returns 0.
            int availableBytes = file.available();
            int maxBufferSize = 1024;
            int bufferSize = Math.min(availableBytes, maxBufferSize);
            byte[] bytes = new byte[bufferSize];
            int bytesRead = file.read(bytes, 0, bufferSize);

            while (bytesRead > 0)
            {
                multiPartSteam.write(bytes, 0, bufferSize);
                availableBytes = file.available();
                bufferSize = Math.min(availableBytes, maxBufferSize);
                bytesRead = file.read(bytes, 0, bufferSize);
            }

            // The CRLF ends the file part; the closing boundary needs the trailing "--" to mark
            // the last part.
            multiPartSteam.writeBytes(newLine);

            //end of boundary
            String boundary = partBoundary;
            multiPartSteam.writeBytes("--" + boundary + "--" + newLine);

            //close the file input stream
            file.close();

            // The stream is flushed but left open; upload's call to getResponseCode completes the
            // request.
            multiPartSteam.flush();

        }
        catch (IOException e)
        {
            DebugLog.logError("mfl_RemoteLogger", "makeMsg: " + e);
        }
        finally
        {
            if (file != null)
            {
                try
                {
                    file.close();
                }
                catch (IOException e)
                {
                    DebugLog.logError("mfl_RemoteLogger", "makeMsg: " + e);
                }
            }
        }

    }

    /**
     * Returns lowercase hex built from each MAC byte, or an empty string if any step throws, which
     * then goes out as the X-DID header.
     */
    private static String hmacSha256(String value, String key)
    {
        try
        {
            // Get an hmac_sha256 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256");

            // Get an hmac_sha256 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes("UTF-8"));

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < rawHmac.length; i++)
            {
                hexString.append(Integer.toHexString(0xFF & rawHmac[i]));
            }
            return hexString.toString();
        }
        catch (Exception e)
        {
            DebugLog.logError("mfl_RemoteLogger", "Exception: " + e);
        }
        return "";
    }

    /**
     * Built from the per-second timestamp, so two boundaries made within the same second are
     * identical.
     */
    private static String createBoundary()
    {
        return "---------------------------" + currentTimestamp();
    }

    /**
     * Gives 14 digits in the default time zone; Locale.US keeps them as ASCII digits whatever the
     * device locale.
     */
    private static String currentTimestamp()
    {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }

    /**
     * Elements are cast to File, so it only works on arrays holding File objects.
     */
    private final class NewestFirstComparator<T> implements Comparator<T>
    {
        @Override
        public final int compare(T file1, T file2)
        {

            // Positive when file2 is newer, e.g. times 1000 and 3000 give 2000, so file1 sorts
            // after file2 and the newest comes first.
            return (int) (((File) file2).lastModified() - ((File) file1).lastModified());
        }
    }
}
