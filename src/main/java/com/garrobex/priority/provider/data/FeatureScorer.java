package com.garrobex.priority.provider.data;

import java.util.List;

/**
 * Calculates feature scores for a single sender
 * based on a set of features, the sender statistics
 * and values for other senders.
 */
final class FeatureScorer {
    static void applyScores(final ScoringModel model,
                            final List<WeightedStats> features, final String field) {
        model.applyFactors(computeScores(model, features));
    }

    private static List<ScoredFeature> computeScores(final ScoringModel model,
                                                     final List<WeightedStats> features) {
        List<ScoredFeature> factors = model.buildFactors();
        // Factors and stats are matched by list position. buildFactors must return them in the
        // same order as the WeightedStats list, and that list must be at least as long.
        for (int i = 0; i < factors.size(); i++) {
            ScoredFeature factor = factors.get(i);
            WeightedStats feature = features.get(i);
            factor.updateScore(feature.getDeviation(), feature.getMean());
        }
        return factors;
    }
}
