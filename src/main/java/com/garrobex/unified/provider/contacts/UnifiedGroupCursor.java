package com.garrobex.unified.provider.contacts;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;

import app.groups.ColumnProjection;
import app.groups.GroupProviderHelper;
import app.groups.UnifiedIdCache;
import app.groups.UnifiedIdUtils;

import java.util.Map;

/**
 * The groups of every profile cursor as one cursor in the caller's projection: the source
 * columns are copied by name, unified_id gets "profile-group id" and profile_id the profile the
 * row came from.
 */
public class UnifiedGroupCursor extends MatrixCursor {

    public UnifiedGroupCursor(UnifiedIdCache idCache, Map<Cursor, Long> profileCursors,
                              ColumnProjection projection, Context context) {
        this(profileCursors, projection, context, null);
    }

    /** With a helper, the summary columns are filled too. */
    UnifiedGroupCursor(Map<Cursor, Long> profileCursors, ColumnProjection projection,
                       Context context, GroupProviderHelper summaryHelper) {
        super(projection.getProjection());
        String[] columns = projection.getProjection();
        for (Map.Entry<Cursor, Long> entry : profileCursors.entrySet()) {
            Cursor cursor = entry.getKey();
            long pid = entry.getValue();
            try {
                int idIndex = cursor.getColumnIndex("_id");
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    long groupId = cursor.getLong(idIndex);
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        row[i] = value(cursor, columns, i, projection, pid, groupId);
                    }
                    if (summaryHelper != null) {
                        UnifiedGroupSummaryCursor.fillSummary(row, projection, context, summaryHelper, pid, groupId);
                    }
                    addRow(row);
                }
            } finally {
                cursor.close();
            }
        }
    }

    static Object value(Cursor cursor, String[] columns, int i, ColumnProjection projection,
                        long pid, long groupId) {
        if (i == projection.userIdColumn) {
            return UnifiedIdUtils.formatUnifiedId(pid, groupId);
        } else if (i == projection.profileIdColumn) {
            return pid;
        }
        int index = cursor.getColumnIndex(columns[i]);
        if (index < 0 || cursor.isNull(index)) {
            return null;
        }
        if (index == cursor.getColumnIndex("_id")) {
            return groupId;
        }
        return UnifiedContactCursor.value(cursor, index);
    }
}
