/*
 * Binder IPC contract that delivers an activity result (request code, result code and an optional
 * Intent) to a callback, and reads the callback's id and version. The receiving side subclasses
 * HybridCallbackStub, which unpacks each incoming transaction into a call on its abstract methods.
 * asInterface gives a caller either that local object or a HybridCallbackProxy, which packs each
 * call into Parcels and sends it through the remote IBinder. Both sides must agree on the
 * descriptor string, the transaction codes 1 to 3 and the order of the arguments.
 */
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
            // Registers this object under the descriptor so that queryLocalInterface on the same
            // binder finds it, which lets asInterface skip the proxy inside one process.
            attachInterface(this, "com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
        }

        /**
         * Returns null for a null binder and the local implementation when the binder lives in
         * this process. Otherwise it returns a new proxy, and each such call creates a fresh one.
         */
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
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            try {
                int version;
                // Only user transaction codes carry the interface token, so the check is limited
                // to that range. A token mismatch makes enforceInterface throw before any argument
                // is read.
                if (code >= IBinder.FIRST_CALL_TRANSACTION && code <= IBinder.LAST_CALL_TRANSACTION) {
                    data.enforceInterface("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                }
                // INTERFACE_TRANSACTION asks which interface this binder implements, and the reply
                // is the descriptor alone with no exception header.
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    // Codes map as 1 to onActivityResult, 2 to getCallbackId and 3 to getVersion,
                    // and unknown codes go to Binder's default handling. Codes 2 and 3 share the
                    // write of their int result.
                    if (code != 1) {
                        if (code != 2) {
                            if (code != 3) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            version = getVersion();
                            reply.writeNoException();
                        } else {
                            version = getCallbackId();
                            reply.writeNoException();
                        }
                        reply.writeInt(version);
                    } else {
                        // Arguments are read in the order the proxy wrote them: request code,
                        // result code, then the flagged Intent, which may be null.
                        onActivityResult(data.readInt(), data.readInt(), ParcelableHelper.readParcelable(data, Intent.CREATOR));
                        reply.writeNoException();
                    }
                    return true;
                }
                reply.writeString("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                return true;
            } catch (Throwable t) {
                // Any throwable, including a RemoteException from the abstract methods, propagates
                // unchanged to Binder.
                throw rethrow(t);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        // Rethrows checked exceptions such as RemoteException without declaring them.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // The unchecked cast is erased at runtime, so the original throwable is thrown as it
            // is. The RuntimeException return type only lets callers write throw rethrow(t) so the
            // compiler sees the method end there.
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
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                        this.remote.transact(2, data, reply, 0);
                        // Rethrows any exception the stub wrote into the reply before the result
                        // is read.
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        // Both parcels go back to the pool on every path, including when transact
                        // or readException throws.
                        reply.recycle();
                        data.recycle();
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
            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                        data.writeInt(requestCode);
                        data.writeInt(resultCode);
                        // A presence flag is written before the Intent so that a null Intent
                        // survives the trip; for example, null becomes a single 0 int and the stub
                        // reads back null.
                        ParcelableHelper.writeParcelable(data, intent, 0);
                        this.remote.transact(1, data, reply, 0);
                        reply.readException();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                } catch (Throwable t) {
                    throw rethrow(t);
                }
            }

            @Override
            public int getVersion() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.garrobex.hybridagentclient.IHybridOnActivityResultCallback");
                        this.remote.transact(3, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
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

    /**
     * Encodes an optional Parcelable as an int flag: 1 followed by its fields, or 0 alone. The
     * writer and the reader must be used as a pair.
     */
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
            // Any non-zero flag counts as present, so only a 0 flag yields null.
            if (parcel.readInt() != 0) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }
    }
}
