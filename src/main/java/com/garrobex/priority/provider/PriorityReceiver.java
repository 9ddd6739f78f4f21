package com.garrobex.priority.provider;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrobex.priority.provider.data.EmailEventHandler;

import analytics.provider.UserCreatedRuleTable;

/**
 * Checks for PIM messages, if we detect one, we will process it on our work
 * thread.
 *
 */
public class PriorityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Get the action and extras out of the intent...
        final String action = intent.getAction();
        final Bundle extras = intent.getExtras();

        // Both the action and the extras must be present; without extras the action is ignored,
        // because the new state and the sender address come from them.
        if ("com.garrobex.action.ACTION_PIM_PRIORITY_ACTION_STATE_SET".equals(action) && extras != null) {
            // We are setting the priority state
            // First, lets grab the data uri from the intent
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The URI is checked before anything else is read, so a null URI or one from
                    // another provider ends the task without an update.
                    Uri data = intent.getData();
                    if (!isPriorityItemUri(data)) {
                        return null;
                    }
                    // A missing extra reads as 0.
                    long newState = extras.getLong("com.garrobex.intent.extra.PRIORITY_STATE");

                    // Now lets grab the sender address - if this is for
                    // an outgoing mail (state 4 and sender address is same as
                    // account's address) then we want to set it to 0
                    String address = extras.getString("com.garrobex.intent.extra.SENDER_ADDRESS");

                    // The account id should be index 2 of the path segments
                    final long accountId = Long.parseLong(data.getPathSegments().get(2));
                    // The address is compared with the account only when it is non-empty. A state
                    // of 4 on mail from the account's own address is stored as 0.
                    if (!TextUtils.isEmpty(address)
                            && EmailEventHandler.isAccountAddress(context, accountId, address) &&
                            newState == 4L) {
                        newState = 0;
                    }
                    // Now we can update the data uri with the new priority
                    // state
                    ContentValues values = new ContentValues();
                    values.put("priority_state", newState);
                    // The update runs on the AsyncTask thread, not on the receiver's calling
                    // thread.
                    context.getContentResolver().update(data, values, null, null);
                    return null;
                }
            }.execute();
        } else if ("com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE".equals(action)) {
            // Unlike the state change, the "prime" and reset calls run directly on the receiver's
            // calling thread.
            context.getContentResolver().call(PriorityContract.BASE_URI, "prime", null, null);
        } else if ("com.garrobex.action.ACTION_PIM_PRIORITY_ACTION_RESET".equals(action)) {
            // We are resetting the PIM data
            // First call the provider's reset method
            ContentResolver cr = context.getContentResolver();
            cr.call(PriorityContract.BASE_URI, "reset", null, null);
            // Rules are reset only after the provider's own reset call has returned.
            cr.call(UserCreatedRuleTable.contentUri, "resetRules", null, null);
        }
    }

    /**
     * Accepts only content URIs of this authority whose first two path segments form a supported
     * MIME type. That also means at least two path segments are present.
     */
    private static boolean isPriorityItemUri(Uri uri) {
        return uri != null
                && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                && PriorityContract.AUTHORITY.equals(uri.getAuthority())
                && PriorityContract.getMatchingMimeType(uri) != null;
    }
}
