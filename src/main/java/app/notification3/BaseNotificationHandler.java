/*
 * Base for notification parsers that need a PackageManager before use. The NotificationParser
 * entry points isIgnored and parseBundle check that the manager is set and then hand off to the
 * subclass's checkIgnore and parseNotification. setPackageManager therefore has to be called
 * before either one, while setup is left entirely to subclasses.
 */
package app.notification3;

import android.app.Notification;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

public abstract class BaseNotificationHandler implements
        NotificationParser {
    protected PackageManager packageManager;

    public abstract void setup();

    protected abstract boolean checkIgnore(StatusBarNotification sbn,
                                           boolean fromHistory);

    protected abstract Bundle parseNotification(StatusBarNotification sbn,
                                                Notification n, Bundle info);

    /**
     * Fails fast with IllegalStateException instead of letting a subclass reach a null manager
     * later.
     */
    private void checkPackageManager() {
        if (packageManager == null) {
            throw new IllegalStateException("PackageManager not set!");
        }
    }

    @Override
    public boolean isIgnored(StatusBarNotification sbn, boolean fromHistory) {
        checkPackageManager();

        return checkIgnore(sbn, fromHistory);
    }

    @Override
    public Bundle parseBundle(StatusBarNotification sbn, Notification n,
                              Bundle info) {
        checkPackageManager();

        return parseNotification(sbn, n, info);
    }

    /**
     * Returns null when the manager reports the package name as not found, so callers must check
     * the result.
     */
    protected Resources getResourcesForPackage(String pkg) {
        Resources r;

        try {
            r = packageManager.getResourcesForApplication(pkg);
        } catch (PackageManager.NameNotFoundException e) {
            r = null;
        }

        return r;
    }

    public void setPackageManager(PackageManager packageManager) {
        this.packageManager = packageManager;
    }
}
