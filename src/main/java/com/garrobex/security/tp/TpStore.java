package com.garrobex.security.tp;

/**
 * Access TP store for keys, certs and CRLs.
 */
public interface TpStore {
    /**
     * Returns the first stored object matching the search.
     */
    TpStoredObject findOne(int findType, int attId, byte[] value);

    /**
     * Starts an iteration over objects matching the search. It takes the same find type, attribute
     * id and value arguments as findOne.
     */
    TpStoredObjectIterator findBegin(int findType, int attId, byte[] value);

    /**
     * Releases this store. Stored objects and iterators each have their own destroy method.
     */
    void destroy();

    // find types
    /**
     * Search method for finding all objects in the store.
     */
    int FIND_ALL = 0;
    /**
     * Search method for list of user certificates by email.
     */
    int FIND_BY_EMAIL_ADDRESS = 2;
    /**
     * Search method for certificate by issuer and serial number.
     */
    int FIND_BY_ISSUER_SERIAL = 3;
    /**
     * Search method for certificate by subject key identifier.
     */
    int FIND_BY_SUBJECT_KEY_ID = 4;
    /**
     * Search method for list of objects by stored attribute.
     */
    int FIND_BY_STORED_ATTRIBUTE = 10;

    // store attribute and find types
    /**
     * Displayed name attribute.
     */
    int STORE_ATTRIBUTE_DISPLAY_NAME  = 1;
    /**
     * Fingerprint attribute.
     */
    int STORE_ATTRIBUTE_FINGERPRINT = 2;
}
