package com.garrobex.ddt.telemetry;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.garrobex.ddt.telemetry.event.EventScheduler;
import com.garrobex.ddt.telemetry.event.NativeScheduler;
import com.garrobex.ddt.telemetry.util.JNIUtils;
import com.garrobex.ddt.telemetry.util.TelemetryLog;

import java.io.File;
import java.util.HashMap;

/**
 * Holds the telemetry settings of this program, kept in the telemetry preferences, the folders of
 * the telemetry engine and its event scheduler.
 */
public final class TelemetryManager {
    private static TelemetryManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private String filesDir;
    private String tempDir;
    private String propertiesDir;
    private NativeScheduler eventScheduler;

    private TelemetryManager(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("com.garrobex.ddt.telemetry", Context.MODE_PRIVATE);
        // TelemetryService sets the same folder again when it starts. The engine reads its
        // settings (the upload address, server_url) from telemetry.properties in this folder.
        propertiesDir = new File(context.getNoBackupFilesDir(), "telemetry/properties").getAbsolutePath();
    }

    public static synchronized TelemetryManager getInstance(Context context) {
        if (instance == null) {
            instance = new TelemetryManager(context.getApplicationContext());
        }
        return instance;
    }

    public Context getApplicationContext() {
        return context;
    }

    /**
     * Records whether the user accepted telemetry.
     */
    public void setConsent(boolean consent) {
        prefs.edit().putBoolean("consent", consent).apply();
    }

    public boolean hasConsent() {
        return prefs.getBoolean("consent", false);
    }

    public void setFilesDir(String dir) {
        filesDir = dir;
    }

    public void setTempDir(String dir) {
        tempDir = dir;
    }

    public void setPropertiesDir(String dir) {
        propertiesDir = dir;
    }

    /**
     * The scheduler over the native telemetry engine, started on first use and again after
     * TelemetryService shut it down; null when the engine cannot be loaded.
     */
    public synchronized EventScheduler getEventScheduler() {
        if (eventScheduler == null || eventScheduler.isStopped()) {
            try {
                JNIUtils.setContext(context);
                new File(propertiesDir).mkdirs();
                eventScheduler = new NativeScheduler(context, context.getPackageName(), versionOf(context.getPackageName()), propertiesDir);
            } catch (LinkageError e) {
                TelemetryLog.e("telemetry", "telemetry engine unavailable", e);
            }
        }
        return eventScheduler;
    }

    /**
     * Queues one event of the given application, as TelemetryService does for its clients.
     * Returns 1 when queued, else the scheduler's send state, or -1 without a scheduler.
     */
    public int sendEvent(String appName, HashMap<String, Object> eventData) {
        EventScheduler scheduler = getEventScheduler();
        if (scheduler == null) {
            return -1;
        }
        int state = scheduler.getSendState(context);
        if (state != 1) {
            TelemetryLog.d("telemetry", "Cannot send event, reason: " + state);
            return state;
        }
        Bundle event = new Bundle();
        event.putSerializable("event_data", eventData);
        event.putString("appname", appName);
        event.putString("appversion", versionOf(appName));
        synchronized (scheduler) {
            scheduler.queueEvent(event);
        }
        return 1;
    }

    private String versionOf(String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
