package com.garrobex.widget.tags.contact.email;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact shown as one tag of an email field: its addresses, and which of them is the one in use
 * (-1 until one is chosen).
 */
public class EmailContact {

    /** One address of the contact. */
    public static class EmailAddress {
        private final String value;

        public EmailAddress(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private final List<EmailAddress> emailAddresses = new ArrayList<>();
    private int activeEmailAddressIndex = -1;

    public EmailContact(String... addresses) {
        for (String address : addresses) {
            emailAddresses.add(new EmailAddress(address));
        }
    }

    public int getActiveEmailAddressIndex() {
        return activeEmailAddressIndex;
    }

    public void setActiveEmailAddressIndex(int index) {
        activeEmailAddressIndex = index;
    }

    /** The address in use, or null while none is chosen. */
    public EmailAddress getActiveEmailAddress() {
        return activeEmailAddressIndex < 0 ? null : emailAddresses.get(activeEmailAddressIndex);
    }
}
