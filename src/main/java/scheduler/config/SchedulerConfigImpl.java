/*
 * Immutable value holder for a clock and a map from scheduler keys to values, rejecting null for
 * either field at construction and comparing, hashing and printing by both fields.
 */
package scheduler.config;

import clock.Clock;
import java.util.Map;
import key.SchedulerKey;

final class SchedulerConfigImpl extends SchedulerConfig {

    private final Clock clock;
    private final Map<SchedulerKey, SchedulerValue> values;

    SchedulerConfigImpl(
            Clock clock,
            Map<SchedulerKey, SchedulerValue> values) {
        if (clock == null) {
            throw new NullPointerException("Null clock");
        }
        this.clock = clock;
        if (values == null) {
            throw new NullPointerException("Null values");
        }
        this.values = values;
    }

    @Override
    Clock getClock() {
        return clock;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Compares against any SchedulerConfig through its getters, not only this class, so two
        // implementations holding equal clock and values are equal.
        if (o instanceof SchedulerConfig) {
            SchedulerConfig that = (SchedulerConfig) o;
            return (this.clock.equals(that.getClock()))
                    && (this.values.equals(that.getValues()));
        }
        return false;
    }

    @Override
    Map<SchedulerKey, SchedulerValue> getValues() {
        return values;
    }

    @Override
    public int hashCode() {
        // Mixes both field hashes with the multiplier 1000003: h = ((1 * 1000003) ^
        // clock.hashCode()) * 1000003 ^ values.hashCode(), with int overflow simply wrapping.
        int h = 1;
        h *= 1000003;
        h ^= clock.hashCode();
        h *= 1000003;
        h ^= values.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "SchedulerConfig{"
                + "clock=" + clock + ", "
                + "values=" + values
                + "}";
    }

}
