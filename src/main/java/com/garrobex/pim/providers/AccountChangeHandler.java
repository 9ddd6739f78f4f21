package com.garrobex.pim.providers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.common.AppLogger;

import com.garrobex.triggeredintent.SimpleIntent;

import ea.SnoozeConstants;
import ea.TriggerScheduler;
import ea.TriggeredIntentScheduler;

import util.Checks;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AccountChangeHandler {

    private static final String LOG_TAG = "AccCIH";

    /**
     * There is one worker thread for all instances, so a cleanup whose delay has passed waits
     * while an earlier cleanup is still running.
     */
    private static final ScheduledExecutorService executor = Executors
            .newSingleThreadScheduledExecutor();

    private Context context;

    private TriggerScheduler intentSender;

    /**
     * Uses a TriggeredIntentScheduler built from the same context. The two-argument constructor
     * lets another TriggerScheduler be supplied instead.
     */
    AccountChangeHandler(Context context) {
        this(context, new TriggeredIntentScheduler(context));
    }

    AccountChangeHandler(final Context context, TriggerScheduler intentSender) {
        this.context = context;
        this.intentSender = intentSender;
    }

    private boolean cancelSnoozedItems(String accountId, Context context) {
        SimpleIntent snoozeTrigger = new SimpleIntent.Builder().setAction("com.garrobex.intent.snooze.TRIGGER")
                .setType("com.garrobex.snooze/snooze").setInvocationType(3)
                .setData(Uri.parse("hub://accounts/" + accountId)).setComponent(SnoozeConstants.snoozeTriggerComponent).build();
        // A result of zero is treated as success. Any other value is logged as the error code and
        // makes the method return false.
        int cancelled = intentSender.cancelTrigger(context, snoozeTrigger);
        if (cancelled != 0) {
            AppLogger.warn(LOG_TAG, "Failed to cancel snoozed items associated with account: %s error: %d", accountId, cancelled);
            return false;
        }
        return true;
    }

    private void scheduleAttachmentCleanup(final String accountId) {
        Runnable cleanupTask = new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread. Long.valueOf cannot fail here because
                // isValidAccountId accepted the id before the task was scheduled.
                AttachmentProvider.deleteAttachmentFiles(context, Long.valueOf(accountId));
            }
        };
        executor.schedule(cleanupTask, 5, TimeUnit.SECONDS);
    }

    // Check if the supplied account id is a valid value.
    private boolean isValidAccountId(String accountId) {
        try {
            // The parsed value is discarded, because this only tests the format. For example, "42"
            // and "-7" pass, while "abc" or a null segment throw NumberFormatException and give
            // false.
            Long.parseLong(accountId);
        } catch (NumberFormatException nfe) {
            AppLogger.error(LOG_TAG, "isValid:: Supplied account id is not valid: %d", accountId);
            return false;
        }
        return true;
    }

    boolean handleAccountProviderChanged(Uri changeUri) {
        boolean cancelled = false;
        String operation = changeUri.getQueryParameter("operation");
        if (operation == null) {
            AppLogger.error(LOG_TAG, "handleAccountProviderChanged:: Cannot get operation [Null URI]");
            return false;
        }

        if (operation.equals("delete")) {
            String accountId = changeUri.getLastPathSegment();
            if(isValidAccountId(accountId)) {
                cancelled = cancelSnoozedItems(accountId, context);
                // Scheduled even when cancelling the snooze trigger failed, so the method's result
                // reflects only the cancellation.
                scheduleAttachmentCleanup(accountId);
            }
        } else {
            AppLogger.warn(LOG_TAG, "handleAccountProviderChanged::[UNSUPPORTED OPERATION]");
        }
        // False for an operation other than delete, for an id that is not a long, or for a nonzero
        // cancel result.
        return cancelled;
    }

    public void handleAccountChange(final Intent intent)
    {
        Checks.checkNotNull(intent);
        Checks.checkArgument("com.garrobex.action.AccountChange".equals(intent.getAction()), "Invalid intent action" + intent.getAction());

        String uriString = intent.getStringExtra("uri");
        if(uriString == null) {
            AppLogger.error(LOG_TAG, "onHandleIntent::[INVALID URI]");
            return;
        }

        boolean accountChangeSuccessfullyHandled = handleAccountProviderChanged(Uri.parse(uriString));
        if (!accountChangeSuccessfullyHandled) {
            AppLogger.warn(LOG_TAG, "onHandleIntent::Account change was not handled with success.");
        }
    }

}
