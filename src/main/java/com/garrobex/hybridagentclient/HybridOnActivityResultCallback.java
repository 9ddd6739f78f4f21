package com.garrobex.hybridagentclient;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface HybridOnActivityResultCallback extends IInterface {
    int getCallbackId() throws RemoteException;

    void onActivityResult(int requestCode, int resultCode, Intent data) throws RemoteException;

    int getVersion() throws RemoteException;

    abstract class HybridCallbackStub extends Binder implements HybridOnActivityResultCallback {
        public HybridCallbackStub() {
            attachInterface(this, "com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
        }

        public static HybridOnActivityResultCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
            if (queryLocalInterface != null && (queryLocalInterface instanceof HybridOnActivityResultCallback)) {
                return (HybridOnActivityResultCallback) queryLocalInterface;
            }
            return new HybridCallbackProxy(iBinder);
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) {
            try {
                int version;
                if (i >= 1 && i <= 16777215) {
                    parcel.enforceInterface("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                }
                if (i != 1598968902) {
                    if (i != 1) {
                        if (i != 2) {
                            if (i != 3) {
                                return super.onTransact(i, parcel, parcel2, i2);
                            }
                            version = getVersion();
                            parcel2.writeNoException();
                        } else {
                            version = getCallbackId();
                            parcel2.writeNoException();
                        }
                        parcel2.writeInt(version);
                    } else {
                        onActivityResult(parcel.readInt(), parcel.readInt(), (Intent) ParcelableHelper.readParcelable(parcel, Intent.CREATOR));
                        parcel2.writeNoException();
                    }
                    return true;
                }
                parcel2.writeString("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                return true;
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Rethrows checked exceptions such as RemoteException without declaring them.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }

        private static class HybridCallbackProxy implements HybridOnActivityResultCallback {
            private IBinder remote;

            HybridCallbackProxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public int getCallbackId() {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                        this.remote.transact(2, obtain, obtain2, 0);
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onActivityResult(int i, int i2, Intent intent) {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                        obtain.writeInt(i);
                        obtain.writeInt(i2);
                        ParcelableHelper.writeParcelable(obtain, intent, 0);
                        this.remote.transact(1, obtain, obtain2, 0);
                        obtain2.readException();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            }

            @Override
            public int getVersion() {
                try {
                    Parcel obtain = Parcel.obtain();
                    Parcel obtain2 = Parcel.obtain();
                    try {
                        obtain.writeInterfaceToken("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                        this.remote.transact(3, obtain, obtain2, 0);
                        obtain2.readException();
                        return obtain2.readInt();
                    } finally {
                        obtain2.recycle();
                        obtain.recycle();
                    }
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            }

            // Rethrows checked exceptions such as RemoteException without declaring them.
            private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }

    class ParcelableHelper {
        private static <T extends Parcelable> void writeParcelable(Parcel parcel, T t, int i) {
            if (t != null) {
                parcel.writeInt(1);
                t.writeToParcel(parcel, i);
                return;
            }
            parcel.writeInt(0);
        }

        private static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
