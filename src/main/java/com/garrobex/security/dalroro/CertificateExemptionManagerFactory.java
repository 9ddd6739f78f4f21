package com.garrobex.security.dalroro;

import android.content.Context;

import com.garrobex.security.dalroro.svc.CertificateExemptionManagerService;

/**
 * Creates and returns a new instance of a certificate exemption manager service provider.
 *
 */
public class CertificateExemptionManagerFactory {

    /**
     * Creates and returns a reference to an {@link CertificateExemptionManager} implementation.
     *
     * @param context the application context from which the service provider is retrieved.
     * @return the {@code CertificateExemptionManager} instance.
     */
    public static CertificateExemptionManager getService(Context context) {
        // Every call builds a new service instance. A caller that needs one shared connection must
        // keep the returned reference.
        return new CertificateExemptionManagerService(context);
    }
}
