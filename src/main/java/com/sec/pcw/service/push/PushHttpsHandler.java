/*
 * Builds XML request bodies for push registration and delivery reports, sends them over HTTPS
 * through BaseAspClient, and interprets the parsed ResponseItem. Responses are classified in a
 * fixed order: framework errors (server type 2) first, then common errors (server type 1 with one
 * of seven codes), then specific business codes. A common error schedules an HTTPS retry through
 * PushUtil; a delivery report is first saved to PushDbAdapter so it can be resent. Success clears
 * the HTTP backoff and a push state in PushPrefs, and for delivery reports also removes the stored
 * report from shared preferences and the database.
 */
package com.sec.pcw.service.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.bridatix.asp.common.util.AspLogLevels;
import com.bridatix.asp.services.BaseAspClient;
import com.bridatix.asp.util.CacheDirectoryUtils;
import com.samsung.android.sdk.samsunglink.R;
import com.sec.pcw.service.account.KeyProvider;
import com.sec.pcw.service.push.util.PushPrefs;
import com.sec.pcw.service.push.util.PushUtil;
import com.sec.pcw.service.push.util.ResponseItem;
import com.sec.pcw.util.DebugLog;
import com.sec.pcw.util.PushXmlParser;

public final class PushHttpsHandler
        extends BaseAspClient {
    /**
     * Debug and verbose logging in this class is emitted only when this level's value is at or
     * below the matching android.util.Log level.
     */
    private static AspLogLevels.LogLevel logLevel = AspLogLevels.LOGLEVEL_TRANSPORT;

    public PushHttpsHandler(final Context context) {
        super(context);
    }

    /**
     * The registration id is read from PushPrefs for the given push type, and the client type is
     * derived from that push type by PushUtil. Values are appended as they are into the RegisterVO
     * element.
     */
    public final String buildRegisterRequest(final String pushType) {
        final String registrationId = PushPrefs.getRegistration(context, pushType);
        final StringBuilder builder = new StringBuilder();
        builder.append("<RegisterVO>");
        builder.append("<deviceId>").append(KeyProvider.getRegisterId(context)).append("</deviceId>");
        builder.append("<deviceType>").append(1).append("</deviceType>");
        builder.append("<pushType>").append(pushType).append("</pushType>");
        builder.append("<clientType>").append(PushUtil.getPushServiceType(pushType)).append("</clientType>");
        builder.append("<registrationId>").append(registrationId).append("</registrationId>");
        builder.append("</RegisterVO>");
        return builder.toString();
    }

    /**
     * The device id comes from KeyProvider, and the error description is looked up from string
     * resources by error code.
     */
    public final String buildDeliveryReportXml(final String messageId, final String errCode,
            final String pushType) {
        final String deviceId = KeyProvider.getRegisterId(context);

        final StringBuilder builder = new StringBuilder();
        builder.append("<DeliveryReportVO>");
        builder.append("<messageId>").append(messageId).append("</messageId>");
        builder.append("<deviceId>").append(deviceId).append("</deviceId>");
        builder.append("<deviceType>").append(1).append("</deviceType>");
        builder.append("<pushType>").append(pushType).append("</pushType>");
        builder.append("<errorCode>").append(errCode).append("</errorCode>");
        builder.append("<errorDescription>");
        String errorDescription = null;
        // Only the seven listed RCV codes have a description. Any other code leaves
        // errorDescription null, which StringBuilder appends as the text "null".
        if ("RCV-0000".equals(errCode)) {
            errorDescription = context.getString(R.string.rcv_0000_msg);
        } else if ("RCV-0200".equals(errCode)) {
            errorDescription = context.getString(R.string.rcv_0200_msg);
        } else if ("RCV-0201".equals(errCode)) {
            errorDescription = context.getString(R.string.rcv_0201_msg);
        } else if ("RCV-0202".equals(errCode)) {
            errorDescription = context.getString(R.string.rcv_0202_msg);
        } else if ("RCV-0203".equals(errCode)) {
            errorDescription = context.getString(R.string.rcv_0203_msg);
        } else if ("RCV-0204".equals(errCode)) {
            errorDescription = context.getString(R.string.rcv_0204_msg);
        } else if ("RCV-0210".equals(errCode)) {
            errorDescription = context.getString(R.string.rcv_0210_msg);
        }

        builder.append(errorDescription);
        builder.append("</errorDescription>");
        builder.append("</DeliveryReportVO>");

        return builder.toString();
    }

    /**
     * Posts body to url and returns the raw response text, or null when postString returns null or
     * throws. The parsed response decides the token backoff: a retry is requested only when the
     * response is not an exception, comes from the framework server (type 2) and carries code
     * SSF-2010; any other parsed response clears the token backoff.
     */
    public final String requestHttpOnSecurity(final String url, final String body) {
        String responseText = null;
        try {
            responseText = postString(body, url);
            if (responseText != null) {
                final ResponseItem response = PushXmlParser.parseResponse(responseText);
                // Because && short-circuits, isFrameworkError and its warning logs run only for
                // responses that are not exceptions.
                final boolean shouldRetry = !response.isException() && isFrameworkError(response)
                        && "SSF-2010".equals(response.getCode());
                if (logLevel.value() <= Log.DEBUG) {
                    DebugLog.logDebug("mfl_HTTPSHandler", "::requestHttpOnSecurity: "
                            + (shouldRetry ? "Retrying token request" : "Clearing Token backoff"));
                }
                if (shouldRetry) {
                    PushUtil.retryTokenRequest(context);
                } else {
                    PushPrefs.clearTokenBackoff(context);
                }
            }
        } catch (Exception ex) {
            if (logLevel.value() <= Log.DEBUG) {
                DebugLog.logDebug("mfl_HTTPSHandler", "::requestHttpOnSecurity:problem processing push: "
                        + ex.getMessage());
            }
        }

        return responseText;
    }

    /***********************************************************************
     * Handle Registration and Delivery Report HTTP(S) Responses
     ***********************************************************************/

    public final boolean handleRegistrationResponse(final ResponseItem response,
            final String pushType) {
        // Returns true only for BIZ-0010 or BIZ-0011. A framework error, a common error (which
        // schedules a retry to the register URL) or any other code all return false, and only the
        // common-error case schedules anything.
        boolean isSuccessful = false;
        final String errCode = response.getErrorCode();

        DebugLog.logDebug("mfl_HTTPSHandler", "[" + pushType + "][handleRegistrationResponse] - errorCode: " + errCode);

        // The framework check must come first: a server-type-2 response is never tested against
        // the common-error or business codes.
        if (isFrameworkError(response)) {
            DebugLog.logWarning("mfl_HTTPSHandler", "[" + pushType + "][handleRegistrationResponse] - FWK Error");
        } else if (isMgCommonError(response)) {
            /***********************************
             * [Common Error]
             ***********************************/
            PushUtil.retryHttpsRequest(context, PushUtil.getRegisterUrl(context), pushType);
        } else if ("BIZ-0010".equals(errCode)
                || "BIZ-0011".equals(errCode)) {
            /***********************************
             * [Business Error]
             ***********************************/

            DebugLog.logDebug("mfl_HTTPSHandler", "[" + pushType + "]The push Registration was successful");

            // On success, push state 1 is removed and the HTTP backoff is cleared so that no later
            // retry is delayed.
            isSuccessful = true;

            /***********************************
             * Clear Push State and Http Request backoff
             ***********************************/
            PushPrefs.removePushState(context, 1);
            PushPrefs.clearHttpBackoff(context);
        }

        return isSuccessful;
    }

    public final boolean handleDeliveryResponse(final ResponseItem response,
            final PushDbAdapter.DeliveryReport deliveryReport, final String pushType) {

        // Returns true for BIZ-3104 or BIZ-0030/BIZ-0031. A common error stores the report in the
        // database before scheduling a retry to the delivery report URL, so the payload survives
        // until it is resent.
        boolean isSuccessful = false;
        final String errCode = response.getErrorCode();

        DebugLog.logInfo("mfl_HTTPSHandler", "[" + pushType + "][handleDeliveryResponse]");

        DebugLog.logDebug("mfl_HTTPSHandler", "[" + pushType + "]errorCode: " + errCode);

        if (logLevel.value() <= Log.VERBOSE) {
            DebugLog.logVerbose("mfl_HTTPSHandler", "::handleDeliveryResponse: [" + pushType + "]body: "
                    + deliveryReport.toString());
        }

        if (isFrameworkError(response)) {
            DebugLog.logWarning("mfl_HTTPSHandler", "[" + pushType + "][handleDeliveryResponse] - FWK Error");
        } else if (isMgCommonError(response)) {
            /***********************************
             * [Common Error]
             ***********************************/
            // Delivery Report 처리 실패시 DB에 저장하고 , 재전송(backoff) 요청
            saveDeliveryReport(deliveryReport);

            PushUtil.retryHttpsRequest(context, PushUtil.getDeliveryReportUrl(context), pushType);

        } else if ("BIZ-3104".equals(errCode)) {
            /***********************************
             * [Business Error]
             ***********************************/

            DebugLog.logDebug("mfl_HTTPSHandler", "[" + pushType
                    + "]The Delivery Report has already been processed.");

            // BIZ-3104 clears only the HTTP backoff; unlike the success codes below, it leaves
            // push state 2, the preference keys and the database row in place.
            isSuccessful = true;

            PushPrefs.clearHttpBackoff(context);
        } else if ("BIZ-0030".equals(errCode)
                || "BIZ-0031".equals(errCode)) {
            /***********************************
             * [Business Error]
             ***********************************/

            DebugLog.logDebug("mfl_HTTPSHandler", "[" + pushType
                    + "]The Delivery Report Request was successful");

            isSuccessful = true;

            PushPrefs.clearHttpBackoff(context);
            // Push state 2 is the delivery report counterpart of state 1, which registration
            // success removes.
            PushPrefs.removePushState(context, 2);

            // MODE_MULTI_PROCESS is used so that other processes reading this preference file see
            // the removed keys. The commit is asynchronous, so the removal may not have reached
            // disk when this method returns.
            final SharedPreferences pref = context.getSharedPreferences("asp_push_pref_15",
                    Context.MODE_MULTI_PROCESS);
            final SharedPreferences.Editor editor = pref.edit();

            editor.remove("delivery_report_body");
            editor.remove("delivery_report_action_code");
            CacheDirectoryUtils.commitAsync(editor);

            // delivery report db 삭제
            final String messageId = deliveryReport.getBody();
            final PushDbAdapter dbAdapter = new PushDbAdapter(context);
            // The report body is used as the message id key; the row is deleted only when it
            // exists, and a failed delete is only logged.
            if (PushDbAdapter.isReportExist(messageId)) {
                if (PushDbAdapter.deleteReport(messageId)) {
                    DebugLog.logDebug("mfl_HTTPSHandler", "[DELIVERY REPORT] Delete Success");
                } else {
                    DebugLog.logWarning("mfl_HTTPSHandler", "[DELIVERY REPORT] Delete Failure");
                }
            }
        }

        return isSuccessful;
    }

    /*
     * delivery Report 처리 실패한 payload를 DB에 저장
     */
    public final void saveDeliveryReport(final PushDbAdapter.DeliveryReport report) {
        // Stores a report that could not be delivered through PushDbAdapter.insertReport; the
        // result is only logged, so callers cannot tell whether the save failed.
        final PushDbAdapter dbAdapter = new PushDbAdapter(context);
        if (PushDbAdapter.insertReport(report)) {
            DebugLog.logDebug("mfl_HTTPSHandler", "[DELIVERY REPORT] Save Success");
        } else {
            DebugLog.logWarning("mfl_HTTPSHandler", "[DELIVERY REPORT] Save Failure");
        }
    }

    /**
     * Maps a client type string to a push type by substring search in the order SPP, GCM, C2DM.
     * For example, a value containing both "GCM" and "SPP" yields SPP. Null, empty or unmatched
     * input returns null.
     */
    public static String getPushType(final String clientType) {
        String pushType = null;
        if (!TextUtils.isEmpty(clientType)) {
            if (-1 != clientType.indexOf("SPP")) {
                pushType = "SPP";
            } else if (-1 != clientType.indexOf("GCM")) {
                pushType = "GCM";
            } else if (-1 != clientType.indexOf("C2DM")) {
                pushType = "C2DM";
            }
        }
        return pushType;
    }

    /**
     * Server type 2 marks a framework error; as a side effect the code and message are logged as
     * warnings.
     */
    private static boolean isFrameworkError(final ResponseItem response) {
        final boolean result = 2 == response.getServerType();

        if (result) {
            DebugLog.logWarning("mfl_HTTPSHandler", "[FWK Error] - code: "
                    + response.getCode());
            DebugLog.logWarning("mfl_HTTPSHandler", "[FWK Error] - message: "
                    + response.getMessage());
        }

        return result;
    }

    /**
     * Only responses from server type 1 can be common errors. The seven codes in the two groups
     * are treated the same: both set the result to true.
     */
    private static boolean isMgCommonError(final ResponseItem response) {
        boolean result = false;

        if (1 == response.getServerType()) {
            final String errCode = response.getErrorCode();
            if ("unknown-response".equals(errCode)
                    || "DAO-5000".equals(errCode)
                    || "SVC-9001".equals(errCode)
                    || "BIZ-9002".equals(errCode)) {
                result = true;
            } else if ("SVC-1000".equals(errCode)
                    || "SVC-1001".equals(errCode)
                    || "SVC-1002".equals(errCode)) {
                result = true;
            }

            if (result) {
                DebugLog.logWarning("mfl_HTTPSHandler", "[MG Common Error] - "
                        + errCode);
            }
        }

        return result;
    }
}
