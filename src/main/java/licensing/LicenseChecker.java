package licensing;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.licensing.service.LicenseManager;

/**
 * The mock licence settings of the licence debug screen, kept in their own preferences. The
 * licence path takes them only in a build whose licence is overridden (StringDecoder.isOverridden),
 * which this build is not: the licence and trial checks stay in force.
 */
public final class LicenseChecker {

    private static final String PREFS = "licensing.license_checker";
    private static final long DAY_MILLIS = 86400000L;

    private static LicenseManager manager;

    private LicenseChecker() {
    }

    public static synchronized void register(LicenseManager licenseManager) {
        manager = licenseManager;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Asks the registered licence manager to query the licences again after a mock setting changed.
     */
    private static synchronized void refresh() {
        if (manager != null) {
            manager.clearCachesAndRefresh();
        }
    }

    public static boolean isMockLicensesEnabled(Context context) {
        return prefs(context).getBoolean("mock_licenses", false);
    }

    public static void setMockLicensesEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("mock_licenses", enabled).apply();
        refresh();
    }

    public static boolean isMockSubscriptionEnabled(Context context) {
        return prefs(context).getBoolean("mock_subscription", false);
    }

    public static void setMockSubscriptionEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("mock_subscription", enabled).apply();
        refresh();
    }

    public static void setTrialDaysRemaining(Context context, String packageName, int days) {
        prefs(context).edit().putInt("trial_days." + packageName, days).apply();
        refresh();
    }

    /**
     * Whether trials come from the mock settings instead of the trial tracker.
     */
    public static boolean usesLicense(Context context) {
        return StringDecoder.isOverridden() && isMockLicensesEnabled(context);
    }

    public static int getDaysLeft(Context context, String packageName) {
        return prefs(context).getInt("trial_days." + packageName, -1);
    }

    /**
     * End of a trial with the given days left, counting today: 0 or less ends it before now.
     */
    public static long getEndTime(int daysLeft) {
        return System.currentTimeMillis() + daysLeft * DAY_MILLIS - 1;
    }

    public static long getStartTime(long endTime) {
        return endTime - StringDecoder.getTrialSeconds(0) * 1000L;
    }
}
