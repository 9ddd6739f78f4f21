package app.profile;

import com.garrobex.infrastructure.R;

/**
 * String ids of the runtime permission dialogs and notification.
 */
public final class StringRes {
    public static final int DEFAULT_ACTION = R.string.runtime_permissions_notification_title;
    public static final int DEFAULT_REQUEST_TEXT = R.string.runtime_permissions_notification_text;
    public static final int overridePositiveButton = R.string.runtime_permissions_allow;
    public static final int overrideNegativeButton = R.string.runtime_permissions_deny;
    public static final int rationaleNegativeButton = R.string.runtime_permissions_not_now;
    public static final int finishButton = R.string.runtime_permissions_close;
    public static final int settingsButton = R.string.runtime_permissions_settings;
    public static final int forceDangerousMessage = R.string.runtime_permissions_force_dangerous;
    public static final int forceNormalMessage = R.string.runtime_permissions_force_normal;
    public static final int lockedMessage = R.string.runtime_permissions_locked;
    public static final int dangerousMessage = R.string.runtime_permissions_dangerous;
    public static final int normalMessage = R.string.runtime_permissions_normal;
    public static final int blockedMessage = R.string.runtime_permissions_blocked;
}
