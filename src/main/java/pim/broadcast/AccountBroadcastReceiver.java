package pim.broadcast;

/**
 * Does no work itself; every intent is queued for AccountBroadcastProcessorWorker by
 * com.garrobex.account.service.AccountBroadcastReceiver.
 */
public class AccountBroadcastReceiver extends com.garrobex.account.service.AccountBroadcastReceiver {
}
