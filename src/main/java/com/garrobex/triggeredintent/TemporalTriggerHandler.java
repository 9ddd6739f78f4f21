package com.garrobex.triggeredintent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PersistableBundle;

import com.garrobex.triggeredintent.service.TriggerService;

import java.util.List;

/**
 * Handles queries for temporal triggers. This handler can queue alarms for pending intents and trigger pending intents whose
 * time is come.
 */
public class TemporalTriggerHandler implements TriggerService.TriggerHandler  {
    private final TriggerAlarmScheduler mAlarmScheduler = new TriggerAlarmScheduler();

    /**
     * Fires every trigger due up to searchStartTimeUtc, then arms the next wake-up. This method
     * always returns ERROR_NONE.
     */
    private int processTriggers(final Context context, final long searchStartTimeUtc) {
        mAlarmScheduler.fireExpiredIntents(context, searchStartTimeUtc);
        mAlarmScheduler.scheduleNextWakeup(context, searchStartTimeUtc);

        return TriggeredIntentConstants.ERROR_NONE;
    }

    // Inherit javadoc.
    @Override
    public int handleNewTrigger(final Context context, final SimpleIntent simpleIntent,
                                final List<Uri> entityUris, final PersistableBundle trigger) {
        // Fire any triggers that are overdue as of now and schedule the next wakeup.
        return processTriggers(context, System.currentTimeMillis());
    }

    // Inherit javadoc.
    @Override
    public int handleCancelTrigger(final Context context, final SimpleIntent simpleIntent,
                                   final List<Uri> entityUris, final PersistableBundle trigger) {
        // Fire any triggers that are overdue as of now and schedule the next wakeup.
        return processTriggers(context, System.currentTimeMillis());
    }

    // Inherit javadoc.
    @Override
    public int handleIntent(final Context context, final Intent intent) {
        int fired = TriggeredIntentConstants.ERROR_NONE;

        final String action = intent.getAction();
        // Besides its own wake-up alarm, boot, package replacement, permission grant and date,
        // time, zone or locale changes all rerun the pass.
        if (action != null && (action.equals("com.garrobex.triggeredintent.service.action.EVENT_TRIGGER_WAKEUP") ||
                action.equals(Intent.ACTION_BOOT_COMPLETED) ||
                action.equals("com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED") ||
                action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                action.equals(Intent.ACTION_DATE_CHANGED) ||
                action.equals(Intent.ACTION_LOCALE_CHANGED) ||
                action.equals(Intent.ACTION_TIME_CHANGED) ||
                action.equals(Intent.ACTION_TIMEZONE_CHANGED))) {
            // Uses the later of the alarm's target time and now. An alarm for 10:00:00 delivered 2
            // s early still fires triggers due at 10:00:00. Actions without the extra use now.
            final long searchStartTimeUtc = Math.max(intent.getLongExtra("trigger_data", System.currentTimeMillis()),
                    System.currentTimeMillis());
            fired = processTriggers(context, searchStartTimeUtc);
        }

        // ERROR_NONE whether or not the action matched.
        return fired;
    }

    @Override
    public void cleanup() {
    }
}
