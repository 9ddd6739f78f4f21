package app.groups;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContactsEntity;

import app.common.Logger2;

import com.garrobex.profile.ProfileManager;
import com.garrobex.profile.ProfileValue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains helper methods for querying and combining the results of
 * querying in all profiles.
 */
public final class UnifiedContactUtils {

    /**
     * Loads the company name of each contact in the given profile into the result map.
     */
    private static void loadCompanyNames(
            Context context, long profile, Map<Long, String> result, Uri queryUri) {
        Cursor companyCursor = null;
        try {
            companyCursor = ProfileManager.queryProfileById(context, profile, queryUri,
                    new String[] {Data.CONTACT_ID, Organization.COMPANY},
                    ContactsQueries.addCompanySelection(null),
                    null, null);

            // A null cursor is logged and leaves the map untouched, so that profile ends up with
            // an empty map.
            if (companyCursor == null) {
                Logger2.warn("UnifiedContactUtils", "Failed to get company cursor for pid %d, Uri: %s",
                        profile, queryUri);
            } else {
                while (companyCursor.moveToNext()) {
                    // Indexes 0 and 1 follow the projection order. Results are keyed by contact
                    // id, so when a contact has several organization rows, the last one read wins.
                    result.put(companyCursor.getLong(0), companyCursor.getString(1));
                }
            }
        } finally {
            if (companyCursor != null) {
                companyCursor.close();
            }
        }
    }

    /**
     * Helper method used to tell accounts provider that this
     * request does not require snippeting but will require it to
     * be done before queries are merged together.
     */
    public static void putDeferredSnippeting(Bundle extras, String query) {
        extras.putBoolean("deferred_snippeting", true);
        extras.putString("deferred_snippeting_query", query);
    }

    /**
     * Gets a selection including the original selection with the extra
     * condition appended.
     */
    public static String appendSelection(String selection, String condition) {
        // A null condition returns selection unchanged, which may itself be null. Example: ("a=?",
        // "b=?") gives "a=? AND b=?", and (null, "b=?") gives "b=?".
        if (condition == null) {
            return selection;
        }

        StringBuilder sb = new StringBuilder(selection == null ? "" : selection);
        if (sb.length() > 0) {
            sb.append(" AND ");
        }
        sb.append(condition);
        return sb.toString();
    }

    /**
     * Gets the list of selectionArgs after a selection is added.
     * @param selectionArgs The original selection args in the query.
     * @param extraArgs The extra arguments used by the appended selection
     * @return The final selectionArgs.
     */
    public static String[] appendSelectionArgs(String[] selectionArgs, String[] extraArgs) {
        // Extra args go after the originals, just as appendSelection puts the condition last, so
        // the placeholders line up. Example: {"x"} plus {"y","z"} gives {"x","y","z"}. A null
        // extraArgs returns the original array itself.
        if (extraArgs == null) {
            return selectionArgs;
        }
        int originalLength = selectionArgs == null ? 0 : selectionArgs.length;
        int extraLength = extraArgs.length;
        String[] finalSelectionArgs =
                selectionArgs == null ? new String[extraLength]
                        : Arrays.copyOf(selectionArgs, originalLength + extraLength);
        System.arraycopy(extraArgs, 0, finalSelectionArgs,  originalLength, extraLength);

        return finalSelectionArgs;
    }

    /**
     * This allows the client to pack snippeting in here so when profile
     * proxy split it, it can be read out without ordering between calls
     * being important.
     */
    public static void copyDeferredSnippeting(Bundle source, Bundle target) {
        // An absent flag reads as false, so a source without deferred snippeting leaves target
        // untouched.
        if (!source.getBoolean("deferred_snippeting")) {
            return;
        }
        putDeferredSnippeting(target, source.getString("deferred_snippeting_query"));
    }

    /**
     * Gets the list of profiles to query from the profile manager.
     *
     * @return the list of ids current
     */
    public static Long[] getProfileIds(Context context) {
        Long[] profileIds;
        // Falls back to the current profile alone when cross-profile access is off or no profiles
        // are cached. A cached but empty profile list gives an empty array.
        if (ProfileManager.isCrossProfileEnabled(context)) {
            ProfileValue[] profiles = ProfileManager.getCachedProfiles(context);
            if (profiles != null) {
                profileIds = new Long[profiles.length];
                for (int i=0; i < profiles.length; i++) {
                    profileIds[i] = profiles[i].serialNumber;
                }
                return profileIds;
            }
        }
        profileIds = new Long[1];
        profileIds[0] = ProfileManager.getCurrentProfile(context).serialNumber;
        return profileIds;
    }

    /**
     * Gets the list of organization names for each contact, grouped by profile not contact_id
     */
    public static Map<Long, Map<Long, String>> getCompanyNamesByProfile(
            Context context, boolean forProfiles) {
        Map<Long, Map<Long, String>> result = new HashMap<>();
        Long[] profileIds = getProfileIds(context);
        if (profileIds == null) {
            return null;
        }
        // Every profile gets an entry, even when its company query fails.
        for (Long profileId : profileIds) {
            Map<Long, String> profileResult = new HashMap<>();
            result.put(profileId, profileResult);
            // forProfiles reads the user's own profile contact rows instead of ordinary raw
            // contacts.
            if (forProfiles) {
                loadCompanyNames(
                        context, profileId, profileResult,
                        RawContactsEntity.PROFILE_CONTENT_URI);
            } else {
                loadCompanyNames(
                        context, profileId, profileResult,
                        RawContactsEntity.CONTENT_URI);
            }
        }
        return result;
    }

    /**
     * Returns the serial number of the primary or current profile.
     */
    public static Long getPrimaryProfileId(Context context) {
        ProfileValue p = ProfileManager.getCurrentProfile(context);
        if (p != null) {
            return p.serialNumber;
        }
        return null;
    }

    /**
     * Whether the uri's ims_caps parameter has bit 2 set.
     */
    public static boolean hasImsCapability(Uri uri) {
        String capabilities = uri == null ? null : uri.getQueryParameter("ims_caps");
        long caps;
        try {
            // Long.parseLong throws NumberFormatException on null, so a null uri or a missing
            // parameter also ends in the catch. Example: "6" gives true and "5" gives false.
            caps = Long.parseLong(capabilities);
            return (caps & 2) > 0;
        } catch (NumberFormatException nfe) {
            // Missing or not a valid number so return false.
            return false;
        }
    }

    /**
     * Join an array of string with commas as separators.
     */
    public static String joinWithCommas(String[] strings) {
        if (strings == null) {
            return null;
        }
        // Every element, including the last, is followed by a comma. Example: {"a","b"} gives
        // "a,b,", and an empty array gives "".
        String result = "";
        for (String s : strings) {
            result += s + ",";
        }
        return result;
    }
}
