package com.garrobex.email.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One mail address with its display name, parsed from and written to RFC 822 header form
 * ("Name <a@b.c>").
 */
public class EmailAddressParser {
    private final String address;
    private final String displayName;

    public EmailAddressParser(final String address, final String displayName) {
        this.address = address;
        this.displayName = TextUtils.isEmpty(displayName) ? null : displayName;
    }

    /** The addresses of a header value such as "A <a@x>, b@y"; entries without an "@" are dropped. */
    public static EmailAddressParser[] parse(final String addressList) {
        final ArrayList<EmailAddressParser> list = new ArrayList<EmailAddressParser>();
        if (!TextUtils.isEmpty(addressList)) {
            for (final Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
                final String tokenAddress = token.getAddress();
                if (!TextUtils.isEmpty(tokenAddress) && tokenAddress.indexOf('@') > 0) {
                    list.add(new EmailAddressParser(tokenAddress, token.getName()));
                }
            }
        }
        return list.toArray(new EmailAddressParser[list.size()]);
    }

    /** A whole address, with a local part and a domain, rather than a bare login. */
    public static boolean isFullAddress(final String address) {
        final int at = address == null ? -1 : address.indexOf('@');
        return at > 0 && at < address.length() - 1;
    }

    /** An address in the form it is stored and compared in: trimmed, in lower case. */
    public static String normalizeAddress(final String address) {
        return address == null ? null : address.trim().toLowerCase(Locale.US);
    }

    /** The addresses in header form, separated by ", "; null for none. */
    public static String join(final EmailAddressParser[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < addresses.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(addresses[i].toHeader());
        }
        return sb.toString();
    }

    public String getAddress() {
        return this.address;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    /** "Name <address>", the name quoted when needed; the bare address without a name. */
    public String toHeader() {
        if (this.displayName == null) {
            return this.address;
        }
        return new Rfc822Token(this.displayName, this.address, null).toString();
    }

    /** The name, or the address without one. */
    public String toDisplayString() {
        return this.displayName != null ? this.displayName : this.address;
    }

    @Override
    public String toString() {
        return toHeader();
    }
}
