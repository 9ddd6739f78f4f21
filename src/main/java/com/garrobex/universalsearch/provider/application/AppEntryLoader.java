package com.garrobex.universalsearch.provider.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the application entries that ApplicationsProvider searches; refresh reads them again
 * (after a locale change their labels differ). They are read again as well whenever an app is
 * installed, removed or changed.
 */
public class AppEntryLoader {
    private final Context context;
    private volatile List<AppEntries.AppEntry> entries;

    public AppEntryLoader(Context context) {
        this.context = context;
        refresh();
        IntentFilter packages = new IntentFilter();
        packages.addAction(Intent.ACTION_PACKAGE_ADDED);
        packages.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packages.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packages.addDataScheme("package");
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent intent) {
                refresh();
            }
        }, packages);
    }

    public List<AppEntries.AppEntry> getEntries() {
        return entries;
    }

    public void refresh() {
        entries = Collections.unmodifiableList(AppEntries.load(context));
    }
}
