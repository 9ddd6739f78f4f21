/*
 * Collects diagnostic counts of recent call-log entries whenever the observed content changes, and
 * prints them on request. onChange queries calls dated within the last 30 days and tallies them
 * per phone-account id in a SimCountMap. It then publishes the total and the map together under
 * the object's lock. dumpDiagnostics reads both under the same lock, so it prints a count and map
 * from the same gathering. dispatchCallLogChange starts a gathering without a provider change.
 */
package com.garrobex.pim.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;

import app.common.AppLogger;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

public class CallLogObserver extends ContentObserver {

    private static final String[] projection = {CallLog.Calls._ID, CallLog.Calls.NUMBER,
            CallLog.Calls.PHONE_ACCOUNT_ID, CallLog.Calls.PHONE_ACCOUNT_COMPONENT_NAME,
            CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION,
            CallLog.Calls.FEATURES, CallLog.Calls.NUMBER_PRESENTATION, "new"};

    private int simCount;   // Protected by 'this'
    private SimCountMap simCounts;  // Protected by 'this'

    private Context context;

    CallLogObserver(Handler h, Context context) {
        super(h);

        this.context = context;
    }

    private void gatherDiagnostics() {
        // try-with-resources accepts a null cursor, such as the one returned when permission is
        // missing. The loop is then skipped, and an empty map with a count of 0 is published.
        try (Cursor c = queryRecentCalls(context)) {
            SimCountMap localMap = new SimCountMap();
            int localCount = 0;
            while (c != null && c.moveToNext()) {
                String simId = c.getString(c.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID));
                localMap.increment(simId);
                localCount++;
            }
            // The map is built locally and swapped in whole, so a concurrent dump never sees a
            // half-filled map or a count from a different pass.
            synchronized (this) {
                simCount = localCount;
                simCounts = localMap;
            }
        } catch (Exception e) {
            AppLogger.logException("CallLogContentObserver", e, "Exception gathering diagnostics.");
        }
    }

    private Cursor queryRecentCalls(Context context) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            // The 1000L literal keeps the product in long arithmetic. Thirty days is 2,592,000,000
            // ms, which would overflow an int.
            long aMonth = 1000L * 60 * 60 * 24 * 30;
            long timestamp = System.currentTimeMillis() - aMonth;
            final String[] selectionArgs = new String[]{"" + timestamp};
            // Selects only rows newer than the cutoff, with the newest _ID first. The cursor can
            // be null when the provider returns none or when a SecurityException is caught below.
            cursor = cr.query(CallLog.Calls.CONTENT_URI, projection, "(date > ?)", selectionArgs, CallLog.Calls._ID + " DESC ");
        } catch (SecurityException e) {
            AppLogger.warn("CallLogContentObserver", "Missing READ_CALL_LOG permission in getDiagnosticTestCursor.");
        }
        return cursor;
    }

    void dispatchCallLogChange() {
        // Routes through ContentObserver.dispatchChange, which calls onChange either directly or
        // on the handler passed to the constructor.
        this.dispatchChange(true, null);
    }

    Uri getCallLogUri() {
        return CallLog.Calls.CONTENT_URI;
    }

    void dumpDiagnostics(PrintWriter pw) {
        int localCount;
        SimCountMap localMap;
        synchronized (this) {
            localCount = simCount;
            localMap = simCounts;
        }
        // Null means no gathering has finished yet. An empty map from a failed query still prints
        // a total of 0 and zero SIMs.
        if (localMap == null) {
            pw.println("No call log diagnostics captured.");
            return;
        }
        pw.format("Total call logs in last 30 days: %d\n", localCount);
        localMap.dumpCounts(pw);
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        AppLogger.info("CallLogContentObserver", "Collecting call log diagnostics");
        gatherDiagnostics();
    }

    private static class SimCountMap extends HashMap<String, Integer> {

        /**
         * A null id is a valid HashMap key, so calls without a phone account are counted under
         * null. For example, ids a, a, b give a=2 and b=1.
         */
        void increment(String simId) {
            Integer count = get(simId);
            if (count == null) {
                count = 0;
            }
            put(simId, count + 1);
        }

        void dumpCounts(PrintWriter pw) {
            pw.format("Number of SIMs seen: %d\n", size());
            for (Map.Entry<String, Integer> entry : entrySet()) {
                pw.format("  SimId: %s; Count: %s\n", entry.getKey(),
                        entry.getValue());
            }
        }

    }

}
