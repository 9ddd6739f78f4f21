/*
 * Security provider that registers a single SASL client factory for the GSSAPI mechanism under the
 * SaslClientFactory.GSSAPI key. The registration runs inside doPrivileged, so a security manager
 * checks the provider's own permissions for the put rather than its callers'.
 */
package app.sasl;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.Provider;

public final class GssapiSaslProvider extends Provider {

    private static final long serialVersionUID = 8622598936488630849L;

    public GssapiSaslProvider() {
        super("BlackBerrySASL", 1.0,
                "Acme SASL provider (implements client mechanism for: GSSAPI)");

        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            @Override
            public Void run() {
                put("SaslClientFactory.GSSAPI", "com.garrobex.com.sun.security.sasl.gsskerb.FactoryImpl");
                return null;
            }
        });
    }

}
