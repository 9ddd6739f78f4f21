/*
 * Binder interface for asking another process to turn a PendingIntent into an Intent. asInterface
 * returns the local object when the binder lives in the same process and otherwise wraps it in a
 * proxy that marshals the call: it writes the interface token and the PendingIntent, sends
 * transaction 2, then reads any remote exception and the resulting Intent. ParcelHelper frames
 * each parcelable with a presence flag so that null can cross the call.
 */
package systemapi.ipc;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public interface SystemApiProxy extends IInterface {

    Intent resolveIntent(PendingIntent pendingIntent);

    /**
     * Each value is preceded by an int flag, 1 for present and 0 for null; the writer and the
     * reader must use the same framing or the rest of the parcel is misread.
     */
    class ParcelHelper {
        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            } else {
                return null;
            }
        }

        private static <T extends Parcelable> void writeParcelable(Parcel out, T value, int flags) {
            if (value != null) {
                out.writeInt(1);
                value.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }
    }

    abstract class SystemApiProxyStub extends Binder implements SystemApiProxy {
        public static SystemApiProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface returns the object attached under this descriptor when the
            // binder is local, which skips marshalling; a remote binder gives null here.
            IInterface iInterface = obj.queryLocalInterface("com.garrobex.systemapiproxy.ISystemApiProxy");
            if (iInterface != null && iInterface instanceof SystemApiProxy) {
                return (SystemApiProxy) iInterface;
            } else {
                return new SystemApiRemoteProxy(obj);
            }
        }

        private static class SystemApiRemoteProxy implements SystemApiProxy {
            private IBinder remote;

            SystemApiRemoteProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public Intent resolveIntent(PendingIntent pendingIntent) {
                try {
                    Intent intent;
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // The token and the transaction code must match what the receiving stub
                        // checks and dispatches on, or the call is rejected or routed to a
                        // different method.
                        data.writeInterfaceToken("com.garrobex.systemapiproxy.ISystemApiProxy");
                        ParcelHelper.writeParcelable(data, pendingIntent, 0);
                        this.remote.transact(2, data, reply, 0);
                        // Rethrows an exception the remote side wrote into the reply, before the
                        // result is read.
                        reply.readException();
                        intent = ParcelHelper.readParcelable(reply, Intent.CREATOR);
                        return intent;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable throwable) {
                    // sneakyThrow always throws, so this throw never runs; it only lets the method
                    // end without a return value.
                    throw sneakyThrow(throwable);
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            // Rethrows checked exceptions such as RemoteException without declaring them.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
