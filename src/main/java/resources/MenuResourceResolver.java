package resources;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import app.common.Logger2;

/**
 * Reads the menu service's resources table (one row per menu action: icon, label, shortcut and
 * secondary label ids) once, and answers the ids of an action; an action with no row, or a table
 * that can't be read, gives 0.
 */
public final class MenuResourceResolver {
    private static final Uri RESOURCES_URI = Uri.parse("content://com.garrobex.menu.service/resources");

    private static MenuResourceResolver instance;

    private final SparseArray<int[]> resources = new SparseArray<>();

    private MenuResourceResolver(Context context) {
        try (Cursor cursor = context.getContentResolver().query(RESOURCES_URI, null, null, null, null)) {
            if (cursor != null) {
                int action = cursor.getColumnIndex("action");
                int icon = cursor.getColumnIndex("icon");
                int label = cursor.getColumnIndex("label");
                int shortcut = cursor.getColumnIndex("shortcut");
                int secondaryLabel = cursor.getColumnIndex("secondary_label");
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    resources.put(cursor.getInt(action), new int[] {
                            cursor.getInt(icon), cursor.getInt(label), cursor.getInt(shortcut), cursor.getInt(secondaryLabel)});
                }
            }
        } catch (RuntimeException e) {
            Logger2.warn("MenuResourceResolver", e, "menu service resources unreadable");
        }
    }

    public static synchronized MenuResourceResolver getInstance(Context context) {
        if (instance == null || instance.resources.size() == 0) {
            instance = new MenuResourceResolver(context);
        }
        return instance;
    }

    private int get(int action, int column) {
        int[] row = resources.get(action);
        return row == null ? 0 : row[column];
    }

    public int getIconResource(Context context, int action) {
        return get(action, 0);
    }

    public int getLabelResource(Context context, int action) {
        return get(action, 1);
    }

    public int getShortcutResource(Context context, int action) {
        return get(action, 2);
    }

    public int getSecondaryLabelResource(Context context, int action) {
        return get(action, 3);
    }
}
