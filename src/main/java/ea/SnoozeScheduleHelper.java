/*
 * Turns a snooze reminder into a time trigger for one item, and cancels such triggers, handing
 * both jobs to a TriggerScheduler. The scheduler's integer results, where 0 means success, become
 * booleans here. scheduleReminder accepts only reminder type 104, which scheduleTrigger then
 * requires to be a TimeReminder. Other types are logged and return false without reaching the
 * scheduler.
 */
package ea;

import android.content.Context;
import android.net.Uri;

import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.TimeTriggeredIntent;
import com.garrobex.triggeredintent.TriggeredIntent;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import reminder.Reminder;
import reminder.TimeReminder;
import util.Checks;

public class SnoozeScheduleHelper implements SnoozeScheduler {

    private static final String TAG = "SnoozeScheduleHelper";

    private TriggerScheduler scheduler;
    private Context context;

    SnoozeScheduleHelper(Context context, TriggerScheduler scheduler) {
        Checks.checkNotNull(context);
        Checks.checkNotNull(scheduler);
        this.scheduler = scheduler;
        this.context = context;
    }

    private boolean scheduleTrigger(List<Uri> itemUris, Reminder reminder, SimpleIntent intent) {

        // The cast below depends on this check, so a type-104 reminder that is not a TimeReminder
        // fails here rather than in the cast.
        Checks.checkArgument(reminder instanceof TimeReminder);
        final long when = ((TimeReminder) reminder).getTime();

        // TriggeredIntentScheduler rejects a trigger time that is not positive and an empty uri
        // list, so a TimeReminder with time 0 fails at this step.
        TimeTriggeredIntent timeTrigger = scheduler.buildTimeTrigger(intent, when, itemUris);

        return setTrigger(timeTrigger);
    }

    /**
     * Sets an alarm for a given trigger.
     * @param triggerIntent Given trigger.
     * @return true for success.
     */
    private boolean setTrigger(TriggeredIntent triggerIntent) {
        boolean result = true;
        List<TriggeredIntent> triggers = new ArrayList<>(1);
        triggers.add(triggerIntent);

        // Any nonzero status counts as failure. The single trigger is still wrapped in a list
        // because setTriggers takes a batch.
        if(scheduler.setTriggers(context, triggers) != 0) {
            //Failed to schedule the alarm
            Logger2.warn(TAG, "Failed scheduling!");
            result = false;
        }

        return result;
    }

    @Override
    public boolean scheduleReminder(Uri itemUri, Reminder reminder, SimpleIntent intent) {

        Checks.checkNotNull(itemUri);
        Checks.checkNotNull(reminder);
        final int reminderType = reminder.getType();
        // The single item is wrapped in a one-element list because the scheduler methods work on
        // uri lists.
        List<Uri> uris = new ArrayList<>(Collections.singletonList(itemUri));
        boolean success = false;
        switch (reminderType) {
            // Time based reminder
            case 104:
                success = scheduleTrigger(uris, reminder, intent);
                break;
            default:
                Logger2.warnFormat(TAG, "schedule::reminder type %d is currently not supported", reminderType);
                break;
        }

        return success;
    }

    @Override
    public boolean cancelReminder(Uri itemUri, SimpleIntent intent) {
        Checks.checkNotNull(intent);
        Checks.checkNotNull(itemUri);
        List<Uri> uris = new ArrayList<>(Collections.singletonList(itemUri));
        // Returns true only when the scheduler reports 0; both itemUri and intent must be
        // non-null.
        return scheduler.cancelTriggers(context, intent, uris) == 0;
    }
}
