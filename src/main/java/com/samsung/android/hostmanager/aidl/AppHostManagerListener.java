/*
 * Carries three listener callbacks across Binder: a status-info change, a received message and a
 * removed message. A caller holds a Proxy that writes the interface token, the arguments and a
 * numeric code into a Parcel and then blocks in transact. On the receiving side, Stub.onTransact
 * checks the token, reads the arguments in the same order and calls the matching abstract method
 * on itself. Codes 1, 2 and 3 tie each Proxy method to its switch case, so the codes and the
 * descriptor string must match on both sides. A status object can be written back in the reply so
 * that the caller's copy is refreshed.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface AppHostManagerListener extends IInterface {

    /**
     * Incoming IPC.
     */
    abstract class Stub extends  Binder implements com.samsung.android.hostmanager.aidl.AppHostManagerListener  {

        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this Binder return the object
            // itself to callers in the same process.
            this.attachInterface(this, "com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns true for the codes handled here; any other code goes to Binder's default
         * handling, and its result is returned instead.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean retVal = true;
            switch (code) {

                case 1 : {
                    // enforceInterface throws SecurityException when the token the Proxy wrote
                    // differs from this descriptor, so the call never reaches the listener method.
                    data.enforceInterface("com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");

                    WearableStatusInfo info;

                    // A leading int says whether a WearableStatusInfo follows: 0 means null, so a
                    // null status sent by the Proxy arrives here as null.
                    if (data.readInt() != 0) {
                        info = WearableStatusInfo.CREATOR.createFromParcel(data);
                    } else {
                        info = null;
                    }
                    this.onStatusInfoChanged(info);
                    reply.writeNoException();
                    // The status, possibly changed by the listener, is sent back with the same 0/1
                    // marker, which the Proxy reads after readException;
                    // PARCELABLE_WRITE_RETURN_VALUE tells the object it is being written as a
                    // result.
                    if (info != null) {
                        reply.writeInt(1);
                        info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    break;
                }
                case 2 : {
                    data.enforceInterface("com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");
                    this.onMessageReceived(data.readString());
                    reply.writeNoException();
                    break;
                }
                case 3 : {
                    data.enforceInterface("com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");
                    this.onMessageRemoved(data.readString());
                    reply.writeNoException();
                    break;
                }
                // Answers the descriptor query with the interface string and no token check, the
                // same role INTERFACE_TRANSACTION has in ConnectListener.
                case 1598968902 : {
                    reply.writeString("com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");
                    break;
                }
                default : {
                    retVal = super.onTransact(code, data, reply, flags);
                }
            }
            return retVal;
        }

        /**
         * Caller-side implementation around a remote IBinder; each method obtains two Parcels and
         * recycles both in finally, so they go back to the pool even when transact or
         * readException throws.
         */
        static final class Proxy  implements  com.samsung.android.hostmanager.aidl.AppHostManagerListener{

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                return this.remote;
            }

            public final void onStatusInfoChanged(WearableStatusInfo status) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");

                    if (status != null) {
                        data.writeInt(1);
                        status.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flag 0 makes the call synchronous, so the reply is filled before
                    // readException rethrows any exception the Stub reported.
                    remote.transact(1, data, reply, 0);
                    reply.readException();

                    // The Stub returns a marker of 1 only when it received a non-null status, and
                    // that requires status to be non-null here, so readFromParcel has an object to
                    // fill.
                    if (reply.readInt() != 0) {
                        status.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void onMessageReceived(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");
                    // A null message is allowed: writeString records null and the Stub's
                    // readString returns null.
                    data.writeString(message);
                    remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public final void onMessageRemoved(String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.samsung.android.hostmanager.aidl.IAPPHostManagerListener");
                    data.writeString(message);
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
    /**
     * Implemented by the receiving side through Stub; the status argument may be null when the
     * sender passed null.
     */
    void onStatusInfoChanged(WearableStatusInfo status) throws RemoteException;

    void onMessageReceived(String msg) throws RemoteException;

    void onMessageRemoved(String msg) throws RemoteException;
}
