package android.content.pm;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the hidden platform callback android.content.pm.IPackageInstallObserver, gone from
 * current Android: the package manager calls packageInstalled once an install ends.
 */
public interface IPackageInstallObserver extends IInterface {

    void packageInstalled(String packageName, int returnCode) throws RemoteException;

    /**
     * Unlike the generated AIDL Stub, this one has no asInterface or onTransact.
     */
    abstract class Stub extends Binder implements IPackageInstallObserver {

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
