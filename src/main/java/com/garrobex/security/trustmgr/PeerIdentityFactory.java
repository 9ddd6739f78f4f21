/*
 * Builds a DNS peer identity from the host part of a URL.
 */
package com.garrobex.security.trustmgr;

import java.net.URL;

public class PeerIdentityFactory {
    public static PeerIdentity createDnsIdentity(URL url) {
        return new PeerIdentity(PeerIdentity.Type.DNS, url.getHost());
    }
}
