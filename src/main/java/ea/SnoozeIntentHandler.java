package ea;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.TriggeredIntent;

import app.common.Logger2;

import java.util.List;

import notifications.PimNotifications;

import reminder.Reminder;

import util.Checks;

/**
 * Entry point for snooze intents. Each handler reads the item from the intent's data uri or from
 * the "uris" extra, then updates the data store or the triggers.
 */
public class SnoozeIntentHandler {
    private static final String TAG = "BBSystemState";
    private Context context;
    //Provide an interface to manage updating the state of an item and reading data from the data store
    private SnoozeDataStore dataHelper;
    //Provide an interface to manage scheduling and canceling of reminders
    private SnoozeScheduler scheduler;

    public SnoozeIntentHandler(Context context) {
        this.context = context;
        this.dataHelper = new SystemStateDataGraphHelper(context);
        this.scheduler = new SnoozeScheduleHelper(context, new TriggeredIntentScheduler(context));
    }
    /**
     * Handles the intents that update the snoozed state of the given entity URIs.
     *
     * @param intentRef The intent to be handled
     * @param doClear true if we should clear the snoozed URIs
     */
    private void handleSnoozeUris(Intent intentRef, boolean doClear) {
        // Get the list of uris to be updated
        Checks.checkNotNull(intentRef.getExtras());
        // Every uri in the array is updated in one DataGraph update.
        String[] uris = intentRef.getExtras().getStringArray("uris");

        if (doClear) {
            dataHelper.clearSnoozed(uris);
        } else {
            dataHelper.setSnoozed(uris);
        }
    }

    private void handleSystemStateUri(Intent intent, boolean set) {
        Uri itemUri = intent.getData();
        Checks.checkNotNull(itemUri, "Invalid intent: missing Uri");
        String[] items = {itemUri.toString()};

        if (set) {
            dataHelper.setNotified(items);
        } else {
            dataHelper.clearNotified(items);
        }
    }

    public void handleSnooze(Intent intentRef) {
        Logger2.info(TAG, "handleSnooze");
        Uri itemUri = intentRef.getData();
        final String reminderUriStr = intentRef.getStringExtra("snooze_uri");
        // Without the reminder uri nothing is cancelled or scheduled, so any existing trigger
        // stays.
        if (reminderUriStr == null) {
            Log.e(TAG, "onHandleIntent(): reminderUri is null.");
            return;
        }
        final Reminder reminder = Reminder.fromUri(context, Uri.parse(reminderUriStr));

        if(dataHelper == null) {
            //Create the default datastore.
            dataHelper = new SystemStateDataGraphHelper(context);
        }
        SimpleIntent snoozeTriggerIntent;
        long accountId = -1L;
        try (Cursor item = dataHelper.queryItem(itemUri)) {
            // A missing row or an account id of -1 ends the snooze before any trigger is touched.
            // The intent built here has the same fields as buildTriggerIntent, so later cancels
            // match this trigger.
            if (item != null && item.getCount() > 0 && item.moveToFirst()) {
                accountId = item.getLong(item.getColumnIndex("account_id"));
            }
            if(accountId == -1L) {
                Log.e(TAG, "onHandleSnooze(): Account id is invalid.");
                return;
            }
            snoozeTriggerIntent = new SimpleIntent.Builder()
                    .setAction("com.garrobex.intent.snooze.TRIGGER")
                    .setType("com.garrobex.snooze/snooze")
                    .setInvocationType(3)
                    .setData(Uri.parse("hub://accounts/" + accountId))
                    .setComponent(SnoozeConstants.snoozeTriggerComponent)
                    .build();
        }

        //Remove any existing snooze triggers before setting a new one.
        scheduler.cancelReminder(itemUri, snoozeTriggerIntent);

        // Extras are written only after a trigger exists. If scheduling fails, the item keeps no
        // snooze keys and no trigger, because the earlier cancel already ran.
        if(scheduler.scheduleReminder(itemUri, reminder, snoozeTriggerIntent)) {
            //Only set the system_extras if we know there is a trigger set
            dataHelper.setReminderExtras(itemUri, reminder);
        }

    }

    public void handleSetUris(Intent intentRef) {
        handleSnoozeUris(intentRef, false);
    }


    public void handleUnnotified(Intent intent) {
        handleSystemStateUri(intent, false);
    }

    public void handleSetNotified(Intent intent) {
        handleSystemStateUri(intent, true);
    }

    public void handleClearUris(Intent intent) {
        handleSnoozeUris(intent, true);
    }

    /**
     * Only cancels the item's triggers that match the item's account trigger intent. Nothing new
     * is scheduled here.
     */
    public void rescheduleTrigger(Intent intentRef) {
        Uri itemUri = intentRef.getData();

        // get the info needed to find and delete/update a triggered intent
        SimpleIntent triggeredIntentFilter;
        //Create a trigger intent filter based on the itemUri.
        triggeredIntentFilter = dataHelper.buildTriggerIntent(itemUri);

        scheduler.cancelReminder(itemUri, triggeredIntentFilter);
    }

    public void handleExpire(Intent intentRef) {
        Uri itemUri = intentRef.getData();
        if (itemUri == null) {
            Log.e(TAG, "onHandleIntent(): itemUri is null.");
            return;
        }

        // get the info needed to find and delete/update a triggered intent
        SimpleIntent triggeredIntentFilter;
        //Create a trigger intent filter based on the itemUri.
        triggeredIntentFilter = dataHelper.buildTriggerIntent(itemUri);

        // The trigger is cancelled before the state reset. If the reset then throws, no trigger is
        // left to fire.
        scheduler.cancelReminder(itemUri, triggeredIntentFilter);
        dataHelper.resetSnoozeState(itemUri);
    }

    public void handleSnoozeStart(Intent intentRef) {
        Uri itemUri = intentRef.getData();
        if (itemUri == null) {
            Log.e(TAG, "onHandleIntent(): itemUri is null.");
            return;
        }

        dataHelper.setSnoozeStarted(itemUri);
    }

    /**
     * Handles a fired trigger: the triggered intent in the "intent.krb" extra carries the item
     * uris it was built with.
     */
    public void postExpiredNotifications(Intent intentRef) {
        // the uris
        TriggeredIntent intent = intentRef.getParcelableExtra("intent.krb");
        List<Uri> uriList = intent.getEntityUris();

        for (Uri uri : uriList) {
            // Update sysstate to reflect that the snooze has expired.
            dataHelper.markExpired(uri);
            // fetch the required info for notification.
            try (Cursor itemCursor = dataHelper.queryItem(uri)) {
                // The extras still hold snooze_uri here, since markExpired leaves system_extras
                // unchanged, so the description can still be built.
                if ((itemCursor != null) && (itemCursor.getCount() > 0) && (itemCursor.moveToFirst())) {
                    long accountId =
                            itemCursor.getLong(itemCursor.getColumnIndex("account_id"));
                    String mimeType =
                            itemCursor.getString(itemCursor.getColumnIndex("mime_type"));
                    String primaryText =
                            itemCursor.getString(itemCursor.getColumnIndex("primary_text"));
                    String secondaryText =
                            itemCursor.getString(itemCursor.getColumnIndex("secondary_text"));
                    String reminderDescription = SnoozeUtils.getSnoozeDescription(context, itemCursor.getString(itemCursor.getColumnIndex("system_extras")));

                    // send the expired snooze notification
                    PimNotifications.postExpiredSnoozeNotification(context, accountId, uri.toString(), mimeType, primaryText, secondaryText, reminderDescription);

                    Logger2.info(TAG, "Posted expired snooze notification with uri:%s", uri.toString());
                } else if (uri != null) {
                    Logger2.warnFormat(TAG, "Could not post notification for restored uri:%s", uri.toString());
                }
            }
        }
    }
}
