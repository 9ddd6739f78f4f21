/*
 * Defines a Binder calling contract with two calls, startJob and stopJob, each carrying a
 * DozeJobParameters that may be null. asInterface hands back the local stub when the binder lives
 * in the same process and otherwise wraps it in a proxy. The proxy writes the interface token, a
 * presence flag and the parameters, then transacts with code 1 or 2. The stub's onTransact checks
 * the token, reads the parameters back with the same flag rule and dispatches to the abstract
 * methods, so both sides must agree on codes and encoding.
 */
package com.garrobex.pimbase.idle;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IDozeJobService extends IInterface {
    static class DozeJobParcelHelper {
        /**
         * A non-zero flag means an object follows and the creator reads it; a zero flag yields
         * null without touching the creator.
         */
        private static <T> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
            if (in.readInt() != 0) {
                return creator.createFromParcel(in);
            }
            return null;
        }

        /**
         * Writing 1 before the object, or only 0 for null, lets readParcelable tell the two cases
         * apart, so null parameters survive the transaction.
         */
        private static <T extends Parcelable> void writeParcelable(Parcel out, T p, int flags) {
            if (p != null) {
                out.writeInt(1);
                p.writeToParcel(out, flags);
            } else {
                out.writeInt(0);
            }
        }
    }

    public static abstract class DozeJobServiceStub extends Binder implements IDozeJobService {
        public DozeJobServiceStub() {
            // Registering under the descriptor lets queryLocalInterface find this object in its
            // own process, so asInterface skips the proxy there.
            attachInterface(this, "com.garrobex.pimbase.idle.IDozeJobService");
        }

        public static IDozeJobService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface localInterface = iBinder.queryLocalInterface("com.garrobex.pimbase.idle.IDozeJobService");
            // A null or foreign local interface means the binder is remote, so calls must go
            // through parcels.
            if (localInterface == null || !(localInterface instanceof IDozeJobService)) {
                return new DozeJobServiceProxy(iBinder);
            }
            return (IDozeJobService) localInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every call in the user transaction range must carry this interface's token
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("com.garrobex.pimbase.idle.IDozeJobService");
            }
            switch (code) {
                default:
                    return super.onTransact(code, data, reply, flags);
                case 1:
                    startJob(DozeJobParcelHelper.readParcelable(data, DozeJobParameters.CREATOR));
                    // Writing no exception lets the proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                case 2:
                    stopJob(DozeJobParcelHelper.readParcelable(data, DozeJobParameters.CREATOR));
                    reply.writeNoException();
                    return true;
                // The standard Binder interface query code, above the user range, so it answers
                // with the descriptor without a token check.
                case 1598968902:
                    reply.writeString("com.garrobex.pimbase.idle.IDozeJobService");
                    return true;
            }
        }

        private static class DozeJobServiceProxy implements IDozeJobService {
            private IBinder remoteBinder;

            DozeJobServiceProxy(IBinder iBinder) {
                this.remoteBinder = iBinder;
            }

            public IBinder asBinder() {
                return this.remoteBinder;
            }

            public void startJob(DozeJobParameters dozeJobParameters) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.pimbase.idle.IDozeJobService");
                    DozeJobParcelHelper.writeParcelable(data, dozeJobParameters, 0);
                    this.remoteBinder.transact(1, data, reply, 0);
                    // Rethrows any exception the remote side wrote into the reply.
                    reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            public void stopJob(DozeJobParameters dozeJobParameters) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.garrobex.pimbase.idle.IDozeJobService");
                    DozeJobParcelHelper.writeParcelable(data, dozeJobParameters, 0);
                    this.remoteBinder.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public static final String DESCRIPTOR = "com.garrobex.pimbase.idle.IDozeJobService";

    void startJob(DozeJobParameters dozeJobParameters) throws RemoteException;

    void stopJob(DozeJobParameters dozeJobParameters) throws RemoteException;
}
