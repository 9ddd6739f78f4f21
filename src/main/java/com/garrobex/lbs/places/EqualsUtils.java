package com.garrobex.lbs.places;

/**
 * Null-safe equality for the places value classes.
 */
final class EqualsUtils {

    private EqualsUtils() {
    }

    static boolean areEqual(Object first, Object second) {
        return (first == null) ? (second == null) : first.equals(second);
    }
}
