/*
 * Runs as a start-only service: binding returns null, starts return START_STICKY so the system
 * recreates it if killed, and a dump request writes the shared PIMLogger's contents to the
 * supplied writer.
 */
package com.garrobex.common.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class PIMLoggerService extends Service {
    private static final String LOG_TAG = "PIMLS";

    public PIMLoggerService() { }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return Service.START_STICKY;
    }

    @Override
    protected void dump(final FileDescriptor fd, final PrintWriter writer, final String[] args) {
        // Null args, no args, or two or more args all leave truncation on; a single argument of
        // any value turns it off.
        boolean truncate = true;

        // exactly one argument turns truncation off
        if (args != null) {
            if (args.length == 1) {
                truncate = false;
            }
        }

        Log.i(LOG_TAG, "dump called: " + truncate);

        PIMLogger.getInstance().dump(writer, truncate);
    }
}
