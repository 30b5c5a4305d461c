/*
 * Binder plumbing for a listener interface that has no methods of its own. The Stub is the local
 * side: it registers itself under the descriptor string, answers only the interface query, and
 * passes every other code to Binder. The Proxy is the remote side and holds nothing but the
 * IBinder it was built with.
 */
package com.samsung.android.hostmanager.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Listener that IUHostManagerInterface.registerListener hands to the host manager. No callback of
 * it is used in this app, so it declares none; the Stub and Proxy carry only the binder and the
 * descriptor the registerListener case looks the listener up by.
 */
public interface HostManagerListener extends IInterface {

    /**
     * Incoming IPC.
     */
    abstract class Stub extends Binder implements com.samsung.android.hostmanager.aidl.HostManagerListener {

        public Stub() {
            // Attached under the descriptor IUHostManagerInterface's registerListener case
            // queries, so a listener in the same process arrives as this object.
            this.attachInterface(this, "com.samsung.android.hostmanager.aidl.IHostManagerListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor, and writing it lets the other side
            // confirm what this binder implements. Any other code falls through to Binder, since
            // there are no methods here to dispatch.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.samsung.android.hostmanager.aidl.IHostManagerListener");
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Package access: IUHostManagerInterface's Stub wraps a listener from another process in it.
         */
        static final class Proxy implements com.samsung.android.hostmanager.aidl.HostManagerListener {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public final IBinder asBinder() {
                // Returns the wrapped binder, so passing the proxy back over IPC hands over the
                // original remote object rather than a new one.
                return this.remote;
            }
        }
    }
}
