/*
 * Static, null-tolerant comparison helpers and a parser for semicolon-separated lists, reached
 * through subclasses such as NoteSync.
 */
package ews;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import exchange.ews.BodyElement;

public abstract class SyncUtils {
    /**
     * Two nulls count as equal and a single null as unequal; otherwise the body types must be
     * equal, and the texts are compared with the null-safe TextUtils.equals.
     */
    public static boolean isSameValue(final BodyElement e1, final BodyElement e2) {
        if (e1 == null) {
            return (e2 == null);
        } else if (e2 == null) {
            return (e1 == null);
        }

        if (!e1.getBodyType().equals(e2.getBodyType())) {
            return false;
        }

        return TextUtils.equals(e1.getText(), e2.getText());
    }

    /**
     * Order is ignored: once the sizes match, every element of l2 must appear in l1, so [a, b] and
     * [b, a] compare equal.
     */
    public static boolean sameStringLists(final List<String> l1, final List<String> l2) {
        if (l1 == null) {
            return (l2 == null);
        } else if (l2 == null) {
            return (l1 == null);
        }

        if (l1.size() != l2.size()) {
            return false;
        }

        return l1.containsAll(l2);
    }

    /**
     * Entries are trimmed and blank ones dropped, so " a; ;b;" yields [a, b]; null or empty input
     * gives a new empty list.
     */
    public static List<String> splitList(final String list) {
        if ((list == null) || list.isEmpty()) {
            return new ArrayList<>(); // empty
        }

        final String[] members = list.split(";");

        final List<String> l = new ArrayList<>();

        for (final String m : members) {
            final String s = m.trim();
            if (s.length() == 0) {
                continue;
            }

            l.add(s);
        }

        return l;
    }
}
