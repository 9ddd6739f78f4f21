/*
 * Handles message contact rows whose name and address data live in a separate ContactInfo table.
 * On insert, those fields are split off into a ContactInfo row that the provider finds or creates,
 * and that row is linked back through contact_info_id. After the insert, both parts are cached
 * under the account and a notification is posted. Queries read the join of MessageContact and
 * ContactInfo, and match 8194 becomes a three-argument lookup limited to one row.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

public class ContactProcessor extends MessageProcessor {

    public ContactProcessor(MessageProvider2 provider, ProviderEntry tableInfo, Uri uri, int matchCode, String defaultSelection, String[] projection) {
        super(provider, tableInfo, uri, matchCode, defaultSelection, projection);
        // Uses the provider's contact column map for this processor.
        columnMap = MessageProvider2.getMessageContactColumnMap();
    }

    @Override
    public String[] getDefaultProjection() {
        return MessageContract.AccountTable.projection;
    }

    @Override
    public int update(SQLiteDatabase db, ContentValues values) {
        // Check if the update data's keys are equal to the updatable contact info columns.
        if (values != null && values.size() == 1 && values.containsKey("priority_state")) {
            // Only a lone priority_state takes this path. 8192 updates every ContactInfo row, and
            // 8194 updates the row whose _id is path segment 2. Other match codes fall through.
            if (match == 8192) {
                return db.update("ContactInfo", values, null, null);
            } else if (match == 8194) {
                // getPathSegments has no leading empty entry, so index 2 is the third segment, the
                // same one setProjection reads as split index 3.
                String contactId = uri.getPathSegments().get(2);
                return db.update("ContactInfo", values, "_id=?", new String[]{contactId});
            }
        }
        // default to the standard update
        return super.update(db, values);
    }

    @Override
    public void onInserted(SQLiteDatabase db, Uri newUri, ContentValues baseValues, ContentValues legacyValues) {

        Logger2.d("MessageProvider", "postProcessMessageContactInsert: %s", newUri);

        // The id has to be numeric, because Long.valueOf below throws NumberFormatException
        // otherwise.
        String id = newUri.getLastPathSegment();
        ContentValues cv = new ContentValues(baseValues);
        cv.put("_id", id);
        // Base values plus the new _id go into the per-account cache; legacyValues are cached
        // separately under an "extras:" key for the same id.
        provider.putCachedValues(tableInfo.accountId, Long.valueOf(id), cv);

        provider.putCachedValues("extras:" + tableInfo.accountId, Long.valueOf(id), legacyValues);

        Uri notify = getNotificationUri();
        if (notify != null) {
            provider.notifyChange(notify, "insert", newUri.getLastPathSegment(), false);
        }
    }

    @Override
    public ContentValues prepareInsert(SQLiteDatabase db, ContentValues values) {

        // Each ContactInfo field is copied and then removed, so values keeps only MessageContact
        // columns when the caller goes on to use it.
        ContentValues contactInfo = new ContentValues();
        MessageProcessor.copyIfPresent(contactInfo, values, "name");
        values.remove("name");
        MessageProcessor.copyIfPresent(contactInfo, values, "friendly_name");
        values.remove("friendly_name");
        MessageProcessor.copyIfPresent(contactInfo, values, "address");
        values.remove("address");
        MessageProcessor.copyIfPresent(contactInfo, values, "address_type");
        values.remove("address_type");

        long id = provider.getOrCreateContactInfo(db, contactInfo).getRowId();
        // A non-positive row id leaves contact_info_id unset instead of writing a bad link.
        if (id > 0) {
            values.put("contact_info_id", id);
        }
        return contactInfo;
    }

    @Override
    public void setProjection(SQLiteDatabase db, String[] inputProjection) {
        super.setProjection(db, inputProjection);
        final String selectClause = "MessageContact.contact_info_id = ContactInfo._id";
        // Joins each MessageContact row to its ContactInfo row; without this, the two-table FROM
        // would pair every row with every other.
        filterSelection = selectClause;
        // Logs the selection as it stood before the 8194 rewrite below.
        Logger2.d("MessageProvider", "MessageContactTableProcessor.preProcessQuery: %s", selection);

        setTableName("MessageContact, ContactInfo");

        if (match == 8194) {
            selection = "account_id=? AND contact_info_id=? AND field_type=?";

            // The encoded path starts with "/", so "/x/5/7" splits into "", "x", "5", "7": index 2
            // is the account id and index 3 the contact info id. A fifth entry, as in "/x/5/7/2",
            // gives field_type; otherwise it defaults to "1".
            String[] pathSegments = uri.getEncodedPath().split("/");
            String alias = (pathSegments.length == 5) ? pathSegments[4] : Integer.toString(1);

            selectionArgs = new String[]{pathSegments[2], pathSegments[3], alias};
            uri = uri.buildUpon().appendQueryParameter("limit", "1").build();
        }
    }

    @Override
    public ContentValues prepareUpdate(SQLiteDatabase db, ContentValues values) {
        // The following fields originate in ContactInfo and MUST NOT be updated via the Contact API
        values.remove("name");
        values.remove("friendly_name");
        values.remove("address");

        // local state stored in ContactInfo, remove from update
        values.remove("priority_state");
        return super.prepareUpdate(db, values);
    }
}
