/*
 * Base Binder stub registered under a descriptor; incoming transactions reach onCustomTransact,
 * which subclasses override and which returns false by default.
 */
package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class BinderStubBase extends Binder implements IInterface {

  protected BinderStubBase(String descriptor) {
    attachInterface(this, descriptor);
  }

  @Override
  public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    // Codes above LAST_CALL_TRANSACTION are system transactions, so Binder gets the first chance
    // to handle them.
    if (code > IBinder.LAST_CALL_TRANSACTION) {
      if (super.onTransact(code, data, reply, flags)) {
        return true;
      }
    } else {
      // App codes must start with the descriptor token that newRequestParcel writes, else
      // enforceInterface throws.
      data.enforceInterface(getInterfaceDescriptor());
    }
    return onCustomTransact(code, data, reply, flags);
  }

  @Override
  public final IBinder asBinder() {
    return this;
  }

  protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
    return false;
  }
}
