package com.garrobex.infrastructure.service;

import android.app.Application;
import android.content.Intent;

import com.garrobex.infrastructure.R;
import com.garrobex.pimbase.service.BaseIntentService;
import com.garrobex.runtimepermissions.RuntimePermissions;

import common.PimServiceLauncher;

import theme.ThemeConfig;
import theme.ThemeManager;

import preference.ResolverPreferenceSource;

/**
* Registers the light, dark and system themes and starts the content observer
* service once the call log and SMS permissions are held.
*/
public class PermissionsGrantedService extends BaseIntentService {

    /**
     * The service class is passed to the base class constructor; no other setup is done here.
     */
    public PermissionsGrantedService() {
        super(PermissionsGrantedService.class);
    }

    @Override
    protected void onHandleIntentImpl(final Intent intent) {

        Application application = getApplication();

        // The active flavour is read from the "activeFlavour" key of a preference source backed by
        // the content resolver. The builder therefore needs the application's resolver, not this
        // service's.
        ThemeManager themeManager = new ThemeManager.ThemeManagerBuilder(application)
                .withPreference(new ResolverPreferenceSource(application.getContentResolver(), "preferences.theme", "theme", true), "activeFlavour")
                .build();

        themeManager.addThemeConfig(application,
                new ThemeConfig.ThemeConfigBuilder(themeManager.getLightFlavourName(), R.style.Theme_BlackBerry_Light)
                        .setNoActionBarTheme(R.style.Theme_BlackBerry_Light_NoActionBar)
                        .build());

        themeManager.addThemeConfig(application,
                new ThemeConfig.ThemeConfigBuilder(themeManager.getDarkFlavourName(), R.style.Theme_BlackBerry_Dark)
                        .setNoActionBarTheme(R.style.Theme_BlackBerry_Dark_NoActionBar)
                        .build());

        // Only the system flavour registers both light and dark styles. Its name comes from a
        // string resource rather than from the manager.
        themeManager.addThemeConfig(application,
                new ThemeConfig.ThemeConfigBuilder(application.getResources().getString(R.string.theme_flavour_system), R.style.Theme_BlackBerry_Light)
                        .setNoActionBarTheme(R.style.Theme_BlackBerry_Light_NoActionBar)
                        .setDarkTheme(R.style.Theme_BlackBerry_Dark)
                        .setDarkNoActionBarTheme(R.style.Theme_BlackBerry_Dark_NoActionBar)
                        .build());

        // Themes are registered on every run. The observer service starts only when all three
        // permissions are held.
        if (hasCallLogAndSmsPermissions()) {
            Intent intentContentObserverService = new Intent();
            // The target is named by package and class strings. Renaming that service class means
            // updating these strings too.
            intentContentObserverService.setClassName("com.garrobex.infrastructure",
                    "com.garrobex.pim.providers.ContentObserverService");
            PimServiceLauncher.startService(this, intentContentObserverService);
        }
    }

    /**
     * The checks stop at the first permission that is not held.
     */
    private boolean hasCallLogAndSmsPermissions() {
        return RuntimePermissions.hasPermission(this, "android.permission.READ_CALL_LOG")
                && RuntimePermissions.hasPermission(this, "android.permission.WRITE_CALL_LOG")
                && RuntimePermissions.hasPermission(this, "android.permission.READ_SMS");
    }
}
