/*
 * Keeps the local device database in step with the wearables paired to this phone, by binding to a
 * host-manager service over AIDL and turning its callbacks into Device records. A caller passes
 * getWearableDevice either the list request string or a device unique id. The first caller binds,
 * or queries the already bound service, and then waits up to 15 seconds on resultCondition, while
 * concurrent callers wait on waitCondition and return its result. Status callbacks reach
 * updateWearableDeviceByStatusInfo through HostManagerListener; that method fills wearableDevice
 * and wakes the waiting thread. Database saves and UserPortalManager server calls for add, delete,
 * disable, rename and model changes are queued on AsyncTask.SERIAL_EXECUTOR, so they run one at a
 * time in queue order.
 */
package com.samsung.android.sdk.samsung.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;

import com.bridatix.asp.ASPApplication;
import com.bridatix.asp.AccessManager;
import com.bridatix.asp.ServiceRegistry;
import com.bridatix.asp.services.UserPortalManager;
import com.bridatix.asp.datamodel.Device;
import com.bridatix.asp.datamodel.DeviceDataModel;
import com.bridatix.asp.nts.NtsUtils;
import com.samsung.android.hostmanager.aidl.AppHostManagerListener;
import com.samsung.android.hostmanager.aidl.IUHostManagerInterface;
import com.samsung.android.hostmanager.aidl.WearableConnectInfo;
import com.samsung.android.hostmanager.aidl.WearableStatusInfo;
import com.samsung.android.sdk.samsunglink.SlinkDeviceTransportType;
import com.samsung.android.sdk.samsunglink.SlinkNetworkMode;
import com.sec.pcw.hybrid.auth.AuthInfo;
import com.sec.pcw.util.DebugLog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Process-wide singleton. The ReentrantLock serialises requests and status updates, while bound
 * and hostManager are read inside synchronized blocks on this manager and are written in the
 * connection callbacks, which synchronize on the connection object.
 */
public class WearableDeviceManager {
    /**
     * Created lazily by getInstance. It is volatile so a thread that sees it non-null also sees
     * the fields set by the constructor.
     */
    private static volatile WearableDeviceManager instance = null;

    /**
     * Application context rather than the caller's, so the singleton does not keep an Activity
     * alive. It is used for binding, package queries, broadcasts and UserPortalManager lookups.
     */
    private final Context context;

    /**
     * Proxy to the remote service. It is set in onServiceConnected and set back to null by
     * release, and every query method checks it for null before use.
     */
    private IUHostManagerInterface hostManager;
    /**
     * Callback object registered with the service. The string form of its hashCode is the key
     * passed to the service when registering and again in release.
     */
    private AppHostManagerListener hostManagerListener;
    /**
     * Replaced on every bindService call, so release unbinds whichever connection was created
     * last.
     */
    private WearableServiceConnection serviceConnection;

    /**
     * 15 * 1000 ms is 15,000 ms, which is 15,000,000,000 ns, the unit awaitNanos takes.
     */
    private static final long bindTimeoutNanos = TimeUnit.MILLISECONDS.toNanos(15 * 1000);
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Only the requesting thread in getWearableDevice awaits this condition. It is signalled after
     * a status update is processed, when a post-connect query fails, and on service disconnect.
     */
    private final Condition resultCondition;
    /**
     * Threads that arrive while another request is in flight wait here until requestingThread goes
     * back to null.
     */
    private final Condition waitCondition;
    /**
     * Non-null exactly while one thread is between starting a request and finishing its wait. It
     * is read and written only while the lock is held.
     */
    private Thread requestingThread = null;
    /**
     * Result handed back to callers. getWearableInfoByDeviceId sets it to null before each query,
     * so a caller that times out before any status arrives gets null.
     */
    private Device wearableDevice = null;
    /**
     * Set to true in onServiceConnected and to false in release. bindForRequest uses it to choose
     * between querying the live service and binding again.
     */
    private boolean bound = false;

    private static final String TAG = "mfl_WearableDeviceManager";

    /**
     * The null check comes before the instance check, so a null context throws even when the
     * singleton already exists. Later calls ignore their context and return the instance built
     * from the first one.
     */
    public static WearableDeviceManager getInstance(final Context context) {
        if (context == null) {
            throw new NullPointerException();
        }

        if (instance == null) {
            synchronized (WearableDeviceManager.class) {
                instance = new WearableDeviceManager(context);
            }
        }
        return instance;
    }

    private WearableDeviceManager(final Context context) {
        // Both conditions below come from the same lock, so awaiting either one releases the lock
        // and lets the status callback acquire it.
        this.context = context.getApplicationContext();
        this.resultCondition = this.lock.newCondition();
        this.waitCondition = this.lock.newCondition();
    }

    /**
     * Runs on the thread that delivers the host manager's status callback. It finds the stored
     * record for the reported address that this phone hosts, copies the model, network mode,
     * battery and memory figures into it, and queues the save and any server updates. It then
     * publishes the record in wearableDevice. If no record matches, wearableDevice becomes null.
     */
    private void updateWearableDeviceByStatusInfo(final WearableStatusInfo statusInfo) {
        DebugLog.logDebug(TAG, "::updateWearableDeviceByStatusInfo is called.");
        this.lock.lock();

        try {
            String address = statusInfo.getAddress();
            DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
            Device device = null;
            Set<Device> devices = deviceDataModel.getDevices();
            Iterator<Device> deviceIterator = devices.iterator();

            // the last matching device of this host wins
            while (deviceIterator.hasNext()) {
                Device candidate = deviceIterator.next();
                // A match needs both the unique id equal to the reported address and the host peer
                // id equal to the local device's peer id. The record is fetched again by id with
                // getDeviceById rather than using the set element.
                device = StringUtils.equals(candidate.getDeviceUniqueId(), address)
                        && StringUtils.equals(candidate.getHostPeerId(), deviceDataModel.getLocalDevice().getPeerId())
                        ? deviceDataModel.getDeviceById(candidate.getId()) : device;
            }

            if (device != null) {
                // These flags are taken before setModelId overwrites the model, so sameModel
                // compares the stored model with the reported one. They decide which server tasks
                // are queued further down.
                boolean sameModel = StringUtils.equals(device.getModelId(), statusInfo.getModelName());
                boolean sameHost = StringUtils.equals(device.getHostPeerId(), deviceDataModel.getLocalDevice().getPeerId());
                boolean noPeerId = StringUtils.isEmpty(device.getPeerId());
                device.setModelId(statusInfo.getModelName());

                // Transport codes map as follows: 2 gives BLUETOOTH, 16 gives MOBILE_3G, and 1 or
                // any other value gives OFF.
                switch (statusInfo.getTransportType()) {
                    case 1:
                        device.setNetworkMode(SlinkNetworkMode.OFF);
                        break;
                    case 2:
                        device.setNetworkMode(SlinkNetworkMode.BLUETOOTH);
                        break;
                    case 16:
                        device.setNetworkMode(SlinkNetworkMode.MOBILE_3G);
                        break;
                    default:
                        device.setNetworkMode(SlinkNetworkMode.OFF);
                        break;
                }

                // A battery or memory string that is not numeric throws NumberFormatException
                // here. The catch below then skips the save, the server tasks and the assignment
                // to wearableDevice.
                device.setBatteryFallback(Integer.parseInt(statusInfo.getBatteryLevel()));
                long memoryRemain = Long.parseLong(statusInfo.getMemoryRemain());
                long memoryTotal = Long.parseLong(statusInfo.getMemoryTotal());
                // Used space is the total minus the free space. For example, a total of
                // 4,000,000,000 and a remainder of 1,500,000,000 stores 2,500,000,000 used and
                // 4,000,000,000 capacity.
                device.setUsedCapacityInBytes(memoryTotal - memoryRemain);
                device.setCapacityInBytes(memoryTotal);

                // The save runs on the serial executor, so it completes before the model and add
                // tasks queued below start. Only a successful save tells online SLINK devices the
                // new network mode.
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] pvs) {
                        // The Device[] passed to executeOnExecutor is itself the varargs array, so
                        // the cast back to Device[] succeeds.
                        Device target = ((Device[]) pvs)[0];
                        DebugLog.logDebug(TAG, "::doInBackground:AsyncTask: updateWearableDeviceByStatusInfo: " + target.getAliasName());
                        if (target.save()) {
                            DebugLog.logDebug(TAG, "::updateWearableDeviceByStatusInfo(): "
                                    + target.getDeviceUniqueId() + " : Updated in DB");
                            sendWearableDeviceNetworkStatusRequest(target.getDeviceUniqueId(),
                                    target.getNetworkMode().toString());
                            DebugLog.logDebug(TAG, "::doInBackground:AsyncTask: updateWearableDeviceIdInUP(" + target.getAliasName() + ")");
                        } else {
                            DebugLog.logDebug(TAG, "::updateWearableDeviceByStatusInfo(): "
                                    + target.getDeviceUniqueId() + ": NOT Updated in DB!!");
                        }
                        return target;
                    }

                    @Override
                    protected final void onPostExecute(Object result) {
                        DebugLog.logDebug(TAG, "::doInBackground:AsyncTask Updated: " + ((Device) result).getAliasName());
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Device[]{ device });

                // Runs only when the reported model differs from the stored one, and pushes the
                // new model id to the server.
                if (!sameModel) {
                    new AsyncTask() {
                        @Override
                        protected final Object doInBackground(Object[] pvs) {
                            Device target = ((Device[]) pvs)[0];
                            DebugLog.logDebug(TAG, "::doInBackground:AsyncTask: updateWearableDeviceIdInUP(" + target.getAliasName() + ")");
                            boolean result = updateWearableDeviceIdInUP(target);
                            if (result) {
                                DebugLog.logDebug(TAG, "::updateWearableDeviceIdInUP(): "
                                        + target.getDeviceUniqueId() + " : updated in UP server!!");
                            } else {
                                DebugLog.logError(TAG, "::updateWearableDeviceIdInUP(): "
                                        + target.getDeviceUniqueId() + " : fail to update UP server!!");
                            }
                            return result;
                        }
                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Device[]{ device });
                }

                // Runs when the record's host differs from this phone or the record has no peer id
                // yet. In either case the wearable is registered with the server through
                // addWearableDeviceInUP.
                if (!sameHost || noPeerId) {
                    new AsyncTask() {
                        @Override
                        protected final Object doInBackground(Object[] pvs) {
                            Device target = ((Device[]) pvs)[0];
                            DebugLog.logDebug(TAG, "::doInBackground:AsyncTask: addWearableDeviceInUP(" + target.getAliasName() + ")");
                            boolean result = addWearableDeviceInUP(target);
                            if (result) {
                                DebugLog.logDebug(TAG, "::addWearableDeviceInUP(): "
                                        + target.getDeviceUniqueId() + " : added in UP server!!");
                            } else {
                                DebugLog.logError(TAG, "::addWearableDeviceInUP(): "
                                        + target.getDeviceUniqueId() + " : fail to added UP server!!");
                            }
                            return result;
                        }
                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Device[]{ device });
                }
            }

            // Reached only when nothing above threw. The requester reads this value after the
            // signal in the finally block.
            this.wearableDevice = device;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            // The signal sits in finally so the requester wakes even after an exception. On that
            // path wearableDevice keeps whatever it held before, which is usually the null set by
            // getWearableInfoByDeviceId.
            this.resultCondition.signal();
            this.lock.unlock();
        }
    }

    /**
     * Takes either "WearableDeviceManager.getWearableList" or a device unique id. The first thread
     * in becomes the requester, starts the bind or query, and waits for a status callback. Any
     * thread that arrives meanwhile blocks until that requester finishes and then returns the same
     * wearableDevice without starting a query of its own. Because the lock is reentrant,
     * updateWearableDeviceNetworkMode2 can call this while already holding it.
     */
    public final Device getWearableDevice(final String request) {
        this.lock.lock();
        try {
            if (this.requestingThread == null) {
                this.requestingThread = Thread.currentThread();

                DebugLog.logInfo(TAG, "::getWearableDevice: Call bind: request: " + request);
                // A false result means no callback is expected, for example when binding failed,
                // the host manager is missing or too old, or the query failed. In that case the
                // method returns right away without waiting.
                boolean waitResult = bindForRequest(request);

                if (waitResult) {
                    try {
                        long nanos = WearableDeviceManager.bindTimeoutNanos;
                        // awaitNanos releases the lock while waiting and returns the remaining
                        // time, so zero or less means the full 15 seconds passed with no signal.
                        // For a list request, the first status callback to arrive ends the wait.
                        if (this.resultCondition.awaitNanos(nanos) <= 0) {
                            DebugLog.logDebug(TAG, "::getWearableDevice: Timed out (onWearableStatusInfo)");
                        }
                    } catch (InterruptedException e) {
                        // The thread stops waiting after an interrupt, but still clears
                        // requestingThread below so waiting callers are not stuck.
                        DebugLog.logWarning(TAG, "::getWearableDevice: mWearableDeviceInfoResultCondition interrupted: " + e.toString());
                    }
                }

                this.requestingThread = null;
                // signalAll wakes every waiting caller. Each one re-checks requestingThread in its
                // loop and then returns.
                this.waitCondition.signalAll();
            } else {
                try {
                    // The loop guards against spurious wakeups. An interrupt ends the wait early,
                    // and the caller returns the current wearableDevice.
                    while (this.requestingThread != null) {
                        this.waitCondition.await();
                    }
                } catch (InterruptedException e) {
                    DebugLog.logWarning(TAG, "::getWearableDevice: mWearableDeviceInfoWaitCondition interrupted: " + e.toString());
                }
            }
            return this.wearableDevice;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Returns whether the caller should wait for a status callback. If already bound, a list
     * request refreshes the list and then waits regardless of that refresh's result, and an id
     * request waits only if the query succeeded. If not bound, a new binding is made. When the
     * service is accepted but the host-manager package is missing, disabled or older than the
     * minimum, every wearable record this phone hosts is removed and no wait happens.
     */
    private boolean bindForRequest(final String request) {
        boolean waitResult = true;

        boolean isBound;
        synchronized (this) {
            isBound = this.bound;
        }
        if (isBound) {
            synchronized(this) {
                if (this.hostManager == null) {
                    DebugLog.logError(TAG, "::Bind: Alreday bound, but mIUHostManager is null");
                    return false;
                }
            }

            // This string must match the one checked in
            // WearableServiceConnection.onServiceConnected, because that is how both paths
            // recognise a list request.
            if (StringUtils.equals(request, "WearableDeviceManager.getWearableList")) {
                getWearableList();
            }
            else {
                waitResult = getWearableInfoByDeviceId(request);
            }
        } else {
            waitResult = bindService(request);
            if (waitResult) {
                try {
                    // The package check runs only after bindService returned true. Any exception
                    // in the check or the cleanup below turns into false, so the caller does not
                    // wait.
                    waitResult = this.hasHostManager();
                    if (!waitResult) {
                        DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
                        String myPeerId = deviceDataModel.getLocalDevice().getPeerId();
                        Set<Device> devices = deviceDataModel.getDevices();
                        Iterator<Device> deviceIter = devices.iterator();

                        // Cleanup pass over every record, selecting those whose host peer id
                        // equals this phone's peer id and whose transport is WEARABLE.
                        // deleteWearableDevice removes each one locally at once and queues its
                        // server-side deletion.
                        while (deviceIter.hasNext()) {
                            Device device = deviceIter.next();
                            String hostPeerId = device.getHostPeerId();
                            boolean equals = StringUtils.equals(myPeerId, hostPeerId);

                            if (equals) {
                                SlinkDeviceTransportType type = device.getTransportType();
                                if (type == SlinkDeviceTransportType.WEARABLE) {
                                    long deviceId = device.getId();
                                    Device dbDevice = deviceDataModel.getDeviceById(deviceId);
                                    deleteWearableDevice(dbDevice);
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    DebugLog.logDebugWithThrowable(TAG,
                            "::bind:Trouble in checking HostManager installation: ", ex);
                    waitResult = false;
                }
            }
        }
        return waitResult;
    }

    /**
     * Binds with an implicit intent on the service action. Flags 0 omit BIND_AUTO_CREATE, so this
     * bind does not create the service itself. Any exception from bindService is logged and
     * reported as false.
     */
    private boolean bindService(final String request) {
        DebugLog.logDebug(TAG, "::Bind: IUHostManager service");
        boolean bindResult = false;
        Intent intent = new Intent("com.samsung.android.hostmanager.service.IUHostManager");
        serviceConnection = new WearableServiceConnection(request);
        try {
            bindResult = context.bindService(intent, serviceConnection, 0);
        } catch (Exception e) {
            DebugLog.logError(TAG, "::bind Exception " + e);
        }
        return bindResult;
    }

    /**
     * True only when the package exists, is enabled and reports a versionCode at or above the
     * threshold below. A missing package is logged and gives false.
     */
    private boolean hasHostManager() {
        boolean hasHM = false;
        PackageManager pm = context.getPackageManager();

        try {
            ApplicationInfo appInfo = pm.getApplicationInfo("com.samsung.android.hostmanager", 128);
            if(appInfo.enabled) {
                PackageInfo packageInfo = pm.getPackageInfo("com.samsung.android.hostmanager", 0);
                int versionCode = packageInfo.versionCode;

                // minimum supported host manager version
                if (versionCode >= 2114070303) {
                    hasHM = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.logDebug(TAG, "::hasHostManager Package com.samsung.android.hostmanager not found.");
        }

        return hasHM;
    }

    /**
     * Acts only while bound, and clears bound first, so a second call does nothing. It asks the
     * service about the listener key and logs the boolean as the unregister outcome. A
     * RemoteException there is printed and unbinding still goes ahead. hostManager is set to null
     * so the next request binds again.
     */
    public final void release() {
        synchronized(this) {
            if(this.bound) {
                this.bound = false;
                if(this.hostManager != null) {
                    try {
                        boolean unregistered = this.hostManager
                                .isAllowed(String.valueOf(this.hostManagerListener.hashCode()));
                        if(unregistered) {
                            DebugLog.logDebug(TAG, "::unRegisterEXAPPListener() is success");
                        } else {
                            DebugLog.logDebug(TAG, "::unRegisterEXAPPListener() is fail");
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }

                this.hostManager = null;
                this.context.unbindService(this.serviceConnection);
            }
        }
    }

    /**
     * Fetches the paired wearables and, for each one, stores it as a new record or updates the
     * existing one, then requests its status. Processing stops with false at the first device that
     * does not support status, so later devices in the list are skipped. A null hostManager, a
     * null list or a RemoteException also give false. An empty list gives true with nothing done.
     */
    private boolean getWearableList() {
        synchronized (this) {
            if (this.hostManager == null) {
                DebugLog.logError(TAG, "::getWearableList: mIUHostManager is null");
                return false;
            }
        }

        try {
            List<WearableConnectInfo> wearableList = this.hostManager.getWearableDevices();
            if (wearableList != null) {
                DebugLog.logDebug(TAG, "::getWearableList() is success");
                Iterator<WearableConnectInfo> infoIterator = wearableList.iterator();

                while (infoIterator.hasNext()) {
                    WearableConnectInfo device = infoIterator.next();
                    DebugLog.logDebug(TAG, "::getWearableList(): device.getBtName() = " + device.getBtName());
                    DebugLog.logDebug(TAG, "::getWearableList(): device.getDeviceId() = " + device.getDeviceId());
                    DebugLog.logDebug(TAG, "::getWearableList(): device.getPackageName() = " + device.getPackageName());
                    DebugLog.logDebug(TAG, "::getWearableList(): device.getConnectStatus() = " + device.getConnectStatus());
                    // The log text labels the connect-status codes: 2 is BT connect, 1 is BT
                    // disconnect and 0 is unpaired. The codes only affect logging here.
                    if (device.getConnectStatus() == 2) {
                        DebugLog.logDebug(TAG, "::getWearableList(): device.getConnectStatus() = BT connect");
                    } else if (device.getConnectStatus() == 1) {
                        DebugLog.logDebug(TAG, "::getWearableList(): device.getConnectStatus() = BT disconnect");
                    } else if (device.getConnectStatus() == 0) {
                        DebugLog.logDebug(TAG, "::getWearableList(): device.getConnectStatus() = BT unpaired");
                    }

                    if (!device.isSupportWearableStatus()) {
                        DebugLog.logDebug(TAG, "::getWearableList(): device.isSupportWearableStatus() = false (not support)");
                        return false;
                    }

                    // Either branch leaves at most this device as the wearable record hosted by
                    // this phone, because both addWearableDevice and updateWearableDeviceInDB
                    // delete this host's wearables that have other ids.
                    if (isNewWearableDevice(device.getDeviceId())) {
                        addWearableDevice(device);
                    } else {
                        updateWearableDeviceInDB(device);
                    }

                    // Each call resets wearableDevice and asks for this device's status. The
                    // resulting callback is what wakes a requester waiting on a list request.
                    this.getWearableInfoByDeviceId(device.getDeviceId());
                }
            } else {
                DebugLog.logDebug(TAG, "::getWearableList(): List is null");
                return false;
            }
        } catch (RemoteException e) {
            DebugLog.logError(TAG, "::getWearableList: error is occurred : " + e.toString());
            return false;
        }
        return true;
    }

    /**
     * Returns false once a record with this unique id is hosted by this phone. It also returns
     * false when the host lookup for a record with the same id throws. Records with the same id
     * under another host are skipped, and an empty set gives true.
     */
    private static boolean isNewWearableDevice(final String address) {
        boolean isNew = true;
        DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
        Set<Device> devices = deviceDataModel.getDevices();
        Iterator<Device> deviceIterator = devices.iterator();

        while (deviceIterator.hasNext()) {
            Device device = deviceIterator.next();
            String deviceAddress = device.getDeviceUniqueId();
            boolean equals = StringUtils.equals(deviceAddress, address);
            if (!equals) {
                continue;
            }

            try {
                String hostPeerId = device.getHostPeerId();
                equals = StringUtils.equals(hostPeerId, deviceDataModel.getLocalDevice().getPeerId());
                if (!equals) {
                    continue;
                }

                isNew = false;
            } catch (Exception ex) {
                DebugLog.logDebug(TAG, "::checkNewWearableDevice(): " + ex.toString());
                isNew = false;
            }
            break;
        }

        return isNew;
    }

    /**
     * Builds a WEARABLE record from the connection info, with the device id as unique id, the
     * package name as model and the BT name as alias. Every connect status gives network mode OFF.
     * It first deletes every wearable this phone hosts under a different unique id, and that
     * happens even if the save below fails. Without a local peer id it returns false and saves
     * nothing.
     */
    private boolean addWearableDevice(final WearableConnectInfo deviceInfo) {
        boolean result;
        Device device = new Device(this.context);

        String uniqueId = deviceInfo.getDeviceId();
        device.setDeviceUniqueId(uniqueId);
        device.setModelId(deviceInfo.getPackageName());
        device.setAliasName(deviceInfo.getBtName());
        device.setTransportType(SlinkDeviceTransportType.WEARABLE);

        switch (deviceInfo.getConnectStatus()) {
            case 0:
                device.setNetworkMode(SlinkNetworkMode.OFF);
                break;
            case 1:
                device.setNetworkMode(SlinkNetworkMode.OFF);
                break;
            case 2:
                device.setNetworkMode(SlinkNetworkMode.OFF);
                break;
            default:
                device.setNetworkMode(SlinkNetworkMode.OFF);
                break;
        }

        DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
        Set<Device> devices = deviceDataModel.getDevices();
        Iterator<Device> deviceIterator = devices.iterator();

        // Records with the same unique id are left alone whatever their host, because
        // isNewWearableDevice already found none hosted here.
        while (deviceIterator.hasNext()) {
            Device otherDevice = deviceIterator.next();
            String deviceAddress = otherDevice.getDeviceUniqueId();
            boolean equals1 = StringUtils.equals(deviceAddress, uniqueId);
            if (!equals1) {
                SlinkDeviceTransportType type = otherDevice.getTransportType();
                if (type == SlinkDeviceTransportType.WEARABLE) {
                    String hostPeerId = otherDevice.getHostPeerId();
                    boolean equals = StringUtils.equals(hostPeerId, deviceDataModel.getLocalDevice().getPeerId());
                    if (equals) {
                        long deviceId = otherDevice.getId();
                        Device dbDevice = deviceDataModel.getDeviceById(deviceId);
                        deleteWearableDevice(dbDevice);
                    }
                }
            }
        }

        Device myDevice = deviceDataModel.getLocalDevice();
        if (StringUtils.isEmpty(myDevice.getPeerId())) {
            result = false;
        } else {
            // Stamping the host peer id is what lets the lookups elsewhere in this class, which
            // all compare host peer ids, find this record later.
            device.setHostPeerId(myDevice.getPeerId());
            result = device.save();
            if (result) {
                DebugLog.logDebug(TAG, "::addWearableDeviceInDB(): "
                        + device.getDeviceUniqueId() + " : added in DB!!");
            } else {
                DebugLog.logError(TAG, "::addWearableDeviceInDB(): "
                        + device.getDeviceUniqueId() + " : NOT added in DB!!");
            }
        }
        return result;
    }

    /**
     * Removes the local record synchronously, then queues the server-side deletion on the serial
     * executor. A null device throws at remove, before anything is queued.
     */
    private void deleteWearableDevice(final Device device) {
        device.remove();

        AsyncTask task = new AsyncTask() {
            @Override
            protected final Object doInBackground(Object[] pvs) {
                return deleteFromServer((Device[])pvs);
            }

            private Boolean deleteFromServer(final Device... loginParams) {
                Device target = loginParams[0];
                DebugLog.logDebug(TAG, "::doInBackground:AsyncTask: deleteWearableDevice(" + target.getAliasName() + ")");
                boolean result;
                try {
                    // The server key is "MAC:" plus the unique id with colons removed. For
                    // example, "AA:BB:CC:DD:EE:FF" becomes "MAC:AABBCCDDEEFF". A null unique id
                    // throws here, and the catch reports false.
                    String macId = target.getDeviceUniqueId().replaceAll(":", "");
                    StringBuffer id = new StringBuffer(macId);
                    macId = "MAC:" + id.toString();
                    result = UserPortalManager.getInstance(context).deleteUserWearable(macId);
                } catch (Exception ex) {
                    DebugLog.logError(TAG, "::deleteWearableDevice : Trouble deleting because " + ex.toString(), ex);
                    result = false;
                }

                if (result) {
                    DebugLog.logDebug(TAG, "::deleteWearableDevice(" + target.getDeviceUniqueId() + ") deleted in UP server!!");
                } else {
                    DebugLog.logError(TAG, "::deleteWearableDevice(" + target.getDeviceUniqueId() + ") fail to deleted UP server!!");
                }
                return Boolean.valueOf(result);
            }
        };

        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Device[]{ device });
    }

    /**
     * Queues the server-side disable and returns true as soon as the task is queued. The server's
     * answer is only logged. It returns false only if creating or queuing the task throws.
     */
    private boolean disableWearableDevice(final Device device) {
        boolean result = true;
        try {
            new AsyncTask() {
                @Override
                protected final Object doInBackground(Object[] pvs) {
                    return this.disableInUp((Device[]) pvs);
                }

                private Boolean disableInUp(final Device... loginParams) {
                    Device target = loginParams[0];
                    boolean result;
                    DebugLog.logDebug(TAG, "::doInBackground:AsyncTask: disableWearableDeviceInUP(" + target.getAliasName() + ")");
                    try {
                        // The call uses the outer device parameter, which is the same object
                        // passed in as target.
                        result = UserPortalManager.getInstance(context).disableDevice(device);
                    } catch (Exception ex) {
                        DebugLog.logError(TAG, "::disableWearableDevice : Trouble disable because " + ex.toString(), ex);
                        result = false;
                    }
                    if (result) {
                        DebugLog.logDebug(TAG, "::disableWearableDeviceInUP(" + target.getDeviceUniqueId() + ") disable in UP server!!");
                    } else {
                        DebugLog.logError(TAG, "::disableWearableDeviceInUP(" + target.getDeviceUniqueId() + ") fail to disable UP server!!");
                    }
                    return result;
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Device[]{device});
        } catch(Exception e) {
            DebugLog.logError(TAG, "::disableWearableDeviceInUP : Trouble saving settings to server because " + e.toString(), e);
            result = false;
        }
        return result;
    }

    /**
     * Needs cached AuthInfo with a user id; without it, it logs and returns false. Otherwise it
     * queues the server add and returns true once queued. When called from a serial-executor task,
     * the add runs only after that task finishes.
     */
    private boolean addWearableDeviceInUP(final Device newDevice) {
        boolean result = true;
        AuthInfo authInfo = AccessManager.getInstance(context)
                .getCachedAuthInfo();
        if (authInfo != null && authInfo.getUserId() != null) {
            try {
                new AsyncTask() {
                    @Override
                    protected final Object doInBackground(Object[] pvs) {
                        return this.addInUp((Device[]) pvs);
                    }

                    private Boolean addInUp(final Device... loginParams) {
                        Device target = loginParams[0];
                        boolean result;
                        DebugLog.logDebug(TAG, "::doInBackground:AsyncTask: addWearableDeviceInUP(" + target.getAliasName() + ")");
                        // Auth is read again when the task runs, so the call uses whatever is
                        // cached at that time.
                        AuthInfo authInfo = AccessManager.getInstance(context).getCachedAuthInfo();
                        try {
                            result = UserPortalManager.getInstance(context).addWearableDevice(newDevice, authInfo);
                        } catch (Exception ex) {
                            DebugLog.logError(TAG, "::addWearableDeviceInUP : Trouble disable because " + ex.toString(), ex);
                            result = false;
                        }
                        if (result) {
                            DebugLog.logDebug(TAG, "::addWearableDeviceInUP(" + target.getDeviceUniqueId() + ") add in UP server!!");
                        } else {
                            DebugLog.logError(TAG, "::addWearableDeviceInUP(" + target.getDeviceUniqueId() + ") fail to add UP server!!");
                        }
                        return result;
                    }
                }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Device[]{newDevice});
            } catch (Exception e) {
                DebugLog.logError(TAG, "::addWearableDeviceInUP : Trouble saving settings to server because " + e.toString(), e);
                result = false;
            }

            return result;
        } else {
            DebugLog.logError(TAG, "::addWearableDeviceInUP(" + newDevice.getDeviceUniqueId() + "):: has not AuthInfo");
            return false;
        }
    }

    /**
     * A single pass over every record. The record hosted here with the reported id gets its alias
     * set to the BT name and its mode set to OFF, and is saved. Other wearables hosted here are
     * deleted. It returns true when dbDevice was assigned, which also happens when a record was
     * only deleted. It returns false when nothing matched.
     */
    private boolean updateWearableDeviceInDB(final WearableConnectInfo device) {
        Device dbDevice = null;
        DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
        Set<Device> devices = deviceDataModel.getDevices();
        Iterator<Device> deviceIterator = devices.iterator();

        while (deviceIterator.hasNext()) {
            Device storedDevice = deviceIterator.next();
            String deviceAddress = storedDevice.getDeviceUniqueId();
            boolean equals = StringUtils.equals(deviceAddress, device.getDeviceId());
            if (equals) {
                String hostPeerId = storedDevice.getHostPeerId();
                equals = StringUtils.equals(hostPeerId, deviceDataModel.getLocalDevice().getPeerId());
                if (equals) {
                    long deviceId = storedDevice.getId();
                    dbDevice = deviceDataModel.getDeviceById(deviceId);
                    // The old alias is compared before it is overwritten, so equals records
                    // whether the BT name changed.
                    equals = StringUtils
                            .equals(dbDevice.getAliasName(), device.getBtName());
                    dbDevice.setAliasName(device.getBtName());

                    switch (device.getConnectStatus()) {
                        case 0:
                            dbDevice.setNetworkMode(SlinkNetworkMode.OFF);
                            break;
                        case 1:
                            dbDevice.setNetworkMode(SlinkNetworkMode.OFF);
                            break;
                        case 2:
                            dbDevice.setNetworkMode(SlinkNetworkMode.OFF);
                            break;
                        default:
                            dbDevice.setNetworkMode(SlinkNetworkMode.OFF);
                            break;
                    }

                    boolean saved = dbDevice.save();
                    if (saved) {
                        DebugLog.logDebug(TAG, "::updateWearableDeviceInDB(): "
                                + dbDevice.getDeviceUniqueId() + " : Updated in DB!!");
                        // A rename is sent to the server only when the save succeeded and the
                        // alias actually changed.
                        if (!equals) {
                            new AsyncTask() {
                                @Override
                                protected final Object doInBackground(Object[] pvs) {
                                    Device target = ((Device[]) pvs)[0];
                                    boolean result = false;
                                    DebugLog.logDebug(TAG, "::doInBackground:AsyncTask: updateWearableDeviceNameInUP(" + target.getAliasName() + ")");
                                    // This task runs on the serial executor, so the disable it
                                    // queues starts only after this task, including the name
                                    // update below, has finished.
                                    if (disableWearableDevice(target)) {
                                        result = updateWearableDeviceNameInUP(target);
                                    }

                                    if (result) {
                                        DebugLog.logDebug(TAG, "::updateWearableDeviceNameInUP(): "
                                                + target.getDeviceUniqueId() + " : updated in UP server!!");
                                    } else {
                                        DebugLog.logError(TAG, "::updateWearableDeviceNameInUP(): "
                                                + target.getDeviceUniqueId() + " : fail to update UP server!!");
                                    }
                                    return result;
                                }
                            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Device[]{ dbDevice });
                        }
                    } else {
                        DebugLog.logDebug(TAG, "::updateWearableDeviceInDB(): "
                                + dbDevice.getDeviceUniqueId() + " : NOT Updated in DB!!");
                    }
                }
            } else {
                SlinkDeviceTransportType type = storedDevice.getTransportType();
                if (type == SlinkDeviceTransportType.WEARABLE) {
                    String hostPeerId1 = storedDevice.getHostPeerId();
                    boolean result1 = StringUtils.equals(hostPeerId1, deviceDataModel.getLocalDevice().getPeerId());
                    if (result1) {
                        long deviceId = storedDevice.getId();
                        dbDevice = deviceDataModel.getDeviceById(deviceId);
                        deleteWearableDevice(dbDevice);
                    }
                }
            }
        }

        boolean result1;
        if (dbDevice == null) {
            DebugLog.logDebug(TAG, "::updateWearableDeviceInDB(): target is not in DB!!");
            result1 = false;
        } else {
            result1 = true;
        }
        return result1;
    }

    /**
     * Sends the record's alias under the same "MAC:" key that deleteWearableDevice builds. Any
     * exception, including a null unique id, gives false.
     */
    private boolean updateWearableDeviceNameInUP(final Device changedDevice) {
        boolean result;

        String macId = changedDevice.getDeviceUniqueId().replaceAll(":", "");
        StringBuffer id = new StringBuffer(macId);
        macId = "MAC:" + id.toString();

        try {
            result = UserPortalManager.getInstance(context).updateUserDeviceName(changedDevice.getAliasName(), macId);
        } catch (Exception ex) {
            DebugLog.logError(TAG, "::updateWearableDeviceNameInUP : Trouble saving settings to server because " + ex.toString(), ex);
            result = false;
        }
        return result;
    }

    /**
     * Asks the service about one device and returns its boolean. bindForRequest and
     * onServiceConnected use that boolean to decide whether a status callback is awaited.
     * wearableDevice is cleared first, so a later read reflects only a callback that arrived after
     * this call. A null hostManager or a RemoteException gives false.
     */
    private boolean getWearableInfoByDeviceId(final String uniqueID) {
        boolean result = false;
        synchronized (this) {
            if (this.hostManager == null) {
                DebugLog.logError(TAG, "::getWearableInfoByDeviceId: mIUHostManager is null");
                return result;
            }
        }

        try {
            this.wearableDevice = null;
            result = this.hostManager.isPaired(uniqueID);
            if (result) {
                DebugLog.logDebug(TAG, "::getWearableInfoByDeviceId(" + uniqueID + ") is success");
                result = true;
            } else {
                DebugLog.logDebug(TAG, "::getWearableInfoByDeviceId(" + uniqueID + ") is failed");
            }
        } catch (RemoteException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Holds the lock across the whole scan. For the record hosted here with this id, a false
     * isDisconnect sets the mode to OFF, saves it and notifies SLINK devices when the save
     * succeeds. Both values of isDisconnect then call getWearableDevice for the id. That nested
     * call re-enters the reentrant lock, and its awaitNanos fully releases the lock, so the status
     * callback can still run.
     */
    public final void updateWearableDeviceNetworkMode2(String deviceId, boolean isDisconnect) {
        this.lock.lock();

        try {
            DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
            Set<Device> devices = deviceDataModel.getDevices();
            Iterator<Device> deviceIterator = devices.iterator();

            while (deviceIterator.hasNext()) {
                Device device = deviceIterator.next();
                String deviceAddress = device.getDeviceUniqueId();
                boolean equals = StringUtils.equals(deviceAddress, deviceId);
                if (equals) {
                    String hostPeerId = device.getHostPeerId();
                    equals = StringUtils.equals(hostPeerId, deviceDataModel.getLocalDevice().getPeerId());
                    if (equals) {
                        long dbId = device.getId();
                        Device dbDevice1 = deviceDataModel.getDeviceById(dbId);
                        if (!isDisconnect) {
                            dbDevice1.setNetworkMode(SlinkNetworkMode.OFF);
                            boolean saved = dbDevice1.save();
                            if (saved) {
                                DebugLog.logDebug(TAG, "::updateWearableDeviceNetworkMode(): "
                                        + dbDevice1.getDeviceUniqueId() + " : Updated in DB");
                                sendWearableDeviceNetworkStatusRequest(dbDevice1.getDeviceUniqueId(),
                                        dbDevice1.getNetworkMode().toString());
                            } else {
                                DebugLog.logDebug(TAG, "::updateWearableDeviceNetworkMode(): "
                                        + dbDevice1.getDeviceUniqueId() + ": NOT Updated in DB!!");
                            }
                        }

                        this.getWearableDevice(deviceId);
                    }
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Posts uniqueId, networkMode and this phone's peer id as JSON to every SLINK-transport device
     * that reports itself online. A failure for one device is logged and the loop moves on to the
     * next. It is called from a background save task and from updateWearableDeviceNetworkMode2 on
     * the caller's thread.
     */
    static void sendWearableDeviceNetworkStatusRequest(String uniqueId,
            String networkMode) {
        DeviceDataModel deviceDataModel = DeviceDataModel.getInstance();
        List<Device> sourceDevices = deviceDataModel
                .getDevicesByTransport(SlinkDeviceTransportType.SLINK);
        Iterator<Device> sourceDeviceIterator = sourceDevices.iterator();

        while (sourceDeviceIterator.hasNext()) {
            Device sourceDevice = sourceDeviceIterator.next();
            if (sourceDevice.isOnline()) {
                try {
                    DebugLog.logInfo(TAG,
                            "::" + "sendWearableDeviceNetworkStatusRequest" + " : to "
                                    + sourceDevice.getAliasName());

                    JSONObject parameters = new JSONObject();

                    parameters.put("uniqueId", uniqueId);
                    parameters.put("networkMode", networkMode);
                    parameters.put("hostPeerId", deviceDataModel
                            .getLocalDevice().getPeerId());

                    NtsUtils ntsUtils = NtsUtils.getInstance();
                    JSONObject resultObject = ntsUtils
                            .post(sourceDevice,
                                    "/api/pCloud/device/networkModeChanged",
                                    parameters);
                    DebugLog.logDebug(TAG,
                            "::sendWearableDeviceNetworkStatusRequest"
                                    + ": Got json response: " + resultObject);
                } catch (Exception e) {
                    DebugLog.logDebug(TAG,
                            "::Trouble in sending device/networkModeChanged/ to "
                                    + sourceDevice.getAliasName());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends the record's model id under the same "MAC:" key used for rename and delete. Any
     * exception gives false.
     */
    private boolean updateWearableDeviceIdInUP(final Device changedDevice) {
        String macId = changedDevice.getDeviceUniqueId().replaceAll(":", "");
        StringBuffer id = new StringBuffer(macId);
        macId = "MAC:" + id.toString();

        boolean result;
        try {
            result = UserPortalManager.getInstance(context).setWearableDeviceModelId(changedDevice.getModelId(), macId);
        } catch (Exception ex) {
            DebugLog.logError(TAG, "::updateWearableDeviceIdInUP : Trouble saving settings to server because " + ex.toString(), ex);
            result = false;
        }
        return result;
    }

    /**
     * Callback stub given to the host manager. Its methods run on the thread that delivers each
     * incoming binder call, and reach the manager or the app only through the singleton and
     * broadcasts.
     */
    private final class HostManagerListener extends AppHostManagerListener.Stub {
        private HostManagerListener() {
        }

        @Override
        public final void onStatusInfoChanged(final WearableStatusInfo deviceStatusInfo) throws RemoteException {
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): Address = " + deviceStatusInfo.getAddress());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): BatteryLevel = " + deviceStatusInfo.getBatteryLevel());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): BinaryVersion = " + deviceStatusInfo.getBinaryVersion());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): ConnectStatus = " + deviceStatusInfo.getConnectStatus());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): TransportType = " + deviceStatusInfo.getTransportType());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): DeviceType = " + deviceStatusInfo.getDeviceType());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): ExternalMemoryRemain = " + deviceStatusInfo.getExternalMemoryRemain());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): ExternalMemoryTotal = " + deviceStatusInfo.getExternalMemoryTotal());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): MemoryRemain = " + deviceStatusInfo.getMemoryRemain());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): MemoryTotal = " + deviceStatusInfo.getMemoryTotal());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): ModelName = " + deviceStatusInfo.getModelName());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): Pakcagename = " + deviceStatusInfo.getPackageName());
            DebugLog.logDebug(TAG, "::onWearableStatusInfo(): PlatformName = " + deviceStatusInfo.getPlatformName());
            // The singleton is fetched with the application registered in ServiceRegistry. Because
            // the instance normally exists already, that argument only has to be non-null.
            WearableDeviceManager.getInstance(ServiceRegistry.getService(ASPApplication.class))
                    .updateWearableDeviceByStatusInfo(deviceStatusInfo);
        }

        @Override
        public final void onMessageRemoved(final String deviceId) throws RemoteException {
            DebugLog.logInfo(TAG, "::mHMListener::onReceiveDeviceDisconnected: deviceID =" + deviceId);
            Intent intent = new Intent("SAMSUNG_LINK_ACTION_RECEIVE_WEARABLE_DEVICE_DISCONNECTED");
            intent.putExtra("WearableDeviceManager.receive_wearable_device_id", deviceId);
            context.getApplicationContext().sendBroadcast(intent);
        }

        @Override
        public final void onMessageReceived(final String deviceId) throws RemoteException {
            DebugLog.logInfo(TAG, "::mHMListener::onReceiveDeviceConnected: deviceID =" + deviceId);
            Intent intent = new Intent("SAMSUNG_LINK_ACTION_RECEIVE_WEARABLE_DEVICE_CONNECTED");
            intent.putExtra("WearableDeviceManager.receive_wearable_device_id", deviceId);
            context.getApplicationContext().sendBroadcast(intent);
        }
    }

    /**
     * Remembers the request that caused the bind, so it can be carried out once the service
     * connects.
     */
    private final class WearableServiceConnection implements ServiceConnection {
        private final String request;

        public WearableServiceConnection(final String requestContent) {
            this.request = requestContent;
        }

        /**
         * Wraps the binder, registers a new listener under its hashCode key, and marks the manager
         * bound even if registration reports failure. It then runs the remembered request. An id
         * query that fails signals resultCondition so the requester does not sit out the full
         * timeout. A failed list refresh sends no signal. Any exception is logged, and bound may
         * then stay false.
         */
        @Override
        public final void onServiceConnected(final ComponentName cn, final IBinder binder) {
            DebugLog.logInfo(TAG, "::onServiceConnected(): ComponentName : " + cn.toString());
            DebugLog.logInfo(TAG, "::onServiceConnected(): IBinder : " + binder.toString());

            try {
                synchronized (this) {
                    hostManager = IUHostManagerInterface.Stub.asInterface(binder);
                    hostManagerListener = new HostManagerListener();
                    boolean registered = hostManager.registerAppListener(
                            String.valueOf(hostManagerListener.hashCode()), hostManagerListener);
                    if (registered) {
                        DebugLog.logDebug(TAG, "::registerEXAPPListener() is success");
                    } else {
                        DebugLog.logDebug(TAG, "::registerEXAPPListener() is fail");
                    }

                    bound = true;
                    if (StringUtils.equals(request, "WearableDeviceManager.getWearableList")) {
                        getWearableList();
                    } else {
                        boolean result = getWearableInfoByDeviceId(request);
                        if (!result) {
                            lock.lock();

                            try {
                                resultCondition.signal();
                            } finally {
                                lock.unlock();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                DebugLog.logError(TAG, "::onServiceConnected() failed :" + e.toString());
                e.printStackTrace();
            }
        }

        @Override
        public final void onServiceDisconnected(final ComponentName cn) {
            DebugLog.logDebug(TAG, "::onServiceDisconnected(): " + cn.toString());

            lock.lock();
            try {
                resultCondition.signal();
            } finally {
                lock.unlock();
            }

            synchronized (this) {
                release();
            }
        }
    }
}
