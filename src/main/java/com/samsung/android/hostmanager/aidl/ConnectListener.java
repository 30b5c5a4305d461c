/*
 * Binder contract for two connection callbacks: onConnected with no arguments and onStatusChanged
 * carrying one int. The nested Proxy puts a call into a Parcel headed by the descriptor token,
 * sends it with code 1 or 2 and waits for the reply. On the receiving side, Stub.onTransact checks
 * the token and calls the same method on its implementation. Both sides use the same descriptor
 * string and codes, so changing either one on one side means changing it on the other.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ConnectListener extends IInterface {

    /**
     * Incoming IPC.
     */
    abstract class Stub extends Binder implements com.samsung.android.hostmanager.aidl.ConnectListener {

        /**
         * Holds the remote Binder; each call recycles its two Parcels in finally, even when the
         * remote side throws.
         */
        static final class Proxy implements com.samsung.android.hostmanager.aidl.ConnectListener {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return remote;
            }

            public final void onConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.ConnectListener");
                    // Code 1 carries only the token; flag 0 waits for the Stub's writeNoException,
                    // so readException can rethrow a failure on the remote side.
                    remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void onStatusChanged(int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.ConnectListener");
                    // The int is read back with readInt in case 2, so a value of 3 sent here
                    // arrives as onStatusChanged(3).
                    data.writeInt(code);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean retVal = true;
            switch (code) {

                case 1 : {
                    // Throws SecurityException when the caller's token differs from this
                    // descriptor.
                    data.enforceInterface("com.samsung.android.hostmanager.aidl.ConnectListener");
                    onConnected();
                    reply.writeNoException();
                    break;
                }

                case 2 : {
                    data.enforceInterface("com.samsung.android.hostmanager.aidl.ConnectListener");
                    onStatusChanged(data.readInt());
                    reply.writeNoException();
                    break;
                }

                // Answers the descriptor query with the interface name, without a token check.
                case INTERFACE_TRANSACTION : {
                    reply.writeString("com.samsung.android.hostmanager.aidl.ConnectListener");
                    break;
                }

                default : {
                    retVal = super.onTransact(code, data, reply, flags);
                }

            }
            return retVal;
        }
    }

    void onConnected() throws RemoteException;

    void onStatusChanged(int code) throws RemoteException;
}
