package trial;

import android.content.Context;

import licensing.LicenseChecker;
import app.profile.LicenseState;
import licensing.StringDecoder;

import java.io.Serializable;

/**
 * Both times are epoch milliseconds, and 0 means not set. equals() compares only these two fields.
 */
public final class TrialInfo implements Serializable {

    public long startTime;
    public long endTime;

    /*
     * Make an empty TrialInfo().
     */
    public TrialInfo() {

        startTime = 0L;
        endTime = 0L;
    }

    /*
     * Builds a TrialInfo for a group, picking the resolver that fits the
     * current setup.
     */
    public static TrialInfo resolve(Context context, TrialTracker tracker, String groupName,
            LicenseState licenseState) {

        TrialResolver tr;

        // Setting up a resolver.
        if (StringDecoder.isUnlimited()) {
            // The checks run in order: unlimited wins over license, and license wins over the
            // tracker.
            tr = new UnlimitedTrialResolver();

        } else if (LicenseChecker.usesLicense(context)) {
            tr = new LicenseTrialResolver(context);

        } else {
            tr = new TrackerTrialResolver(tracker);
        }

        // The result of resolving
        return tr.resolve(groupName, licenseState);
    }

    /**
     * This portrays the day count remaining, counting the current day too.
     */
    public int daysRemaining() {

        long start = System.currentTimeMillis();
        long end = endTime;
        long remaining = end - start;

        // Integer division truncates toward zero before the current day is added. 1.5 days left
        // (129600000 ms) gives 1 + 1 = 2, and half a day past endTime also truncates to 0 and
        // gives 1.
        int retval = (int) (remaining / 86400000L + 1);
        return retval;
    }

    public boolean isActive() {

        // Both bounds are strict, and the clock is read once for each bound. An empty TrialInfo
        // (0, 0) is never active.
        return (System.currentTimeMillis() < endTime
                && System.currentTimeMillis() > startTime) ? true : false;
    }

    @Override
    public boolean equals(Object o) {

        if (!(o instanceof TrialInfo)) {
            return false;
        }

        TrialInfo ti = (TrialInfo) o;
        return startTime == ti.startTime && endTime == ti.endTime;
    }

    @Override
    public String toString() {

        return super.toString();
    }

    public TrialInfo(TrialInfo ti) {

        startTime = ti.startTime;
        endTime = ti.endTime;
    }

    /**
     * A trial resolver has one responsibility: It needs to configure a new
     * TrialInfo with correct start and end times, given a groupname and a
     * license state.
     */
    interface TrialResolver {

        public TrialInfo resolve(String groupName, LicenseState licenseState);

    }

    /**
     * Returns an empty TrialInfo.
     */
    static class UnlimitedTrialResolver implements TrialResolver {

        @Override
        public TrialInfo resolve(String groupName, LicenseState licenseState) {

            // Both times are 0, so isActive() is false for this result.
            return new TrialInfo();
        }
    }

    /**
     * Creating the Trial Info from the license checks.
     */
    static class LicenseTrialResolver implements TrialResolver {

        Context context;

        LicenseTrialResolver(Context context) {

            this.context = context;
        }

        @Override
        public TrialInfo resolve(String groupName, LicenseState licenseState) {

            int daysLeft = LicenseChecker.getDaysLeft(context, groupName);
            TrialInfo ti = new TrialInfo();

            ti.endTime = LicenseChecker.getEndTime(daysLeft);
            // The start is derived from the end, so the end must be set first.
            ti.startTime = LicenseChecker.getStartTime(ti.endTime);

            return ti;
        }
    }

    /**
     * Queries the tracker for the trial status.
     */
    static class TrackerTrialResolver implements TrialResolver {

        TrialTracker tracker;

        TrackerTrialResolver(TrialTracker tracker) {

            this.tracker = tracker;
        }

        @Override
        public TrialInfo resolve(String groupName, LicenseState licenseState) {

            // The paid state reaches the store before the query runs.
            tracker.setPaid(licenseState == LicenseState.PAID);
            return tracker.queryTrial(groupName);
        }
    }
}
