/*
 * Defines two typed property keys, "PKIX.certPath" holding a CertPath and "PKIX.trustAnchor"
 * holding a TrustAnchor, each created once through Properties.create and shared as constants.
 */
package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.Properties;
import com.garrobex.security.trustmgr.Property;

import java.security.cert.CertPath;
import java.security.cert.TrustAnchor;

public class PkixProperties {
    /**
     * Certificate path.
     */
    public static final Property<CertPath> certPath =
            Properties.create("PKIX.certPath", CertPath.class);

    public static final Property<TrustAnchor> trustAnchor =
            Properties.create("PKIX.trustAnchor", TrustAnchor.class);
}
