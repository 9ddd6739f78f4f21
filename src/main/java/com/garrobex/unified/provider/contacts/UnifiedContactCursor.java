package com.garrobex.unified.provider.contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.database.AbstractCursor;

import app.groups.ColumnProjection;
import app.groups.CompanyNamesMap;
import app.groups.UnifiedId;
import app.groups.UnifiedIdCache;

import com.garrobex.profile.ProfileManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The contacts of every profile cursor as one cursor in the caller's projection: the source
 * columns are copied by name, unified_id gets the contact's unified id (recorded in the id cache
 * when it is new) and profile_id the profile the row came from.
 */
public class UnifiedContactCursor extends AbstractCursor {
    private final String[] columns;
    private final ColumnProjection projection;
    private final List<Object[]> rows = new ArrayList<>();
    private final List<long[]> sources = new ArrayList<>();

    public UnifiedContactCursor(UnifiedIdCache idCache, Map<Cursor, Long> profileCursors,
                                ColumnProjection projection, Context context) {
        this(idCache, profileCursors, projection, context, false, null);
    }

    /**
     * With forcePrimary, profile_id reads the given profile id for every row.
     */
    public UnifiedContactCursor(UnifiedIdCache idCache, Map<Cursor, Long> profileCursors,
                                ColumnProjection projection, Context context,
                                boolean forcePrimary, Long profileId) {
        this(columnsOf(projection, profileCursors), projection);
        for (Map.Entry<Cursor, Long> entry : profileCursors.entrySet()) {
            Cursor cursor = entry.getKey();
            long pid = entry.getValue();
            int idIndex = cursor.getColumnIndex("_id");
            int lookupIndex = cursor.getColumnIndex("lookup");
            try {
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    long sourceId = idIndex < 0 ? -1 : cursor.getLong(idIndex);
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < columns.length; i++) {
                        if (i == projection.userIdColumn) {
                            row[i] = unifiedId(context, idCache, pid, sourceId,
                                    lookupIndex < 0 ? null : cursor.getString(lookupIndex));
                        } else if (i == projection.profileIdColumn) {
                            row[i] = (forcePrimary && profileId != null) ? profileId : pid;
                        } else {
                            row[i] = value(cursor, cursor.getColumnIndex(columns[i]));
                        }
                    }
                    rows.add(row);
                    sources.add(new long[] {pid, sourceId});
                }
            } finally {
                cursor.close();
            }
        }
    }

    private UnifiedContactCursor(String[] columns, ColumnProjection projection) {
        this.columns = columns;
        this.projection = projection;
    }

    /** The caller's projection, or with none the columns of the first profile cursor. */
    private static String[] columnsOf(ColumnProjection projection, Map<Cursor, Long> profileCursors) {
        if (projection.getProjection() != null) {
            return projection.getProjection();
        }
        return profileCursors.keySet().iterator().next().getColumnNames();
    }

    /**
     * The cached unified id of the contact; a new one is built from its lookup key, read from the
     * profile's contact when the row has none, and recorded.
     */
    private static String unifiedId(Context context, UnifiedIdCache idCache, long pid, long sourceId, String lookup) {
        String uid = idCache.getUnifiedId(pid, sourceId);
        if (uid == null && lookup == null) {
            Cursor contact = ProfileManager.queryProfileById(context, pid,
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, sourceId),
                    new String[] {ContactsContract.Contacts.LOOKUP_KEY}, null, null, null);
            if (contact != null) {
                try {
                    lookup = contact.moveToFirst() ? contact.getString(0) : null;
                } finally {
                    contact.close();
                }
            }
        }
        if (uid == null) {
            uid = new UnifiedId(sourceId, pid, lookup).getUnifiedId();
            if (uid != null) {
                idCache.updateMapping(pid, sourceId, lookup, uid);
            }
        }
        return uid;
    }

    /** The column's value in its own type; null for a missing column or a null. */
    static Object value(Cursor cursor, int index) {
        if (index < 0) {
            return null;
        }
        switch (cursor.getType(index)) {
            case Cursor.FIELD_TYPE_INTEGER:
                return cursor.getLong(index);
            case Cursor.FIELD_TYPE_FLOAT:
                return cursor.getDouble(index);
            case Cursor.FIELD_TYPE_BLOB:
                return cursor.getBlob(index);
            case Cursor.FIELD_TYPE_NULL:
                return null;
            default:
                return cursor.getString(index);
        }
    }

    /**
     * Fills the company column with each contact's organization; a path under /profile reads the
     * user's own profile rows.
     */
    public void loadCompanyColumn(Context context, String path) {
        int company = projection.companyColumn;
        if (company < 0 || company >= columns.length) {
            return;
        }
        CompanyNamesMap names = new CompanyNamesMap(path != null && path.startsWith("/profile"));
        names.load(context);
        try {
            for (int r = 0; r < rows.size(); r++) {
                rows.get(r)[company] = names.getCompanyName(sources.get(r)[0], sources.get(r)[1]);
            }
        } finally {
            names.unload();
        }
    }

    private Object current(int column) {
        return rows.get(getPosition())[column];
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public String[] getColumnNames() {
        return columns;
    }

    @Override
    public int getType(int column) {
        Object value = current(column);
        if (value == null) {
            return FIELD_TYPE_NULL;
        } else if (value instanceof byte[]) {
            return FIELD_TYPE_BLOB;
        } else if (value instanceof Double) {
            return FIELD_TYPE_FLOAT;
        } else if (value instanceof Long) {
            return FIELD_TYPE_INTEGER;
        }
        return FIELD_TYPE_STRING;
    }

    @Override
    public String getString(int column) {
        Object value = current(column);
        return value == null ? null : value.toString();
    }

    @Override
    public byte[] getBlob(int column) {
        return (byte[]) current(column);
    }

    @Override
    public short getShort(int column) {
        return (short) getLong(column);
    }

    @Override
    public int getInt(int column) {
        return (int) getLong(column);
    }

    @Override
    public long getLong(int column) {
        Object value = current(column);
        return value == null ? 0 : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString());
    }

    @Override
    public float getFloat(int column) {
        return (float) getDouble(column);
    }

    @Override
    public double getDouble(int column) {
        Object value = current(column);
        return value == null ? 0 : value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(value.toString());
    }

    @Override
    public boolean isNull(int column) {
        return current(column) == null;
    }
}
