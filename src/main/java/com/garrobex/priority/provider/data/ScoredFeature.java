package com.garrobex.priority.provider.data;

/**
 * Provides a single data point (sender statistic)
 * used for deriving a priority score.
 */
class ScoredFeature {
    private final int direction;
    final float floor;
    final float ceiling;
    final float reference;
    final boolean highIsGood;
    final String label;
    private float score;
    final long lastUpdated;

    ScoredFeature(int direction, float floor, float ceiling,
                  float reference, String label, boolean highIsGood, long lastUpdated) {
        this.direction = direction;
        this.floor = floor;
        this.ceiling = ceiling;
        this.reference = reference;
        this.highIsGood = highIsGood;
        this.label = label;
        score = 0f;
        this.lastUpdated = lastUpdated;
    }

    /**
     * Adjusts feature score for sender's average value(mean) and
     * deviation from other senders' values.
     *
     * @param stdDev standard deviation
     * @param mean   average value
     */
    void updateScore(float stdDev, float mean) {
        // A zero deviation would give Infinity or NaN in float division, so the score is 0
        // instead.
        if (stdDev == 0) {
            score = 0f;
        } else {
            // This is a z-score of reference against the mean, with its sign set by direction. For
            // example, reference 10, mean 6, stdDev 2 and direction -1 give -2.
            score = (reference - mean) * direction / stdDev;
        }
    }

    float getScore() {
        return score;
    }
}
