/*
 * Converts between parsed email addresses and stored contact records, in both directions.
 * toContactValues builds one contact per parsed address, tagged with the caller's field type and
 * account. toMailAddresses rebuilds parsed addresses from each contact's address and friendly
 * name. joinAddresses passes that array to the parser's join to produce a single address string.
 */
package app.account.setup;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.message.service.MessageContactValue;

import java.util.ArrayList;
import java.util.List;

public final class MessageContactConverter {

    /**
     * A null array yields an empty list rather than null. A missing display name becomes "" in
     * both name fields.
     */
    public static ArrayList<MessageContactValue> toContactValues(EmailAddressParser[] addrs, int fieldType, long accountId) {
        ArrayList<MessageContactValue> contactValues = new ArrayList<>();
        if (addrs != null) {
            for (EmailAddressParser addr : addrs) {
                String name = addr.getDisplayName();
                MessageContactValue contact = new MessageContactValue();
                contact.name = name != null ? name : "";
                contact.friendlyName = (name != null ? name : "");
                contact.address = addr.getAddress();
                contact.addressType = 0;
                contact.fieldType = fieldType;
                contact.accountId = accountId;
                contactValues.add( contact);
            }
        }
        return contactValues;
    }

    public static EmailAddressParser[] toMailAddresses(List<MessageContactValue> contactValues) {
        // The array is sized to the list, so an empty list gives an empty array. The display name
        // comes from friendlyName, not name.
        EmailAddressParser[] addrs = new EmailAddressParser[contactValues.size()];
        for (int i = 0; i < contactValues.size(); ++i) {
            MessageContactValue contact = contactValues.get( i);
            addrs[i] = new EmailAddressParser( contact.address, contact.friendlyName);
        }
        return addrs;
    }

    public static String joinAddresses(List<MessageContactValue> contactValues) {
        return EmailAddressParser.join( toMailAddresses( contactValues));
    }
}
