/*
 * Drives push-service registration and delivery-report handling from account changes and stored
 * push state. Account setup and logout write Samsung and Google account values, registration ids
 * and state flags through PushPrefs and the asp_push_pref_15 preferences file. manageRegistrations
 * and ensureRegistration later read that state to start message-gateway registration,
 * registration-id requests, token retries or a pending delivery report. retryHttpsRequest resends
 * delivery reports stored by PushDbAdapter on a new thread, and schedules another retry when any
 * report fails. The account-change paths also tell other components by broadcast intents.
 */
package com.sec.pcw.service.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bridatix.asp.AccessManager;
import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.util.CacheDirectoryUtils;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.service.push.PushDbAdapter.DeliveryReport;
import com.sec.pcw.service.push.util.PushPrefs;
import com.sec.pcw.service.push.util.PushUtil;
import com.sec.pcw.service.push.util.ResponseItem;
import com.sec.pcw.util.AccountUtil;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.PushXmlParser;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public final class PushHandler {

	private final static String TAG = "mfl_NTS_PCloudHandler";
	private final static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_NTS;
	
	/**
	 * Holds the application context, so the handler and its background thread do not keep the
	 * caller's component alive.
	 */
	private final Context context;


	public PushHandler(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Initialize for Samsung account and then request token
	 *
	 * @param userID
	 *            Logged-in samsung account id
	 */
	public final void initSamsungAccount(String userID) {
		DebugLog.logInfo(TAG, "[initSamsungAccounAndRequestToken]");

		if (logLevel.value() <= Log.VERBOSE) {
			DebugLog.logVerbose(TAG, "::initSamsungAccounAndRequestTokent:userId: " + userID);
		}

		// pcloud ds registration
		PushUtil.sendDsRegistration(context, userID);

		/*
		 * 1. Push Setting Reset : (initial push state)
		 * 2. Samsung Account Registration : (pref)
		 */
		PushPrefs.addPushState(context, 1);
		// With the account saved and bit 1 of the push state set, manageRegistrations will later
		// attempt message-gateway registration for each push type.
		PushPrefs.setSamsungAccount(context, userID);
		
		/* M/G Registration Id Registration */
		for (String pushType : PushUtil.getPushTypeList(context)) {
			// Only push types with a null or empty id request a new one; types that already hold
			// an id are left as they are.
			String registrationId = PushPrefs.getRegistration(context, pushType);
			if (registrationId == null || "".equals(registrationId)) {
				PushMsgHandler.requestPushRegistrationId(context, pushType);
			}
		}
		
	}

	/**
	 * Initialize for Google account and request to C2DM
	 *
	 */
	public final void initGoogleAccount() {
		DebugLog.logDebug(TAG, "[initGoogleAccountAndRequestC2DM]");

		// A device account while the preferences still hold an empty name counts as a first
		// registration: store the name and broadcast GOOGLEACCOUNT_REGISTED.
		boolean isNewAccount = (AccountUtil.hasGoogleAccount(context) && PushPrefs
				.getGoogleAccount(context).equals("")) ? true : false;

		if (isNewAccount) {
			String registedAccount = AccountUtil.getGoogleAccountName(context);

			DebugLog.logDebug(TAG, "First Google Account Registration");
			if (logLevel.value() <= Log.VERBOSE) {
				DebugLog.logVerbose(TAG, "::initGoogleAccountAndRequestC2DM:google: " + registedAccount);
			}

			PushPrefs.setGoogleAccount(context, registedAccount);
			sendSettingBroadcast("android.intent.action.GOOGLEACCOUNT_REGISTED");

		} else {
			// Otherwise a saved name that no longer exists on the device is cleared, and whether
			// any Google account remains is checked next.
			String savedAccount = PushPrefs.getGoogleAccount(context);

			if (!"".equals(savedAccount)) {
				if (logLevel.value() <= Log.VERBOSE) {
					DebugLog.logVerbose(TAG, "::initGoogleAccountAndRequestC2DM:saved Google Account: " + savedAccount);
				}

				if (AccountUtil.isGoogleAccountMissing(context, savedAccount)) {
					DebugLog.logDebug(TAG, "Google Account Deleted.");
					if (logLevel.value() <= Log.VERBOSE) {
						DebugLog.logVerbose(TAG, "::initGoogleAccountAndRequestC2DM:Deleted GoogleAccount : " + savedAccount);
					}

					// account 삭제되었을 경우 해당 prefernece 정보를 삭제한다.
					PushPrefs.clearGoogleAccount(context);
				}
			}

			// The flag is reused with another meaning: true now means the device has no Google
			// account at all, which clears the preference and broadcasts GOOGLEACCOUNT_REMOVED.
			isNewAccount = (AccountUtil.hasGoogleAccount(context)) ? false : true;

			if (isNewAccount) {
				DebugLog.logWarning(TAG, "Google Account & C2DM Unregistration");
				PushPrefs.clearGoogleAccount(context);
				
				sendSettingBroadcast("android.intent.action.GOOGLEACCOUNT_REMOVED");
				
				PushUtil.isHigherThanKitKat();
			}
		}
	}

	/**
	 * True only when cached auth info exists and its token is non-empty.
	 */
	private boolean hasAccessToken() {
		AccessManager am = AccessManager.getInstance(context);
		AuthInfo authInfo = am.getCachedAuthInfo();
		
		if (authInfo == null || StringUtils.isEmpty(authInfo.getToken())) {
			return false;
		}
		return true;
	}

	private void sendSettingBroadcast(String action) {

		DebugLog.logDebug(TAG, "[sendBroadcastForSetting] - action: " + action);

		Intent intent = new Intent(action);
		context.sendBroadcast(intent);
	}

	/**
	 * ASP Logout it means A.k.a Unregistration all
	 */
	public final void unregister() {
		
		// Read before the account values are cleared, so the DS unregistration below can still
		// send the old account.
		String igAccount = PushPrefs.getSamsungAccount(context);

		DebugLog.logDebug(TAG, "[unregistration] - Samsung Account: " + igAccount);

		// clear Google account value
		PushPrefs.clearGoogleAccount(context);

		// clear Samsung account value
		SharedPreferences.Editor editor = context.getSharedPreferences("asp_push_pref_15", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS).edit();
		// Removes the Samsung account key directly in the shared push preference file; the commit
		// is asynchronous.
		editor.remove("samsung_account");
		CacheDirectoryUtils.commitAsync(editor);

		// save status of present unregistration request
		PushUtil.sendDsUnregistration(context, igAccount);

		for (String pushType : PushUtil.getPushTypeList(context)) {
			// Every push type is marked unregistered, but only types holding a non-empty id have
			// it removed and a deregistration sent.
			PushPrefs.markMgUnregistered(context, pushType);
			
			if (!"".equals(PushPrefs.getRegistration(context, pushType))) {
				// clear registration value
				PushPrefs.removeRegistration(context, pushType);
				PushMsgHandler.deregisterPushRegistrationId(context, pushType);
			}
		}

		// clear delay states
		PushPrefs.clearSppBackoff(context);
		PushPrefs.clearC2dmBackoff(context);
		PushPrefs.clearGcmBackoff(context);
		PushPrefs.clearHttpBackoff(context);
		PushPrefs.clearTokenBackoff(context);
	}

	/**
	 * Retries a failed delivery report or MG registration request on a new thread
	 */
	public final void retryHttpsRequest(final String urlPath, final String requestData) {
		DebugLog.logDebug(TAG, "[retryHttpsRequest] - uri: " + urlPath);
		// Runs on a plain new thread; a URL that matches neither the delivery-report nor the
		// registration URL does nothing.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (PushUtil.getDeliveryReportUrl(context).equals(urlPath)) {
					/* PCloud - delevery report */
					PushHttpsHandler httpsHandler = new PushHttpsHandler(context);
					// makes sure the shared database helper exists
					new PushDbAdapter(context);
					// Constructing an adapter first makes sure the static helper exists, otherwise
					// selectAllReports would return an empty list.
					List<DeliveryReport> reportList = PushDbAdapter.selectAllReports();
					
					DeliveryReport report;
					boolean isRecipientDR = false;					
					String pushType;
					int reportSize = reportList.size();
					boolean isError = false;
					AuthInfo authInfo = AccessManager.getInstance(context).getCachedAuthInfo();
					
					// With no token, no report is sent and the whole batch is retried later.
					if (authInfo != null && authInfo.getToken() != null) {
						for (int index = 0; index < reportSize; index++) {
							report = reportList.get(index);
							pushType = PushHttpsHandler.getPushType(report.getBody()); 
							// A report whose push type cannot be read from its body is skipped
							// without marking an error, so it alone never causes a retry.
							if (true == TextUtils.isEmpty(pushType)) {
								DebugLog.logWarning(TAG, "unrecognized push type!! delivery repory ignored!!");
								continue;
							}
							String response = httpsHandler.requestHttpOnSecurity(report.getBody(), urlPath);
							// A null response counts as a failure, and the loop moves on to the
							// next report.
							if (response == null) {
								isError = true;
								continue;
							}
							ResponseItem responseItem = PushXmlParser.parseResponse(response);
	
							// An exception response is only logged; it does not set isError, so it
							// does not cause a retry.
							if (responseItem.isException()) {						
								DebugLog.logError(TAG, "[retryHttpsRequest - exception] "
										+ responseItem.getExceptionMessage());
							} else {
								DebugLog.logError(TAG, "Check Up!! PCloudHandler.retryHttpsRequest()");							
								isRecipientDR = httpsHandler.handleDeliveryResponse(
													responseItem, report, pushType);
								DebugLog.logDebug(TAG, "Https Request: " + isRecipientDR);
								// After an accepted report whose response carries after-data,
								// action code AUL goes to PushUtil.isEnabled, and any other code
								// starts loginToPresence2.
								if (true == isRecipientDR) {
									if (responseItem.hasAfterData()) {
										if("AUL".equals(report.getActionCode())){
											PushUtil.isEnabled();
										}else{
											// It's not about activity log
											PushMsgHandler pmHandler = new PushMsgHandler(context);
											pmHandler.loginToPresence2();
										}
									}
								} else {
									isError = true;
								}
							}
						}
					} else {
						isError = true;
					}
					
					
					// One retry covers the whole batch, passing the same URL and requestData,
					// however many reports failed.
					if (true == isError) {
						PushUtil.retryHttpsRequest(context, PushUtil.getDeliveryReportUrl(context), requestData);
					}

				} else if (PushUtil.getRegisterUrl(context).equals(urlPath)) {
								
					// A registration retry hands requestData straight to dispatchMGRegistration.
					PushMsgHandler pmsgHandler = new PushMsgHandler(context);
					pmsgHandler.dispatchMGRegistration(requestData);
				}
			}
			
		}).start();
	}

	/**
	 * Handles the pending push state flags
	 */
	public final void manageRegistrations() {
		
		String[] pushTypeList = null;
		
		// The bits are tested in order 1, 2, 4, and only the first set bit is handled per call;
		// for example, state 6 sends only the delivery report and leaves bit 4 for a later call.
		int pushState = PushPrefs.getPushState(context);

		DebugLog.logDebug(TAG, "[manageC2DM] - Push State Flag: " + pushState);

		if (1 == (pushState & 1)) {
			pushTypeList = PushUtil.getPushTypeList(context);
			
			for (String pushType : pushTypeList) {				
				String registedId = PushPrefs.getRegistration(context, pushType);
				// Types already registered with the gateway are skipped; types without a
				// registration id only request one.
				if (PushPrefs.isMgRegistered(context, pushType)) {
					continue;
				}
				if (null == registedId || "".equals(registedId)) {
					DebugLog.logWarning(TAG, "Registration id is empty or null");
					PushMsgHandler.requestPushRegistrationId(context, pushType);
					continue;
				}
				
				// Besides the Samsung account, registration id and token, GCM also needs a Google
				// account or isHigherThanKitKat, C2DM needs a Google account, and other types need
				// nothing more.
				boolean isPossibleState = false;
				
				// Samsung account, registration id and access token are required
				if (AccountUtil.hasSamsungAccount(context)
						&& PushPrefs.hasRegistration(context, pushType) && hasAccessToken()) {
					
					if ("GCM".equals(pushType)) {
						if (AccountUtil.hasGoogleAccount(context) || PushUtil.isHigherThanKitKat()) {
							isPossibleState = true;
						}
					} else if ("C2DM".equals(pushType)) {
						isPossibleState = (AccountUtil.hasGoogleAccount(context)) ? true : false;
					} else {
						/* other push types */
						isPossibleState = true;
					}
				}
				
				DebugLog.logDebug(TAG, "[registMGServer] - isPossible: " + isPossibleState);
		
				// If all conditions is true, we'll go next steps.
				PushMsgHandler pmsgHandler = null;
				// When a condition fails, the registration id is requested again instead of
				// registering.
				if (isPossibleState){
					DebugLog.logDebug(TAG, "MessageGateway Server Registration");
					pmsgHandler = new PushMsgHandler(context);
					pmsgHandler.dispatchMGRegistration(pushType);
				} else {
					
					if (logLevel.value() <= Log.VERBOSE) {
						DebugLog.logVerbose(TAG, "[registMGServer] - Google Account: " + AccountUtil.hasGoogleAccount(context));
						DebugLog.logVerbose(TAG, "[registMGServer] - Registrating iD: " + (PushPrefs.hasRegistration(context, pushType)));
						DebugLog.logVerbose(TAG, "[registMGServer] - Samsung Account: " + (AccountUtil.hasSamsungAccount(context)));
						DebugLog.logVerbose(TAG, "[registMGServer] - AccessToken: " + (hasAccessToken()));
					}
					
					// conditions not met: request the registration id again
					PushMsgHandler.requestPushRegistrationId(context, pushType);
				}
			}		

		} else if (2 == (pushState & 2)) {
			// Bit 2 means a delivery report is pending in preferences; missing keys read as empty
			// strings.
			SharedPreferences pushPref = context.getSharedPreferences(
					"asp_push_pref_15", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
			String reportData = pushPref.getString("delivery_report_body", "");
			String reportActionCode = pushPref.getString("delivery_report_action_code", "");

			DeliveryReport report = new DeliveryReport(reportData, reportActionCode);
			String pushType = PushHttpsHandler.getPushType(report.getBody()); 
			// Nothing is sent when the body is empty or its push type is not recognised.
			if (true == TextUtils.isEmpty(pushType)
					|| (true == TextUtils.isEmpty(report.getBody()))) {
				return ;
			}
			PushMsgHandler pushMsgHandler = new PushMsgHandler(context);
			pushMsgHandler.requestDeliveryReport(report, pushType);

		} else if (4 == (pushState & 4)) {
			// Bit 4 is only cleared; no other work is done for it.
			PushPrefs.removePushState(context, 4);
		}
	}
	
	/**
	 * it ensures all requirements for pushing M/G pushType
	 * => 1. Samsung account exists. ---------------------------- It's okay.
	 * => 2. MG server registered. If not, go next step 3.---- It's okay.
	 * => 2-1. MG server didn't register. registration id belonged pushType is already
	 * => null 		request registration id ---------------------XXXXX missing requirement 
	 * => 2-2. if registration id is not empty -------------------	It's okay.
	 * => 3. access token exists. if not, request token --------- XXXXX missing requirement ( PUSHFLAG = Token ) 
	 * 
	 * @param ctx if context is null, it doesn't do anything. 
	 * @return true if every conditions are satisfied. or, return false.
	 */
	public final boolean ensureRegistration(Context ctx) {
		// True only if every push type is already registered and has an id, or if a missing token
		// starts a token retry; any other path returns false.
		boolean result = true;
		if (null == ctx) {
			DebugLog.logError(TAG, "[ensureRegistration] - Context is invalid");
			return false;
		}
		
		String[] pushTypeList = PushUtil.getPushTypeList(ctx);
		String samsungAccount = AccountUtil.getSamsungAccountName(ctx);

		for (String pushType : pushTypeList) {
			// Without a Samsung account, every push type is marked unregistered and the result is
			// false.
			if (TextUtils.isEmpty(samsungAccount)) {
				DebugLog.logError(TAG, "[ensureRegistration] - No Samsung account");
				// It doesn't need to be removed state because it might not be registered.
				PushPrefs.markMgUnregistered(ctx, pushType);
				result = false;
				continue;
			}
			
			DebugLog.logDebug(TAG, "[ensureRegistration] - Samsung account exist");
			
			if (PushPrefs.isMgRegistered(ctx, pushType)) {
				DebugLog.logDebug(TAG, "[ensureRegistration] - MG registered : " + pushType);
				// Registered but without a registration id, so a new id is requested and the type
				// is not yet ready.
				if ("".equals(PushPrefs.getRegistration(ctx, pushType))) {
					DebugLog.logInfo(TAG, "[ensureRegistration] - Re-registration (" + pushType + ")");
					PushMsgHandler.requestPushRegistrationId(ctx, pushType);
					result = false;
				}
			} else {
				DebugLog.logWarning(TAG, "[ensureRegistration] - MG unregistered : " + pushType);
				// A missing token sets bit 1, starts a token retry and returns true at once,
				// leaving the remaining push types unchecked.
				if (!hasAccessToken()) {
					PushPrefs.addPushState(ctx, 1);
					PushUtil.retryTokenRequest(ctx);
					result = true;
					return result;
				}
				
				// If there is empty registration id
				if ("".equals(PushPrefs.getRegistration(ctx, pushType))) {
					// Both branches start work that is still in progress, so the result stays
					// false.
					DebugLog.logDebug(TAG, "[ensureRegistration] - request registration : " + pushType);
					PushMsgHandler.requestPushRegistrationId(ctx, pushType);
					result = false;
				} else {
					DebugLog.logDebug(TAG, "[ensureRegistration] - dispatchMGRegistration");
					PushMsgHandler pmsgHandler = new PushMsgHandler(ctx);
					pmsgHandler.dispatchMGRegistration(pushType);
					result = false;
				}
			}
		}
		return result;
	}
}
