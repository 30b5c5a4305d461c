/*
 * Reports usage stats per media type to the server at most once a day for each (media type,
 * alternate) pair. Each pair has a LongPersistedField in the "StatsManager" preferences that holds
 * the time of its last success. reportStats checks that time and queues a job on a single
 * background thread. The job checks again, posts an XML body and records the current time only
 * when the JSON reply's response.result is "success". shouldReportStats reads only fields already
 * loaded by reportStats, using the non-alternate key.
 */
package com.bridatix.asp.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.MediaStore;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.common.util.prefs.LongPersistedField;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.util.DeviceUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StatsManager {
    private static final Logger logger = LoggerFactory.getLogger(StatsManager.class);

    private static StatsManager instance;

    /**
     * 86,400,000 ms.
     */
    private static final long  ONE_DAY_MS = TimeUnit.DAYS.toMillis(1);

    /**
     * A separate static object guards the lazy creation of the instance.
     */
    private static final Object lock = new Object();
    private final Context context;
    private final SharedPreferences prefs;

    /**
     * Keyed by buildKey. putIfAbsent in reportStats keeps one field per key when threads race.
     */
    private final ConcurrentHashMap<String, LongPersistedField> persistedFields = new ConcurrentHashMap<String, LongPersistedField>();

    /**
     * A single thread runs the jobs one at a time in submission order, so the check inside run
     * sees any timestamp written by an earlier success.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    private StatsManager(Context context) {
        this.context = context.getApplicationContext();
        prefs = context.getSharedPreferences("StatsManager", Context.MODE_PRIVATE);
    }

    public static StatsManager getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException("context is null");
        }

        synchronized (lock) {
            if (instance == null) {
                instance = new StatsManager(context);
            }
            return instance;
        }
    }

    /**
     * Uses only the non-alternate key. It returns true when no field is loaded in this process
     * yet, even if a recent time is persisted, because it never creates a field. For example, a
     * success 25 h ago gives true; 2 h ago gives false.
     */
    public final boolean shouldReportStats(int mediaType) {
        final String keyPart = buildKey(mediaType, false);
        LongPersistedField field = persistedFields.get(keyPart);
        boolean shouldReport;
        if (field == null) {
            shouldReport = true;
        } else {
            shouldReport = System.currentTimeMillis() - field.getValue() > ONE_DAY_MS;
        }
        return shouldReport;
    }

    public final void reportStats(final int mediaType, final boolean alternate) {
        String key = buildKey(mediaType, alternate);
        LongPersistedField field = persistedFields.get(key);
        if (field == null) {
            // With a default of 0, a key that was never reported gives now - 0, which exceeds one
            // day, so the report proceeds.
            field = new LongPersistedField(prefs, key, 0L);
            // Another thread may have inserted a field first; its field is used so both share one
            // timestamp.
            LongPersistedField raceField = persistedFields.putIfAbsent(key, field);
            if (raceField != null) {
                field = raceField;
            }
        }

        // Exactly one day since the last success still counts as too soon.
        if (System.currentTimeMillis() - field.getValue() <= ONE_DAY_MS) {
            return;
        }

        final LongPersistedField statsField = field;
        executor.execute(new Runnable() {
            @Override
            public final void run() {
                // Several calls can queue jobs before the first success records its time, so the
                // check is repeated here.
                if (System.currentTimeMillis() - statsField.getValue() <= ONE_DAY_MS) {
                    // it hasn't been long enough. we got here thru a race, return to avoid http call
                    return;
                }

                AccessManager accessManager = AccessManager.getInstance(context);
                AuthInfo authInfo = accessManager.getCachedAuthInfo();
                // No timestamp is written, so a later reportStats call tries again.
                if (authInfo == null) {
                    logger.debug("Ignoring stats request because no auth info");
                    return;
                }

                final int type;

                // Image maps to 1, audio to 2 and video to 3, and alternate adds 3 (4, 5, 6). Any
                // other type is dropped without a timestamp.
                switch (mediaType) {
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE:
                        if (alternate) {
                            type = 4;
                        } else {
                            type = 1;
                        }
                        break;
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO:
                        if (alternate) {
                            type = 5;
                        } else {
                            type = 2;
                        }
                        break;
                    case MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO:
                        if (alternate) {
                            type = 6;
                        } else {
                            type = 3;
                        }
                        break;
                    default:
                        logger.debug("Ignoring stats request for unsupported mediaType {}", mediaType);
                        return;
                }

                // For example, audio with alternate gives client "4" and type 5.
                final String client = alternate ? "4" : "3";
                String body = "<pcwDevice>" +
                        "<userID>" + authInfo.getUserId() + "</userID>" +
                        "<devicePhysicalAddressText>" + DeviceUtil.getDeviceId2() + "</devicePhysicalAddressText>" +
                        "<client>" + client + "</client>" +
                        "<type>" + type + "</type>" +
                        "<action>1</action>" +
                        "</pcwDevice>";

                Map<String, String> headers = new HashMap<String, String>(1);
                // The header repeats the type number from the body.
                headers.put("app-type", "" + type);

                String response;
                try {
                    logger.debug("Sending stats request: client = {}, type = {}", client, type);
                    // An IO error, an empty reply, a missing "response" object, a non-success
                    // result or bad JSON each return without a timestamp, so the next reportStats
                    // call retries.
                    response = accessManager.postToFwk("sup/device/stats.json", body, headers);
                } catch (IOException e) {
                    logger.warn("Trouble performing stats request", e);
                    return;
                }

                if (StringUtils.isEmpty(response)) {
                    logger.warn("Received empty response for stats request");
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    jsonResponse = jsonResponse.optJSONObject("response");
                    if (jsonResponse == null) {
                        logger.warn("No 'response' element in stats response {}", response);
                        return;
                    }

                    String result = jsonResponse.optString("result");
                    if (!"success".equalsIgnoreCase(result)) {
                        logger.warn("Error in stats response {}", response);
                        return;
                    }
                } catch (JSONException e) {
                    logger.warn("Trouble parsing stats response {}", response);
                    return;
                }

                logger.debug("Got success response for stats request: client = {}, type = {}", client, type);
                // Written only after a confirmed success, and this value starts the next one-day
                // window.
                statsField.setValue(System.currentTimeMillis());
            }
        });

    }

    /**
     * For example, mediaType 1 with alternate true gives "1_true".
     */
    private static String buildKey(int mediaType, boolean alternate) {
        return new StringBuilder().append(mediaType).append("_").append(alternate).toString();
    }

}
