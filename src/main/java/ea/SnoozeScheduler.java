package ea;

import android.net.Uri;

import com.garrobex.triggeredintent.SimpleIntent;

import reminder.Reminder;

/**
 * Creates and cancels triggers for snooze reminders.
 */

public interface SnoozeScheduler {

    /**
     * Creates a trigger based on the reminder that will trigger the {@paramref intent} later.
     * Currently only supports {@link reminder.TimeReminder} (reminder type 104).
     * @param itemUri The items Uri to create a trigger for
     * @param reminder The reminders definition to create a trigger from.
     * @param intent The intent to trigger
     * @return true if the trigger for the reminder was created, false otherwise
     */
    boolean scheduleReminder(Uri itemUri, Reminder reminder, SimpleIntent intent);

    /**
     * Cancels the triggers matching {@paramref intent} for {@paramref itemUri}.
     * @param itemUri The item to cancel the triggers for.
     * @param intent The intent of the triggers to cancel.
     * @return true if cancellations succeeded, false otherwise
     */
    boolean cancelReminder(Uri itemUri, SimpleIntent intent);

}
