package com.garrobex.email.service;

/**
 * Names an account's sync window (its sync lookback code) for reports. Codes 1 to 6 are the
 * windows of ews.SyncHelper.getSyncLookBackMillis; any other code means no limit.
 */
public final class SyncWindowFormatter {

    private SyncWindowFormatter() {
    }

    public static String formatSyncWindow(int syncWindow) {
        switch (syncWindow) {
            case 1:
                return "1 day";
            case 2:
                return "3 days";
            case 3:
                return "1 week";
            case 4:
                return "2 weeks";
            case 5:
                return "1 month";
            case 6:
                return "3 months";
            default:
                return "all";
        }
    }
}
