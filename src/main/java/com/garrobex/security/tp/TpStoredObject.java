package com.garrobex.security.tp;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * Object that is returned by the TP store lookup methods;
 * findOne() or from an iterator.
 */
public interface TpStoredObject {

    PublicKey getPublicKey();
    
    PrivateKey getPrivateKey();

    byte[] getCertificateEncoded();

    byte[] getAttributeById(int attr);

    /**
     * Releases this object once its keys, certificate and attributes are no longer needed.
     */
    void destroy();
}
