package com.garrobex.priority.provider.data;

import java.util.List;

/**
 * A source of weighted statistics.
 */
abstract class StatsSource {

    // True when none of the stats has a deviation.
    boolean isFlat() {
        // An empty stats list counts as flat.
        for (WeightedStats stat : getStats()) {
            if (stat.getDeviation() != 0f) {
                return false;
            }
        }
        return true;
    }

    abstract List<WeightedStats> getStats();

}
