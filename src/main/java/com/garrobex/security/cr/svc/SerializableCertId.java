/*
 * Holds four byte arrays (hash algorithm OID, name hash, key hash, serial) of a certificate ID in
 * a Serializable class, so Java serialization can write them.
 */
package com.garrobex.security.cr.svc;

import java.io.Serializable;

/**
 * A serializable version of the CertId.
 */
public class SerializableCertId implements Serializable {
    public static String LOG_TAG = "certmgr:certRevSvc:SerializableCertId";
    
    private byte[] mHashAlgOid;
    private byte[] mNameHash;
    private byte[] mKeyHash;
    private byte[] mSerial;

    /**
     * Keeps the caller's array references rather than copies, so later changes to those arrays
     * show in this object.
     */
    public SerializableCertId(byte[] hashAlgOid, byte[] nameHash, byte[] keyHash, byte[] serial) {
        mHashAlgOid = hashAlgOid;
        mNameHash = nameHash;
        mKeyHash = keyHash;
        mSerial = serial;
    }
}
