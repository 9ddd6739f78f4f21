package imap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A parenthesized (or bracketed) list of an IMAP response.
 */
public class ImapList extends ImapElement {
    public static final ImapList EMPTY = new ImapList();

    protected final List<ImapElement> items = new ArrayList<>();

    public void add(ImapElement element) {
        items.add(element);
    }

    @Override
    public boolean isList() {
        return true;
    }

    @Override
    public boolean isString() {
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    /** The element at the index, or an empty string when there is none. */
    public ImapElement getItem(int index) {
        return index >= 0 && index < items.size() ? items.get(index) : ImapString.EMPTY;
    }

    /** The list at the index, or an empty list when that element is no list. */
    public ImapList getList(int index) {
        ImapElement element = getItem(index);
        return element.isList() ? (ImapList) element : EMPTY;
    }

    /** The string at the index, or an empty string when that element is no string. */
    public ImapString getString(int index) {
        ImapElement element = getItem(index);
        return element instanceof ImapString ? (ImapString) element : ImapString.EMPTY;
    }

    public boolean isAtomAt(int index, String atom) {
        return getString(index).matchesAtom(atom);
    }

    /** The element after the key, in a list of key/value pairs such as a FETCH response's. */
    private ImapElement getField(String key, boolean prefix) {
        String wanted = key.toUpperCase(Locale.US);
        for (int i = 0; i + 1 < items.size(); i++) {
            ImapElement element = items.get(i);
            if (element instanceof ImapString) {
                String name = ((ImapString) element).getString().toUpperCase(Locale.US);
                if (prefix ? name.startsWith(wanted) : name.equals(wanted)) {
                    return items.get(i + 1);
                }
            }
        }
        return ImapString.EMPTY;
    }

    public ImapString getFieldValue(String key) {
        ImapElement element = getField(key, false);
        return element instanceof ImapString ? (ImapString) element : ImapString.EMPTY;
    }

    public ImapList getFieldList(String key) {
        ImapElement element = getField(key, false);
        return element.isList() ? (ImapList) element : EMPTY;
    }

    /** The value of the section whose name starts with (or, unless prefix, equals) the key. */
    public ImapString getSection(String key, boolean prefix) {
        ImapElement element = getField(key, prefix);
        return element instanceof ImapString ? (ImapString) element : ImapString.EMPTY;
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
