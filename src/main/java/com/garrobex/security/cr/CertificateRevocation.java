package com.garrobex.security.cr;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.garrobex.security.cr.svc.CertificateRevocationService;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Client of CertificateRevocationService. bindService starts the binding; the status calls may
 * be made once the connection has reported onCRServiceConnected. Chains are given issuer first.
 */
public class CertificateRevocation {
    private final Context mContext;
    private CrServiceConnection mConn;

    public CertificateRevocation(Context context) {
        mContext = context;
    }

    public boolean bindService(CrServiceConnection conn) {
        mConn = conn;
        Intent intent = new Intent(mContext, CertificateRevocationService.class);
        return mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(CrServiceConnection conn) {
        mContext.unbindService(conn);
        if (mConn == conn) {
            mConn = null;
        }
    }

    public int[] getOcspStatus(X509Certificate[] certChain) throws CertificateEncodingException, RemoteException {
        return service().getOCSPCertChainStatus(toParcelable(certChain));
    }

    public int[] getProxyCRLStatus(X509Certificate[] certChain) throws CertificateEncodingException, RemoteException {
        return service().getProxyCRLCertChainStatus(toParcelable(certChain));
    }

    public void clearCache() throws RemoteException {
        service().clearCache();
    }

    private ICRAidlInterface service() throws RemoteException {
        ICRAidlInterface service = mConn != null ? mConn.getService() : null;
        if (service == null) {
            throw new RemoteException("CertificateRevocationService is not connected");
        }
        return service;
    }

    private static ParcelableCertificate[] toParcelable(X509Certificate[] certChain) throws CertificateEncodingException {
        ParcelableCertificate[] out = new ParcelableCertificate[certChain.length];
        for (int i = 0; i < certChain.length; i++) {
            out[i] = new ParcelableCertificate(certChain[i].getEncoded());
        }
        return out;
    }
}
