/*
 * Background WorkManager job that, when run, sets up the app's theme manager and then starts a
 * content observer service if call log and SMS permissions are present. Theme setup builds a
 * ThemeManager backed by provider-based shared preferences and registers a light theme, a dark
 * theme and one that follows the system. The permission check then decides whether an explicit
 * intent to the observer service is sent through ServiceStarter. Both steps run in one doWork
 * call, and the job reports success whichever of them happened.
 */
package com.garrobex.infrastructure.service;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.garrobex.infrastructure.R;
import com.garrobex.runtimepermissions.PermissionManager;

import common.ServiceStarter;

import settings.prefs.ProviderSharedPreferences;
import theme.ThemeConfig;
import theme.ThemeManager;

public class PermissionsGrantedWorker extends Worker {
    public static final String TAG = "PermissionsGrantedWorker";

    public PermissionsGrantedWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        Log.d(TAG, String.format("[%s] doWork()", getId()));

        // Initialize theming
        Context appContext = getApplicationContext();
        // Theming needs an Application instance; if the context is anything else the whole theme
        // block is skipped, but the permission check below still runs.
        if (appContext instanceof Application) {
            Application application = (Application) appContext;

            ThemeManager themeManager = new ThemeManager.Builder(application)
                    .withPreferences(new ProviderSharedPreferences(application.getContentResolver(), "preferences.theme", "theme", true), "activeFlavour")
                    .build();

            themeManager.registerTheme(application, new ThemeConfig.ThemeConfigBuilder(themeManager.getLightFlavour(), R.style.Theme_BlackBerry_Light)
                    .setNoActionBarStyle(R.style.Theme_BlackBerry_Light_NoActionBar)
                    .build());

            themeManager.registerTheme(application, new ThemeConfig.ThemeConfigBuilder(themeManager.getDarkFlavour(), R.style.Theme_BlackBerry_Dark)
                    .setNoActionBarStyle(R.style.Theme_BlackBerry_Dark_NoActionBar)
                    .build());

            // The system flavour is the only registration given dark variants, so it can switch
            // between the light and dark styles instead of fixing one.
            themeManager.registerTheme(application, new ThemeConfig.ThemeConfigBuilder(application.getResources().getString(R.string.theme_flavour_system), R.style.Theme_BlackBerry_Light)
                    .setNoActionBarStyle(R.style.Theme_BlackBerry_Light_NoActionBar)
                    .setDarkStyle(R.style.Theme_BlackBerry_Dark)
                    .setDarkNoActionBarStyle(R.style.Theme_BlackBerry_Dark_NoActionBar)
                    .build());
        }

        // As in PermissionsGrantedService: with call log and SMS access the content observers start.
        if (PermissionManager.isSystemPermissionGranted(appContext, "android.permission.READ_CALL_LOG")
                && PermissionManager.isSystemPermissionGranted(appContext, "android.permission.WRITE_CALL_LOG")
                && PermissionManager.isSystemPermissionGranted(appContext, "android.permission.READ_SMS")) {
            Intent intentContentObserverService = new Intent();
            // An explicit package and class name target the observer service directly, so no
            // intent resolution by action is involved.
            intentContentObserverService.setClassName("com.garrobex.infrastructure",
                    "com.garrobex.pim.providers.ContentObserverService");
            ServiceStarter.start(appContext, intentContentObserverService);
        }

        // Success is returned even when permissions are missing and no service is started, so
        // WorkManager does not retry the job.
        return Result.success();
    }
}
