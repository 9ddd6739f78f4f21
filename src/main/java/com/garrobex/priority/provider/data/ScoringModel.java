/*
 * Base class for scoring models: subclasses supply a count, build their scored features and apply
 * the results, and hasPositiveScore decides whether those features add up to a positive verdict.
 */
package com.garrobex.priority.provider.data;

import java.util.List;

abstract class ScoringModel {

    boolean hasPositiveScore(List<ScoredFeature> scoredFeatures) {

        boolean hasScore = false;
        float sum = 0f;
        long count = getCount();

        for (ScoredFeature s : scoredFeatures) {
            // Features whose lastUpdated is beyond the model's count are left out entirely.
            if (count < s.lastUpdated) {
                continue;
            } else if (s.highIsGood && s.getScore() > s.floor) {
                return true;
            } else { // the part of the score beyond the floor adds to the weighted sum

                float floor = s.floor;
                float value = s.getScore();
                // The feature's ceiling serves as the weight of its excess.
                float weight = s.ceiling;
                if (Math.abs(value) > floor) {
                    // The score shrinks toward zero by the floor before weighting. Example: floor
                    // 1, score -3, ceiling 2 adds (-3 + 1) * 2 = -4.
                    value = value > 0 ? value - floor : value + floor;
                    sum += value * weight;
                }
            }
        }

        if (sum > 0) {
            hasScore = true;
        }

        return hasScore;
    }

    abstract void applyFactors(List<ScoredFeature> scoredFeatures);

    abstract long getCount();

    abstract List<ScoredFeature> buildFactors();
}
