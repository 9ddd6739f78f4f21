package com.garrobex.universalsearch.provider.application;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;
import com.garrobex.universalsearch.provider.ProviderUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activities of this profile, as the applications search lists them.
 */
public final class AppEntries {

    private AppEntries() {
    }

    /**
     * One launchable activity: its label, component and the serial number of its profile.
     */
    public static final class AppEntry {
        public final String label;
        public final String packageName;
        public final String className;
        public final long profileId;

        AppEntry(String label, String packageName, String className, long profileId) {
            this.label = label;
            this.packageName = packageName;
            this.className = className;
            this.profileId = profileId;
        }

        /**
         * The activity's icon as PNG bytes; null when the package is gone.
         */
        public byte[] loadIconBytes(Context context) {
            try {
                return ProviderUtils.toBytes(context.getPackageManager()
                        .getActivityIcon(new ComponentName(packageName, className)));
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Reads the launcher activities of the current profile from the package manager.
     */
    static List<AppEntry> load(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ProfileValue profile = ProfileManager.getCurrentProfile(context);
        long profileId = profile == null ? 0 : profile.serialNumber;
        List<AppEntry> entries = new ArrayList<>();
        for (ResolveInfo info : pm.queryIntentActivities(launcher, 0)) {
            CharSequence label = info.loadLabel(pm);
            entries.add(new AppEntry(label == null ? null : label.toString(),
                    info.activityInfo.packageName, info.activityInfo.name, profileId));
        }
        return entries;
    }
}
