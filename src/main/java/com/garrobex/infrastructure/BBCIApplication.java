/*
 * Application class that, on each process start, may disable the infrastructure UI activity and
 * announces whether all runtime permissions are granted. onCreate disables
 * InfrastructureUiActivity when DeviceIds.isBlackBerryDevice() returns true. It sends the
 * permission broadcasts from every process except the :hybridagent one.
 */
package com.garrobex.infrastructure;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.work.Configuration;

import common.AppLogger;

import app.device2.DeviceIds;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.infrastructure.receiver.PermissionsGrantedReceiver;
import com.garrobex.infrastructure.ui.InfrastructureUiActivity;

public class BBCIApplication extends Application implements Configuration.Provider {
    private void sendPermissionBroadcasts() {
        // Uses the cached permission check. When anything is missing, the INSUFFICIENT_PERMISSIONS
        // intent is sent once to each matching receiver with its component set, so every send is
        // explicit.
        if (!ConciergeManager.getInstance().checkPermissionsCached(this).getAllGranted()) {
            Intent intent = new Intent("com.garrobex.infrastructure.INSUFFICIENT_PERMISSIONS");
            for (ResolveInfo resolveInfo : getPackageManager().queryBroadcastReceivers(intent, 0)) {
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                intent.setComponent(new ComponentName(activityInfo.packageName, activityInfo.name));
                sendBroadcast(intent);
            }
        } else {
            Intent intent2 = new Intent("com.garrobex.runtimepermissions.RUNTIME_PERMISSIONS_GRANTED");
            // The granted case targets only this app's PermissionsGrantedReceiver, and the package
            // name travels in the data URI.
            intent2.setData(Uri.parse("package://" + getPackageName()));
            intent2.setClass(this, PermissionsGrantedReceiver.class);
            sendBroadcast(intent2);
        }
    }

    private void disableUiActivity() {
        // 2 is COMPONENT_ENABLED_STATE_DISABLED and 1 is DONT_KILL_APP, so the activity is
        // disabled without stopping the running process.
        getPackageManager().setComponentEnabledSetting(new ComponentName(this, InfrastructureUiActivity.class), 2, 1);
    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppLogger.debug("BBCI", "BBCIApplication.onCreate()");
        if (DeviceIds.isBlackBerryDevice()) {
            disableUiActivity();
        }
        if (!"com.garrobex.infrastructure:hybridagent".equals(Application.getProcessName())) {
            sendPermissionBroadcasts();
        }
    }
}
