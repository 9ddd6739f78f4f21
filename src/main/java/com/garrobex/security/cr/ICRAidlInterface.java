package com.garrobex.security.cr;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.ipc.BinderProxyBase;
import app.ipc.BinderStubBase;

/**
 * Binder interface of CertificateRevocationService: OCSP and proxy CRL status of a chain given
 * issuer first, one status per certificate after the first, and clearing of the status cache.
 */
public interface ICRAidlInterface extends IInterface {
    String DESCRIPTOR = "com.garrobex.security.cr.ICRAidlInterface";

    int[] getOCSPCertChainStatus(ParcelableCertificate[] certChain) throws RemoteException;

    int[] getProxyCRLCertChainStatus(ParcelableCertificate[] certChain) throws RemoteException;

    void clearCache() throws RemoteException;

    abstract class Stub extends BinderStubBase implements ICRAidlInterface {
        static final int TRANSACTION_getOCSPCertChainStatus = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getProxyCRLCertChainStatus = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_clearCache = IBinder.FIRST_CALL_TRANSACTION + 2;

        public Stub() {
            super(DESCRIPTOR);
        }

        public static ICRAidlInterface asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ICRAidlInterface) {
                return (ICRAidlInterface) local;
            }
            return new Proxy(obj);
        }

        @Override
        protected boolean onCustomTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_getOCSPCertChainStatus:
                    reply.writeNoException();
                    reply.writeIntArray(getOCSPCertChainStatus(data.createTypedArray(ParcelableCertificate.CREATOR)));
                    return true;
                case TRANSACTION_getProxyCRLCertChainStatus:
                    reply.writeNoException();
                    reply.writeIntArray(getProxyCRLCertChainStatus(data.createTypedArray(ParcelableCertificate.CREATOR)));
                    return true;
                case TRANSACTION_clearCache:
                    clearCache();
                    reply.writeNoException();
                    return true;
                default:
                    return super.onCustomTransact(code, data, reply, flags);
            }
        }
    }

    final class Proxy extends BinderProxyBase implements ICRAidlInterface {
        Proxy(IBinder remote) {
            super(remote, DESCRIPTOR);
        }

        @Override
        public int[] getOCSPCertChainStatus(ParcelableCertificate[] certChain) throws RemoteException {
            return chainCall(Stub.TRANSACTION_getOCSPCertChainStatus, certChain);
        }

        @Override
        public int[] getProxyCRLCertChainStatus(ParcelableCertificate[] certChain) throws RemoteException {
            return chainCall(Stub.TRANSACTION_getProxyCRLCertChainStatus, certChain);
        }

        @Override
        public void clearCache() throws RemoteException {
            transactRemote(Stub.TRANSACTION_clearCache, newRequestParcel()).recycle();
        }

        private int[] chainCall(int code, ParcelableCertificate[] certChain) throws RemoteException {
            Parcel data = newRequestParcel();
            data.writeTypedArray(certChain, 0);
            Parcel reply = transactRemote(code, data);
            try {
                return reply.createIntArray();
            } finally {
                reply.recycle();
            }
        }
    }
}
