package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Icons of the email account notifications.
 */
public final class NotificationIds {
    public static final int passwordKeeperPromo = R.drawable.email_notification_password_keeper;

    private NotificationIds() {
    }
}
