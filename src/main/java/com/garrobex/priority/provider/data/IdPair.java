/*
 * Immutable pair of longs, built from an account id and a second id, that compares and hashes by
 * value so it can serve as a map or set key.
 */
package com.garrobex.priority.provider.data;

import java.util.Locale;

public class IdPair {
    private final long first;
    private final long second;

    IdPair(long accountId, long id) {
        first = accountId;
        second = id;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof IdPair) {
            final IdPair that = (IdPair) o;
            return that.second == this.second &&
                    that.first == this.first;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Each long is truncated to int before mixing with the factor 31, so ids that differ only
        // in their high bits collide.
        int result = (int) this.first;
        result = 31 * result + (int) (this.second);
        return result;
    }

    @Override
    public String toString() {
        // A fixed locale keeps the digits stable; for example IdPair(7, 42) prints "7::42".
        return String.format(Locale.CANADA,"%d::%d", first, second);
    }

    long getSecond() {
        return second;
    }

    long getFirst() {
        return first;
    }
}
