package app.sync;

import com.garrobex.infrastructure.R;

/**
 * Strings of the shared confirm and progress dialogs.
 */
public final class StringIds {
    public static final int positiveButton = android.R.string.ok;
    public static final int cancelButton = android.R.string.cancel;
    public static final int progressMessage = R.string.core_progress_message;

    private StringIds() {
    }
}
