/*
 * Adds no members; all behavior comes from AccountBroadcastReceiver.
 */
package com.garrobex.dav.service;

import app.ids4.AccountBroadcastReceiver;

public class DAVStartupReceiver extends AccountBroadcastReceiver {
}
