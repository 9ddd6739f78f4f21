package imap;

import java.util.ArrayList;

/**
 * UID sets such as "3,5:7" as servers write them in COPYUID codes.
 */
public final class ImapUidSet {
    private ImapUidSet() {
    }

    /** Every UID of the set, ranges expanded in order. */
    public static String[] parse(String set) {
        ArrayList<String> uids = new ArrayList<>();
        for (String piece : set.split(",")) {
            int colon = piece.indexOf(':');
            if (colon < 0) {
                uids.add(piece.trim());
                continue;
            }
            long first = Long.parseLong(piece.substring(0, colon).trim());
            long last = Long.parseLong(piece.substring(colon + 1).trim());
            long step = first <= last ? 1 : -1;
            for (long uid = first; uid != last + step; uid += step) {
                uids.add(Long.toString(uid));
            }
        }
        return uids.toArray(new String[0]);
    }
}
