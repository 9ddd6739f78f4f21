package cursorutil;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Utility class to add support for setting section bundles on cursors.
 */
public final class CursorUtils {

    /**
     * Sets the section bundle on a cursor through the setExtras method of
     * AbstractCursor, looked up by reflection.
     *
     * @param cursor   the AbstractCursor to receive the section data.
     * @param bundle   the bundle to be passed to the cursor's setExtras method;
     *                 an empty bundle is used when null.
     */
    public static void setSectionBundle(Cursor cursor, Bundle bundle) {
        // A null bundle becomes an empty one, so setExtras never receives null.
        if (bundle == null) {
            bundle = new Bundle();
        }
        try {
            final Class<?> abstractCursorCls = Class.forName("android.database.AbstractCursor");
            final Method cursorSetExtra = abstractCursorCls.getMethod("setExtras", Bundle.class);
            cursorSetExtra.invoke(cursor, new Object[]{bundle});
        } catch (Exception e) {
            Log.w("PIMDBUtils", "Unable to set section bundle on cursor");
        }
    }
}
