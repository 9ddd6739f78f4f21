package com.garrobex.email.mail;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * One mail address with its display name, and the parsing and formatting of address lists such as
 * {@code "Ann Lee" <ann@example.com>, bob@example.com}.
 */
public class EmailAddressParser {

    private final String address;
    private final String displayName;

    public EmailAddressParser(String address, String displayName) {
        this.address = address == null ? null : address.trim();
        this.displayName = TextUtils.isEmpty(displayName) ? null : displayName.trim();
    }

    public String getAddress() {
        return address;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Splits an address list at commas and semicolons outside quotes and angle brackets. */
    public static EmailAddressParser[] parse(String list) {
        ArrayList<EmailAddressParser> result = new ArrayList<>();
        if (list == null) {
            return new EmailAddressParser[0];
        }
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        boolean bracketed = false;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '<' && !quoted) {
                bracketed = true;
            } else if (c == '>' && !quoted) {
                bracketed = false;
            }
            if ((c == ',' || c == ';') && !quoted && !bracketed) {
                addParsed(result, part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        addParsed(result, part.toString());
        return result.toArray(new EmailAddressParser[0]);
    }

    private static void addParsed(ArrayList<EmailAddressParser> result, String text) {
        String item = text.trim();
        if (item.isEmpty()) {
            return;
        }
        int open = item.lastIndexOf('<');
        int close = item.lastIndexOf('>');
        if (open >= 0 && close > open) {
            String name = item.substring(0, open).trim();
            if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
                name = name.substring(1, name.length() - 1);
            }
            result.add(new EmailAddressParser(item.substring(open + 1, close), name));
        } else if (item.contains("@")) {
            result.add(new EmailAddressParser(item, null));
        }
    }

    /** The address as a header value: {@code "Name" <address>}, or the bare address without a name. */
    public String toHeader() {
        if (displayName == null) {
            return address;
        }
        return "\"" + displayName.replace("\"", "\\\"") + "\" <" + address + ">";
    }

    /** The display name, or the address when there is none. */
    public String toDisplayString() {
        return displayName != null ? displayName : address;
    }

    /** The header form of each address, comma separated; null for no addresses. */
    public static String join(EmailAddressParser[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (EmailAddressParser a : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(a.toHeader());
        }
        return sb.toString();
    }

    /** The address part of a list's first address, trimmed and with a lower-case domain. */
    public static String normalizeAddress(String address) {
        EmailAddressParser[] parsed = parse(address);
        String plain = parsed.length > 0 ? parsed[0].getAddress() : address.trim();
        int at = plain.lastIndexOf('@');
        return at < 0 ? plain : plain.substring(0, at) + plain.substring(at).toLowerCase(Locale.US);
    }
}
