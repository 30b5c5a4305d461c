/*
 * Turns connectivity broadcasts into a network category for the owning NTSCProxyService, and also
 * handles two test actions. On a real connectivity broadcast it fills in the service's shared
 * ConnectivityManager and TelephonyManager fields if they are null. It then reads the active
 * network's type, reduces it to a category from 0 to 3 and passes that to notifyNetworkChange. The
 * service creates and registers this receiver at the end of its one-time setup and unregisters it
 * in onDestroy.
 */
package com.sec.msc.nts.proxy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

final class ConnectivityReceiver extends BroadcastReceiver {
    /**
     * Shared with the service: this receiver reads and writes the service's connectivityManager,
     * telephonyManager and phoneStateListener fields directly, so both sides use the same
     * managers.
     */
    final NTSCProxyService service;

    ConnectivityReceiver(NTSCProxyService s) {
        service = s;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            // Read once per broadcast. Actions are then matched with compareTo == 0, which is
            // plain string equality, and anything other than the two test actions takes the
            // connectivity path.
            boolean verbose = NTSCProxyService.verboseLog;

            if (verbose && intent == null) {
                Log.e("mfl_SCONEProxyService", "onReceive(), intent is null");
            }
            if (verbose && intent.getAction() == null) {
                Log.e("mfl_SCONEProxyService", "onReceive(), intent.getAction() is null");
            }

            // for application unit test
            if (intent.getAction().compareTo("com.sec.msc.nts.action.test.tt") == 0) {
                String nts = intent.getStringExtra("nts");
                // The int extra is looked up under the key "401". It defaults to -1 when absent,
                // which only skips the toast below.
                int code = intent.getIntExtra("401", -1);

                if (verbose)
                    Log.d("mfl_SCONEProxyService", "onReceive(), id: " + nts + ", code: " + code);

                // A missing "nts" extra ends handling before the code is checked.
                if (nts == null) {
                    return;
                }
                if (code == 401) {
                    if (verbose)
                        Log.e("mBroadcastReceiver", "age is older than 20");

                    if (NTSCProxyService.toastEnabled)
                        Toast.makeText(context, "age is older than 20", Toast.LENGTH_SHORT).show();
                }

            // for networkChange unit test
            } else if (intent.getAction().compareTo("com.sec.msc.nts.action.test.netTypeChange") == 0) {
                int netType = intent.getIntExtra("netType", -1);
                // Negative values are rejected, including the -1 default for a missing extra. A
                // valid value such as 2 goes straight to notifyNetworkChange without any category
                // mapping.
                if (netType < 0) {
                    if (verbose)
                        Log.e("mBroadcastReceiver","[Error] request netType is ["
                                + netType + "]");
                    return;
                }
                service.notifyNetworkChange(netType);

                if (verbose)
                    Log.d("mBroadcastReceiver","networkChanged called. request netType is ["
                            + netType + "]");

            } else {
                // Refilled only when null, so managers already set by the service's setup are
                // reused rather than replaced.
                if (null == service.connectivityManager)
                    service.connectivityManager  = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

                // get telpehonyManager
                if (null == service.telephonyManager) {
                    service.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    // Fetching the manager and attaching phoneStateListener happen together, so a
                    // non-null telephonyManager has the listener attached. onDestroy relies on
                    // this when it detaches with LISTEN_NONE.
                    service.telephonyManager.listen(service.phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE |
                            PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                            PhoneStateListener.LISTEN_DATA_ACTIVITY);
                }
                String action = intent.getAction();
                if (NTSCProxyService.debugLog)
                    Log.d("mfl_SCONEProxyService", "Intent=" + action);

                // With no active network nothing is sent, and the proxy keeps the last category it
                // was given.
                if (service.connectivityManager.getActiveNetworkInfo() != null) {
                    if (verbose) {
                        Log.d("mfl_SCONEProxyService", "TypeName: " + service.connectivityManager.getActiveNetworkInfo().getTypeName());
                        Log.d("mfl_SCONEProxyService", "Type: " + service.connectivityManager.getActiveNetworkInfo().getType());
                        Log.d("mfl_SCONEProxyService", "SubtypeName: " + service.connectivityManager.getActiveNetworkInfo().getSubtypeName());
                        Log.d("mfl_SCONEProxyService", "Subtype: " + service.connectivityManager.getActiveNetworkInfo().getSubtype());
                        Log.d("mfl_SCONEProxyService", "TelephonyManager Subtype: " + service.telephonyManager.getNetworkType());
                    }

                    if (NTSCProxyService.toastEnabled) {
                        Toast.makeText(context, "=> * " + service.connectivityManager.getActiveNetworkInfo().getTypeName() + ", " +
                                service.connectivityManager.getActiveNetworkInfo().getType() + ", " +
                                service.connectivityManager.getActiveNetworkInfo().getSubtypeName() + ", " +
                                service.connectivityManager.getActiveNetworkInfo().getSubtype(), Toast.LENGTH_SHORT).show();
                    }

                    // Example: a mobile connection whose telephony type maps to category 2 yields
                    // netState 2. A Wi-Fi connection yields 0 whatever the telephony type is.
                    int ConnectivityMng_state = service.connectivityManager.getActiveNetworkInfo().getType();
                    int TelephonyMng_state = service.telephonyManager.getNetworkType();
                    if (NTSCProxyService.debugLog)
                        Log.d("mfl_SCONEProxyService", "NetState=" + ConnectivityMng_state + "(ConnectivityManager), " + TelephonyMng_state + "(TelephonyManager)");

                    /* ConnectivityMng_state:
                                                Wi-Fi(ConnectivityManager.TYPE_WIFI): 1
                                                Ethernet(ConnectivityManager.TYPE_ETHERNET): 9
                       Wi-Fi and Ethernet give net type 0, any other connection
                       the category of TelephonyMng_state.

                       TelephonyMng_state:
                                                see the NetworkTypeMapper's comments.
                     */
                    int netState = 0;
                    if (ConnectivityMng_state == ConnectivityManager.TYPE_WIFI || ConnectivityMng_state == ConnectivityManager.TYPE_ETHERNET) {
                        netState = 0;
                        service.notifyNetworkChange(netState);

                    } else {
                        // toCategory returns only 1, 2 or 3, so the final else branch below is
                        // taken exactly for category 3.
                        if (NetworkTypeMapper.toCategory(TelephonyMng_state) == 1) {
                            netState = 1;

                        } else if (NetworkTypeMapper.toCategory(TelephonyMng_state) == 2) {
                            netState = 2;

                        } else {
                            netState = 3;

                        }

                        service.notifyNetworkChange(netState);
                    }
                } else {
                    if (NTSCProxyService.debugLog)
                        Log.d("mfl_SCONEProxyService", "ConnectivityManager ActiveNetworkInfo is null");
                    if (verbose) {
                        Log.e("mfl_SCONEProxyService", "** getActiveNetworkInfo() is null");
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions from the system services or the proxy call are printed and dropped, so
            // the receiver keeps handling later broadcasts.
            e.printStackTrace();
        }
    }
}
