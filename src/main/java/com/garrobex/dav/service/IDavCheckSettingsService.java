package com.garrobex.dav.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of {@link DavCheckSettingsRemoteService}: checks whether the given settings
 * reach a contacts or a calendar server. Each call answers a result bundle, or null.
 */
public interface IDavCheckSettingsService extends IInterface {
    String DESCRIPTOR = "com.garrobex.dav.service.IDavCheckSettingsService";

    Bundle hasContacts(String userName, String password, String domain) throws RemoteException;

    Bundle hasCalendar(String userName, String password, String domain) throws RemoteException;

    abstract class Stub extends Binder implements IDavCheckSettingsService {
        static final int TRANSACTION_hasContacts = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_hasCalendar = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDavCheckSettingsService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IDavCheckSettingsService) {
                return (IDavCheckSettingsService) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code != TRANSACTION_hasContacts && code != TRANSACTION_hasCalendar) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            String userName = data.readString();
            String password = data.readString();
            String domain = data.readString();
            Bundle result = (code == TRANSACTION_hasContacts)
                    ? hasContacts(userName, password, domain) : hasCalendar(userName, password, domain);
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
        }

        private static class Proxy implements IDavCheckSettingsService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            private Bundle call(int code, String userName, String password, String domain) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(userName);
                    data.writeString(password);
                    data.writeString(domain);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readBundle(getClass().getClassLoader());
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public Bundle hasContacts(String userName, String password, String domain) throws RemoteException {
                return call(TRANSACTION_hasContacts, userName, password, domain);
            }

            @Override
            public Bundle hasCalendar(String userName, String password, String domain) throws RemoteException {
                return call(TRANSACTION_hasCalendar, userName, password, domain);
            }
        }
    }
}
