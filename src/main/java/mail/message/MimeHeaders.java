/*
 * Keeps MIME headers as an ordered list of name/value entries, allowing several entries under one
 * name, with names compared case-insensitively on lookup. add appends, set replaces every entry of
 * that name with one new entry, and get returns the first match in insertion order.
 */
package mail.message;

import java.util.ArrayList;

public class MimeHeaders {

    private static final String[] storeDataHeaderNames = { "X-Android-Attachment-StoreData" };
    private final ArrayList<HeaderEntry> entries = new ArrayList<>();

    public void add(String name, String value) {
        entries.add(new HeaderEntry(name, value));
    }

    public void clear() {
        entries.clear();
    }

    public String get(String name) {
        String[] headers = getAll(name);
        if (headers == null) {
            return null;
        }
        // getAll never returns an empty array, so index 0 exists; e.g. after add("To","a") and
        // add("to","b"), get("TO") returns "a".
        return headers[0];
    }

    public String[] getAll(String name) {
        ArrayList<String> values = new ArrayList<>();
        for (HeaderEntry entry : entries) {
            if (entry.name.equalsIgnoreCase(name)) {
                values.add(entry.value);
            }
        }
        if (values.size() == 0) {
            // No match yields null rather than an empty array.
            return null;
        }
        return values.toArray(new String[0]);
    }

    public void remove(String name) {
        ArrayList<HeaderEntry> removeList = new ArrayList<>();
        for (HeaderEntry entry : entries) {
            if (entry.name.equalsIgnoreCase(name)) {
                removeList.add(entry);
            }
        }
        // Matches are collected first and removed afterwards, since removing inside the for-each
        // loop would throw ConcurrentModificationException.
        entries.removeAll(removeList);
    }

    public void set(String name, String value) {
        /*
         * Remove all headers first, to make sure we don't end up with
         * multiple headers for the same name.
         */
        if (name == null || value == null) {
            // A null name or value leaves the headers unchanged.
            return;
        }
        remove(name);
        add(name, value);
    }

    @Override
    public String toString() {
        return entries != null ? entries.toString() : null;
    }

    private static class HeaderEntry {
        final String name;
        final String value;

        public HeaderEntry(String name, String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            // Gives entries like "To=a", so the list prints as "[To=a, to=b]".
            return (name + "=" + value);
        }
    }

}
