package social;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;
import android.telecom.TelecomManager;

import app.common.Logger2;
import app.common.PendingIntentFlags;

import java.util.List;

/**
 * Static lookups of installed packages and the PendingIntent that opens the hub on an account.
 */
public final class SocialLaunchHelper {

    private static final String TAG = "BBSocial";

    /**
     * Get the package name of the default dialer application.
     *
     * @param context the application context
     * @return the default dialer application package name
     */
    public static String getDefaultDialerPackage(final Context context) {
        // Stays null when the telecom service is unavailable.
        String packageNameResult = null;
        final TelecomManager telecomManager = (TelecomManager)context.getSystemService(Context.TELECOM_SERVICE);
        if (telecomManager != null) {
            packageNameResult = telecomManager.getDefaultDialerPackage();
        }
        return packageNameResult;
    }

    /**
     * Creates pending Intent that will launch HUB to account.
     *
     * @param context the application context
     * @param accountId the account id
     * @return the hub launch intent
     */
    public static PendingIntent createHubLaunchIntent(final Context context, final long accountId) {
        // Returns null when the hub has no resolvable main activity, and callers must handle that.
        if (!isPackageInstalled(context, "com.garrobex.hub")) {
            return null;
        }
        final Intent intent = new Intent();
        intent.setAction("com.garrobex.intent.action.PIM_LAUNCH_ACCOUNT_VIEW");
        intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.HubPreLaunchActivity"));

        intent.putExtra("launch_from_notification", true);
        intent.putExtra("account_id", accountId);

        // Using the account id as the request code keeps one PendingIntent per account, so
        // FLAG_UPDATE_CURRENT only refreshes extras for the same account. Long.hashCode folds the
        // high half into the low half: 5 gives 5, and 4294967296 gives 1.
        final int requestCode = Long.valueOf(accountId).hashCode();
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntentFlags.withFlag(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Get the application label (name) from the package name.
     *
     * @param context the application context
     * @param packageName the application package name
     * @return the application name
     */
    public static String getAppLabel(final Context context, final String packageName) {
        final String labelDefault = packageName; // Use package name as a default
        final PackageManager packageManager = context.getPackageManager();
        ApplicationInfo targetAppInfo = null;

        final List<ApplicationInfo> appInfoList = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
        for (final ApplicationInfo applicationInfo : appInfoList) {
            // Only an exact package name match counts, so "com.example" does not match
            // "com.example.app".
            if (applicationInfo.packageName.equals(packageName)) {
                try {
                    targetAppInfo = packageManager.getApplicationInfo(applicationInfo.packageName, PackageManager.GET_META_DATA);
                    return (targetAppInfo != null) ? packageManager.getApplicationLabel(targetAppInfo).toString() : labelDefault;
                } catch (PackageManager.NameNotFoundException e) {
                    // A lookup failure is logged and the scan goes on with later packages.
                    Logger2.error(TAG, e, "Package name not found for application %s", labelDefault);
                }
            }
        }
        // The package name is returned when no installed package matches.
        return labelDefault;
    }

    /**
     * Get the list of activities that respond to an Intent.
     *
     * @param context the application context
     * @param intent the Intent
     * @return the first element of the list, if not empty
     */
    private static ResolveInfo resolveActivity(final Context context, final Intent intent) {
        final List<ResolveInfo> resolveInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
        // Null on no match; otherwise the first entry in the order PackageManager returns.
        if (resolveInfoList.size() <= 0) {
            return null;
        }
        return resolveInfoList.get(0);
    }

    /**
     * Get main activity for an application.
     *
     * @param context the application context
     * @param packageName the package name
     * @return the ResolveInfo with main activity information
     */
    private static ResolveInfo resolvePackageMain(final Context context, final String packageName) {
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN);
        // Any activity of the package that handles ACTION_MAIN counts, not just a launcher entry.
        mainIntent.setPackage(packageName);
        return resolveActivity(context, mainIntent);
    }

    /**
     * Get the application version name.
     *
     * @param context the application context
     * @return the version name or null
     */
    public static String getAppVersionName(final Context context) {
        try {
            // The version is read for the package of the context's own class. Null is returned if
            // that package cannot be found.
            final ComponentName componentName = new ComponentName(context, context.getClass());
            final PackageInfo info = context.getPackageManager().getPackageInfo(componentName.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Test whether the package name is the default SMS handler.
     *
     * @param context the application context
     * @param packageName the package name
     * @return true if the packageName is default SMS handler
     */
    public static boolean isDefaultSmsPackage(final Context context, final String packageName) {
        // The comparison ignores case. It is false for a null package name and also when no
        // default SMS app is set.
        return packageName != null && packageName.equalsIgnoreCase(Telephony.Sms.getDefaultSmsPackage(context));
    }

    /**
     * Test whether an application is installed.
     *
     * @param context the application context
     * @param packageName the package name
     * @return true if the application is installed
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        // A package without any MAIN activity reports as not installed.
        return (resolvePackageMain(context, packageName) != null);
    }
}
