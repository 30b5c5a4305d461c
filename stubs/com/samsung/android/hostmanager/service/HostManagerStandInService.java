/*
 * STAND-IN for the wearable host manager, another app (package com.samsung.android.hostmanager)
 * that is not available here. It is a bound service answering, through the real
 * IUHostManagerInterface Stub, the four calls WearableDeviceManager makes: registerAppListener,
 * isAllowed (unregister), getWearableDevices and isPaired (a status request answered later through
 * AppHostManagerListener.onStatusInfoChanged). It knows one wearable, whose connect info and status
 * it is given with setWearable; setConnected reports that wearable connected or disconnected. Every
 * other call answers false, 0 or null. Status and connection callbacks arrive on a thread of
 * their own, as binder callbacks from another process would.
 */
package com.samsung.android.hostmanager.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.samsung.android.hostmanager.aidl.AppHostManagerListener;
import com.samsung.android.hostmanager.aidl.AppsOrderSetup;
import com.samsung.android.hostmanager.aidl.BackupInfo;
import com.samsung.android.hostmanager.aidl.ClocksSetup;
import com.samsung.android.hostmanager.aidl.ConnectListener;
import com.samsung.android.hostmanager.aidl.ConnectionManagerDeviceInfo;
import com.samsung.android.hostmanager.aidl.DeviceInfo;
import com.samsung.android.hostmanager.aidl.FavoriteOrderSetup;
import com.samsung.android.hostmanager.aidl.FontsSetup;
import com.samsung.android.hostmanager.aidl.HistoryInfo;
import com.samsung.android.hostmanager.aidl.HostManagerListener;
import com.samsung.android.hostmanager.aidl.IUHostManagerInterface;
import com.samsung.android.hostmanager.aidl.MyAppsSetup;
import com.samsung.android.hostmanager.aidl.NotificationInfo;
import com.samsung.android.hostmanager.aidl.SettingsSetup;
import com.samsung.android.hostmanager.aidl.TTSSetup;
import com.samsung.android.hostmanager.aidl.WearableConnectInfo;
import com.samsung.android.hostmanager.aidl.WearableStatusInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HostManagerStandInService extends Service {

    /** The action WearableDeviceManager binds. */
    public static final String ACTION = "com.samsung.android.hostmanager.service.IUHostManager";

    private static volatile WearableConnectInfo wearable;
    private static volatile WearableStatusInfo status;
    private static final Map<String, AppHostManagerListener> listeners = new ConcurrentHashMap<String, AppHostManagerListener>();

    /** Sets the one wearable this host manager knows (null for none) and forgets old listeners. */
    public static void setWearable(WearableConnectInfo connectInfo, WearableStatusInfo statusInfo) {
        wearable = connectInfo;
        status = statusInfo;
        listeners.clear();
    }

    /**
     * Reports the wearable connected (onMessageReceived) or disconnected (onMessageRemoved) to every
     * registered listener. A disconnected wearable stays paired but answers no status requests.
     */
    public static Thread setConnected(final boolean connected) {
        final WearableConnectInfo w = wearable;
        wearable = new WearableConnectInfo(w.getBtName(), w.getDeviceId(), w.getPackageName(), connected ? 2 : 1,
                w.isSupportWearableStatus());
        return callback(new Callback() {
            public void call(AppHostManagerListener listener) throws RemoteException {
                if (connected) {
                    listener.onMessageReceived(w.getDeviceId());
                } else {
                    listener.onMessageRemoved(w.getDeviceId());
                }
            }
        });
    }

    private interface Callback {
        void call(AppHostManagerListener listener) throws RemoteException;
    }

    private static Thread callback(final Callback callback) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                for (AppHostManagerListener listener : listeners.values()) {
                    try {
                        callback.call(listener);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, "HostManagerStandIn-callback");
        thread.start();
        return thread;
    }

    private final IUHostManagerInterface.Stub binder = new IUHostManagerInterface.Stub() {
        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean registerAppListener(String key, AppHostManagerListener listener) {
            if (key == null || listener == null) {
                return false;
            }
            listeners.put(key, listener);
            return true;
        }

        @Override
        public boolean isAllowed(String key) {
            return key != null && listeners.remove(key) != null;
        }

        @Override
        public List<WearableConnectInfo> getWearableDevices() {
            List<WearableConnectInfo> list = new ArrayList<WearableConnectInfo>();
            if (wearable != null) {
                list.add(wearable);
            }
            return list;
        }

        @Override
        public boolean isPaired(String deviceId) {
            final WearableConnectInfo w = wearable;
            final WearableStatusInfo s = status;
            if (w == null || s == null || w.getConnectStatus() != 2 || !w.getDeviceId().equals(deviceId)) {
                return false;
            }
            callback(new Callback() {
                public void call(AppHostManagerListener listener) throws RemoteException {
                    listener.onStatusInfoChanged(s);
                }
            });
            return true;
        }

        @Override public boolean addEntry(String a, String b, int c) { return false; }
        @Override public boolean addItems(String a, String b, List<String> c) { return false; }
        @Override public boolean addListItems(String a, List<String> b, int c) { return false; }
        @Override public boolean applyBackup(String a, BackupInfo b) { return false; }
        @Override public boolean checkPermission(int a, int b) { return false; }
        @Override public boolean checkPermissionFor(int a, String b) { return false; }
        @Override public void clearCache() {}
        @Override public void disconnect() {}
        @Override public void disconnectAll() {}
        @Override public List<AppsOrderSetup> getAppsOrder(String a) { return null; }
        @Override public byte[] getData(String a) { return null; }
        @Override public List<BackupInfo> getBackups(String a) { return null; }
        @Override public int getCount(String a) { return 0; }
        @Override public List<ClocksSetup> getClocks(String a) { return null; }
        @Override public List<ConnectionManagerDeviceInfo> getConnectedDevices() { return null; }
        @Override public DeviceInfo getDeviceInfo(String a) { return null; }
        @Override public List<DeviceInfo> getDeviceList() { return null; }
        @Override public String getDisplayName(String a) { return null; }
        @Override public List<FavoriteOrderSetup> getFavoriteOrder(String a) { return null; }
        @Override public List<FontsSetup> getFonts(String a) { return null; }
        @Override public List<HistoryInfo> getHistory(String a, int b) { return null; }
        @Override public byte[] getImage(String a) { return null; }
        @Override public int getIndex(String a) { return 0; }
        @Override public String getLabel(String a) { return null; }
        @Override public DeviceInfo getLocalDevice() { return null; }
        @Override public List<MyAppsSetup> getMyApps(String a) { return null; }
        @Override public List<NotificationInfo> getNotificationInfos(String a) { return null; }
        @Override public List<String> getNames(String a) { return null; }
        @Override public String getPath(String a) { return null; }
        @Override public Map getProperties(String a) { return null; }
        @Override public SettingsSetup getSettings(String a) { return null; }
        @Override public int getStatus(String a, int b) { return 0; }
        @Override public String getStringValue(String a, String b) { return null; }
        @Override public List<TTSSetup> getTtsSetups(String a) { return null; }
        @Override public String getTitle(String a) { return null; }
        @Override public String getType(String a) { return null; }
        @Override public String[] getPackageNames() { return null; }
        @Override public boolean hasCapability(int a) { return false; }
        @Override public boolean hasEntry(String a) { return false; }
        @Override public boolean isEnabled() { return false; }
        @Override public boolean isEnabledFor(String a, int b, int c) { return false; }
        @Override public boolean isLocked(String a) { return false; }
        @Override public boolean isConnectedTo(String a) { return false; }
        @Override public boolean isEntryValid(String a, String b, int c) { return false; }
        @Override public boolean isActive() { return false; }
        @Override public boolean isReady() { return false; }
        @Override public boolean isRegistered(String a) { return false; }
        @Override public boolean isRunning() { return false; }
        @Override public boolean isSyncing() { return false; }
        @Override public boolean isAvailable() { return false; }
        @Override public boolean isSecured() { return false; }
        @Override public boolean isInitialized() { return false; }
        @Override public boolean matchEntry(String a, String b, int c) { return false; }
        @Override public void refresh() {}
        @Override public boolean registerListener(String a, HostManagerListener b) { return false; }
        @Override public boolean removeItem(String a) { return false; }
        @Override public void removeEntry(String a) {}
        @Override public boolean restoreBackup(BackupInfo a, String b, String c, String d) { return false; }
        @Override public void resumeSync() {}
        @Override public void reset() {}
        @Override public void setEnabled(boolean a) {}
        @Override public void setEnabledWithFlags(boolean a, int b) {}
        @Override public void setVisible(boolean a) {}
        @Override public void setValue(String a, String b) {}
        @Override public void setProperty(String a, String b) {}
        @Override public void setPreference(String a, String b, String c) {}
        @Override public void setAlias(int a, String b) {}
        @Override public void setCurrentIndex(int a) {}
        @Override public void setNameAt(int a, String b) {}
        @Override public void setSetting(String a, int b, String c) {}
        @Override public void setKeyValue(String a, String b) {}
        @Override public void sync() {}
        @Override public void stopService() {}
        @Override public void selectMode(int a) {}
        @Override public void updateClocks(String a, List<ClocksSetup> b, String c) {}
        @Override public void updateConfig(String a, int b, String c, String d) {}
        @Override public void updateEntry(String a, String b, String c, String d) {}
        @Override public void updateFavoriteOrder(String a, List<FavoriteOrderSetup> b) {}
        @Override public void updateMyApps(String a, List<MyAppsSetup> b) {}
        @Override public void updateSetting(String a, int b, String c, String d) {}
        @Override public void updateSettingDetail(String a, int b, String c, String d, String e) {}
        @Override public String getVersion() { return null; }
        @Override public String getName() { return null; }
        @Override public String getAddress() { return null; }
        @Override public void unregisterAll() {}
        @Override public void setDebugMode(boolean a) {}
        @Override public boolean setFlagged(String a, String b, boolean c, String d) { return false; }
        @Override public void setAttribute(String a, String b, String c) {}
        @Override public String[] getAllNames() { return null; }
        @Override public void updateTts(String a, List<TTSSetup> b) {}
        @Override public void updateFonts(String a, List<FontsSetup> b) {}
        @Override public boolean registerConnectListener(String a, ConnectListener b) { return false; }
        @Override public boolean isDeviceSupported(String a) { return false; }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }
}
