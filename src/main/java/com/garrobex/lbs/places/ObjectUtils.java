package com.garrobex.lbs.places;

/**
 * Null-safe equality used by Location, Provider and SearchRequest.
 */
final class ObjectUtils {

    private ObjectUtils() {
    }

    static boolean equal(Object first, Object second) {
        return EqualsUtils.areEqual(first, second);
    }

    static boolean nullSafeEquals(Object first, Object second) {
        return EqualsUtils.areEqual(first, second);
    }
}
