package app.eas.command;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.message.service.MessageContactValue;

import java.util.List;

/**
 * Helper class to format a list of contacts to a string.
 */
public final class ContactListFormatter {

    /**
     * Formats a list of contacts onto a string.
     * @param contacts list of contacts to be formatted
     * @return string representation of list of contacts
     */
    public static String formatContacts(final List<MessageContactValue> contacts) {
        // One parser per contact, kept in list order. A null list throws at size().
        final EmailAddressParser[] parsers = new EmailAddressParser[contacts.size()];
        for (int i = 0; i < contacts.size(); i++) {
            final MessageContactValue contact = contacts.get(i);
            parsers[i] = new EmailAddressParser(contact.address, contact.friendlyName);
        }
        return joinAddresses(parsers);
    }

    /**
     * Builds a string of contact display names from a list of contact parsers.
     * @param contactParsers an array of objects associated with contact names and addresses
     * @return a string of the contact display names, or null if there are none
     */
    private static String joinAddresses(final EmailAddressParser[] contactParsers) {
        // An empty contact list ends up here and returns null, not an empty string.
        if (contactParsers == null || contactParsers.length == 0) {
            return null;
        }
        if (contactParsers.length == 1) {
            return contactParsers[0].toDisplayString();
        }
        // Separators go only between names. For example, three contacts give "A; B; C".
        final StringBuilder contactStrBuilder = new StringBuilder(contactParsers[0].toDisplayString());
        for (int i = 1; i < contactParsers.length; i++) {
            contactStrBuilder.append("; ");
            contactStrBuilder.append(contactParsers[i].toDisplayString());
        }
        return contactStrBuilder.toString();
    }
}
