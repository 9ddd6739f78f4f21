package com.garrobex.security.trustmgr;

/**
 * Defines a property value type for type/value properties.
 *
 * @param <V> property value type.
 */
public interface Property<V> {
    /**
     * Returns the property value identifier.
     *
     * @return property value identifier.
     */
    String getName();

    /**
     * Returns the property value type.
     *
     * @return property value type.
     */
    Class<V> getValueType();
}
