/*
 * On each handled intent, builds a theme manager over provider-backed preferences, registers three
 * theme configurations, then starts the content observer service by explicit component name. Theme
 * registration runs every time, before and apart from the permission check, so themes are set up
 * even when the service is not started.
 */
package com.garrobex.infrastructure.service;

import android.app.Application;
import android.content.Intent;

import com.garrobex.infrastructure.R;
import com.garrobex.pimbase.service.PimIntentServiceBase;
import com.garrobex.runtimepermissions.PermissionManager;

import common.ServiceStarter;

import theme.ThemeConfig;
import theme.ThemeManager;

import settings.prefs.ProviderSharedPreferences;

/**
* Registers the light, dark and system themes and starts the content observer
* service once the call log and SMS permissions are held.
*/
public class PermissionsGrantedService extends PimIntentServiceBase {

    public PermissionsGrantedService() {
        super(PermissionsGrantedService.class);
    }

    @Override
    protected void onHandleIntentImpl(final Intent intent) {

        Application application = getApplication();

        // The active flavour is read from the "activeFlavour" key of the "preferences.theme"
        // preferences, which are reached through the application's content resolver.
        ThemeManager themeManager = new ThemeManager.Builder(application)
                .withPreferences(new ProviderSharedPreferences(application.getContentResolver(), "preferences.theme", "theme", true), "activeFlavour")
                .build();

        themeManager.registerTheme(application,
                new ThemeConfig.ThemeConfigBuilder(themeManager.getLightFlavour(), R.style.Theme_BlackBerry_Light)
                        .setNoActionBarStyle(R.style.Theme_BlackBerry_Light_NoActionBar)
                        .build());

        themeManager.registerTheme(application,
                new ThemeConfig.ThemeConfigBuilder(themeManager.getDarkFlavour(), R.style.Theme_BlackBerry_Dark)
                        .setNoActionBarStyle(R.style.Theme_BlackBerry_Dark_NoActionBar)
                        .build());

        // Only the system flavour also sets dark styles, so it carries both light and dark
        // variants; its name comes from a string resource, not from the manager.
        themeManager.registerTheme(application,
                new ThemeConfig.ThemeConfigBuilder(application.getResources().getString(R.string.theme_flavour_system), R.style.Theme_BlackBerry_Light)
                        .setNoActionBarStyle(R.style.Theme_BlackBerry_Light_NoActionBar)
                        .setDarkStyle(R.style.Theme_BlackBerry_Dark)
                        .setDarkNoActionBarStyle(R.style.Theme_BlackBerry_Dark_NoActionBar)
                        .build());

        if (hasCallLogAndSmsPermissions()) {
            Intent intentContentObserverService = new Intent();
            // The target is named by strings, so renaming the observer class or its package
            // without changing these values means the service is no longer found.
            intentContentObserverService.setClassName("com.garrobex.infrastructure",
                    "com.garrobex.pim.providers.ContentObserverService");
            ServiceStarter.start(this, intentContentObserverService);
        }
    }

    private boolean hasCallLogAndSmsPermissions() {
        // All three permissions must be granted; for example, READ_CALL_LOG granted but
        // WRITE_CALL_LOG denied gives false, and the remaining check is skipped.
        return PermissionManager.isSystemPermissionGranted(this, "android.permission.READ_CALL_LOG")
                && PermissionManager.isSystemPermissionGranted(this, "android.permission.WRITE_CALL_LOG")
                && PermissionManager.isSystemPermissionGranted(this, "android.permission.READ_SMS");
    }
}
