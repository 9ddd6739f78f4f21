package com.garrobex.security.trustmgr;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Property holder for PropertyMaps.
 * <p>
 * This can be thought of as an in memory data structure holding and obtaining property values.
 * For example, a PropertyMap can be used as a simple bag to query properties values at specific
 * points throughout the lifetime of the bag.
 *
 */
public class PropertyMap {
    /**
     * Keys are compared with Property equals, so a lookup needs the same property instance that
     * was used in add.
     */
    private final Map<? super Property<?>, Object> mValues = new HashMap<>();

    /**
     * Returns the property value.
     *
     * @param property fetch value for this property.
     * @param defaultValue default value to return if this property is not defined or value
     * type does not match the property's expected type.
     */
    @SuppressWarnings("unchecked")
    private <V, P extends Property<V>> V getOpt(P property, V defaultValue) {
        Object value = mValues.get(property);

        if (value == null) {
            return defaultValue;
        }

        Class<V> expectedType = property.getValueType();
        // a value of the wrong type is treated as absent
        if (!expectedType.isInstance(value)) {
            return defaultValue;
        }

        return expectedType.cast(value);
    }

    /**
     * Store a property
     */
    public <V, X extends V, P extends Property<V>> void add(P property, X value) {
        // Adding the same property again replaces its value. A null value is stored but reads back
        // as absent.
        mValues.put(property, value);
    }

    /**
     * Returns true if the property exists.
     *
     * @param property property to check.
     * @return true if the property is defined.
     */
    public boolean contains(Property property) {
        // Also false when the stored value has the wrong type, because getOpt treats that as
        // absent.
        return getOpt(property, null) != null;
    }

    /**
     * Returns a property value for the specified property key..
     * <p>
     * Throws {@code NoSuchElementException} if the property is not defined
     *
     * @param property fetch value for this property.
     * returns the specified property value.
     */
    public <V, P extends Property<V>> V get(P property) {
        V result = getOpt(property, null);

        if (result == null) {
            // Thrown alike for missing, null and wrongly typed values.
            throw new NoSuchElementException();
        }
        return result;
    }
}
