/*
 * Runs a native proxy inside an Android service, starting it through ProxyLibJNI with a bind port,
 * log level and current network category, and keeping that category up to date. Binding or
 * starting the service calls initialize. Once per process, initialize fetches the system managers,
 * attaches phoneStateListener, computes the starting category and registers a
 * ConnectivityReceiver; every call then starts the proxy. Later network changes, from either the
 * listener or the receiver, go through notifyNetworkChange to proxyLib.networkChanged. The binder
 * lets clients start-or-query the proxy and read its port, and onDestroy stops the proxy, detaches
 * everything and kills the process.
 */
package com.sec.msc.nts.proxy;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.solvalor.seclib.proxy.ProxyCallbacks;
import com.solvalor.seclib.proxy.ProxyCallbacksDefaultImpl;
import com.solvalor.seclib.proxy.ProxyConfig;
import com.solvalor.seclib.proxy.ProxyLibJNI;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

public class NTSCProxyService extends Service {
    /**
     * Process-wide switches read by this class and by ConnectivityReceiver. All start false, so by
     * default most logging and every toast are skipped.
     */
    public static boolean verboseLog = false, toastEnabled = false, debugLog = false;
    /**
     * runState is static, so the setup block in initialize runs once per process even though both
     * onBind and onStart call it. 1 means setup is done; 0 means not yet, or cleared by onDestroy.
     */
    private static int runState = 0, sessionCount = 0;
    /**
     * debugDir is deleted during setup. If debugFlagDir exists, it raises logLevel and becomes the
     * proxy's log path.
     */
    private static String debugDir = "/sdcard/Proxy_debug/", debugFlagDir = "/sdcard/SCONE_P_Debug";
    /**
     * currentNetType is the last category configured for or sent to the proxy, from 0 to 3.
     * portNum comes from the "portnum" extra, where 0 means use the default port.
     */
    private int logLevel = 1, currentNetType, portNum;
    private ProxyCallbacks proxyCallbacks;
    private BroadcastReceiver connectivityReceiver;
    private final int maxCount = 1;
    private ProxyLibJNI proxyLib;
    /**
     * Package-private so ConnectivityReceiver can fill and use them. onDestroy sets both to null.
     */
    ConnectivityManager connectivityManager;
    TelephonyManager telephonyManager;
    /**
     * Registered for service state, data connection state and data activity, but only the data
     * connection callback acts. It takes the telephony type from its networkType argument instead
     * of asking telephonyManager.
     */
    final PhoneStateListener phoneStateListener = new PhoneStateListener() {

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            if (NTSCProxyService.debugLog)
                Log.d("mfl_SCONEProxyService", "onServiceStateChanged() state=" + serviceState);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            if (NTSCProxyService.debugLog)
                Log.d("mfl_SCONEProxyService", "onDataConnectionStateChanged() state=" + state + ", type="
                        + networkType);

            // Guards against the field having been cleared by onDestroy or not yet set.
            if (connectivityManager == null) {
                Log.d("mfl_SCONEProxyService", "onDataConnectionStateChanged() mConnectivityManager is null");
                return;
            }

            int netState = 0;
            try {
                if (connectivityManager.getActiveNetworkInfo() != null) {
                    int ConnectivityMng_state = connectivityManager.getActiveNetworkInfo().getType();
                    int TelephonyMng_state = networkType;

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
                    if (ConnectivityMng_state == ConnectivityManager.TYPE_WIFI || ConnectivityMng_state == ConnectivityManager.TYPE_ETHERNET) {
                        netState = 0;
                        notifyNetworkChange(netState);

                    } else {
                        // Example: networkType 13 maps to category 2 and sends 2, while a type not
                        // listed in NetworkTypeMapper maps to 1.
                        if (NetworkTypeMapper.toCategory(TelephonyMng_state) == 1) {
                            netState = 1;

                        } else if (NetworkTypeMapper.toCategory(TelephonyMng_state) == 2) {
                            netState = 2;

                        } else {
                            netState = 3;

                        }
                        notifyNetworkChange(netState);
                    }
                } else {
                    if (NTSCProxyService.debugLog)
                        Log.d("mfl_SCONEProxyService", "ConnectivityManager ActiveNetworkInfo is null");
                    if (NTSCProxyService.verboseLog) {
                        Log.e("mfl_SCONEProxyService", "** getActiveNetworkInfo() is null");
                    }
                }
            } catch (Exception e) {
                // Failures are silent unless verboseLog is on, and currentNetType is left
                // unchanged.
                if (NTSCProxyService.verboseLog) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * getState does more than read state: it calls startProxy, which starts the proxy if it is not
     * running. It returns the bind port, or a negative error if a start fails.
     */
    SconeProxyInterface.Stub binder = new SconeProxyInterface.Stub() {
        @Override
        public final int getState() throws RemoteException {
            return startProxy(verboseLog, false);
        }

        @Override
        public final int getPort() throws RemoteException {
            // getBindPort yields 0 when reading the library config throws.
            return NTSCProxyService.this.getBindPort();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // A missing extra gives 0, which startProxy replaces with port 9050.
        this.portNum = intent.getIntExtra("portnum", 0);
        if (NTSCProxyService.verboseLog) {
            Log.e("mfl_SCONEProxyService", "ProxyService onBind() called. getIntExtra: " + this.portNum);
        }
        // Called after portNum is set, so the auto-start inside initialize binds the requested
        // port.
        initialize();
        return binder;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent leaves portNum at its previous value.
        if (intent != null) {
            this.portNum = intent.getIntExtra("portnum", 0);
            if (NTSCProxyService.verboseLog) {
                Log.e("mfl_SCONEProxyService", "ProxyService onStart() called. getIntExtra: " + this.portNum);
            }
        }
        initialize();
    }

    @Override
    public int onStartCommand(Intent inte, int flags, int startId) {
        if (NTSCProxyService.verboseLog) {
            Log.e("mfl_SCONEProxyService", "onStartCommand() called. getIntExtra: " + this.portNum);
        }
        // The base onStartCommand calls onStart, so the started path reaches initialize there.
        // This log therefore shows portNum before onStart rereads it.
        return super.onStartCommand(inte, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (NTSCProxyService.verboseLog) {
            Log.e("mfl_SCONEProxyService", "onCreate() called");
        }
    }

    @Override
    public void onDestroy() {
        // Cleared so the one-time setup in initialize counts as not done.
        runState = 0;
        Log.i("SNL", "Proxy service version is 2.7.6.9a");
        if (NTSCProxyService.verboseLog) {
            Log.d("mfl_SCONEProxyService", "onDestroy called");
        }
        if (NTSCProxyService.verboseLog)
            Log.e("mfl_SCONEProxyService", "onDestroy called");

        // unregisterReceiver throws if this instance never registered the receiver, for example
        // when its initialize skipped setup. That exception is ignored.
        try {
            unregisterReceiver(connectivityReceiver);
        } catch (Exception e) {
        }

        try {
            if (NTSCProxyService.verboseLog)
                Log.d("mfl_SCONEProxyService", "stopProxy() call start.");

            // Errors here are ignored so teardown continues, including the case where proxyLib was
            // never assigned.
            proxyLib.stopProxy();

            if (NTSCProxyService.verboseLog)
                Log.e("mfl_SCONEProxyService", "stopProxy() call end.");
        } catch (Exception e) {
        }

        // Detaching with LISTEN_NONE stops callbacks into phoneStateListener before the manager
        // references are dropped.
        if (telephonyManager != null)
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);

        telephonyManager = null;
        connectivityManager = null;

        if (NTSCProxyService.toastEnabled) {
            Toast.makeText(this, "ProxyService onDestroy() called.", Toast.LENGTH_SHORT).show();
        }

        // Kills this process, so static fields such as runState and the log switches do not carry
        // over into a later start.
        android.os.Process.killProcess(android.os.Process.myPid());

        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        if (NTSCProxyService.toastEnabled)
            Toast.makeText(this, "ProxyService onRebind() called", Toast.LENGTH_SHORT).show();
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        if (NTSCProxyService.toastEnabled)
            Toast.makeText(this, "ProxyService onUnbind() called", Toast.LENGTH_SHORT).show();
        return super.onUnbind(intent);
    }

    /**
     * Always returns 0. The setup block runs only while runState is 0 or below. Every call,
     * repeated or not, ends with startProxy, which itself skips starting when the proxy already
     * runs.
     */
    private int initialize() {
        // Assigned before the runState check, so startProxy below has a library instance even when
        // setup is skipped.
        proxyLib = ProxyLibJNI.getInstance();

        if (runState <= 0) {

            // The connectivity manager is refetched on every setup run. The telephony manager and
            // its listener are set up only when telephonyManager is null.
            connectivityManager  = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
            if (telephonyManager == null) {
                telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE |
                    PhoneStateListener.LISTEN_DATA_CONNECTION_STATE |
                    PhoneStateListener.LISTEN_DATA_ACTIVITY);
            }

            // The old debug directory is removed with an "rm -R" shell command. Runtime.exec only
            // launches the command and does not wait, so removal may still be running when setup
            // continues.
            File file = new File(debugDir);
            if (file.exists() && file.isDirectory()) {
                Runtime rt = Runtime.getRuntime();
                String msg = "rm -R " + debugDir;
                try {
                    rt.exec(msg);
                    Log.d("mfl_SCONEProxyService", "Proxy_debug is exist. remove finish");
                } catch (IOException e1) {
                    Log.d("mfl_SCONEProxyService", "Proxy_debug folder remove failed");
                    Log.d("mfl_SCONEProxyService", "" + e1);
                }
            }

            file = new File(debugFlagDir);
            // The flag directory's presence alone switches logLevel from 1 to 5. Because the level
            // is then above 1, startProxy also points the proxy's log path at that directory.
            if (file.exists() && file.isDirectory()) {

                logLevel = 5;
                Log.d("mfl_SCONEProxyService", "callStartProxy() called. log level set (" + logLevel + ")");
            }

            // Uses the same category rule as the receiver and listener, but stores the result in
            // currentNetType rather than calling notifyNetworkChange. startProxy puts that value
            // into the start config.
            try {
                if (connectivityManager.getActiveNetworkInfo() != null) {
                    if (NTSCProxyService.verboseLog) {
                        Log.d("mfl_SCONEProxyService", "TypeName: " + connectivityManager.getActiveNetworkInfo().getTypeName());
                        Log.d("mfl_SCONEProxyService", "Type: " + connectivityManager.getActiveNetworkInfo().getType());
                        Log.d("mfl_SCONEProxyService", "SubtypeName: " + connectivityManager.getActiveNetworkInfo().getSubtypeName());
                        Log.d("mfl_SCONEProxyService", "Subtype: " + connectivityManager.getActiveNetworkInfo().getSubtype());
                        Log.d("mfl_SCONEProxyService", "TelephonyManager Subtype: " + telephonyManager.getNetworkType());
                    }

                    int ConnectivityMng_state = connectivityManager.getActiveNetworkInfo().getType();
                    int TelephonyMng_state = telephonyManager.getNetworkType();

                    if (ConnectivityMng_state == ConnectivityManager.TYPE_WIFI || ConnectivityMng_state == ConnectivityManager.TYPE_ETHERNET) {
                        currentNetType = 0;
                        if (NTSCProxyService.verboseLog)
                            Log.e("mfl_SCONEProxyService", "init current network type: " + currentNetType);

                    } else {
                        if (NetworkTypeMapper.toCategory(TelephonyMng_state) == 1) {
                            currentNetType = 1;
                            if (NTSCProxyService.verboseLog)
                                Log.e("mfl_SCONEProxyService", "init current network type: " + currentNetType);

                        } else if (NetworkTypeMapper.toCategory(TelephonyMng_state) == 2) {
                            currentNetType = 2;
                            if (NTSCProxyService.verboseLog)
                                Log.e("mfl_SCONEProxyService", "init current network type: " + currentNetType);

                        } else {
                            currentNetType = 3;
                            if (NTSCProxyService.verboseLog)
                                Log.e("mfl_SCONEProxyService", "init current network type: " + currentNetType);

                        }
                    }
                } else {
                    // With no active network, or on any exception below, the starting category is
                    // 0.
                    currentNetType = 0;
                    Log.e("mfl_SCONEProxyService", "initializeService() #getActiveNetworkInfo() is null. net type=> " + currentNetType);
                }
            } catch (Exception e) {
                e.printStackTrace();

                currentNetType = 0;
                Log.e("mfl_SCONEProxyService", "initializeService() #Exception. net type=> " + currentNetType);
            }

            // Registered only after the managers and currentNetType are set, so broadcasts find
            // the fields filled and compare against a computed category.
            connectivityReceiver = new ConnectivityReceiver(this);
            IntentFilter lReceiverFilter = new IntentFilter();
            lReceiverFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            lReceiverFilter.addAction("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED");
            lReceiverFilter.addAction("com.sec.msc.nts.action.test.tt");
            lReceiverFilter.addAction("com.sec.msc.nts.action.test.netTypeChange");

            registerReceiver(connectivityReceiver, lReceiverFilter);
            // Marks setup as done, so a later initialize call in this process goes straight to
            // startProxy.
            runState = 1;
            sessionCount = 0;
        } else {
            if (NTSCProxyService.verboseLog)
                Log.e("mfl_SCONEProxyService", " Error: service alreay running");
        }
        // auto start
        startProxy(NTSCProxyService.verboseLog, NTSCProxyService.toastEnabled);

        return 0;
    }

    /**
     * The port is read as a char and widened to int, giving a range of 0 to 65535. Any exception
     * yields 0.
     */
    public final int getBindPort() {
        char port = 0;
        try {
            proxyLib = ProxyLibJNI.getInstance();
            port = proxyLib.getProxyConfig().getBindport_app();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return port;
    }

    /**
     * The parameters shadow the static flags of the same names, although the first status log
     * still checks the static verboseLog. Returns the bind port when the proxy was already running
     * or starts successfully, and the negative result of proxyLib.startProxy when a start fails.
     */
    public final int startProxy(boolean verboseLog, boolean toastEnabled) {
        String res = "SNL";
        Log.i(res, "Proxy service version is 2.7.6.9a");

        int currentProxyStatus = proxyLib.getProxyStatus();
        if (NTSCProxyService.verboseLog)
            Log.e("mfl_SCONEProxyService", "getStatus() called. result: " + currentProxyStatus);

        if (verboseLog)
            Log.d("mfl_SCONEProxyService", "currentProxyStatus: " + currentProxyStatus);

        int ret = 0;
        // Any nonzero status up to 3, negative ones included, counts as running and skips the
        // start; status 0 or above 3 starts the proxy. Example: status 2 returns the current bind
        // port without restarting.
        if (currentProxyStatus != 0 && currentProxyStatus <= 3) {
            if (verboseLog)
                Log.e("mfl_SCONEProxyService", "callStartProxy() skiped. port(" + (int) proxyLib.getProxyConfig().getBindport_app() + ") status: " + currentProxyStatus);

            if (toastEnabled)
                Toast.makeText(this, "callStartProxy() skiped.port(" + (int) proxyLib.getProxyConfig().getBindport_app() + ") (Status=" + currentProxyStatus + ")", Toast.LENGTH_SHORT).show();

            ret = proxyLib.getProxyConfig().getBindport_app();
        } else {
            if (verboseLog)
                Log.e("mfl_SCONEProxyService", "callStartProxy() called");

            ProxyConfig proxyConfig = new ProxyConfig();
            // portNum is cast to char, so values above 65535 wrap. A portNum of 0 or below gives
            // 9050.
            if (this.portNum > 0)
                proxyConfig.setBindport_app((char)(this.portNum));
            else
                proxyConfig.setBindport_app((char)9050);

            // The category computed in initialize, or the last one sent by notifyNetworkChange.
            proxyConfig.setNetwork_type((char)this.currentNetType);
            proxyConfig.setLoglevel((char)this.logLevel);

            // Log level 5 from the flag directory sends logs there, while the default level 1 logs
            // to /sdcard/.
            if (this.logLevel > 1)
                proxyConfig.setLogpath(debugFlagDir);
            else
                proxyConfig.setLogpath("/sdcard/");

            proxyCallbacks = new ProxyCallbacksDefaultImpl();
            // A fresh default callbacks object is created and kept for each start.
            ret = proxyLib.startProxy(proxyConfig, proxyCallbacks);

            if (ret < 0) {
                if (verboseLog)
                    Log.e("mfl_SCONEProxyService", "Proxy start Fail (ret=" + ret + ")");

                if (toastEnabled)
                    Toast.makeText(this, "Proxy start Fail (ret=" + ret + ") & current status: " + currentProxyStatus, Toast.LENGTH_SHORT).show();
            } else {
                Calendar c = Calendar.getInstance();
                if (verboseLog)
                    Log.e("mfl_SCONEProxyService", "Proxy start Success (ret=" + ret + "), time: " + c.getTime().getMinutes() + "m, " + c.getTime().getSeconds() + "s, getTime: " + c.getTime().getTime());

                if (toastEnabled)
                    Toast.makeText(this, "Proxy start Success(" + (int) proxyLib.getProxyConfig().getBindport_app() + ") (ret=" + ret + ") & current status: " + currentProxyStatus, Toast.LENGTH_SHORT).show();

                // On success the library's return code is replaced by the bind port, so callers
                // always get a port back from a successful start.
                ret = proxyLib.getProxyConfig().getBindport_app();
            }
        }
        return ret;
    }

    /**
     * Forwards a category to proxyLib.networkChanged and records it in currentNetType. The only
     * case refused is 0 followed by 0; any other repeat, such as 2 then 2, is still forwarded.
     * Example: with current 0, a request of 1 sends 1 and sets currentNetType to 1.
     */
    public final void notifyNetworkChange(int netType) {
        Log.i("SNL", "Proxy service version is 2.7.6.9a");

        if (NTSCProxyService.verboseLog)
            Log.e("mfl_SCONEProxyService", "callNetworkChange called");
        if (NTSCProxyService.verboseLog)
            Log.d("mfl_SCONEProxyService", "current net type: " + currentNetType);
        if (NTSCProxyService.verboseLog)
            Log.d("mfl_SCONEProxyService", "request net type: " + netType);

        if (currentNetType == 0) {
            if (netType == 0) {
                if (NTSCProxyService.verboseLog)
                    Log.e("mfl_SCONEProxyService", "network Change refused: " + currentNetType + " -> " + netType);
                return;
            }

            if (NTSCProxyService.verboseLog)
                Log.e("mfl_SCONEProxyService", "try network Change: " + netType);

            proxyLib.networkChanged((char)netType);
            currentNetType = netType;
        } else {
            if (NTSCProxyService.verboseLog)
                Log.e("mfl_SCONEProxyService", "try network Change: " + netType);

            proxyLib.networkChanged((char)netType);
            currentNetType = netType;
        }
    }
}
