/*
 * Reacts to boot and package broadcasts, including the rebroadcast action names, for subclasses
 * that pass intents to handlePackageBroadcast. Boot and own-package-replaced run a cross-profile
 * check. Boot and the added, fully removed, replaced and changed actions run a dependent-package
 * check. Added and replaced also start ClientCompatibilityService when the affected package is in
 * preinstalledPackages, so one intent can trigger several of these steps.
 */
package pim.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import app.common.NotificationHelper;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.service.ClientCompatibilityService;
import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PimPackageReceiver extends BroadcastReceiver {

    /**
     * Packages whose installation or update triggers a client compatibility check.
     */
    private static final List<String> preinstalledPackages;

    static {
        List<String> packages = new ArrayList<>();
        packages.add("com.garrobex.hub");
        packages.add("com.garrobex.calendar");
        packages.add("com.garrobex.contacts");
        packages.add("com.garrobex.notes");
        packages.add("com.garrobex.tasks");
        packages.add("com.garrobex.passwordkeeper");
        packages.add("com.garrobex.blackberrylauncher");
        packages.add("com.garrobex.universalsearch");
        packages.add("com.garrobex.keyboard");
        packages.add("com.garrobex.privacyfilter");
        preinstalledPackages = Collections.unmodifiableList(packages);
    }

    private void notifyClientCompatibility(Context context, String packageName) {
        // Starts the compatibility service through the helper's foreground-start wrapper, with the
        // package name as an extra.
        NotificationHelper.startForegroundServiceSafely(context, new Intent(context, ClientCompatibilityService.class)
                .putExtra("com.garrobex.intent.EXTRA_PACKAGE_NAME", packageName));
    }

    private void handlePackageData(Context context, Intent intent) {
        // Intents without data, or whose data has no package name, are ignored.
        Uri packageUri = intent.getData();
        if (packageUri == null) {
            return;
        }
        // For a package: URI the scheme-specific part is the package name, e.g.
        // "package:com.garrobex.hub" gives "com.garrobex.hub".
        String scheme = packageUri.getEncodedSchemeSpecificPart();
        if (scheme == null) {
            return;
        }
        // This is an exact string match: only the listed names start the check, and any other
        // added or replaced package is ignored.
        if (preinstalledPackages.contains(scheme)) {
            notifyClientCompatibility(context, scheme);
        }
    }

    protected void handlePackageBroadcast(final Context context, final Intent intent) {
        // Boot matches both this test and the concierge test below, so a boot broadcast runs both
        // checks.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) ||
                TextUtils.equals(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            ProfileManager.isCrossProfileEnabled(context);
        }
        //Concierge checks.
        if (TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PACKAGE_ADDED") ||
                TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PACKAGE_FULLY_REMOVED") ||
                TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PACKAGE_REPLACED") ||
                TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED) ||
                TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PACKAGE_CHANGED")) {
            ConciergeManager.getInstance().checkDependentPackages(context, false);
        }
        // For getting the package changes
        if (TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PACKAGE_ADDED") ||
                TextUtils.equals(intent.getAction(), "com.garrobex.intent.action.PACKAGE_REPLACED")) {
            // Only the added and replaced actions carry a package that is checked here; the fully
            // removed and changed actions stop at the concierge check.
            handlePackageData(context, intent);
        }
    }
}
