/*
 * Content provider with no data operations: queries, types and inserts return null, and deletes
 * and updates return 0. It serves as a startup hook, since a provider's onCreate runs when the app
 * process starts. onCreate starts maintenance and attaches an IdleMonitor, which shutdown
 * detaches.
 */
package com.garrobex.pimbase.service;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import app.common.Logger2;

import com.garrobex.pimbase.idle.IdleMonitor;

/**
 * Starts the maintenance service and attaches the idle monitor when the provider is created.
 */
public class PIMStartupProvider extends ContentProvider {
    /**
     * Kept so that shutdown can hand the same monitor back to detach.
     */
    private IdleMonitor idleMonitor;

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        Logger2.info(Logger2.TAG, "PIMStartupProvider - start the CPMaintenanceService");
        CPMaintenanceReceiver.startMaintenanceForProvider(this);

        idleMonitor = IdleMonitor.attach(getContext());

        return true;
    }

    @Override
    public void shutdown() {
        super.shutdown();

        // Null if onCreate never ran or attach returned null.
        if (idleMonitor != null)
            IdleMonitor.detach(getContext(), idleMonitor);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        return 0;
    }
}
