package com.garrobex.security.tp;

/**
 * Object that is returned by TpStore findBegin() operation.
 */
public interface TpStoredObjectIterator {
    /**
     * Returns the next object matching the findBegin search.
     */
    TpStoredObject next();

    void destroy();
}
