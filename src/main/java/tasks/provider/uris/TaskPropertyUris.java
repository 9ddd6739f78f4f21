package tasks.provider.uris;

import android.net.Uri;

import com.garrobex.task.provider.TaskContract;

/**
 * Defines the property URI of the task provider.
 */
public final class TaskPropertyUris {
    /**
     * Authority URI with the "property" segment appended.
     */
    public static final Uri propertyUri = TaskContract.AUTHORITY_URI.buildUpon().appendPath("property").build();
}
