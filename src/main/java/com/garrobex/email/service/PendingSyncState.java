/*
 * Holds sync request and completion flags plus a send retry policy; needsSync means requested but
 * unfinished.
 */
package com.garrobex.email.service;

class PendingSyncState {

    boolean syncRequested = false;
    boolean syncDone = false;
    ImapPopEmailService.SendState retryPolicy = ImapPopEmailService.SendState.FAILED_RETRY;

    boolean needsSync() {
        return syncRequested && !syncDone;
    }

}
