/*
 * Updates the stored display name of contacts that match an address and address category.
 * getActionCode returns 0 only for the contact-info-update action and -1 otherwise. handleAction
 * reads the address, numeric address type and display name from the extras, turns the type into a
 * category name, and updates every matching contacts row.
 */
package com.garrobex.analytics.processor;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import app.common.UnifiedEmailConfig;
import app.common.Logger2;

import app.analytics.AbstractIntentService;
import app.analytics.ContactTypeNames;

import analytics.provider.ContactsTable;

public class ContactUpdateProcessor extends AbstractIntentService {

    private static final String logTag = UnifiedEmailConfig.getAppName();

    public ContactUpdateProcessor() {
        super(ContactUpdateProcessor.class);
    }

    private int updateContactName(String address, String addressType, String name) {
        // Both the address and the category must match; the values are bound as selection
        // arguments.
        String selection = "address = ? AND address_category = ?";
        String[] selectionArgs = new String[]{ address, addressType };

        ContentValues values = new ContentValues();
        values.put("display_name", name);

        ContentResolver cr = getContentResolver();
        return cr.update(ContactsTable.contentUri, values, selection, selectionArgs);
    }

    @Override
    protected int getActionCode(Intent intent) {
        String action = intent.getAction();
        int result = -1;
        int actionCode;
        // A null action logs both the missing-action error and the invalid-action error and yields
        // -1; only the exact update action yields 0.
        if (action == null) {
            Logger2.error(logTag, "Intent without an action received by ContactUpdateProcessor");
            actionCode = -1;
        } else {
            actionCode = 0;
        }
        if (!"com.garrobex.intent.action.PIM_MESSAGE_CONTACT_INFO_UPDATE".equals(action)) {
            Logger2.error(logTag, "Invalid action %s received by ContactUpdateProcessor", action);
        } else {
            result = actionCode;
        }

        return result;
    }

    @Override
    protected void handleAction(Intent intent, int action) {
        String emailAddress = intent.getStringExtra("address");
        // A missing addressType defaults to 0 before it is mapped to a category name; the number
        // of rows updated is logged.
        int addressType = intent.getIntExtra("addressType", 0);
        String addressCategory = ContactTypeNames.contactTypeName(addressType);
        String displayName = intent.getStringExtra("displayName");

        int updated = updateContactName(emailAddress, addressCategory, displayName);
        Logger2.info(logTag, "AP::onHandleIntent - %s contact info updated %d rows", addressCategory, updated);
    }
}
