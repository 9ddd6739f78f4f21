package com.garrobex.widget.tags.contact.email;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

/**
 * An email field whose entries are contacts: addresses are entered or added separated by commas,
 * semicolons or spaces, and read back one contact per address.
 */
public class EmailTags extends AppCompatEditText {

    public EmailTags(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Appends the addresses, trimmed, after those already entered; blank ones are skipped. */
    public void addEmailAddresses(String[] addresses) {
        final StringBuilder text = new StringBuilder(getText() == null ? "" : getText().toString().trim());
        for (String address : addresses) {
            final String trimmed = address == null ? "" : address.trim();
            if (!trimmed.isEmpty()) {
                text.append(text.length() > 0 ? ", " : "").append(trimmed);
            }
        }
        setText(text);
    }

    /**
     * The contacts of the field, one per address entered, in order; none is active yet.
     *
     * @param kind the kind of tag asked for; this field holds email contacts only
     */
    public List<EmailContact> getContacts(int kind) {
        final List<EmailContact> contacts = new ArrayList<>();
        final String text = getText() == null ? "" : getText().toString();
        for (String address : text.split("[,;\\s]+")) {
            if (!TextUtils.isEmpty(address)) {
                contacts.add(new EmailContact(address));
            }
        }
        return contacts;
    }
}
