/*
 * Sticky foreground service that tracks the license state of the tasks and notes packages through
 * ConciergeManager. onCreate registers the service as a StateListener and onDestroy removes it.
 * Each start queries every monitored package; a change callback queries only the package it names.
 * Each state other than INIT is saved if the package stores states, and is broadcast under the
 * internal permission if the package supplies a change action.
 */
package com.garrobex.pimbase.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.common.Logger2;
import app.common.NotificationHelper;

import app.profile.LicenseState;
import app.profile.StateListener;

import com.garrobex.concierge.ConciergeManager;

import license.ConciergeLicenses;
import license.LicensedPackage;

import java.util.ArrayList;
import java.util.List;

public class LicenseStateMonitorService extends Service implements StateListener {

    /**
     * Filled once in the static block below and shared by all instances; its order is the order in
     * which onStartCommand queries.
     */
    private final static List<LicensedPackage> monitoredStates = new ArrayList<>();

    static {
        monitoredStates.add(ConciergeLicenses.TASKS);
        monitoredStates.add(ConciergeLicenses.NOTES);
    }

    /**
     * Dispatch the state to those who care.
     *
     * @param context:         the service's base context.
     * @param monitoredStates: state to dispatch.
     */
    private void dispatchState(final Context context, final LicensedPackage monitoredStates,
                               final LicenseState state) {
        // An INIT state is neither saved nor broadcast.
        if (state != LicenseState.INIT) {
            // The parameter shadows the static list; a package may implement both interfaces, one,
            // or neither.
            if (monitoredStates instanceof LicensedPackage.LicenseStateStore) {
                ((LicensedPackage.LicenseStateStore) monitoredStates).saveLastState(context, state);
            }
            if (monitoredStates instanceof LicensedPackage.StateChangeSource) {
                final String action =
                        ((LicensedPackage.StateChangeSource) monitoredStates).getStateChangedAction();

                final Intent stateChangeIntent = new Intent(action);
                Logger2.debug("LMonitor", "Sending broadcast: %s", action);
                // Only receivers holding this permission get the broadcast.
                context.sendBroadcast(stateChangeIntent, "com.garrobex.pim.permission.INTERNAL");
            }
        }
    }

    /**
     * retrieve the license state from the concierge and notify other apps.
     *
     * @param c: The monitored state  - which has the packagename of the entity
     *           whose state is required.
     */
    private void queryState(final LicensedPackage c) {
        final Context appContext = this.getBaseContext();
        final String sourcePackageName = c.packageName;
        final LicenseState state =
                ConciergeManager.getInstance()
                        .getLicenseState(appContext, sourcePackageName);

        Logger2.debug("LMonitor", "State of %s: %d", sourcePackageName,
                state.ordinal());
        this.dispatchState(appContext, c, state);
    }

    @Override public void onStateChanged(final String sourcePackageName) {
        for (final LicensedPackage c : monitoredStates) {
            // Only the first matching package is queried; unknown package names are ignored.
            if (c.packageName.equals(sourcePackageName)) {
                this.queryState(c);
                break;
            }
        }
    }

    @Override public void onCreate() {
        super.onCreate();
        // The notification is started here and again in onStartCommand.
        NotificationHelper.startForegroundNotification(this);
        Logger2.info("LMonitor", "Adding listener");
        ConciergeManager.getInstance().addListener(this);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        Logger2.info("LMonitor", "Removing listener");
        ConciergeManager.getInstance().removeListener(this);
    }

    @Override public IBinder onBind(Intent intent) {
        // Null means the service cannot be bound; it only runs when started.
        return null;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.startForegroundNotification(this);
        super.onStartCommand(intent, flags, startId);
        for (final LicensedPackage c : monitoredStates) {
            this.queryState(c);
        }
        // After the process is killed, the system restarts the service with a null intent, which
        // this method does not read.
        return Service.START_STICKY;
    }

}
