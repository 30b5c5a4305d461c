/*
 * Defines a Binder interface for app registration, token lookup, connection status and device ID
 * calls, together with the code that carries those calls between processes. Stub.asInterface hands
 * callers either a local implementation or a Proxy that packs the interface token and arguments
 * into a Parcel and sends them with a fixed transaction code. On the receiving side,
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the abstract
 * method and writes the result back. The codes and the argument order must match on both sides.
 */
package com.sec.spp.push;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPushClientService extends IInterface {
    public abstract void registerApp(String appId, String appKey) throws RemoteException;

    public abstract void unregisterApp(String appId) throws RemoteException;

    public abstract String queryToken(String appId) throws RemoteException;

    public abstract boolean isConnected() throws RemoteException;

    public abstract String[] getRegisteredApps() throws RemoteException;

    public abstract void setDeviceId(String deviceId) throws RemoteException;

    public static abstract class Stub extends Binder implements IPushClientService {
        /**
         * Returns null for a null binder. queryLocalInterface returns an object only if one was
         * attached to the binder under this descriptor; such an object is then called directly,
         * and every other binder is wrapped in a Proxy.
         */
        public static IPushClientService asInterface(IBinder obj) {
            final IPushClientService result;

            if (obj == null) {
                result = null;
            } else {
                IInterface iInterface = obj.queryLocalInterface("com.sec.spp.push.IPushClientService");
                if (iInterface != null && iInterface instanceof IPushClientService) {
                    result = (IPushClientService) iInterface;
                } else {
                    result = new Proxy(obj);
                }
            }

            return result;
        }

        @Override
        public boolean onTransact(int transactionCode, Parcel request, Parcel reply, int flags)
                throws RemoteException {
            boolean result = true;

            switch (transactionCode) {
            // Answers the framework's descriptor query with the same string the Proxy writes as
            // its interface token.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.sec.spp.push.IPushClientService");
                break;

            case 1: {
                // enforceInterface throws SecurityException when the caller's token differs, so a
                // transaction meant for another interface never reaches registerApp.
                request.enforceInterface("com.sec.spp.push.IPushClientService");
                // The arguments are evaluated left to right, so appId is read before appKey,
                // matching the Proxy's write order.
                registerApp(request.readString(), request.readString());
                reply.writeNoException();
            }
            break;

            case 2: {
                request.enforceInterface("com.sec.spp.push.IPushClientService");
                unregisterApp(request.readString());
                reply.writeNoException();
            }
            break;

            case 3: {
                request.enforceInterface("com.sec.spp.push.IPushClientService");
                String _result = queryToken(request.readString());
                // writeNoException comes before the result, so the Proxy's readException consumes
                // the status header and then reads the value.
                reply.writeNoException();
                reply.writeString(_result);
            }
            break;

            case 4: {
                request.enforceInterface("com.sec.spp.push.IPushClientService");
                boolean _result = isConnected();
                reply.writeNoException();
                // Booleans travel as an int, 1 for true and 0 for false, and the Proxy treats any
                // nonzero value as true.
                reply.writeInt(_result ? 1 : 0);
            }
            break;

            case 5: {
                request.enforceInterface("com.sec.spp.push.IPushClientService");
                String[] _result = getRegisteredApps();
                reply.writeNoException();
                reply.writeStringArray(_result);
            }
            break;

            case 6: {
                request.enforceInterface("com.sec.spp.push.IPushClientService");
                setDeviceId(request.readString());
                reply.writeNoException();
            }
            break;

            default:
                // Codes not handled here go to Binder.onTransact, which handles the framework's
                // own codes and returns false for the rest.
                result = super.onTransact(transactionCode, request, reply, flags);
                break;
            }

            return result;
        }

        /**
         * Client side of the interface. Each method obtains two Parcels, writes the token and
         * arguments, and transacts with flags 0, so the call waits for the reply. It rethrows any
         * remote exception through readException and recycles both Parcels in finally, even if
         * transact throws.
         */
        private static final class Proxy implements IPushClientService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public final IBinder asBinder() {
                return remote;
            }

            @Override
            public final void registerApp(String appId, String appKey) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sec.spp.push.IPushClientService");
                    _data.writeString(appId);
                    _data.writeString(appKey);
                    // Code 1 must match the case 1 branch of onTransact, as each later code must
                    // match its own branch.
                    remote.transact(1, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void unregisterApp(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sec.spp.push.IPushClientService");
                    _data.writeString(appId);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }


            @Override
            public final String queryToken(String appId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sec.spp.push.IPushClientService");
                    _data.writeString(appId);
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    // The value is read before the finally block recycles the reply Parcel.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final boolean isConnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                // ret is set only after readException succeeds, and any exception propagates, so
                // false is returned only when the service replied 0.
                boolean ret = false;
                try {
                    _data.writeInterfaceToken("com.sec.spp.push.IPushClientService");
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                    ret = (_reply.readInt() != 0);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return ret;
            }

            @Override
            public final String[] getRegisteredApps() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sec.spp.push.IPushClientService");
                    remote.transact(5, _data, _reply, 0);
                    _reply.readException();
                    // createStringArray returns null when the service wrote a null array.
                    return _reply.createStringArray();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setDeviceId(String deviceId) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.sec.spp.push.IPushClientService");
                    _data.writeString(deviceId);
                    remote.transact(6, _data, _reply, 0);
                    _reply.readException();
            } finally {
                _reply.recycle();
                _data.recycle();
                }
            }

        }
    }
}
