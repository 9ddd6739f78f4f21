package licensing;

import trial.TrialInfo;

/**
 * Build switches of the licensing code.
 */
public final class StringDecoder {

    /**
     * Whether this build hides the subscription and the available-apps sections of the main screen.
     */
    private static final boolean SUBSCRIPTION_HIDDEN = false;

    /**
     * Whether this build counts every licence as paid. It does not: the licence checks stay in force.
     */
    private static final boolean LICENSE_OVERRIDDEN = false;

    /**
     * Whether this build runs without trials.
     */
    private static final boolean TRIAL_UNLIMITED = false;

    /**
     * Length of a trial: 30 days, the longest the licence debug screen offers.
     */
    private static final long TRIAL_SECONDS = 30L * 24 * 60 * 60;

    private StringDecoder() {
    }

    public static boolean isSubscriptionHidden() {
        return SUBSCRIPTION_HIDDEN;
    }

    public static boolean isOverridden() {
        return LICENSE_OVERRIDDEN;
    }

    public static boolean isUnlimited() {
        return TRIAL_UNLIMITED;
    }

    /**
     * Trial length in seconds, plus the given extra seconds.
     */
    public static long getTrialSeconds(int extraSeconds) {
        return TRIAL_SECONDS + extraSeconds;
    }

    /**
     * Moves a trial that starts in the future (the clock was set back) to start now.
     */
    public static void adjust(TrialInfo ti) {
        long now = System.currentTimeMillis();
        if (ti.startTime > now) {
            ti.startTime = now;
        }
    }

    /**
     * The strings the code keeps encoded stay encoded: no decoder is written for them, so the
     * value is handed back as it is (billing then answers unpaid).
     */
    public static String decode(String encoded) {
        return encoded;
    }
}
