package com.garrobex.triggeredintent.service;

/**
 * The DateChangedReceiver is used to catch Date Change events and forwards them to the
 * TriggerService.
 */
public class DateChangedReceiver extends BaseTriggerBroadcastReceiver {
}
