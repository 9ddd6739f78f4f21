package com.garrobex.triggeredintent.service;

/**
 * The TriggerBroadcastReceiver receives the trigger broadcasts built by
 * TriggerService.createTriggerServiceBroadcast and forwards them to the TriggerService.
 */

public class TriggerBroadcastReceiver extends BaseTriggerBroadcastReceiver {
}
