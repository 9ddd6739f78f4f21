package app.message.action;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.common.Logger2;
import com.garrobex.message.provider.ChangeInfo;
import com.garrobex.message.provider.ContactInfo;
import com.garrobex.message.provider.MessageProvider2;

/**
 * Refreshes the contact record for one recipient of a message. For the sender, it also updates the
 * cached message.
 */
public class RecipientUpdateOp extends Action {

    ContentValues messageValues;
    ContentValues recipientValues;

    protected RecipientUpdateOp(MessageProvider2 owner, ContentValues messageValues, ContentValues recipientValues) {
        super(owner);
        this.messageValues = messageValues;
        this.recipientValues = recipientValues;
    }

    @Override
    public ActionResult run(Context context, SQLiteDatabase db, ChangeInfo changeInfo) {
        // Get the relationship between the message and recipient
        Long messageId = this.messageValues.getAsLong("message_id");
        // field_type must be present; it is unboxed below.
        Integer addressType = this.messageValues.getAsInteger(
                "field_type");
        String friendlyName = this.recipientValues.getAsString("friendly_name");
        String address = recipientValues.getAsString("address");

        // See if we have a friendly name already
        boolean hasFriendlyName = (friendlyName != null) && !friendlyName.isEmpty();
        boolean isUpdated = false;
        ContactInfo contact =
                provider.getOrCreateContactInfo(db, this.recipientValues);
        // See if an addressbook entry already exists and update the contact info if necessary
        if (!hasFriendlyName && (contact.getContactId() < 0L) &&
                contact.lookupContactByAddress(context)) {
            Logger2.info("MessageProvider", "%s: ContactInfo has fiendlyName or AddressBook entry: %s %s", getName(), friendlyName, address);
            provider.addContactToCache(contact);
            isUpdated = true;
        }
        // Or if the display name is out of date
        String contactDisplayName = ContactInfo.getDisplayLabel(contact);
        // getDisplayLabel must not return null here.
        if (!contactDisplayName.equals(contact.getDisplayName())) {
            Logger2.info("MessageProvider", "%s: Updating displayName: %s", getName(), contactDisplayName);
            contact.setDisplayName(contactDisplayName);
            isUpdated = true;
        }
        // Finally save it if it needs saving
        if (isUpdated) {
            contact.save(db, context);
        }

        // If the field is the sender then the cached message needs to be updated
        if (addressType.intValue() == 1) {
            ContentValues msgValues = provider.getCachedValues("Message", messageId);
            if (msgValues != null) {
                // The computed label is used even when the contact itself did not need saving.
                msgValues.put("sender", contactDisplayName);
                msgValues.put("address", address);
            }
        }

        return ActionResult.SUCCESS;
    }

    @Override
    public boolean isRetryable() {
        return false;
    }
}
