package com.garrobex.pimbase.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.garrobex.common.utils.Logger2;

/**
 * Receiver that collects telemetry data from the sources listed in its meta data.
 * Each source is instantiated by class name and its collect method is called.
 *
 * In your manifest add the receiver along with the class names of the sources you wish
 * to collect data from. Example;
 *
 * <receiver android:name="com.garrobex.pimbase.receiver.DailyTelemetryReceiver">
 *   <intent-filter>
 *      <action android:name="com.garrobex.ddt.telemetry.RUN_DAILY" />
 *   </intent-filter>
 *   <meta-data android:name="com.garrobex.pimbase.receiver.dtr_sources" android:value="com.garrobex.provider.Source1;com.garrobex.provider.xyz.Source2"/>
 *
 * </receiver>
 */
public class DailyTelemetryReceiver extends BroadcastReceiver {

    /**
     * Implement this interface and add the dtr_sources meta data to the manifest.
     */
    public static interface DailyTelemetrySource {
        void collect(Context context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger2.debug("telemetry", "DailyTelemetryReceiver - Received intent action %s", action);
        // Any other action is ignored, so an explicit broadcast with a different action does
        // nothing.
        if (!"com.garrobex.ddt.telemetry.RUN_DAILY".equals(action)) {
            return;
        }

        String pim_sources = null;
        try {
            PackageManager pm = context.getPackageManager();
            // The meta data is read from this receiver's own manifest entry. Using getClass keeps
            // the lookup on the registered class, including a subclass.
            ComponentName cn = new ComponentName(context, this.getClass().getName());
            ActivityInfo ai = pm.getReceiverInfo(cn, PackageManager.GET_META_DATA);
            if (ai.metaData != null) {
                pim_sources = ai.metaData.getString("com.garrobex.pimbase.receiver.dtr_sources");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("telemetry", e, "Error getting meta data");
            return;
        }

        // If there is no dtr_sources entry, there is nothing to collect.
        if (pim_sources == null) {
            return;
        }

        // Sources are separated by ';'. For example, "a.Source1;b.Source2" gives two class names,
        // each loaded on its own.
        String[] classes = pim_sources.split(";");
        for (int i = 0; i < classes.length; i++) {
            try {
                // Each source needs a public no-argument constructor. A load or cast failure is
                // logged and the loop moves on to the next source; exceptions from collect itself
                // are not caught here.
                DailyTelemetrySource source = (DailyTelemetrySource)Class.forName(classes[i]).newInstance();
                source.collect(context);
            } catch (ClassNotFoundException e) {
                Logger2.error("telemetry", e, "Class %s not found", classes[i]);
            } catch (InstantiationException e) {
                Logger2.error("telemetry", e, "Error instantiating class %s", classes[i]);
            } catch (IllegalAccessException e) {
                Logger2.error("telemetry", e, "Error accessing class %s", classes[i]);
            } catch (ClassCastException e) {
                Logger2.error("telemetry", e, "Class %s is not a DailyTelemetrySource", classes[i]);
            }
        }
    }
};
