/*
 * Turns a list of sender records into per-feature statistics. buildFeatureMatrix reads one float
 * row per ScoringFeature, in ordinal order, taking each sender's value under that feature's stats
 * key. It then appends one final row of recency weights. The constructor pairs every feature row
 * with that shared recency row in a WeightedStats, and getStats returns the list indexed by
 * feature ordinal.
 */
package com.garrobex.priority.provider.data;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Provides stats information for a list of sender records.
 */
class FeatureSet extends StatsSource {
    private List<WeightedStats> features;

    FeatureSet(List<EmailSenderScoringValue> senders) {
        features = new ArrayList<>();
        List<float[]> metrics = buildFeatureMatrix(senders);
        for (ScoringFeature feature : ScoringFeature.values()) {
            // The last matrix row is the recency row, so every feature's stats are weighted by the
            // same per-sender recency values.
            WeightedStats stats = new WeightedStats(
                    metrics.get(feature.ordinal()),
                    metrics.get(metrics.size() - 1));
            // Values are visited in ordinal order, so each ordinal equals the current list size
            // and the add appends.
            features.add(feature.ordinal(), stats);
        }
    }

    private List<float[]> buildFeatureMatrix(List<EmailSenderScoringValue> senders) {
        final int numSenders = senders.size();
        List<float[]> allStats = new ArrayList<>();
        for (ScoringFeature feature : ScoringFeature.values()) {
            float[] stats = new float[numSenders];
            String statsKey = feature.getStatsKey();
            ValueType type = FeatureTypes.typeOf(statsKey);
            int index = 0;
            for (EmailSenderScoringValue sender : senders) {
                // Keys typed as anything other than LONG or FLOAT leave the array's default 0 for
                // that sender.
                if (type == ValueType.LONG) {
                    stats[index] = sender.getLong(statsKey);
                } else if (type == ValueType.FLOAT) {
                    stats[index] = sender.getFloat(statsKey);
                }
                index++;
            }
            allStats.add(feature.ordinal(), stats);
        }

        // Row added after all feature rows, at index ScoringFeature.values().length.
        float[] recency = new float[numSenders];
        int index = 0;
        for (EmailSenderScoringValue sender : senders) {
            recency[index++] = recencyWeight(sender.getLong("last_msg_timestamp"));
        }
        allStats.add(recency);

        return allStats;
    }

    private static float recencyWeight(long timestamp) {
        float result = 0f;
        if (timestamp > 0) {
            long delta = System.currentTimeMillis() - timestamp;
            long days = delta / TimeUnit.DAYS.toMillis(1);
            // Weight decays by 0.85 per whole day; a message two days old gives 0.85 squared,
            // about 0.72, and one from today gives 1. A timestamp of zero or less gives 0.
            result = (float) Math.pow(0.85, (int) Math.floor(days));
        }
        return result;
    }

    @Override
    List<WeightedStats> getStats() {
        return features;
    }
}
