/*
 * Handles background snooze, hide, pin and account-change intents. onHandleIntentImpl runs prepare
 * first, which drops intents that have no action or fail the runtime permission check and builds
 * fresh handlers. dispatchAction then routes the action string to one handler method. The two
 * handler fields are set anew for each intent, so dispatchAction depends on prepare having run
 * first.
 */
package com.garrobex.pim.providers;

import android.content.Context;
import android.content.Intent;

import app.common.Logger2;

import com.garrobex.pimbase.service.PimIntentServiceBase;

import ea.SnoozeIntentHandler;

/**
 * Service for handling background SystemState work.
 */
public class SystemStateIntentService extends PimIntentServiceBase {
    private static final String TAG = "BBSystemState";

    /**
     * prepare recreates both handlers with the application context for every intent. They stay
     * null until an intent first passes prepare.
     */
    private AccountChangeHandler accountHandler;
    private SnoozeIntentHandler stateHelper;

    public SystemStateIntentService() {
        super(SystemStateIntentService.class);
    }

    /**
     * Validates the intent and permissions and creates the handlers.
     * @param intent Incoming intent
     */
    private boolean prepare(final Intent intent) {
        if (intent.getAction() == null) {
            Logger2.warn(TAG, "Ignoring intent with null action");
            return false;
        }

        if (!checkRuntimePermissions(intent)) {
            Logger2.warn(TAG, "missing BBCI essential permissions, skipping");
            return false;
        }

        final Context context = this.getApplicationContext();
        stateHelper = new SnoozeIntentHandler(context);
        accountHandler = new AccountChangeHandler(context);

        return true;
    }

    private void dispatchAction(final Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        final String action = intent.getAction();
        // Each action string maps to exactly one handler call by exact match; any other action is
        // logged and ignored.
        switch (action) {
            case "com.garrobex.action.ExpireSnooze":
                stateHelper.handleSnoozeStart(intent);
                break;
            case "com.garrobex.action.Snooze":
                stateHelper.handleSnooze(intent);
                break;
            case "com.garrobex.action.UnSnooze":
                stateHelper.handleExpire(intent);
                break;
            case "com.garrobex.action.CleanSnoozeData":
                stateHelper.rescheduleTrigger(intent);
                break;
            case "com.garrobex.intent.snooze.TRIGGER_RELAY":
                stateHelper.postExpiredNotifications(intent);
                break;
            case "com.garrobex.action.UnHide":
                stateHelper.handleSetUris(intent);
                break;
            case "com.garrobex.action.Hide":
                stateHelper.handleClearUris(intent);
                break;
            case "com.garrobex.action.Pin":
                stateHelper.handleSetNotified(intent);
                break;
            case "com.garrobex.action.UnPin":
                stateHelper.handleUnnotified(intent);
                break;
            case "com.garrobex.action.AccountChange":
                accountHandler.handleAccountChange(intent);
                break;
            default:
                Logger2.warn(TAG, "Unknown Intent action: %s", intent.getAction());
                break;
        }
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        // IllegalStateException and NullPointerException from prepare or a handler are logged
        // rather than rethrown, so that intent is dropped without crashing the service.
        try {
            if(prepare(intent)) {
                dispatchAction(intent);
            }
        } catch (IllegalStateException | NullPointerException e) {
            Logger2.error(TAG, "Unable to access Datagraph. CP is likely locked.");
        }
    }
}
