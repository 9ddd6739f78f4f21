/*
 * Queries a group's members sorted by sort_key and condenses the first rows into four JSON
 * objects, keyed by row number as a string: display name, lookup, photo id and profile id. The
 * constructor does all the work and the getters only return its results. When the query returns no
 * cursor, every JSON string stays null and both counts stay 0. For a unified query a
 * has_phone_number column is appended; when the group id is itself a unified id, that column is
 * summed into total over every row.
 */
package app.groups;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.galsarel.provider.UnifiedContactsContract;

public class ContactSummary {
    private int total, count;
    private String displayNameJson, lookupJson, photoIdJson, profileIdJson;

    private static final String[] defaultProjection = new String[]{"display_name", "lookup", "photo_id", "profile_id"};
    private static final String[] altProjection = new String[]{"display_name_alt", "lookup", "photo_id", "profile_id"};

    public ContactSummary(Context context, GroupProviderHelper helper, UnifiedIdCache unifiedIdCache, String groupId, boolean isAltSort, boolean isUnified) {
        List<String> projection = new ArrayList<>(Arrays.asList(isAltSort ? altProjection : defaultProjection));

        // Stays -1 without isUnified, so the check inside the row loop never matches.
        int hasPhoneColumn = -1;
        if (isUnified) {
            hasPhoneColumn = projection.size();
            projection.add("has_phone_number");
        }
        String[] strProjection = projection.toArray(new String[projection.size()]);

        Uri uri = UnifiedContactsContract.buildLookupUri(UnifiedContactsContract.GroupMembersContract.groupMembersUri, groupId);
        String sortOder = "sort_key";
        Cursor cursor = helper.queryContacts(context, uri, strProjection, null, null, sortOder, unifiedIdCache);
        if (cursor == null) {
            return;
        }

        try {
            count = cursor.getCount();
            // One map per projection column, in projection order, so indices 0 to 3 line up with
            // the JSON fields built after the loop.
            List<Map<String, String>> columnValues = new ArrayList<>(strProjection.length);
            for (int i = 0; i < strProjection.length; i++) {
                Map<String, String> map = new HashMap<>(5);
                columnValues.add(i, map);
            }

            boolean isUFO = UnifiedIdUtils.isUnifiedId(groupId);
            int counter = 0;       // row index, used as the JSON key

            while (cursor.moveToNext()) {
                for (int i = 0; i < strProjection.length; i++) {
                    if (i == hasPhoneColumn) {
                        if (isUFO) {
                            total += cursor.getInt(hasPhoneColumn);
                        }
                    } else if (cursor.getString(i) == null) {
                        columnValues.get(i).put(String.valueOf(counter), "");
                    } else {
                        // Column 3 is profile_id in both projections and is stored as the decimal
                        // text of its long value; a null value in any column becomes an empty
                        // string instead.
                        if (i == 3) {
                            columnValues.get(i).put(String.valueOf(counter), String.valueOf(cursor.getLong(i)));
                        } else {
                            columnValues.get(i).put(String.valueOf(counter), cursor.getString(i));
                        }
                    }
                }

                counter++;
                // stop after six rows unless all rows of a unified group are counted
                if (counter > 5 && (!isUnified || !isUFO)) {
                    break;
                }
            }

            // Example: a 10-member group that is not unified gives count 10 but keys "0" to "5"
            // only.
            displayNameJson = new JSONObject(columnValues.get(0)).toString();
            lookupJson = new JSONObject(columnValues.get(1)).toString();
            photoIdJson = new JSONObject(columnValues.get(2)).toString();
            profileIdJson = new JSONObject(columnValues.get(3)).toString();
        } finally {
            cursor.close();
        }
    }

    public String getDisplayNameJson() {
        return displayNameJson;
    }

    public int getTotal() {
        return total;
    }

    public String getLookupJson() {
        return lookupJson;
    }

    public int getCount() {
        return count;
    }

    public String getPhotoIdJson() {
        return photoIdJson;
    }

    public String getProfileIdJson() {
        return profileIdJson;
    }
}
