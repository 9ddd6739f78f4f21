/*
 * Lists the sender statistics used for priority scoring, each with its direction, weight, clamp,
 * decay days and the names used to read and report it. Ordinal order matters: FeatureSet stores
 * one stats row per constant at its ordinal.
 */
package com.garrobex.priority.provider.data;

/**
 * Enumeration of features and related metadata
 * used in calculating scores.
 */
enum ScoringFeature {
    /**
     * Arguments in order: preferHigh, direction, weight, clamp, decay days, stats key, z-score
     * name, short name.
     */
    NUM_MESSAGES (false, 1, 1, 0.25f, 0, "num_count", "msg_count_zscore", "nMsg"),
    PERCENT_DELETED (false, -1, 1, 1.0f, 3, "percent_discard", "msg_discard_zscore", "pDel"),
    PERCENT_FLAGGED (true, 1, 0, 1.0f, 0, "percent_flagged", "msg_flagged_count_zscore", "pFlg"),
    PERCENT_HIGH_IMPORTANCE (true, 1, 0, 1.0f, 0, "percent_high_importance", "msg_high_importance_zscore", "pHiI"),
    PERCENT_LOW_IMPORTANCE (false, -1, 1, 0.25f, 0, "percent_low_importance", "msg_low_importance_zscore", "pLoI"),
    PERCENT_READ (false, 1, 1, 0.75f, 3, "percent_read", "msg_read_zscore", "pRd"),
    PERCENT_RECEIVED (false, -1, 1, 0.5f, 3, "percent_received", "msg_received_zscore", "pRc"),
    PERCENT_REPLIED (true, 1, 0.25f, 1.0f, 3, "percent_replied", "msg_replied_zscore", "pRpd"),
    AVERAGE_READ_TIME (true, -1, 0.25f, 1.0f, 3, "avg_readtime", "msg_readtime_zscore", "avgRt");

    int direction;
    private boolean preferHigh;
    float weight;
    float clamp;
    int decayDays;
    String statsKey;
    String shortName;
    String zscoreName;

    /**
     * The parameters named floor and ceiling are stored as weight and clamp.
     */
    ScoringFeature(boolean preferHigh, int direction, float floor, float ceiling,
                   int decayDays, String statsKey, String zscoreName, String shortName) {
        this.preferHigh = preferHigh;
        this.direction = direction;
        // floor becomes the weight returned by getWeight.
        weight = floor;
        this.decayDays = decayDays;
        // ceiling becomes the clamp returned by getClamp.
        clamp = ceiling;
        this.shortName = shortName;
        this.statsKey = statsKey;
        this.zscoreName = zscoreName;
    }

    /**
     * Linear scan comparing stats keys exactly; a null or unknown key finds no match and returns
     * null.
     */
    static ScoringFeature fromStatsKey(String key) {
        for (ScoringFeature feature : ScoringFeature.values()) {
            if (feature.statsKey.equals(key)) {
                return feature;
            }
        }
        return null;
    }

    String getStatsKey() {
        return statsKey;
    }

    String getShortName() {
        return shortName;
    }

    float getWeight() {
        return weight;
    }

    float getClamp() {
        return clamp;
    }

    String getZscoreName() {
        return zscoreName;
    }

    int getDirection() {
        return direction;
    }

    boolean isPreferHigh() {
        return preferHigh;
    }
}
