/*
 * Checks installed client apps against a minimum versionName, and either posts an ongoing upgrade
 * notification or cancels it. onHandleIntentImpl reads an optional package extra. An empty one
 * checks every package in minVersions, a listed one checks just that package, and an unlisted one
 * does nothing. checkPackageCompatibility notifies for lower, non-placeholder versions and cancels
 * otherwise. packageName.hashCode() serves as both notification id and PendingIntent request code,
 * so each package has at most one notification, which later checks replace or cancel.
 */
package com.garrobex.concierge.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.garrobex.pimbase.service.PimIntentServiceBase;

import common.AppLogger;
import app.common.IntentFactory;
import common.PendingIntentFlags;
import app.common.VersionComparator;
import app.resources.ids.DrawableResourceIds;
import app.resources.ids.StringRes;

import java.util.HashMap;

public class ClientCompatibilityService extends PimIntentServiceBase {
    /**
     * Maps package name to minimum versionName; its key set also limits which packages are ever
     * checked.
     */
    private static final HashMap<String, String> minVersions;
    static {
        minVersions = new HashMap<>();
        final String min_allowed_version = "2.2212.1.3999";
        minVersions.put("com.garrobex.hub", min_allowed_version);
        minVersions.put("com.garrobex.calendar", min_allowed_version);
        minVersions.put("com.garrobex.contacts", min_allowed_version);
        minVersions.put("com.garrobex.notes", min_allowed_version);
        minVersions.put("com.garrobex.tasks", min_allowed_version);
    }

    public ClientCompatibilityService() {
        super(ClientCompatibilityService.class);
    }

    private void cancelNotification(NotificationManager notificationManager, String packageName) {
        // Uses the same hashCode id as notify in showUpgradeNotification, so this removes that
        // package's notification.
        notificationManager.cancel(packageName.hashCode());
    }

    private void checkPackageCompatibility(PackageManager packageManager, NotificationManager notificationManager, VersionComparator versionComparator, String packageName) {
        try {
            AppLogger.info("ConciergeService", "ClientCompatiblityService: Checking minimum compatibility for installed package %s",
                    packageName);

            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            if (info != null) {
                String curVersion = info.versionName;
                // && short-circuits, so the placeholder test runs only for a version ranked below
                // the minimum; a lower version whose first three numeric parts sum to zero takes
                // the cancel branch instead.
                if ((versionComparator.compare(curVersion, minVersions.get(packageName)) < 0) && !(isPlaceholderVersion(curVersion))) {
                    AppLogger.info("ConciergeService", "ClientCompatibilityService: Installed package %s is %s prompting for upgrade",
                            packageName, "incompatible");

                    CharSequence appName = packageManager.getApplicationLabel(info.applicationInfo);
                    showUpgradeNotification(notificationManager, packageManager, packageName, appName);
                } else {
                    AppLogger.info("ConciergeService", "ClientCompatibilityService: Installed package %s is %s prompting for upgrade",
                            packageName, "compatible not");

                    cancelNotification(notificationManager, packageName);
                }
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // A listed package that is not installed is only logged; no cancel runs for it here.
            AppLogger.warn("ConciergeService", "ClientCompatibilityService: package %s not installed!", packageName);
        }
    }

    /**
     * Only a BitmapDrawable yields a Bitmap; any other drawable type returns null, which is then
     * passed as the large icon.
     */
    private static Bitmap loadAppIcon(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        Drawable draw = pm.getApplicationIcon(packageName);
        if (draw instanceof BitmapDrawable) {
            return ((BitmapDrawable) draw).getBitmap();
        }

        return null;
    }

    private boolean isPlaceholderVersion(String version) {
        String[] versionStrings = version.split("[ \\.\\[\\]-]");
        int sum = Integer.parseInt(versionStrings[0])
                + Integer.parseInt(versionStrings[1])
                + Integer.parseInt(versionStrings[2]);
        return (sum == 0);
    }

    private void showUpgradeNotification(NotificationManager notificationManager, PackageManager packageManager, String packageName, CharSequence appName)
            throws PackageManager.NameNotFoundException {
        String title = getString(StringRes.notificationTitleResId);
        String contentText = getString(StringRes.notificationTextFormatResId, appName);
        String expandedText = getString(StringRes.notificationBigTextFormatResId, appName);
        String actionLabel = getString(StringRes.actionLabelResId);
        String channelName = getString(StringRes.channelIdResId);

        // The request code is the package hash, so each package gets its own PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(this, packageName.hashCode(),
                IntentFactory.forPackage(packageName),
                PendingIntentFlags.resolve(PendingIntent.FLAG_IMMUTABLE));

        // we have to create a notification channel before creating a notification
        ConciergeService.createNotificationChannel(this, notificationManager, channelName);

        // Throws NameNotFoundException if the package is gone; checkPackageCompatibility catches
        // it and only logs.
        Bitmap bitmap = loadAppIcon(packageManager, packageName);

        // Ongoing, not auto-cancelled, and alert-once, so re-posting under the same id updates the
        // notification silently, and it stays until cancelNotification runs. Tapping the body or
        // the single action fires the same intent.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelName)
                        .setSmallIcon(DrawableResourceIds.notificationIconResId)
                        .setLargeIcon(bitmap)
                        .setContentTitle(title)
                        .setContentText(contentText)
                        .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(expandedText))
                        .setTicker(contentText)
                        .setAutoCancel(false)
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .addAction(new NotificationCompat.Action(
                                0, actionLabel,
                                contentIntent))
                        .setContentIntent(contentIntent);

        notificationManager.notify(packageName.hashCode(), notificationBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Logging is set up before any intent is handled, since each check logs through AppLogger.
        AppLogger.init(getBaseContext());
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        VersionComparator versionComparator;
        NotificationManager notificationManager;
        // Stays empty when there are no extras or the extra is missing, which selects checking
        // every known package.
        String packageName = "";
        Bundle bundle = intent.getExtras();

        if (null != bundle) {
            packageName = intent.getExtras().getString("com.garrobex.intent.EXTRA_PACKAGE_NAME", "");
        }

        PackageManager packageManager = getPackageManager();
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // If either system service is unavailable, nothing is checked.
        if ((null != packageManager) && (null != notificationManager)) {
            versionComparator = new VersionComparator();

            if (!packageName.isEmpty()) {
                if (!minVersions.containsKey(packageName)) {
                    return;
                }
                checkPackageCompatibility(packageManager, notificationManager, versionComparator, packageName);
            } else {
                // Iterations are independent; a package that is not installed only logs and the
                // loop moves on.
                for (final String element : minVersions.keySet()) {
                    packageName = element;
                    checkPackageCompatibility(packageManager, notificationManager, versionComparator, packageName);
                }
            }
        }
    }
}
