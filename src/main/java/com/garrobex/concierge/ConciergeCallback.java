package com.garrobex.concierge;

import app.profile.PermissionCallback;

/**
 * Utility class for tracking callers. The forceRestart flag allows an Activity to force a restart
 * of the app in the case of permissions not being granted.
 */
class ConciergeCallback {

    private PermissionCallback listener;
    /**
     * Honoured only when the dispatched result is not all granted, and only the first flagged
     * callback in a dispatch triggers a launch.
     */
    private boolean forceRestart;

    public ConciergeCallback(PermissionCallback listener, boolean forceRestart) {

        this.listener = listener;
        this.forceRestart = forceRestart;
    }

    public PermissionCallback getListener() {
        return listener;
    }

    public boolean isForceRestart() {

        return forceRestart;
    }
}
