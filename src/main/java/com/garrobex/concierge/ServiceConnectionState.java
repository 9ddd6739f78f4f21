/*
 * Keeps one flag saying whether the service connection counts as live, guarded by a single lock. A
 * connected report with a binder links a death recipient, so binder death clears the flag. A
 * connected report without a binder, or one that fails to link, is stored as disconnected.
 */
package com.garrobex.concierge;

import android.os.IBinder;

class ServiceConnectionState {

    private class BinderDeathListener implements IBinder.DeathRecipient {

        @Override
        public void binderDied() {
            synchronized (lock) {
                connected = false;
            }
        }
    }

    private final Object lock = new Object();

    private BinderDeathListener deathRecipient = new BinderDeathListener();
    private IBinder serviceBinder;
    private boolean connected;

    private void unlinkBinder(IBinder binder) {
        if (binder == null) {
            return;
        }
        try {
            binder.unlinkToDeath(deathRecipient, 0);
        } catch (Exception ex) {
        }
    }

    boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    void setConnected(boolean connected) {
        synchronized (lock) {
            this.connected = connected;
        }
    }

    /**
     * The link changes only for a different binder, and the old one is unlinked first; a
     * disconnected report just clears the flag and keeps the current link.
     */
    void updateConnection(boolean connected, IBinder binder) {
        synchronized (lock) {
            if (connected) {
                if (binder != null) {
                    try {
                        if (serviceBinder != binder) {
                            unlinkBinder(serviceBinder);
                            binder.linkToDeath(deathRecipient, 0);
                            serviceBinder = binder;
                        }
                    } catch (Exception ex) {
                        connected = false;
                    }
                } else {
                    connected = false;
                }
            }
            this.connected = connected;
        }
    }
}
