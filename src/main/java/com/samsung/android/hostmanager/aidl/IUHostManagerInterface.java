/*
 * Declares the Binder IPC contract for a host-manager service and the code that carries each call
 * across process boundaries. A client gets an IUHostManagerInterface from Stub.asInterface, which
 * returns an object found in the local process or wraps the remote IBinder in Proxy. Each Proxy
 * method writes the interface token and its arguments into a pooled Parcel, calls transact with a
 * fixed integer code, checks the reply for a remote exception and unpacks the result. On the
 * service side, Stub.onTransact switches on that code, checks the token, reads the arguments in
 * the same order, calls the abstract method a concrete subclass supplies, and writes the status
 * and result back. The code numbers, argument order and reply layout on the two sides must match
 * exactly, because a Parcel is a plain byte stream with no field names.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Every method here can throw RemoteException, because a Proxy call may fail in transport or
 * rethrow an exception the service side recorded in the reply. Booleans travel as ints on the
 * wire: 1 for true, 0 for false, and the reader treats any non-zero value as true.
 */
public abstract interface IUHostManagerInterface
  extends IInterface
{
  /**
   * Carried by transaction 8: the two strings and then the int are written in that order, and the
   * boolean result comes back as an int.
   */
  public abstract boolean addEntry(String paramString1, String paramString2, int paramInt)
    throws RemoteException;

  /**
   * Carried by transaction 59. The list goes over as a string list, but unlike addListItems it is
   * not written back, so the caller's list is never changed by this call.
   */
  public abstract boolean addItems(String paramString1, String paramString2, List<String> paramList)
    throws RemoteException;

  /**
   * Carried by transaction 14. The list is in-out: the service side writes it back after the
   * result, and Proxy reads that copy into the caller's own list, so the caller sees any changes
   * the service made.
   */
  public abstract boolean addListItems(String paramString, List<String> paramList, int paramInt)
    throws RemoteException;

  /**
   * Carried by transaction 12. The string comes first, then BackupInfo behind a 1/0 presence
   * marker. The BackupInfo is in-out: the service's version is copied back into the caller's
   * object after the call.
   */
  public abstract boolean applyBackup(String paramString, BackupInfo paramBackupInfo)
    throws RemoteException;

  /**
   * Carried by transaction 17 as two ints in argument order; the boolean result comes back as a
   * 1/0 int.
   */
  public abstract boolean checkPermission(int paramInt1, int paramInt2)
    throws RemoteException;

  /**
   * Carried by transaction 18. The int is written before the string, the reverse of the order of
   * most other methods here.
   */
  public abstract boolean checkPermissionFor(int paramInt, String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 51 with no arguments. The reply holds only the exception status, which
   * still lets a service-side exception reach the caller.
   */
  public abstract void clearCache()
    throws RemoteException;

  public abstract void disconnect()
    throws RemoteException;

  public abstract void disconnectAll()
    throws RemoteException;

  /**
   * Carried by transaction 33. The result is a typed list built from AppsOrderSetup.CREATOR; a
   * null list from the service arrives as null rather than as an empty list.
   */
  public abstract List<AppsOrderSetup> getAppsOrder(String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 62. The bytes are copied whole into the reply, and a null array on the
   * service side arrives as null.
   */
  public abstract byte[] getData(String paramString)
    throws RemoteException;

  public abstract List<BackupInfo> getBackups(String paramString)
    throws RemoteException;

  public abstract int getCount(String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 30. The result is rebuilt element by element on the client through
   * ClocksSetup.CREATOR.
   */
  public abstract List<ClocksSetup> getClocks(String paramString)
    throws RemoteException;

  public abstract List<ConnectionManagerDeviceInfo> getConnectedDevices()
    throws RemoteException;

  /**
   * Carried by transaction 5. A null result is encoded as a 0 marker with no body, so callers must
   * handle null.
   */
  public abstract DeviceInfo getDeviceInfo(String paramString)
    throws RemoteException;

  public abstract List<DeviceInfo> getDeviceList()
    throws RemoteException;

  public abstract String getDisplayName(String paramString)
    throws RemoteException;

  public abstract List<FavoriteOrderSetup> getFavoriteOrder(String paramString)
    throws RemoteException;

  public abstract List<FontsSetup> getFonts(String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 23: the string and then the int are sent, and a typed list of
   * HistoryInfo comes back.
   */
  public abstract List<HistoryInfo> getHistory(String paramString, int paramInt)
    throws RemoteException;

  public abstract byte[] getImage(String paramString)
    throws RemoteException;

  public abstract int getIndex(String paramString)
    throws RemoteException;

  public abstract String getLabel(String paramString)
    throws RemoteException;

  public abstract DeviceInfo getLocalDevice()
    throws RemoteException;

  public abstract List<MyAppsSetup> getMyApps(String paramString)
    throws RemoteException;

  public abstract List<NotificationInfo> getNotificationInfos(String paramString)
    throws RemoteException;

  public abstract List<String> getNames(String paramString)
    throws RemoteException;

  public abstract String getPath(String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 61. The raw Map is written with Parcel.writeMap and read back as a
   * HashMap, so its keys and values must be types Parcel can write, and the caller gets a new map,
   * not the service's instance.
   */
  public abstract Map getProperties(String paramString)
    throws RemoteException;

  public abstract SettingsSetup getSettings(String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 19. The int result is passed through unchanged; the wire format gives
   * it no special values.
   */
  public abstract int getStatus(String paramString, int paramInt)
    throws RemoteException;

  public abstract String getStringValue(String paramString1, String paramString2)
    throws RemoteException;

  public abstract List<TTSSetup> getTtsSetups(String paramString)
    throws RemoteException;

  public abstract String getTitle(String paramString)
    throws RemoteException;

  public abstract String getType(String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 68, with no arguments and a string array back.
   */
  public abstract String[] getPackageNames()
    throws RemoteException;

  public abstract List<WearableConnectInfo> getWearableDevices()
    throws RemoteException;

  public abstract boolean hasCapability(int paramInt)
    throws RemoteException;

  public abstract boolean hasEntry(String paramString)
    throws RemoteException;

  public abstract boolean isEnabled()
    throws RemoteException;

  /**
   * Carried by transaction 10: one string and then two ints, in that order.
   */
  public abstract boolean isEnabledFor(String paramString, int paramInt1, int paramInt2)
    throws RemoteException;

  public abstract boolean isLocked(String paramString)
    throws RemoteException;

  public abstract boolean isConnectedTo(String paramString)
    throws RemoteException;

  public abstract boolean isEntryValid(String paramString1, String paramString2, int paramInt)
    throws RemoteException;

  public abstract boolean isActive()
    throws RemoteException;

  public abstract boolean isReady()
    throws RemoteException;

  public abstract boolean isRegistered(String paramString)
    throws RemoteException;

  public abstract boolean isRunning()
    throws RemoteException;

  public abstract boolean isSyncing()
    throws RemoteException;

  public abstract boolean isAvailable()
    throws RemoteException;

  public abstract boolean isPaired(String paramString)
    throws RemoteException;

  public abstract boolean isSecured()
    throws RemoteException;

  public abstract boolean isInitialized()
    throws RemoteException;

  public abstract boolean matchEntry(String paramString1, String paramString2, int paramInt)
    throws RemoteException;

  public abstract void refresh()
    throws RemoteException;

  /**
   * Carried by transaction 1. The listener is sent as its binder, so the service receives either
   * the same object, when both run in one process, or a proxy that calls back across Binder.
   */
  public abstract boolean registerListener(String paramString, HostManagerListener paramHostManagerListener)
    throws RemoteException;

  public abstract boolean removeItem(String paramString)
    throws RemoteException;

  public abstract void removeEntry(String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 9. BackupInfo is sent first behind a presence marker and then the three
   * strings; BackupInfo is in-out, as in applyBackup.
   */
  public abstract boolean restoreBackup(BackupInfo paramBackupInfo, String paramString1, String paramString2, String paramString3)
    throws RemoteException;

  public abstract void resumeSync()
    throws RemoteException;

  public abstract void reset()
    throws RemoteException;

  public abstract void setEnabled(boolean paramBoolean)
    throws RemoteException;

  /**
   * Carried by transaction 47: the boolean is sent as a 1/0 int followed by the int.
   */
  public abstract void setEnabledWithFlags(boolean paramBoolean, int paramInt)
    throws RemoteException;

  public abstract void setVisible(boolean paramBoolean)
    throws RemoteException;

  public abstract void setValue(String paramString1, String paramString2)
    throws RemoteException;

  public abstract void setProperty(String paramString1, String paramString2)
    throws RemoteException;

  public abstract void setPreference(String paramString1, String paramString2, String paramString3)
    throws RemoteException;

  public abstract void setAlias(int paramInt, String paramString)
    throws RemoteException;

  public abstract void setCurrentIndex(int paramInt)
    throws RemoteException;

  public abstract void setNameAt(int paramInt, String paramString)
    throws RemoteException;

  public abstract void setSetting(String paramString1, int paramInt, String paramString2)
    throws RemoteException;

  public abstract void setKeyValue(String paramString1, String paramString2)
    throws RemoteException;

  public abstract void sync()
    throws RemoteException;

  public abstract void stopService()
    throws RemoteException;

  public abstract void selectMode(int paramInt)
    throws RemoteException;

  /**
   * Carried by transaction 37. The list is in-out and the second string is written after the list;
   * the caller's list is replaced by the service's version once the call returns.
   */
  public abstract void updateClocks(String paramString1, List<ClocksSetup> paramList, String paramString2)
    throws RemoteException;

  public abstract void updateConfig(String paramString1, int paramInt, String paramString2, String paramString3)
    throws RemoteException;

  public abstract void updateEntry(String paramString1, String paramString2, String paramString3, String paramString4)
    throws RemoteException;

  /**
   * Carried by transaction 76. The list is in-out: the reply holds the list as the service left
   * it, and it is read into the caller's list.
   */
  public abstract void updateFavoriteOrder(String paramString, List<FavoriteOrderSetup> paramList)
    throws RemoteException;

  /**
   * Carried by transaction 38, with the same in-out list handling as updateFavoriteOrder.
   */
  public abstract void updateMyApps(String paramString, List<MyAppsSetup> paramList)
    throws RemoteException;

  public abstract void updateSetting(String paramString1, int paramInt, String paramString2, String paramString3)
    throws RemoteException;

  /**
   * Carried by transaction 25: a string, an int and then three strings, in argument order.
   */
  public abstract void updateSettingDetail(String paramString1, int paramInt, String paramString2, String paramString3, String paramString4)
    throws RemoteException;

  public abstract String getVersion()
    throws RemoteException;

  public abstract String getName()
    throws RemoteException;

  public abstract String getAddress()
    throws RemoteException;

  public abstract boolean isAllowed(String paramString)
    throws RemoteException;

  /**
   * Carried by transaction 88. The listener travels as a binder and is turned back into an
   * AppHostManagerListener on the service side.
   */
  public abstract boolean registerAppListener(String paramString, AppHostManagerListener paramAppHostManagerListener)
    throws RemoteException;

  public abstract void unregisterAll()
    throws RemoteException;

  public abstract void setDebugMode(boolean paramBoolean)
    throws RemoteException;

  /**
   * Carried by transaction 87. The boolean argument travels as a 1/0 int between the second and
   * the last string.
   */
  public abstract boolean setFlagged(String paramString1, String paramString2, boolean paramBoolean, String paramString3)
    throws RemoteException;

  public abstract void setAttribute(String paramString1, String paramString2, String paramString3)
    throws RemoteException;

  public abstract String[] getAllNames()
    throws RemoteException;

  /**
   * Carried by transaction 96, with the list copied back into the caller's list after the call.
   */
  public abstract void updateTts(String paramString, List<TTSSetup> paramList)
    throws RemoteException;

  /**
   * Carried by transaction 86, with the list copied back into the caller's list after the call.
   */
  public abstract void updateFonts(String paramString, List<FontsSetup> paramList)
    throws RemoteException;

  /**
   * Carried by transaction 92. The listener travels as a binder, and a null listener arrives on
   * the service side as null.
   */
  public abstract boolean registerConnectListener(String paramString, ConnectListener paramConnectListener)
    throws RemoteException;

  public abstract boolean isDeviceSupported(String paramString)
    throws RemoteException;

  /**
   * Service-side base class: a concrete service extends it and implements the interface methods,
   * and onTransact turns each incoming Parcel into one of those calls. Because Stub is a Binder,
   * the service instance is itself the IBinder that is handed to clients.
   */
  public static abstract class Stub extends Binder
    implements IUHostManagerInterface
  {
    /**
     * Turns an IBinder received from a service connection into this interface, so callers never
     * deal with Parcels themselves.
     */
    public static IUHostManagerInterface asInterface(IBinder iBinder) {
      // A null binder yields null instead of a Proxy around nothing, so callers must check the
      // result before use.
      if (iBinder == null) {
        return null;
      }
  
      // Asks the binder for an object registered in this process under the interface descriptor;
      // this yields a result only when the binder has such a local owner.
      IInterface localIInterface = iBinder.queryLocalInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
      // When a matching local object exists it is returned as is, so calls skip marshalling
      // entirely and arguments, including in-out lists, are shared by reference rather than
      // copied.
      if ((localIInterface != null) && ((localIInterface instanceof IUHostManagerInterface))) {
        return (IUHostManagerInterface)localIInterface;
      }
  
      // Otherwise every call goes through Proxy and is marshalled across the process boundary.
      return new Proxy(iBinder);
    }
  
    /**
     * Runs for each incoming transaction, on a Binder thread rather than the main thread, so the
     * implementations it calls must tolerate concurrent use. Returning true tells Binder the reply
     * Parcel is filled in, and Proxy reads that reply in exactly the order it is written here.
     */
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      // Each case must read its arguments in the same order the matching Proxy method writes them;
      // swapping two reads of the same type would silently pass the wrong values.
      switch (code)
      {
      // Codes not listed here are handed to Binder.onTransact. Code 97 also has no return inside
      // the switch and is handled after it.
      default:
        return super.onTransact(code, data, reply, flags);
      // This is Binder's interface-descriptor query (IBinder.INTERFACE_TRANSACTION). It is
      // answered with the descriptor string and no token check, because the asker may not know the
      // descriptor yet.
      case 1598968902:
        reply.writeString("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        return true;
      case 1:
      {
        // enforceInterface reads the token Proxy writes first and throws if it is not this
        // descriptor, so it must come before any argument read.
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        // readStrongBinder returns null when the client passed a null listener; the null check
        // below then leaves the argument null.
        IBinder _binder = data.readStrongBinder();
        HostManagerListener _arg1 = null;
        if (_binder != null)
        {
          // The listener's own descriptor is used here, not this interface's. A same-process
          // listener is used directly; otherwise it is wrapped in HostManagerListener.Stub.Proxy
          // so callbacks travel back over Binder.
          IInterface _iin = _binder.queryLocalInterface("com.samsung.android.hostmanager.aidl.IHostManagerListener");
  
          if ((_iin != null) && ((_iin instanceof HostManagerListener))) {
            _arg1 = (HostManagerListener)_iin;
          } else {
            _arg1 = new HostManagerListener.Stub.Proxy(_binder);
          }
        }
        // The result is computed before anything is written, so an exception thrown by the
        // implementation leaves the reply empty for Binder to handle.
        boolean _result = registerListener(_arg0, _arg1);
        // The no-exception header goes first, because Proxy calls readException before it reads
        // any result.
        reply.writeNoException();
        // The boolean becomes a 1/0 int, and Proxy turns any non-zero value back into true.
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 2:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        boolean _result = isRegistered(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 3:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        disconnectAll();
        reply.writeNoException();
        return true;
      case 4:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        // The raw List type is what writeTypedList takes here; writing a null list records a -1
        // length, which createTypedArrayList on the Proxy side turns back into null.
        List _result = getDeviceList();
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 5:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        DeviceInfo _result = getDeviceInfo(_arg0);
        reply.writeNoException();
        // A nullable Parcelable result is sent as a 1 marker followed by its fields, or as a lone
        // 0 for null, matching the check in Proxy.getDeviceInfo.
        if (_result != null) {
          reply.writeInt(1);
          // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a return value,
          // which lets a Parcelable that checks this flag release resources once written.
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case 6:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        // The same marker-then-body layout as case 5, with no argument to read.
        DeviceInfo _result = getLocalDevice();
        reply.writeNoException();
        if (_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case 7:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        boolean _result = isConnectedTo(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 8:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        int _arg2 = data.readInt();
        boolean _result = addEntry(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 9:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        // BackupInfo is rebuilt through its CREATOR only when the marker is non-zero; a 0 marker
        // means the caller passed null.
        BackupInfo _arg0 = null;
        if (data.readInt() != 0) {
          _arg0 = BackupInfo.CREATOR.createFromParcel(data);
        }
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        // The implementation may change the fields of _arg0, and those changes are what the
        // write-back below returns to the caller.
        boolean _result = restoreBackup(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        // The in-out BackupInfo goes after the result int. If the caller passed a non-null object,
        // the reply holds the result, a 1 and the object's fields, which Proxy reads into the
        // caller's instance; if the caller passed null, a lone 0 follows the result and Proxy
        // skips the read.
        if (_arg0 != null) {
          reply.writeInt(1);
          _arg0.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case 10:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _arg1 = data.readInt();
        int _arg2 = data.readInt();
        boolean _result = isEnabledFor(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 11:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        reset();
        reply.writeNoException();
        return true;
      case 12:
      {
        // Unlike case 9, the string comes before the BackupInfo marker here, mirroring the
        // argument order of applyBackup.
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        BackupInfo _arg1 = null;
        if (data.readInt() != 0) {
          _arg1 = BackupInfo.CREATOR.createFromParcel(data);
        }
        boolean _result = applyBackup(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        // The same in-out write-back as case 9, placed after the result int so Proxy can read the
        // result first.
        if (_arg1 != null) {
          reply.writeInt(1);
          _arg1.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case 13:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        int _arg2 = data.readInt();
        boolean _result = isEntryValid(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 14:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        // createStringArrayList yields a new list, or null if the client wrote a null list.
        ArrayList<String> _arg1 = data.createStringArrayList();
        int _arg2 = data.readInt();
        boolean _result = addListItems(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        // The list goes back after the result int so Proxy.addListItems can read the service's
        // version into the caller's list.
        reply.writeStringList(_arg1);
        return true;
      }
      case 15:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        boolean _result = isReady();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 16:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        int _arg2 = data.readInt();
        // The same read order as addEntry and isEntryValid: two strings then an int.
        boolean _result = matchEntry(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 17:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
        int _arg1 = data.readInt();
        boolean _result = checkPermission(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 18:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
        String _arg1 = data.readString();
        boolean _result = checkPermissionFor(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 19:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _arg1 = data.readInt();
        // The int result is written unchanged; no marker is needed because an int cannot be null.
        int _result = getStatus(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      }
      case 20:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        boolean _result = removeItem(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 21:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
        boolean _result = hasCapability(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 22:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        // The string argument is read inline in the call; this is safe because it is the only
        // argument.
        List _result = getBackups(data.readString());
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 23:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _arg1 = data.readInt();
        List _result = getHistory(_arg0, _arg1);
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 24:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _arg1 = data.readInt();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        // A void call still writes the no-exception header, which is all Proxy.updateSetting reads
        // back.
        updateSetting(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        return true;
      }
      case 25:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _arg1 = data.readInt();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        String _arg4 = data.readString();
        // Five arguments are read in the order Proxy writes them: string, int and then three
        // strings.
        updateSettingDetail(_arg0, _arg1, _arg2, _arg3, _arg4);
        reply.writeNoException();
        return true;
      }
      case 26:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        updateEntry(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        return true;
      }
      case 27:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
        String _arg1 = data.readString();
        setAlias(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case 28:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        // The same nullable-Parcelable encoding as case 5, with SettingsSetup as the type.
        SettingsSetup _result = getSettings(_arg0);
        reply.writeNoException();
        if (_result != null) {
          reply.writeInt(1);
          _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        } else {
          reply.writeInt(0);
        }
        return true;
      }
      case 29:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        setPreference(_arg0, _arg1, _arg2);
        reply.writeNoException();
        return true;
      }
      case 30:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        List _result = getClocks(data.readString());
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 31:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        List _result = getMyApps(data.readString());
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 32:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
        selectMode(_arg0);
        reply.writeNoException();
        return true;
      }
      case 33:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        List _result = getAppsOrder(data.readString());
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 34:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        List _result = getConnectedDevices();
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 35:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _result = getVersion();
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 36:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        List _result = getFavoriteOrder(data.readString());
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 37:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        // Each element is rebuilt through ClocksSetup.CREATOR; the raw ArrayList type is what the
        // generic signature accepts here.
        ArrayList _arg1 = data.createTypedArrayList(ClocksSetup.CREATOR);
        // The trailing string is read after the list because Proxy.updateClocks writes it last.
        String _arg2 = data.readString();
        updateClocks(_arg0, _arg1, _arg2);
        reply.writeNoException();
        // The list is written back after the call, which is what makes it in-out for
        // Proxy.updateClocks.
        reply.writeTypedList(_arg1);
        return true;
      }
      case 38:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        ArrayList _arg1 = data.createTypedArrayList(MyAppsSetup.CREATOR);
        // The list passed to the implementation is this freshly built copy, not the client's
        // object, so changes only reach the client through the write-back below.
        updateMyApps(_arg0, _arg1);
        reply.writeNoException();
        reply.writeTypedList(_arg1);
        return true;
      }
      case 39:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        refresh();
        reply.writeNoException();
        return true;
      case 40:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _arg1 = data.readInt();
        String _arg2 = data.readString();
        setSetting(_arg0, _arg1, _arg2);
        reply.writeNoException();
        return true;
      }
      case 41:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _arg1 = data.readInt();
        String _arg2 = data.readString();
        String _arg3 = data.readString();
        // The int is read second, between two strings, matching the order in Proxy.updateConfig.
        updateConfig(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        return true;
      }
      case 42:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        removeEntry(_arg0);
        reply.writeNoException();
        return true;
      }
      case 43:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _result = getCount(_arg0);
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      }
      case 44:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
        setCurrentIndex(_arg0);
        reply.writeNoException();
        return true;
      }
      case 45:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        List _result = getNames(_arg0);
        reply.writeNoException();
        // writeStringList records a -1 length for null, which createStringArrayList on the Proxy
        // side turns back into null.
        reply.writeStringList(_result);
        return true;
      }
      case 46:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        boolean _result = hasEntry(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 47:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        // This int is the boolean, read first, and it must be read before the flags int.
        int _arg0 = data.readInt();
  
        // Java evaluates method arguments left to right, so the inline readInt takes the flags
        // that Proxy writes second. For example, a request of 1 then 4 calls
        // setEnabledWithFlags(true, 4).
        setEnabledWithFlags(_arg0 != 0, data.readInt());
        reply.writeNoException();
        return true;
      }
      case 48:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        boolean _result = isActive();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 49:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        resumeSync();
        reply.writeNoException();
        return true;
      case 50:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        stopService();
        reply.writeNoException();
        return true;
      case 51:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        clearCache();
        reply.writeNoException();
        return true;
      case 52:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        boolean _result = isEnabled();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 53:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _result = getLabel(_arg0);
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 54:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
  
        // Any non-zero int means true. For example, a 2 sent by some other writer would still
        // enable.
        setEnabled(_arg0 != 0);
        reply.writeNoException();
        return true;
      }
      case 55:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        setValue(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case 56:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _result = getTitle(_arg0);
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 57:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _result = getName();
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 58:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _result = getAddress();
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 59:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        // Unlike case 14, the list is not written back, so the client's list is never updated by
        // addItems.
        List _arg2 = data.createStringArrayList();
        boolean _result = addItems(_arg0, _arg1, _arg2);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 60:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _result = getPath(_arg0);
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 61:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        Map _result = getProperties(_arg0);
        reply.writeNoException();
        // writeMap writes each value with its type tag, and Proxy.getProperties reads them back
        // with readHashMap.
        reply.writeMap(_result);
        return true;
      }
      case 62:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        byte[] _result = getData(_arg0);
        reply.writeNoException();
        // writeByteArray writes a -1 length for null, so a null result reaches the client as null.
        reply.writeByteArray(_result);
        return true;
      }
      case 63:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        boolean _result = isLocked(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 64:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _result = getDisplayName(_arg0);
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 65:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        setProperty(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case 66:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
        String _arg1 = data.readString();
        setNameAt(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case 67:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        boolean _result = isSecured();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 68:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String[] _result = getPackageNames();
        reply.writeNoException();
        // The string array is written with its length; null becomes a -1 length and is read back
        // as null.
        reply.writeStringArray(_result);
        return true;
      }
      case 69:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        // Image bytes are returned the same way as getData in case 62.
        byte[] _result = getImage(_arg0);
        reply.writeNoException();
        reply.writeByteArray(_result);
        return true;
      }
      case 70:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        disconnect();
        reply.writeNoException();
        return true;
      case 71:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        setKeyValue(_arg0, _arg1);
        reply.writeNoException();
        return true;
      }
      case 72:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        boolean _result = isSyncing();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 73:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        int _arg0 = data.readInt();
  
        // The same int-to-boolean rule as case 54.
        setVisible(_arg0 != 0);
        reply.writeNoException();
        return true;
      }
      case 74:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        boolean _result = isRunning();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 75:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        sync();
        reply.writeNoException();
        return true;
      case 76:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        ArrayList _arg1 = data.createTypedArrayList(FavoriteOrderSetup.CREATOR);
        updateFavoriteOrder(_arg0, _arg1);
        reply.writeNoException();
        // The in-out write-back for updateFavoriteOrder, read by Proxy into the caller's list.
        reply.writeTypedList(_arg1);
        return true;
      }
      case 77:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String[] _result = getAllNames();
        reply.writeNoException();
        reply.writeStringArray(_result);
        return true;
      }
      case 78:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        // The two strings are read in the order Proxy.getStringValue writes them.
        String _result = getStringValue(_arg0, _arg1);
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 79:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        // The explicit if gives the same result as readInt() != 0: any non-zero int becomes true.
        boolean _arg0 = false;
        if (data.readInt() != 0) {
          _arg0 = true;
        }
        setDebugMode(_arg0);
        reply.writeNoException();
        return true;
      }
      case 80:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        boolean _result = isInitialized();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 81:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        int _result = getIndex(_arg0);
        reply.writeNoException();
        reply.writeInt(_result);
        return true;
      }
      case 82:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _result = getType(_arg0);
        reply.writeNoException();
        reply.writeString(_result);
        return true;
      }
      case 83:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        String _arg2 = data.readString();
        setAttribute(_arg0, _arg1, _arg2);
        reply.writeNoException();
        return true;
      }
      case 84:
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        unregisterAll();
        reply.writeNoException();
        return true;
      case 85:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        List _result = getFonts(data.readString());
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 86:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        ArrayList _arg1 = data.createTypedArrayList(FontsSetup.CREATOR);
        updateFonts(_arg0, _arg1);
        reply.writeNoException();
        reply.writeTypedList(_arg1);
        return true;
      }
      case 87:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        String _arg1 = data.readString();
        // The boolean is decoded inline between the strings, so its place in the read sequence
        // matches Proxy.setFlagged.
        boolean _arg2 = data.readInt() != 0;
        String _arg3 = data.readString();
        boolean _result = setFlagged(_arg0, _arg1, _arg2, _arg3);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 88:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        IBinder _binder = data.readStrongBinder();
        AppHostManagerListener _arg1 = null;
        if (_binder != null)
        {
          // This listener's own descriptor string is used for the local lookup; a same-process
          // listener is used directly, any other is wrapped in AppHostManagerListener.Stub.Proxy.
          IInterface _iin = _binder.queryLocalInterface("com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");
  
          if ((_iin != null) && ((_iin instanceof AppHostManagerListener))) {
            _arg1 = (AppHostManagerListener)_iin;
          } else {
            _arg1 = new AppHostManagerListener.Stub.Proxy(_binder);
          }
        }
        // A null binder leaves _arg1 null, and registerAppListener receives null.
        boolean _result = registerAppListener(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 89:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        boolean _result = isAllowed(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 90:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        List _result = getWearableDevices();
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 91:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        boolean _result = isAvailable();
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 92:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        IBinder _binder = data.readStrongBinder();
        ConnectListener _arg1 = null;
        if (_binder != null)
        {
          // The same local-or-proxy choice as case 1, keyed on the ConnectListener descriptor.
          IInterface _iin = _binder.queryLocalInterface("com.samsung.android.hostmanager.aidl.ConnectListener");
  
          if ((_iin != null) && ((_iin instanceof ConnectListener))) {
            _arg1 = (ConnectListener)_iin;
          } else {
            _arg1 = new ConnectListener.Stub.Proxy(_binder);
          }
        }
        boolean _result = registerConnectListener(_arg0, _arg1);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 93:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        boolean _result = isDeviceSupported(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 94:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        boolean _result = isPaired(_arg0);
        reply.writeNoException();
        reply.writeInt(_result ? 1 : 0);
        return true;
      }
      case 95:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        List _result = getTtsSetups(data.readString());
        reply.writeNoException();
        reply.writeTypedList(_result);
        return true;
      }
      case 96:
      {
        data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
        String _arg0 = data.readString();
        ArrayList _arg1 = data.createTypedArrayList(TTSSetup.CREATOR);
        updateTts(_arg0, _arg1);
        reply.writeNoException();
        // The write-back for updateTts, read by Proxy into the caller's list.
        reply.writeTypedList(_arg1);
        return true;
      }
      // The empty case 97 ends the switch, so control falls to the statements after it. Only code
      // 97 reaches them, because every other case and the default return.
      case 97:
      }
      // Code 97 is handled exactly like the other single-string list getters: the token is
      // checked, one string is read and a typed list is returned.
      data.enforceInterface("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
      String _arg0 = data.readString();
      List _result = getNotificationInfos(_arg0);
      reply.writeNoException();
      reply.writeTypedList(_result);
      // Returning true marks the transaction as handled; the reply holds the status header and the
      // NotificationInfo list.
      return true;
    }
  
    /**
     * Client-side stub used when the service lives in another process. Each method blocks the
     * calling thread until the service's onTransact returns, since transact is called with flags 0
     * and so without FLAG_ONEWAY.
     */
    private static final class Proxy
      implements IUHostManagerInterface
    {
      /**
       * The binder every transact call targets; it is set once in the constructor and never
       * replaced.
       */
      private IBinder remote;
  
      Proxy(IBinder paramIBinder)
      {
        this.remote = paramIBinder;
      }
  
      @Override
      public final IBinder asBinder()
      {
        // Returning the wrapped binder means this interface, written into another Parcel, sends
        // the service's binder and not a new one.
        return this.remote;
      }
  
      @Override
      public final boolean registerListener(String requester, HostManagerListener listener)
        throws RemoteException
      {
        // This default is never returned after a failure, since a throwing transact or
        // readException leaves the method before the return.
        boolean _success = false;
        // Parcels come from a pool, so each one is recycled in finally even when transact or
        // readException throws.
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          // The token must be written first, because the service side checks it with
          // enforceInterface before reading anything else.
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(requester);
  
          // A null listener is sent as a null binder, which Stub case 1 passes on as a null
          // listener.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
  
          // Code 1 must match case 1 in Stub.onTransact, and flags 0 makes this a blocking two-way
          // call that fills _reply.
          this.remote.transact(1, _data, _reply, 0);
  
          // readException rethrows an exception the service recorded in the reply; otherwise it
          // consumes the no-exception header so the next read is the result.
          _reply.readException();
  
          // Any non-zero int is read as true, matching the 1/0 the service writes.
          _success = _reply.readInt() != 0;
        }
        finally
        {
          // Both Parcels are recycled exactly once, and none of their data is used after this
          // point.
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean isRegistered(String requester)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(requester);
  
          this.remote.transact(2, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final void disconnectAll()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // A void call still transacts synchronously and checks the reply, so a service-side
          // exception reaches the caller here.
          this.remote.transact(3, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<DeviceInfo> getDeviceList()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(4, _data, _reply, 0);
  
          _reply.readException();
  
          // The list is built inside try, so it is complete before finally recycles the reply; a
          // -1 length from the service yields null.
          return _reply.createTypedArrayList(DeviceInfo.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final DeviceInfo getDeviceInfo(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(5, _data, _reply, 0);
  
          _reply.readException();
  
          // A 0 marker means the service returned null, and no DeviceInfo body follows.
          if (_reply.readInt() != 0) {
            return DeviceInfo.CREATOR.createFromParcel(_reply);
          }
          return null;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final DeviceInfo getLocalDevice()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(6, _data, _reply, 0);
  
          _reply.readException();
  
          // The same marker check as getDeviceInfo, for the local device.
          if (_reply.readInt() != 0) {
            return DeviceInfo.CREATOR.createFromParcel(_reply);
          }
          return null;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isConnectedTo(String deviceId)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(7, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean addEntry(String deviceId, String requester, int type)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeString(requester);
  
          // The int goes last to match the read order of case 8.
          _data.writeInt(type);
  
          this.remote.transact(8, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean restoreBackup(BackupInfo backupInfo, String deviceId, String key, String value)
        throws RemoteException
      {
        // This true is overwritten by the reply result; it is never returned on its own, because
        // failures throw before the return.
        boolean _success = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The presence marker lets the service tell a null BackupInfo apart from an empty one.
          if (backupInfo != null) {
            _data.writeInt(1);
  
            // Flags 0 is used because this is an argument, not a return value.
            backupInfo.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          // The strings follow the BackupInfo, matching the read order of case 9.
          _data.writeString(deviceId);
  
          _data.writeString(key);
  
          _data.writeString(value);
  
          this.remote.transact(9, _data, _reply, 0);
  
          _reply.readException();
  
          // The result int comes before the write-back of BackupInfo, so it must be read first.
          _success = _reply.readInt() != 0;
  
          // A non-zero marker means the service sent BackupInfo back, and its fields are read into
          // the caller's own object. When the caller passed null, the service returns 0 and this
          // read is skipped.
          if (_reply.readInt() != 0)
            backupInfo.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean isEnabledFor(String deviceId, int type, int flags)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeInt(type);
  
          _data.writeInt(flags);
  
          this.remote.transact(10, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final void reset()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(11, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isEntryValid(String deviceId, String requester, int type)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeString(requester);
  
          _data.writeInt(type);
  
          // Code 13 belongs to isEntryValid and code 12 to applyBackup; the methods in this class
          // are not in code order, so each code must be checked against its case.
          this.remote.transact(13, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean isReady()
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(15, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean matchEntry(String deviceId, String requester, int type)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeString(requester);
  
          _data.writeInt(type);
  
          this.remote.transact(16, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean addItems(String deviceId, String requester, List<String> list)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeString(requester);
  
          // writeStringList writes a -1 length for a null list, which the service side reads as
          // null.
          _data.writeStringList(list);
  
          // Code 59 is used here even though this method sits among the low codes; the code, not
          // the position of the method, is what must match the Stub case.
          this.remote.transact(59, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean addListItems(String deviceId, List<String> list, int type)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeStringList(list);
  
          _data.writeInt(type);
  
          this.remote.transact(14, _data, _reply, 0);
  
          _reply.readException();
  
          // The result int is read before the list, the order in which case 14 writes them.
          _success = _reply.readInt() != 0;
  
          // readStringList reads the service's version of the list into the caller's list, so the
          // caller's list object is updated in place.
          _reply.readStringList(list);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean applyBackup(String deviceId, BackupInfo backupInfo)
        throws RemoteException
      {
        boolean _success = true;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The string goes before the BackupInfo marker here, the reverse of restoreBackup, to
          // match case 12.
          _data.writeString(deviceId);
  
          if (backupInfo != null) {
            _data.writeInt(1);
  
            backupInfo.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          this.remote.transact(12, _data, _reply, 0);
  
          _reply.readException();
  
          // The result comes first; the BackupInfo write-back follows it in the reply.
          _success = _reply.readInt() != 0;
  
          // The same in-out read-back as restoreBackup: the service's BackupInfo fields are copied
          // into the caller's object.
          if (_reply.readInt() != 0)
            backupInfo.readFromParcel(_reply);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean checkPermission(int uid, int permission)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The two ints are written in argument order, which case 17 reads in the same order.
          _data.writeInt(uid);
  
          _data.writeInt(permission);
  
          this.remote.transact(17, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean checkPermissionFor(int uid, String requester)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The int is written before the string to match the reads in case 18.
          _data.writeInt(uid);
  
          _data.writeString(requester);
  
          this.remote.transact(18, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final int getStatus(String deviceId, int type)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeInt(type);
  
          this.remote.transact(19, _data, _reply, 0);
  
          _reply.readException();
  
          // The int is returned straight from the reply; it is read inside try so the value is
          // taken before the reply is recycled.
          return _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean removeItem(String deviceId)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(20, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean hasCapability(int type)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeInt(type);
  
          this.remote.transact(21, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final List<BackupInfo> getBackups(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(22, _data, _reply, 0);
  
          _reply.readException();
  
          // Typed list results are rebuilt through BackupInfo.CREATOR; a null list from the
          // service yields null.
          return _reply.createTypedArrayList(BackupInfo.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<HistoryInfo> getHistory(String deviceId, int capability)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeInt(capability);
  
          this.remote.transact(23, _data, _reply, 0);
  
          _reply.readException();
  
          // HistoryInfo elements are rebuilt on the client through HistoryInfo.CREATOR.
          return _reply.createTypedArrayList(HistoryInfo.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateSetting(String deviceId, int settingId, String key, String name) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          // The int sits second in the layout, between deviceId and key, as case 24 expects.
          _data.writeInt(settingId);
  
          _data.writeString(key);
  
          _data.writeString(name);
  
          this.remote.transact(24, _data, _reply, 0);
  
          // No result is read; checking the reply only surfaces a service-side exception.
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateSettingDetail(String deviceId, int settingId, String key, String value, String details) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeInt(settingId);
  
          _data.writeString(key);
  
          _data.writeString(value);
  
          _data.writeString(details);
  
          // Code 25 is read by case 25 as string, int and three strings, the order written above.
          this.remote.transact(25, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateEntry(String deviceId, String requester, String key, String value) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeString(requester);
  
          _data.writeString(key);
  
          _data.writeString(value);
  
          // The four strings go in argument order, matching the reads in case 26.
          this.remote.transact(26, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setAlias(int index, String alias)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The index is written before the alias, as case 27 reads them.
          _data.writeInt(index);
  
          _data.writeString(alias);
  
          this.remote.transact(27, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final SettingsSetup getSettings(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(28, _data, _reply, 0);
  
          _reply.readException();
  
          // The same nullable marker handling as getDeviceInfo, for SettingsSetup.
          if (_reply.readInt() != 0) {
            return SettingsSetup.CREATOR.createFromParcel(_reply);
          }
          return null;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setPreference(String deviceId, String key, String value) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeString(key);
  
          _data.writeString(value);
  
          // Code 29 expects three strings, the count written above.
          this.remote.transact(29, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<ClocksSetup> getClocks(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(30, _data, _reply, 0);
  
          _reply.readException();
  
          // ClocksSetup elements are rebuilt on the client, so the caller gets copies, not the
          // service's objects.
          return _reply.createTypedArrayList(ClocksSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<MyAppsSetup> getMyApps(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(31, _data, _reply, 0);
  
          _reply.readException();
  
          // MyAppsSetup elements are rebuilt through their CREATOR.
          return _reply.createTypedArrayList(MyAppsSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void selectMode(int mode)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The mode int is the only argument, read by case 32.
          _data.writeInt(mode);
  
          this.remote.transact(32, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<AppsOrderSetup> getAppsOrder(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(33, _data, _reply, 0);
  
          _reply.readException();
  
          // AppsOrderSetup elements are rebuilt through their CREATOR.
          return _reply.createTypedArrayList(AppsOrderSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<ConnectionManagerDeviceInfo> getConnectedDevices()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(34, _data, _reply, 0);
  
          _reply.readException();
  
          // The element type, ConnectionManagerDeviceInfo, differs from the DeviceInfo used by
          // getDeviceList.
          return _reply.createTypedArrayList(ConnectionManagerDeviceInfo.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final String getVersion() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(35, _data, _reply, 0);
  
          _reply.readException();
  
          // readString returns null when the service wrote a null string.
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<FavoriteOrderSetup> getFavoriteOrder(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(36, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.createTypedArrayList(FavoriteOrderSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateClocks(String deviceId, List<ClocksSetup> list, String requester) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          // writeTypedList writes a -1 length for a null list, which case 37 reads as a null list.
          _data.writeTypedList(list);
  
          // requester follows the list because case 37 reads it after the list.
          _data.writeString(requester);
  
          this.remote.transact(37, _data, _reply, 0);
  
          _reply.readException();
  
          // readTypedList reads the service's version of the list into the caller's list, element
          // by element, through ClocksSetup.CREATOR.
          _reply.readTypedList(list, ClocksSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateMyApps(String deviceId, List<MyAppsSetup> list) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeTypedList(list);
  
          this.remote.transact(38, _data, _reply, 0);
  
          _reply.readException();
  
          // The caller's list is updated from the reply the same way as in updateClocks.
          _reply.readTypedList(list, MyAppsSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void refresh()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // No arguments follow the token; case 39 reads nothing else.
          this.remote.transact(39, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setSetting(String deviceId, int setting, String value)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          // The int is second, between the two strings, matching case 40.
          _data.writeInt(setting);
  
          _data.writeString(value);
  
          this.remote.transact(40, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateConfig(String deviceId, int device, String name, String value) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          // The int parameter named device is sent second, matching the read order in case 41.
          _data.writeInt(device);
  
          _data.writeString(name);
  
          _data.writeString(value);
  
          this.remote.transact(41, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void removeEntry(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(42, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final int getCount(String name)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(name);
  
          this.remote.transact(43, _data, _reply, 0);
  
          _reply.readException();
  
          // The count is taken straight from the reply int, with no special values.
          return _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setCurrentIndex(int index)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeInt(index);
  
          this.remote.transact(44, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<String> getNames(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(45, _data, _reply, 0);
  
          _reply.readException();
  
          // createStringArrayList yields null if the service wrote a null list.
          return _reply.createStringArrayList();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean hasEntry(String app)
        throws RemoteException
      {
        // Set from the reply int; this default is never returned after a failure because failures
        // throw.
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(46, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final void setEnabledWithFlags(boolean value, int flags) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // true is sent as 1 and false as 0.
          _data.writeInt(value ? 1 : 0);
  
          // flags follows the boolean, because case 47 reads the boolean first.
          _data.writeInt(flags);
  
          this.remote.transact(47, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isActive()
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(48, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final void resumeSync()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(49, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void stopService()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(50, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void clearCache()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(51, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isEnabled()
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(52, _data, _reply, 0);
  
          _reply.readException();
  
          // Any non-zero reply int reads as true.
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final String getLabel(String app) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(53, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setEnabled(boolean value)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The boolean is sent as a single 1/0 int, which case 54 decodes.
          _data.writeInt(value ? 1 : 0);
  
          this.remote.transact(54, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setValue(String key, String value)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // Key and value are written in argument order, as case 55 reads them.
          _data.writeString(key);
  
          _data.writeString(value);
  
          this.remote.transact(55, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final String getTitle(String app) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(56, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final String getName() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(57, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final String getAddress() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(58, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final String getPath(String app) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(60, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final Map getProperties(String deviceId) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(61, _data, _reply, 0);
  
          _reply.readException();
  
          // readHashMap uses the class loader of this Proxy class to resolve any Parcelable or
          // Serializable values, so those classes must be visible to that loader.
          return _reply.readHashMap(getClass().getClassLoader());
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final byte[] getData(String app) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(62, _data, _reply, 0);
  
          _reply.readException();
  
          // createByteArray returns null when the service wrote a null array, and otherwise a new
          // array.
          return _reply.createByteArray();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isLocked(String app)
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(63, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final String getDisplayName(String app) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(64, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setProperty(String key, String value)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(key);
  
          _data.writeString(value);
  
          this.remote.transact(65, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setNameAt(int index, String name)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The index is written before the name, matching case 66.
          _data.writeInt(index);
  
          _data.writeString(name);
  
          this.remote.transact(66, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isSecured()
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(67, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final String[] getPackageNames() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(68, _data, _reply, 0);
  
          _reply.readException();
  
          // createStringArray returns null for a null array from the service.
          return _reply.createStringArray();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final byte[] getImage(String app) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(69, _data, _reply, 0);
  
          _reply.readException();
  
          // The image bytes arrive the same way as getData's result, and may be null.
          return _reply.createByteArray();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void disconnect()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(70, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setKeyValue(String key, String value)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(key);
  
          _data.writeString(value);
  
          this.remote.transact(71, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isSyncing()
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(72, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final void setVisible(boolean value) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The boolean becomes a 1/0 int, which case 73 turns back into a boolean.
          _data.writeInt(value ? 1 : 0);
  
          this.remote.transact(73, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isRunning()
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(74, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final void sync()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(75, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateFavoriteOrder(String deviceId, List<FavoriteOrderSetup> list) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          // The list is in-out: it is sent here and read back below.
          _data.writeTypedList(list);
  
          this.remote.transact(76, _data, _reply, 0);
  
          _reply.readException();
  
          // The caller's list is updated from the service's version in the reply.
          _reply.readTypedList(list, FavoriteOrderSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final String[] getAllNames() throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(77, _data, _reply, 0);
  
          _reply.readException();
  
          // The same string-array handling as getPackageNames, on code 77.
          return _reply.createStringArray();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final String getStringValue(String deviceId, String key) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeString(key);
  
          this.remote.transact(78, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setDebugMode(boolean mode)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The boolean becomes a 1/0 int; case 79 treats any non-zero int as true.
          _data.writeInt(mode ? 1 : 0);
  
          this.remote.transact(79, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isInitialized()
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(80, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final int getIndex(String app) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(81, _data, _reply, 0);
  
          _reply.readException();
  
          // The int index is returned as sent, with no sentinel handling here.
          return _reply.readInt();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final String getType(String app) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(app);
  
          this.remote.transact(82, _data, _reply, 0);
  
          _reply.readException();
  
          return _reply.readString();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void setAttribute(String deviceId, String key, String value) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // Three strings are sent in argument order, matching case 83.
          _data.writeString(deviceId);
  
          _data.writeString(key);
  
          _data.writeString(value);
  
          this.remote.transact(83, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void unregisterAll()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(84, _data, _reply, 0);
  
          _reply.readException();
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<FontsSetup> getFonts(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(85, _data, _reply, 0);
  
          _reply.readException();
  
          // FontsSetup elements are rebuilt through their CREATOR.
          return _reply.createTypedArrayList(FontsSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateFonts(String deviceId, List<FontsSetup> list) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeTypedList(list);
  
          this.remote.transact(86, _data, _reply, 0);
  
          _reply.readException();
  
          // The caller's list is updated from the service's version after the call.
          _reply.readTypedList(list, FontsSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean setFlagged(String deviceId, String requester, boolean value, String entry) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();

        // This starts as true and is cleared only when the reply int is 0, which has the same
        // effect as readInt() != 0. For example, a reply of 1 returns true and a reply of 0
        // returns false.
        boolean _reply2 = true;
        try {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeString(requester);
  
          // The boolean sits third, between the two strings, where case 87 decodes it inline.
          _data.writeInt(value ? 1 : 0);
  
          _data.writeString(entry);
  
          this.remote.transact(87, _data, _reply, 0);
  
          _reply.readException();
  
          // The int is read into a local before the check; nothing else follows it in the reply.
          int result = _reply.readInt();

          if (result == 0) _reply2 = false;

        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final boolean registerAppListener(String requester, AppHostManagerListener listener)
        throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(requester);
  
          // As in registerListener, a null listener becomes a null binder, which the service side
          // passes on as null.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
  
          this.remote.transact(88, _data, _reply, 0);
  
          // A remote exception, such as the SecurityException raised by enforceInterface, is
          // rethrown here before the result is read.
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean isAllowed(String requester)
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(requester);
  
          this.remote.transact(89, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final List<WearableConnectInfo> getWearableDevices()
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(90, _data, _reply, 0);
  
          _reply.readException();
  
          // WearableConnectInfo elements are rebuilt through their CREATOR.
          return _reply.createTypedArrayList(WearableConnectInfo.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final boolean isAvailable() throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          this.remote.transact(91, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final boolean registerConnectListener(String requester, ConnectListener listener) throws RemoteException
      {
        boolean _success = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(requester);
  
          // The listener's binder is sent so the service can call back into this process.
          _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
  
          this.remote.transact(92, _data, _reply, 0);
  
          _reply.readException();
  
          _success = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _success;
      }
  
      @Override
      public final boolean isDeviceSupported(String deviceId)
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(93, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final boolean isPaired(String deviceAddress)
        throws RemoteException
      {
        boolean _reply2 = false;
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          // The single string argument is read by case 94.
          _data.writeString(deviceAddress);
  
          this.remote.transact(94, _data, _reply, 0);
  
          _reply.readException();
  
          _reply2 = _reply.readInt() != 0;
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
        return _reply2;
      }
  
      @Override
      public final List<TTSSetup> getTtsSetups(String deviceId)
        throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          this.remote.transact(95, _data, _reply, 0);
  
          _reply.readException();
  
          // TTSSetup elements are rebuilt through their CREATOR.
          return _reply.createTypedArrayList(TTSSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final void updateTts(String deviceId, List<TTSSetup> list) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(deviceId);
  
          _data.writeTypedList(list);
  
          this.remote.transact(96, _data, _reply, 0);
  
          _reply.readException();
  
          // The caller's list is updated from the service's version after the call.
          _reply.readTypedList(list, TTSSetup.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
  
      @Override
      public final List<NotificationInfo> getNotificationInfos(String address) throws RemoteException
      {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try
        {
          _data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IUHostManagerInterface");
  
          _data.writeString(address);
  
          // Code 97 has no return inside the switch in Stub.onTransact and is served by the
          // statements that follow it.
          this.remote.transact(97, _data, _reply, 0);
  
          _reply.readException();
  
          // NotificationInfo elements are rebuilt through their CREATOR, and a null list from the
          // service arrives as null.
          return _reply.createTypedArrayList(NotificationInfo.CREATOR);
        }
        finally
        {
          _reply.recycle();
          _data.recycle();
        }
      }
    }
  }
}
