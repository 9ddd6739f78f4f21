package ea;

import android.database.Cursor;
import android.net.Uri;

import com.garrobex.triggeredintent.SimpleIntent;

import reminder.Reminder;

/**
 * Persistence for an item's snooze state: the system_state bit flags and the snooze keys kept in
 * system_extras. The String[] methods update every listed uri in one update, while the Uri methods
 * touch a single item. In SystemStateDataGraphHelper, any update that matches no row throws
 * IllegalStateException rather than returning a status.
 */
public interface SnoozeDataStore {

    /**
     * Updates the snoozed state of the items.
     * @param uris The uris to flag
     */
    void setSnoozed(String[] uris);

    /**
     * Sets the system state for the item when its snooze has started and removes the snooze keys
     * from the system extras.
     * @param itemUri The uri to set the system state for
     */
    void setSnoozeStarted(Uri itemUri);

    /**
     * Updates the snoozed state of the items.
     * @param uris The uris to flag
     */
    void clearSnoozed(String[] uris);

    /**
     * Marks the item as expired.
     * @param itemUri The item to mark as expired
     */
    void markExpired(Uri itemUri);

    /**
     * Resets the snooze state flags of the item.
     * @param itemUri The uri to reset
     */
    void resetSnoozeState(Uri itemUri);

    /**
     * Create an intent that will trigger processing of the snooze for the item.
     * @param itemUri The uri to create the trigger intent for
     * @return A snooze intent, or null if the item has no valid account
     */
    SimpleIntent buildTriggerIntent(Uri itemUri);

    /**
     * Marks the items as notified
     * @param uris The uris to flag
     */
    void setNotified(String[] uris);

    /**
     * Helper that queries the {@paramref itemUri} of the required fields.
     * @param itemUri The uri of the item to return a cursor for.
     * @return The cursor to the item.
     */
    Cursor queryItem(Uri itemUri);

    /**
     * Clears the notified flag for the uris given.
     * @param uris The uris to clear the flag from.
     */
    void clearNotified(String[] uris);

    /**
     * Sets the reminder extras based on the reminder definition.
     * This will put the keys 'snooze_creation_time', 'snooze_uri', 'snooze_reminder_type' into
     * the extras.
     * @param uri The uri of the item to set the snooze_uri for.
     * @param reminder the reminder to generate the extras from
     */
    void setReminderExtras(Uri uri, Reminder reminder);
}
