package com.garrobex.hybridagentclient;

import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * Binder interface for observer callbacks. The descriptor, transaction codes and parcel field
 * order must match on both sides.
 */
public interface ContentObserverProxy extends IInterface {
    boolean deliverSelfNotifications() throws RemoteException;

    void dispatchChange(boolean selfChange) throws RemoteException;

    void dispatchChangeWithUri(boolean selfChange, Uri uri) throws RemoteException;

    public static abstract class Stub extends Binder implements ContentObserverProxy {
        /**
         * Codes are positional from FIRST_CALL_TRANSACTION. Reordering or inserting one shifts the
         * others and breaks peers using the old numbering.
         */
        static final int TRANSACTION_deliverSelfNotifications = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_dispatchChange = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_dispatchChangeWithUri = IBinder.FIRST_CALL_TRANSACTION + 2;

        /**
         * Written by writeInterfaceToken and checked by enforceInterface. If the two sides
         * disagree on it, enforceInterface throws SecurityException for every call.
         */
        private static final String DESCRIPTOR = "com.garrobex.hybridagentclient.IHybridContentObserverProxy";

        public Stub() {
            // Lets queryLocalInterface return this Stub when the caller is in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IHybridContentObserverProxy interface, generating a proxy if needed.
         */
        public static ContentObserverProxy asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            // In the same process the Stub itself is returned and calls are direct. Otherwise a
            // Proxy parcels each call.
            final IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof ContentObserverProxy) {
                return (ContentObserverProxy)iin;
            }
            return new ContentObserverProxy.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags)
            throws RemoteException {
            // Only user transaction codes carry an interface token. System codes such as
            // INTERFACE_TRANSACTION do not.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }

                case TRANSACTION_deliverSelfNotifications: {
                    final boolean _result = this.deliverSelfNotifications();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }

                case TRANSACTION_dispatchChange: {
                    final boolean _arg0;
                    // Booleans travel as an int, nonzero meaning true, to match the Proxy's 1 or
                    // 0.
                    _arg0 = (0 != data.readInt());
                    this.dispatchChange(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_dispatchChangeWithUri: {
                    final boolean _arg0;
                    _arg0 = (0 != data.readInt());
                    final Uri _arg1;
                    // Read in the order written: the flag int, then the nullness-tagged Uri.
                    _arg1 = ParcelHelper.readParcelable(data, Uri.CREATOR);
                    this.dispatchChangeWithUri(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }

            // Unknown codes fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ContentObserverProxy {
            private IBinder remote;

            Proxy(final IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean deliverSelfNotifications() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes a blocking two-way call, so the reply is complete when
                    // transact returns.
                    remote.transact(TRANSACTION_deliverSelfNotifications, _data, _reply, 0);
                    // Rethrows an exception the Stub side wrote. After writeNoException there,
                    // this reads nothing harmful.
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally {
                    // Recycled in finally so pooled parcels return even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void dispatchChange(final boolean selfChange) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt((selfChange ? 1 : 0));
                    remote.transact(TRANSACTION_dispatchChange, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void dispatchChangeWithUri(final boolean selfChange, final Uri uri) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt((selfChange ? 1 : 0));
                    ParcelHelper.writeParcelable(_data, uri, 0);
                    remote.transact(TRANSACTION_dispatchChangeWithUri, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    /**
     * Nested in an interface, so implicitly static. Writer and reader must be used as a pair.
     */
    class ParcelHelper {
        private static <T extends Parcelable> void writeParcelable(final Parcel parcel, final T value, final int flags) {
            // Write a nullness flag so we know whether there will be anything to read back
            if (value == null) {
                parcel.writeInt(0);
            }
            else {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            }
        }

        private static <T> T readParcelable(final Parcel parcel, final Parcelable.Creator<T> creator) {
            T returnValue = null;
            // A 0 flag yields null without touching the creator.
            if (parcel.readInt() != 0) {
                returnValue = creator.createFromParcel(parcel);
            }
            return returnValue;
        }
    }
}
