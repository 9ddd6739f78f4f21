/*
 * Computes a weighted mean and standard deviation of samples once, at construction. Zero-weight
 * samples are excluded, and with fewer than two weighted samples both results stay 0.
 */
package com.garrobex.priority.provider.data;

class WeightedStats {
    private float mean = 0f;
    private float deviation = 0f;

    /**
     * samples and weights must be indexed in parallel; weights needs at least samples.length
     * entries.
     */
    WeightedStats(final float[] samples, final float[] weights) {
        final int length = samples.length;

        float sum = 0f;
        float totalWeight = 0f;
        int numZeroWeights = 0;
        for (int i = 0; i < length; i++) {
            if (weights[i] == 0.0)
                numZeroWeights++;
            else {
                sum += samples[i] * weights[i];
                totalWeight += weights[i];
            }
        }

        int divisor = length - numZeroWeights;
        if(divisor <= 1)
            return;

        mean = sum / totalWeight;

        float moment2 = 0f;
        for (int i = 0; i < length; i++) {
            // Zero-weight samples add nothing here because their weight multiplies the squared
            // distance.
            moment2 += weights[i] * Math.pow(samples[i] - mean, 2.0);
        }

        if (moment2 == 0)
            return;

        // Example: samples {1, 3} with weights {1, 1} give mean 2 and moment2 2, and the
        // denominator is (1 * 2) / 2 = 1, so the variance is 2 and the deviation is about 1.414.
        final float variance = moment2 / ((((length - 1) - numZeroWeights) * totalWeight) / divisor);
        deviation = (float) Math.sqrt(variance);
    }

    float getMean() {
        return mean;
    }

    float getDeviation() {
        return deviation;
    }
}
