package com.garrobex.security.sb.pkic;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * In-memory store backed by a HashSet, so a certificate equal to one already added is kept once,
 * and iteration order is undefined.
 */
public class TpX509CertCollection extends TpX509CertStore {

    public TpX509CertCollection() { }

    public TpX509CertCollection(Collection<X509Certificate> certs) {
        addCerts(certs);
    }

    /**
     * Add a single certificate to the store.
     *
     * @param cert Certificate to add to the store.
     */
    public void addCert(X509Certificate cert) {
        if (cert == null) throw new IllegalArgumentException();
        mCertStore.add(cert);
    }

    /**
     * Add certificates to the store.
     *
     * @param certs Collection of certificates to add to the store.
     */
    public void addCerts(Collection<X509Certificate> certs) {
        if (certs == null) throw new IllegalArgumentException();
        mCertStore.addAll(certs);
    }


    @Override
    protected Iterable<X509Certificate> getCertificates() {
        // Returns the live set, so certificates added later are visible to later lookups.
        return mCertStore;
    }


    private final Set<X509Certificate> mCertStore =  new HashSet<X509Certificate>();
}
