/*
 * Stateless profile whose getType returns its own class, matching the OCSP ProfileType entry.
 */
package com.garrobex.security.trustmgr;

import com.garrobex.security.trustmgr.internal.AbstractProfile;

public class OcspProfile extends AbstractProfile {
    @Override
    public Class<? extends Profile> getType() {
        return OcspProfile.class;
    }
}
