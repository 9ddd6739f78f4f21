package com.garrobex.universalsearch.provider.application;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Keeps the application entries that ApplicationsProvider searches; refresh reads them again
 * (after a locale change their labels differ).
 */
public class AppEntryLoader {
    private final Context context;
    private volatile List<AppEntries.AppEntry> entries;

    public AppEntryLoader(Context context) {
        this.context = context;
        refresh();
    }

    public List<AppEntries.AppEntry> getEntries() {
        return entries;
    }

    public void refresh() {
        entries = Collections.unmodifiableList(AppEntries.load(context));
    }
}
