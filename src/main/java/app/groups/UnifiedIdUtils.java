/*
 * Builds SQL selection fragments and their arguments for group-membership and mimetype filters,
 * and converts ids to and from their unified forms. Each selection helper pairs with an argument
 * helper, and both must be appended together so that placeholders line up with their values.
 */
package app.groups;

import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.util.Pair;

public final class UnifiedIdUtils {

    /**
     * Adds a group-membership filter; appendGroupMembershipArgs supplies its two values in the
     * same order.
     */
    public static String appendGroupMembershipSelection(String selection) {
        return UnifiedContactUtils.appendSelection(selection, "mimetype=? AND data1=?");
    }

    /**
     * The profileId value is bound to the data1 placeholder.
     */
    public static String[] appendGroupMembershipArgs(String[] args, long profileId) {
        return UnifiedContactUtils.appendSelectionArgs(
                args,
                new String[] {
                        GroupMembership.CONTENT_ITEM_TYPE,
                        String.valueOf(profileId)
                });
    }

    /**
     * A raw contact search filters rows directly; otherwise a contact matches if any of its
     * view_data rows has the mimetype.
     */
    public static String appendMimetypeSelection(String selection, boolean searchRawContacts) {
        return UnifiedContactUtils.appendSelection(selection, searchRawContacts ?
                "mimetype=?" :
                "contact_id IN (SELECT contact_id from view_data"
                        + " where mimetype " + " = ?)");
    }

    public static String[] appendMimetypeArg(String[] args, String mimetype) {
        return UnifiedContactUtils.appendSelectionArgs(args, new String[]{mimetype});
    }

    public static String formatUnifiedId(long profileId, long rawContactId) {
        return String.format("%d-%d", profileId, rawContactId);
    }

    public static boolean isUnifiedId(String id) {
        Pair<Long, Long> parsed = parseUnifiedId(id);
        return parsed != null && isUnifiedRowId(parsed.second);
    }

    /** Unpack a unified id into a pair of profile id, raw contact id */
    public static Pair<Long, Long> parseUnifiedId(String id) {
        if (id == null) {
            return null;
        }
        int position = id.indexOf('-');
        if (position <= 0) {
            return null;
        }
        Long pid = Long.valueOf(id.substring(0, position));
        Long rawContactId = Long.valueOf(id.substring(position + 1));
        return new Pair<Long, Long>(pid, rawContactId);
    }

    /**
     * Row ids above this offset count as unified; toUnifiedRowId(15) gives 10000000000015, and
     * fromUnifiedRowId reverses it.
     */
    private static final long UNIFIED_ID_PREFIX = 10000000000000L;
    public static boolean isUnifiedRowId(long id) {
        return id > UNIFIED_ID_PREFIX;
    }

    public static long toUnifiedRowId(long rawId) {
        return UNIFIED_ID_PREFIX + rawId;
    }

    public static long fromUnifiedRowId(long unifiedId) {
        return unifiedId - UNIFIED_ID_PREFIX;
    }
}
