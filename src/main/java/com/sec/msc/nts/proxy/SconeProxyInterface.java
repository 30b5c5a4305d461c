/*
 * Serves a Binder interface that reports an integer port and an integer state to remote callers.
 * Stub registers itself under the interface descriptor, and onTransact turns each incoming
 * transaction code into a call on one of the abstract getters, writing the result into the reply
 * parcel.
 */
package com.sec.msc.nts.proxy;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SconeProxyInterface
  extends IInterface
{
  public abstract int getPort()
    throws RemoteException;
  
  public abstract int getState()
    throws RemoteException;
  
  public static abstract class Stub
    extends Binder
    implements SconeProxyInterface
  {
    public Stub()
    {
      attachInterface(this, "com.sec.msc.nts.proxy.SconeProxyInterface");
    }
    
    public IBinder asBinder()
    {
      return this;
    }
    
    /**
     * Codes 1 and 2 first check the caller's interface token, then write the no-exception header
     * before the int, which is the order a reading proxy expects; any other code goes to Binder's
     * default handling.
     */
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException
    {
      boolean bool = true;
      switch (code)
      {
      case 1: 
        data.enforceInterface("com.sec.msc.nts.proxy.SconeProxyInterface");
        int port = getPort();
        reply.writeNoException();
        reply.writeInt(port);
        break;
      case 2: 
        data.enforceInterface("com.sec.msc.nts.proxy.SconeProxyInterface");
        int state = getState();
        reply.writeNoException();
        reply.writeInt(state);
        break;
      case IBinder.INTERFACE_TRANSACTION: 
        reply.writeString("com.sec.msc.nts.proxy.SconeProxyInterface");
        break;
      default: 
        bool = super.onTransact(code, data, reply, flags);
      }
      return bool;
    }
  }
}
