/*
 * Acts as the single client for a storage gateway web service: it sends small XML request bodies
 * to per-provider endpoint paths through the inherited fetchString and reads JSON replies whose
 * payload sits under a "Response" key. Every network method first resolves the current user ID
 * from the ASP service's auth info, and it returns early or fails when there is none.
 * refreshStorageProviders loads the provider list either from an override JSON file in the app's
 * files directory or from the server. It merges that list into StorageProviderDatabase, where
 * providers missing from the latest list are flagged forbidden. The token, login, OAuth URL,
 * verify, logout, account-info and sign-up calls each map their server reply or error code onto
 * result types of the StorageGatewayHelper interface.
 */
package com.bridatix.asp.services;

import android.content.Context;
import android.util.Log;

import com.bridatix.asp.cloudstorage.api.sync.CloudStorageSync;
import com.bridatix.asp.cloudstorage.api.sync.StorageAuthenticationInfo;
import com.bridatix.asp.cloudstorage.api.sync.StorageGatewayHelper;
import com.bridatix.asp.cloudstorage.api.sync.StorageLoginInfo;
import com.bridatix.asp.cloudstorage.api.sync.StorageLoginInfo.LoginFailureType;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.util.XPathUtils;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.hybrid.update.OperatorInfo;
import com.sec.pcw.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ConnectException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazily created singleton. Apart from the static log settings, its state lives in the context
 * field inherited from BaseAspClient and in StorageProviderDatabase.
 */
public final class StorageGatewayManager extends BaseAspClient implements StorageGatewayHelper {
    private static final String TAG = "mfl_StorageGatewayManager";
    /**
     * Most log calls below compare this level with an android.util.Log priority and log only when
     * the configured value is at or below it. So LOGLEVEL_TRANSPORT decides which VERBOSE, INFO
     * and ERROR messages appear.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_TRANSPORT;

    /**
     * Set once by getInstance under the class lock and never cleared, so the first context passed
     * in is the one kept.
     */
    private static StorageGatewayManager instance = null;

    /**
     * The null check runs on every call, so a null context throws even when an instance already
     * exists; later non-null contexts are ignored once the instance is built.
     */
    public static synchronized StorageGatewayManager getInstance(Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        if (instance == null) {
            instance = new StorageGatewayManager(context);
        }
        return instance;
    }

    private StorageGatewayManager(Context context) {
        super(context);
    }

    /**
     * Runs the whole refresh synchronously and catches failures of the parsing and network steps
     * into logs, so callers get no signal whether the database changed.
     */
    public final void refreshStorageProviders() {

        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(TAG, "::getStorageProviderList:[START] ##");
        }

        /* Check if user logged in */
        String userId = getUserId();
        // Without a signed-in user no request can carry a UserID, so the refresh stops before
        // touching the files directory or the database.
        if (userId == null) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::getStorageProviderList:Abort storage provider check because Samsung account is not logged in yet.");
            }
            return;
        } else {
            File filesDir = context.getFilesDir();
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG, "::getStorageProviderList: filesDir" + filesDir.getAbsolutePath());
            }

            // This existence check and the listing below only feed diagnostics; the override
            // lookups that follow do not depend on their result.
            if (!filesDir.exists()) {
                DebugLog.logError(TAG, filesDir.getAbsolutePath()+" does not exist!!!");
            }
            else {
                File[] files = filesDir.listFiles();
                DebugLog.logInfo(TAG, "files in " + filesDir.getAbsolutePath());
                // listFiles returns null on an I/O error, hence the guard before iterating.
                if (files != null) {
                    for (File f : files) {
                        DebugLog.logInfo(TAG, "- "+f.getAbsolutePath());
                        if (!f.exists()) {
                            DebugLog.logError(TAG, "***** The file does not exist!!!");
                        }
                    }
                }
            }

            boolean localProviderListExists = false;
            // When an overrideStorageProvider.json file in the app's private files directory
            // parses, it replaces the server call entirely.
            File localProvderListFile = new File(filesDir.getAbsolutePath() + "/overrideStorageProvider.json");
            if (localProvderListFile.exists()) {
                localProviderListExists = true;
            }
            if (localProviderListExists) {
                // use local provider storage json file
                try {
                    if (logLevel.value() <= Log.INFO) {
                        DebugLog.logInfo(TAG, "::getStorageProviderList: OVERRIDE: using LOCAL override file");
                    }
                    // A read failure yields an empty or partial string, which then fails JSON
                    // parsing in parseProviderList and so triggers the server fallback below.
                    String response = readFile(localProvderListFile);
                    // saving provider list locally
                    parseProviderList(response);
                } catch (Exception e) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(TAG, "::getStorageProviderList: override storageProviderList failed because " + e.getMessage());
                    }
                    // go on and fetch the data
                    localProviderListExists = false;
                }
            }
            // Reached when no override exists or when the override failed; clearing the flag in
            // the catch above makes the server fetch a fallback. Providers saved before a mid-list
            // parse error stay in the database.
            if (!localProviderListExists) {
                try {

                    // User and operator values are XML-escaped before being placed in the body;
                    // concatenating the boolean literal yields the text true for IncludeLoginSP.
                    String requestXml = "<Request>"
                            + "<UserID>" + StringEscapeUtils.escapeXml(userId) + "</UserID>"
                            + "<Type>" + "Storage" + "</Type>"
                            + "<IncludeLoginSP>" + true + "</IncludeLoginSP>"
                            + "<MCC>" + StringEscapeUtils.escapeXml(OperatorInfo.getMcc(context)) + "</MCC>"
                            + "<MNC>" + StringEscapeUtils.escapeXml(OperatorInfo.getMnc(context)) + "</MNC>"
                            + "<CSC>" + StringEscapeUtils.escapeXml(OperatorInfo.getCsc()) + "</CSC>"
                            + "</Request>";
                    // fetchString sends the XML body to the path and returns the reply text, or
                    // null; a null or error reply is only logged and leaves the database
                    // unchanged.
                    String response = fetchString("ssg/websvc/multisp/account/getSPList.json", requestXml);

                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(TAG, "::getStorageProviderList: response = " + response);
                    }

                    // isErrorResponse decides whether the text is a gateway error body; elsewhere
                    // in this class such bodies are read with XPath, while normal replies are
                    // parsed as JSON.
                    if (response == null || isErrorResponse(response)) {
                        if (logLevel.value() <= Log.ERROR) {
                            DebugLog.logError(TAG, "::getStorageProviderList:Error getting storage provider list. Response from server was: " + response);
                        }
                    } else {
                        parseProviderList(response);
                    }
                } catch (Exception e) {
                    // Network and JSON failures both land here and are only logged.
                    String message = e.getMessage();
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logErrorWithThrowable(TAG, "::getStorageProviderList: getting storageProviderList failed because "+message, e);
                    }
                }
            }
            boolean localCatalogExists = false;
            // The catalog override is applied after the provider list, so its CatalogHost wins
            // over any value the list just stored. An empty or missing CatalogHost in the override
            // leaves the stored value alone.
            File localCatalogFile = new File(filesDir.getAbsolutePath()  + "/overrideCatalogHost.json");
            if (localCatalogFile.exists()) {
                localCatalogExists = true;
            }
            if (localCatalogExists) {
                try {
                    if (logLevel.value() <= Log.INFO) {
                        DebugLog.logInfo(TAG, "::getStorageProviderList: OVERRIDE: using LOCAL CatalogHost file");
                    }
                    String response = readFile(localCatalogFile);
                    StorageProviderDatabase db = StorageProviderDatabase.getInstance(context);
                    JSONObject obj = (new JSONObject(response)).optJSONObject("Response");
                    if (obj != null) {
                        final String catalogHost = obj.optString("CatalogHost");
                        if (StringUtils.isNotEmpty(catalogHost)) {
                            db.putMeta("CatalogHost", catalogHost);
                        }
                    }
                }
                catch (Exception e) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(TAG, "::getStorageProviderList: overrideCatalogHostFile failed because " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Reads the file line by line and joins the lines without separators, so a line break between
     * two JSON tokens is simply removed. Read errors are swallowed, and the caller gets whatever
     * was read before the error, possibly an empty string.
     */
    private static String readFile(File f) {
        StringBuilder stringBuilder = new StringBuilder();

        BufferedReader in = null;
        try {
            in = new BufferedReader(new FileReader(f));
            String line;

            while ((line = in.readLine()) != null) {
                stringBuilder.append(line);
            }

        } catch (IOException e) {
            // ignore
        } finally {
            // closeQuietly accepts the null reader left when the FileReader constructor throws, so
            // the finally block never raises.
            IOUtils.closeQuietly(in);
        }

        return stringBuilder.toString();
    }

    /**
     * Merges a provider-list reply into StorageProviderDatabase. Each returned provider is updated
     * or created and saved with its list position as sort key. A JSONException from a malformed
     * entry propagates to the caller after earlier entries were saved, and before both the
     * stale-provider pass and the ProviderListInitialized flag run.
     */
    private void parseProviderList(String response) throws JSONException {

        StorageProviderDatabase db = StorageProviderDatabase.getInstance(context);

        JSONObject obj = (new JSONObject(response)).optJSONObject("Response");

        // When the reply has no Response object nothing is merged, yet the ProviderListInitialized
        // meta is still written at the end, so such a reply still counts as an initialized list.
        if (obj != null) {
            // optString gives an empty string for a missing key, so isNotEmpty skips the write
            // rather than storing a blank host.
            final String catalogHost = obj.optString("CatalogHost");
            if (StringUtils.isNotEmpty(catalogHost)) {
                db.putMeta("CatalogHost", catalogHost);
            }

            // make a map so we can remove items as we work on them.
            Map<String, StorageProviderInfo> spLookup = new HashMap<String, StorageProviderInfo>();
            // Every stored provider is keyed by SpName; entries are removed as the reply names
            // them, so after both branches only stale providers remain. Example: with A, B and C
            // stored and the reply [B, A], C is left over and marked forbidden.
            for (StorageProviderInfo spInfo : db.findAllProviders()) {
                spLookup.put(spInfo.getSpName(), spInfo);
            }

            // The same key may hold either an array or a single object; optJSONArray returns null
            // for the object form, so the else branch handles it.
            JSONArray servicesProviderArray = (JSONArray) obj.optJSONArray("ServicProvider");
            if (servicesProviderArray != null) {
                // loop through the array
                for (int i = 0; i < servicesProviderArray.length(); i++) {
                    JSONObject jsonObject = servicesProviderArray.getJSONObject(i);

                    // parse the result
                    StorageProviderInfo spInfo = parseServiceProvider(jsonObject);
                    // The sort key is the index in the reply, which keeps the server's order: the
                    // first entry gets 0, the third gets 2.
                    spInfo.setSortKey(i);
                    spLookup.remove(spInfo.getSpName());
                    db.saveProvider(spInfo);

                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(TAG, "::getStorageProviderList: adding sp array item : " + spInfo.getNameKey());
                    }
                }
            } else {
                JSONObject servicesProviderObj = obj.optJSONObject("ServicProvider");
                if (servicesProviderObj != null) {
                    // parse the result
                    StorageProviderInfo spInfo = parseServiceProvider(servicesProviderObj);
                    // A lone object is treated as a one-element list with sort key 0.
                    spInfo.setSortKey(0);
                    spLookup.remove(spInfo.getSpName());
                    db.saveProvider(spInfo);

                    if (logLevel.value() <= Log.VERBOSE) {
                        DebugLog.logVerbose(TAG, "::getStorageProviderList: adding sp item 1 : " + spInfo.getNameKey());
                    }
                }
            }

            // anything remaining in the list is from a previous call but not this call.  They are no longer available.
            // anything left here should either be deleted from the DB or handle as a forbidden storage
            for (StorageProviderInfo notReturnedSpInfo : spLookup.values()) {
                // Stale providers are kept in the database rather than deleted, flagged as logged
                // out and forbidden.
                notReturnedSpInfo.setLoggedIn(false);
                notReturnedSpInfo.setForbidden(true);
                db.saveProvider(notReturnedSpInfo);
            }
        }

        // tell the local storage provider list db that we've initialized it
        db.putMeta("ProviderListInitialized", Boolean.toString(true));
    }

    /**
     * Loads the stored record for the entry's SpName, or creates one, and overwrites only the
     * fields present in the entry. SpName and Name are required, and getString throws
     * JSONException when either is missing. It may also tear down a web storage device whose
     * stored account differs from the entry's AccountID.
     */
    private StorageProviderInfo parseServiceProvider(JSONObject jsonObject) throws JSONException {

        final StorageProviderDatabase db = StorageProviderDatabase.getInstance(context);

        final String name = jsonObject.getString("SpName");

        // parse the result
        StorageProviderInfo spInfo = db.findBySpName(name);
        // Reusing the stored record keeps fields the reply omits, such as a previous LoginStatus
        // or VersionOnDevice, at their saved values.
        if (spInfo == null) {
            spInfo = new StorageProviderInfo();
            spInfo.setSpName(name);
        }

        spInfo.setNameKey(jsonObject.getString("Name"));

        // The optString check tells an absent or empty key from a present one, so a missing
        // IsOAuth leaves the stored flag. optBoolean then maps "true" in any case to true and
        // other text to false.
        if (StringUtils.isNotEmpty(jsonObject.optString("IsOAuth"))) {
            spInfo.setOAuth(jsonObject.optBoolean("IsOAuth"));
        }

        if (StringUtils.isNotEmpty(jsonObject.optString("LoginStatus"))) {
            spInfo.setLoggedIn(jsonObject.optBoolean("LoginStatus"));
        }

        if (StringUtils.isNotEmpty(jsonObject.optString("Type"))) {
            spInfo.setTypeKey(jsonObject.optString("Type"));
        }

        // Only two exact Url values set a country, JP or KR; any other Url leaves the stored
        // country unchanged.
        if (StringUtils.isNotEmpty(jsonObject.optString("Url"))) {
            if ("http://ndrive.naver.jp".equals(jsonObject.optString("Url"))) {
                spInfo.setCountry("JP");
            }
            else if ("http://ndrive.naver.com".equals(jsonObject.optString("Url"))) {
                spInfo.setCountry("KR");
            }
        }

        // Unlike the fields above, forbidden is always set from this entry. Only an Applicable of
        // "false", in any case, forbids the provider; a missing or other value clears the flag,
        // which also un-forbids a provider an earlier merge flagged as stale once it reappears.
        String applicable = jsonObject.optString("Applicable");
        if (StringUtils.isNotEmpty(applicable)) {
            if ("false".equalsIgnoreCase(applicable)) {
                spInfo.setForbidden(true);
            }
            else {
                spInfo.setForbidden(false);
            }
        }
        else {
            spInfo.setForbidden(false);
        }

        String versionOnDevice = jsonObject.optString("VersionOnDevice");
        if (StringUtils.isNotEmpty(versionOnDevice)) {
            spInfo.setVersionOnDevice(versionOnDevice);
        }

        // When the entry carries an AccountID, the first web storage device whose storage type
        // equals this SpName, ignoring case, is compared with it. The loop stops at that device
        // whether or not the device was changed.
        String accountID = jsonObject.optString("AccountID");
        if (StringUtils.isNotEmpty(accountID)) {
            // if the account id has changed, reinitialize the device
            for (Device storageDevice : DeviceDataModel.getInstance().getDevicesByTransport(SlinkDeviceTransportType.WEB_STORAGE)) {
                if (name.equalsIgnoreCase(storageDevice.getWebStorageType())) {
                    // A device with no stored user ID is left alone, and only a case-insensitive
                    // mismatch triggers the teardown. Example: stored "abc" and reply "ABC" match,
                    // so nothing happens.
                    if (storageDevice.getWebStorageUserId() != null && !accountID.equalsIgnoreCase(storageDevice.getWebStorageUserId())) {
                        try {
                            // Sync state is reset first, then credentials are cleared, then the
                            // device is removed; a failing step is only logged, so the later steps
                            // still run.
                            CloudStorageSync cloudStorageSync = storageDevice.getCloudStorageSync();
                            if (cloudStorageSync != null) {
                                DebugLog.logError(TAG, "::parseServiceProvider:cloudStorageSync.reset()");
                                cloudStorageSync.reset();
                            }
                        } catch (Exception e) {
                            if (logLevel.value() <= Log.ERROR) {
                                DebugLog.logErrorWithThrowable(TAG, "::parseServiceProvider:"+e.getMessage(), e);
                            }
                        }

                        // Clearing the stored ID and password before remove means the device
                        // object no longer holds the old account even if remove fails.
                        storageDevice.setWebStorageUserId(null);
                        storageDevice.setWebStoragePw(null);

                        try {
                            DebugLog.logError(TAG, "::parseServiceProvider:device.delete()");
                            storageDevice.remove();
                        } catch (Exception e) {
                            if (logLevel.value() <= Log.ERROR) {
                                DebugLog.logErrorWithThrowable(TAG, "::parseServiceProvider:"+e.getMessage(), e);
                            }
                        }
                    }
                    break;
                }
            }
        }

        return spInfo;
    }

    /**
     * Fetches a provider's access token. A null return means the reply was null, an error, or
     * lacked a Response object; parse, network and other failures are all rethrown as
     * ConnectException.
     */
    @Override
    public final StorageAuthenticationInfo getToken(String serviceProviderName) throws ConnectException {

        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(TAG, "::getStorageGatewayToken:[START] ##");
        }

        StorageAuthInfo authInfo = null;

        String userId = getUserId();

        // Unlike the other calls here, a missing user ID is reported by throwing rather than by
        // returning a default.
        if (userId == null) {
            throw new ConnectException("failed to get token due to not authorized to access storage gateway");
        }

        String urlPath = "ssg/websvc/" + serviceProviderName + "/auth/getToken.json";
        String data = "<Request>" + "<UserID>" + userId + "</UserID>" + "</Request>";

        String response = "";
        try {
            response = fetchString(urlPath, data);
            if (response != null && !isErrorResponse(response)) {
                JSONObject obj = (new JSONObject(response)).optJSONObject("Response");
                if (obj != null) {
                    String accessToken = obj.optString("AccessToken");
                    String tokenSecret = obj.optString("TokenSecret");
                    // optLong yields 0 for a missing or non-numeric ExpireTime, which gives an
                    // expiry at the epoch.
                    Long expireTime = obj.optLong("ExpireTime");
                    String lastLoginTime = obj.optString("LastLoginTime");
                    String accountID = obj.optString("AccountID");
                    // ExpireTime is read as seconds and scaled to the milliseconds Date expects;
                    // for example, 1500 becomes 1500000 ms.
                    Date expiry = new Date(expireTime * 1000);

                    // optString returns an empty string rather than null for a missing key, so any
                    // Response object produces an authInfo, possibly with an empty token.
                    if (accessToken != null) {
                        authInfo = new StorageAuthInfo();
                        authInfo.setAccessToken(accessToken);
                        authInfo.setAccessTokenSecret(tokenSecret);
                        authInfo.setExpiry(expiry);

                        // LastLoginTime becomes the secondary ID and AccountID the account ID,
                        // each only when present; otherwise they stay unset.
                        if (StringUtils.isNotEmpty(lastLoginTime)) {
                            authInfo.setSecondaryId(lastLoginTime);
                        }
                        if (StringUtils.isNotEmpty(accountID)) {
                            authInfo.setAccountID(accountID);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable(TAG, "::getToken:Failed to parse response. [" + response + "] because " + e.getMessage(), e);
            }
            // JSON problems become ConnectException, so callers handle every failure through the
            // one checked type declared on this method.
            throw new ConnectException("failed to get token due to JSON parse problem");
        } catch (IOException e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::getStorageGatewayToken: network problem : " + message);
            }
            throw new ConnectException("failed to get token due to network problem: " + message);
        } catch (Exception e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::getStorageGatewayToken:" + message);
            }
            // The catch-all turns any other Exception, including runtime ones, into
            // ConnectException for the caller.
            throw new ConnectException("failed to get token due to exception: " + e.getMessage());
        } finally {
            // The finally block logs only whether a token arrived, never its value.
            if (logLevel.value() <= Log.VERBOSE) {
                if (authInfo != null)
                    DebugLog.logVerbose(TAG, "::getStorageGatewayToken: token = RECEIVED");
                else
                    DebugLog.logVerbose(TAG, "::getStorageGatewayToken: token = NO TOKEN");
            }
        }
        return authInfo;
    }

    /**
     * Sends an OAuth token and verifier to the provider's verify endpoint and returns true only
     * when the reply parses with a Response object. A missing user ID, or any failure other than
     * network errors and the email-verification case, yields false.
     */
    @Override
    public final boolean verifyToken(String serviceProviderName, String oauthToken, String oauthVerifier) throws ConnectException {
        boolean verified = false;

        String response = null;

        String urlPath = "ssg/websvc/" + serviceProviderName + "/auth/verifyToken.json";
        String userId = getUserId();

        if (userId == null) {
            return verified;
        }

        try {

            StringBuilder sb = new StringBuilder();
            sb.append("<Request>" + "<UserID>" + StringEscapeUtils.escapeXml(userId) + "</UserID>");
            // OauthToken is optional and omitted when null, while OauthVerifier is always sent.
            if (oauthToken != null) {
                sb.append("<OauthToken>").append(StringEscapeUtils.escapeXml(oauthToken)).append("</OauthToken>");
            }
            sb.append("<OauthVerifier>").append(StringEscapeUtils.escapeXml(oauthVerifier)).append("</OauthVerifier>").append("</Request>");
            response = fetchString(urlPath, sb.toString());
            if (response == null || isErrorResponse(response)) {
                if (response != null) {
                    // Intent is to only catch email not verified failures here.
                    List<String> errors = XPathUtils.evaluate(response, "/error/code/text()");
                    String errorCode = errors.size() > 0 ? errors.get(0) : "";
                    if (StringUtils.equals(errorCode, "21114")) {
                        throw new EmailNotVerifiedException();
                    }
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(TAG, "::verifyToken:ERROR: Unable to verify token. Response was: " + response);
                    }
                } else {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(TAG, "::verifyToken:ERROR: Unable to verify token. Response was: " + response);
                    }
                }
            } else {
                JSONObject obj = (new JSONObject(response)).optJSONObject("Response");
                // Any reply that parses with a Response object counts as verified; its contents
                // are not inspected.
                verified = obj != null;
            }
        } catch (EmailNotVerifiedException e) {
            // Rethrown by its own catch so that the generic Exception catch below cannot swallow
            // it.
            throw e;
        } catch (IOException e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::verifyToken: network problem : " + message);
            }
            throw new ConnectException("failed to verify token due to network problem");
        } catch (Exception e) {
            // Any other failure, such as malformed JSON, is only logged, and the method returns
            // false.
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::verifyToken:" + message);
            }
        } finally {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG, "::verifyToken: result = " + response);
            }
        }
        return verified;
    }

    /**
     * Asks the gateway to log the user out of a provider and returns the reply's Logined text. It
     * returns null when there is no user ID, the reply is null or an error, or the reply has no
     * Response object. Network failures throw ConnectException; other failures are logged and
     * return null.
     */
    @Override
    public final String logout(String serviceProviderName) throws ConnectException {

        String verified = null;
        String urlPath = "ssg/websvc/" + serviceProviderName + "/auth/logout.json";

        String userId = getUserId();
        if (userId == null) {
            return verified;
        }

        try {
            String response = fetchString(urlPath, "<Request>" + "<UserID>" + userId + "</UserID>" + "</Request>");
            if (response != null && !isErrorResponse(response)) {
                JSONObject obj = (new JSONObject(response)).optJSONObject("Response");
                if (obj != null) {
                    verified = obj.optString("Logined");
                }
            }
        } catch (IOException e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::logout: network problem : " + message);
            }
            throw new ConnectException("failed to logout due to network problem");
        } catch (Exception e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable(TAG, "::logout:" + message, e);
            }
        } finally {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG, "::logout: logoutStatus = " + verified);
            }

            // mark the provider as logged out
            StorageProviderDatabase db = StorageProviderDatabase.getInstance(context);
            // This finally block marks the stored provider as logged out whatever the server said,
            // even while a ConnectException is leaving the method. The early return for a missing
            // user ID skips it, because that return happens before the try.
            final StorageProviderInfo storageProviderInfo = db.findBySpName(serviceProviderName);
            if (storageProviderInfo != null) {
                storageProviderInfo.setLoggedIn(false);
                db.saveProvider(storageProviderInfo);
            }
        }
        return verified;
    }

    /**
     * Returns the account-info endpoint's reply text unchanged, error replies included. It returns
     * null when there is no user ID or the call fails; failures are logged, never thrown.
     */
    public final String getAccountInfo(String serviceProviderName) {

        String verified = null;
        String userId = getUserId();

        if (userId == null) {
            return verified;
        }

        try {
            String urlPath = "ssg/websvc/" + serviceProviderName + "/account/info/get.json";
            verified = fetchString(urlPath, "<Request>" + "<UserID>" + userId + "</UserID>" + "</Request>");
        } catch (IOException e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::accountInfo: network problem : " + message);
            }
        } catch (Exception e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::accountInfo:" + message);
            }
        } finally {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG, "::accountInfo: result = " + verified);
            }
        }
        return verified;
    }


    /**
     * Creates an account through a fixed provider path and maps the reply to a SignupResults value
     * that starts as RESULT_OTHER_FAILURE. Only network errors escape, as ConnectException.
     */
    @Override
    public final SignupResults createAccount(String email, String password) throws ConnectException {
        SignupResults result = SignupResults.RESULT_OTHER_FAILURE;
        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(TAG, "::createAccount:[START] ##");
        }

        String userId = getUserId();
        // When no user ID is available the method returns RESULT_ALREADY_SIGNED_IN without sending
        // anything.
        if (userId == null) {
            result = SignupResults.RESULT_ALREADY_SIGNED_IN;
            return result;
        }

        try {
            String urlPath = "ssg/websvc/sugarsync/account/create.json";

            String response = fetchString(urlPath, "<Request>"
                    + "<UserID>" + userId + "</UserID>"
                    + "<ID>" + StringEscapeUtils.escapeXml(email) + "</ID>"
                    + "<Password>" + StringEscapeUtils.escapeXml(password) + "</Password>"
                    + "</Request>");
            if (response == null || isErrorResponse(response)) {
                // errors.get(0) throws when the error body holds no code; the generic catch then
                // leaves the result at RESULT_OTHER_FAILURE.
                List<String> errors = XPathUtils.evaluate(response, "/error/code/text()");
                String errorCode = errors.get(0);

                // codes from Sugarsync:Duplicate Email=23210. Invalid/empty Email=23211);
                if ("23210".equals(errorCode)) {
                    result = SignupResults.RESULT_DUPLICATE_ID;
                } else if ("23211".equals(errorCode)) {
                    result = SignupResults.RESULT_INVALID_EMAIL;
                } else {
                    result = SignupResults.RESULT_OTHER_FAILURE;
                }
            } else {
                JSONObject obj = (new JSONObject(response)).optJSONObject("Response");
                // optString never returns null, so any Response object counts as success; a reply
                // without one keeps RESULT_OTHER_FAILURE.
                if (obj != null && (obj.optString("LoginPeopleID") != null)) {
                    result = SignupResults.RESULT_SUCCESS;
                }
            }
        } catch (JSONException e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable(TAG, "::createAccount:Failed to parse response. [" + result + "] because " + e.getMessage(), e);
            }
        } catch (IOException e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::createAccount: network problem : " + message);
            }
            throw new ConnectException("failed to create Storage account due to network problem");
        } catch (Exception e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::createAccount:" + message);
            }
        } finally {
            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG, "::createAccount: response = " + result);
            }
        }
        return result;
    }

    /**
     * Resolves the signed-in user from the ASP service's auth info. It is null when there is none,
     * which every gateway call in this class treats as not signed in.
     */
    private String getUserId() {
        AuthInfo authInfo = getAspService().getAuthInfo();
        return authInfo != null ? authInfo.getUserId() : null;
    }

    /**
     * Calls the provider's login endpoint with the device language and an optional callback URL,
     * and returns the login state together with the URL from the nested OAuth object. It returns
     * null when there is no user ID, the reply is null or an error, or parsing fails; only network
     * errors throw.
     */
    @Override
    public final StorageLoginInfo getOAuthURL(String serviceProviderName, String callbackURL)
            throws ConnectException {

        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(TAG, "::getOAuthURL:[START]");
        }

        StorageLoginState serviceProviderInfo = null;
        String urlPath = null;
        String result = "";

        String userId = getUserId();

        if (userId == null) {
            return null;
        }

        urlPath = "ssg/websvc/" + serviceProviderName + "/auth/login.json";
        try {

            StringBuilder sb = new StringBuilder();
            sb.append("<Request>" + "<UserID>").append(StringEscapeUtils.escapeXml(userId)).append("</UserID>");

            // Locale.getLanguage returns a lowercase code such as "en", or an empty string, never
            // null, so LangCode is always sent.
            String langCode = Locale.getDefault().getLanguage();
            DebugLog.logDebug(TAG, "::getOAuthURL:langCode : " + langCode);
            if (langCode != null) {
                sb.append("<LangCode>").append(StringEscapeUtils.escapeXml(langCode)).append("</LangCode>");
            }
            if (callbackURL != null) {
                sb.append("<CallbackURL>").append(StringEscapeUtils.escapeXml(callbackURL)).append("</CallbackURL>");
            }
            sb.append("</Request>");
            String requestStr = sb.toString();

            result = fetchString(urlPath, requestStr);

            if (result != null && !isErrorResponse(result)) {
                // getJSONObject throws when Response is missing; the generic catch logs that, and
                // the method returns null.
                JSONObject obj = new JSONObject(result).getJSONObject("Response");
                if (obj != null) {
                    serviceProviderInfo = new StorageLoginState();
                    serviceProviderInfo.setLoginPeopleId(obj.optString("LoginPeopleID"));
                    serviceProviderInfo.setDisplayName(obj.optString("DisplayName"));
                    serviceProviderInfo.setLoginUserName(obj.optString("LoginUserName"));
                    serviceProviderInfo.setTotalAmount(obj.optString("TotalAmount"));
                    serviceProviderInfo.setUsed(obj.optString("Used"));
                    serviceProviderInfo.setUploadLimit(obj.optString("UploadLimit"));

                    // The OAuth URL is set only when the reply has a nested OAuth object.
                    JSONObject oAuthObj = obj.optJSONObject("OAuth");
                    if (null != oAuthObj) {
                        serviceProviderInfo.setOAuthURL(oAuthObj.optString("URL"));
                    }
                }
            }
        } catch (IOException e) {
            String message = e.getMessage();
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logError(TAG, "::getOAuthURL: network problem : " + message);
            }
            throw new ConnectException("failed to get OAuthURL due to network problem");
        } catch (Exception e) {
            if (logLevel.value() <= Log.ERROR) {
                DebugLog.logErrorWithThrowable(TAG, "::getOAuthURL: failed to retrieve the token", e);
            }
        } finally {

            if (logLevel.value() <= Log.VERBOSE) {
                DebugLog.logVerbose(TAG, "::getOAuthURL:retrieved the login result = " + result);
            }
        }

        return serviceProviderInfo;
    }

    /**
     * Logs in to a provider with a user name and password or, when either is null, with the UserID
     * alone. It returns a StorageLoginState whose loggedIn flag and failure reason describe the
     * outcome. It returns null without a request when there is no user ID; after that, every
     * failure surfaces as ConnectException.
     */
    @Override
    public final StorageLoginInfo login(String serviceProviderName, String loginId, String password)
            throws ConnectException {
        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose(TAG, "::login:[START]");
        }

        StorageLoginState serviceProviderInfo = null;
        String response = "";
        String userId = getUserId();

        if (userId != null) {
            String urlPath = "ssg/websvc/" + serviceProviderName + "/auth/login.json";
            try {

                StringBuilder sb = new StringBuilder();
                sb.append("<Request>" + "<UserID>").append(userId).append("</UserID>");
                // Credentials are included only when both are non-null; otherwise only the UserID
                // is sent.
                if (loginId != null && password != null) {
                    sb.append("<UserName>").append(StringEscapeUtils.escapeXml(loginId)).append("</UserName>");
                    sb.append("<Password>").append(StringEscapeUtils.escapeXml(password)).append("</Password>");
                }
                sb.append("</Request>");
                String requestStr = sb.toString();

                response = fetchString(urlPath, requestStr);
                if (response == null) {
                    // This ConnectException is an IOException, so the IOException catch below
                    // rethrows it as a new ConnectException with the network-problem message.
                    throw new ConnectException("No response from server.");
                } else if (isErrorResponse(response)) {
                    if (logLevel.value() <= Log.ERROR) {
                        DebugLog.logError(TAG, "::login:Login Failed. Response: " + response);
                    }
                    List<String> errors = XPathUtils.evaluate(response, "/error/code/text()");
                    // An error reply still yields a non-null state with loggedIn false. An error
                    // body without a code makes get throw, and the catch-all turns that into
                    // ConnectException.
                    String errorCode = errors.get(0);

                    serviceProviderInfo = new StorageLoginState();
                    serviceProviderInfo.setLoggedIn(false);

                    // Codes 21111 to 21114 all map to BAD_USERNAME_OR_PASSWORD. Code 21120 and any
                    // unlisted code map to OTHER_ERROR, and an unlisted code also logs the full
                    // reply.
                    if ("21113".equals(errorCode)) {
                        serviceProviderInfo.setLoginFailureReason(LoginFailureType.BAD_USERNAME_OR_PASSWORD);
                    } else if ("21111".equals(errorCode)) {
                        serviceProviderInfo.setLoginFailureReason(LoginFailureType.BAD_USERNAME_OR_PASSWORD);
                    } else if ("21112".equals(errorCode)) {
                        serviceProviderInfo.setLoginFailureReason(LoginFailureType.BAD_USERNAME_OR_PASSWORD);
                    } else if ("21114".equals(errorCode)) {
                        serviceProviderInfo.setLoginFailureReason(LoginFailureType.BAD_USERNAME_OR_PASSWORD);
                    } else if ("21120".equals(errorCode)) {
                        serviceProviderInfo.setLoginFailureReason(LoginFailureType.OTHER_ERROR);
                    } else {
                        if (logLevel.value() <= Log.ERROR) {
                            DebugLog.logError(TAG, "::login:Unknown Error: " + response);
                        }
                        serviceProviderInfo.setLoginFailureReason(LoginFailureType.OTHER_ERROR);
                    }
                } else {
                    // A success reply without Response makes getJSONObject throw, which ends in
                    // ConnectException rather than a null return.
                    JSONObject obj = new JSONObject(response).getJSONObject("Response");
                    if (obj != null) {
                        serviceProviderInfo = new StorageLoginState();
                        serviceProviderInfo.setLoggedIn(true);
                        serviceProviderInfo.setLoginPeopleId(obj.optString("LoginPeopleID"));
                        serviceProviderInfo.setDisplayName(obj.optString("DisplayName"));
                        serviceProviderInfo.setLoginUserName(obj.optString("LoginUserName"));
                        serviceProviderInfo.setTotalAmount(obj.optString("TotalAmount"));
                        serviceProviderInfo.setUsed(obj.optString("Used"));
                        serviceProviderInfo.setUploadLimit(obj.optString("UploadLimit"));
                        JSONObject oAuthObj = obj.optJSONObject("OAuth");
                        if (null != oAuthObj) {
                            serviceProviderInfo.setOAuthURL(oAuthObj.optString("URL"));
                        }
                    }
                }
            } catch (IOException e) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logError(TAG, "::login: network problem : " + e.getMessage());
                }
                throw new ConnectException("failed to get login due to network problem because: " + e.getMessage());
            } catch (Exception e) {
                if (logLevel.value() <= Log.ERROR) {
                    DebugLog.logErrorWithThrowable(TAG, "::login: failed to login", e);
                }
                // Non-network failures such as JSON errors are also reported as ConnectException,
                // with the same message wording as network ones.
                throw new ConnectException("failed to get login due to network problem because: " + e.getMessage());
            } finally {
                if (logLevel.value() <= Log.VERBOSE) {
                    DebugLog.logVerbose(TAG, "::login:retrieved the login result = " + response);
                }
            }
        }

        // Null only when no user ID was available, since each path through the request either sets
        // a state or throws.
        return serviceProviderInfo;
    }
}
