package com.garrobex.unified.provider.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import app.groups.ColumnProjection;
import app.groups.GroupProviderHelper;
import app.groups.UnifiedContactUtils;
import app.groups.UnifiedIdCache;
import app.groups.UnifiedIdUtils;

import com.garrobex.profile.ProfileManager;

import java.util.Map;
import java.util.TreeSet;

/**
 * The group cursor with its summary columns: summ_count is the number of members and
 * group_member_pids the profiles they belong to. Members of a profile group are its group
 * membership rows in that profile; members of a local group are kept by the helper.
 */
public class UnifiedGroupSummaryCursor extends UnifiedGroupCursor {

    public UnifiedGroupSummaryCursor(Map<Cursor, Long> profileCursors, ColumnProjection projection,
                                     Context context, GroupProviderHelper helper, UnifiedIdCache idCache) {
        super(profileCursors, projection, context, helper);
    }

    static void fillSummary(Object[] row, ColumnProjection projection, Context context,
                            GroupProviderHelper helper, long pid, long groupId) {
        int count = 0;
        TreeSet<String> pids = new TreeSet<>();
        Cursor members;
        if (UnifiedIdUtils.isUnifiedRowId(groupId)) {
            members = helper.queryLocalMembers(new String[] {"profile_id"}, "group_id=?",
                    new String[] {Long.toString(UnifiedIdUtils.fromUnifiedRowId(groupId))});
        } else {
            members = ProfileManager.queryProfileById(context, pid, ContactsContract.Data.CONTENT_URI,
                    new String[] {"contact_id"}, UnifiedIdUtils.appendGroupMembershipSelection(null),
                    UnifiedIdUtils.appendGroupMembershipArgs(null, groupId), null);
        }
        if (members != null) {
            try {
                int pidIndex = members.getColumnIndex("profile_id");
                while (members.moveToNext()) {
                    count++;
                    pids.add(pidIndex < 0 ? Long.toString(pid) : members.getString(pidIndex));
                }
            } finally {
                members.close();
            }
        }
        if (projection.summCountColumn >= 0) {
            row[projection.summCountColumn] = count;
        }
        if (projection.groupMemberPidsColumn >= 0) {
            row[projection.groupMemberPidsColumn] = UnifiedContactUtils.joinWithCommas(pids.toArray(new String[0]));
        }
    }
}
