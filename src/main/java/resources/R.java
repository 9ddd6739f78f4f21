package resources;

/**
 * Resources of the mail account settings screen, under the names that screen reads.
 */
public final class R {
    public static final class string {
        public static final int accept = com.garrobex.infrastructure.R.string.account_settings_accept;
        public static final int account_connection_email_label = com.garrobex.infrastructure.R.string.account_settings_connection_email;
        public static final int account_connection_pop3_label = com.garrobex.infrastructure.R.string.account_settings_connection_pop3;
        public static final int account_connection_exchange_label = com.garrobex.infrastructure.R.string.account_settings_connection_exchange;
        public static final int account_connection_ews_label = com.garrobex.infrastructure.R.string.account_settings_connection_ews;
        public static final int automatic_add_addresses_disabled_summary =
                com.garrobex.infrastructure.R.string.emailprovider_account_settings_automatic_add_addresses_field_type_none;
        public static final int automatic_mark_message_read_description = com.garrobex.infrastructure.R.string.account_settings_auto_mark_read_description;
        public static final int color_via_flavour = com.garrobex.infrastructure.R.string.email_options_pulse_light_unknown;
        public static final int default_signature = com.garrobex.infrastructure.R.string.account_settings_default_signature;
        public static final int default_signature_brand = com.garrobex.infrastructure.R.string.account_settings_default_signature_brand;
        public static final int default_signature_empty = com.garrobex.infrastructure.R.string.account_settings_default_signature_empty;
        public static final int default_signature_foreground_empty = com.garrobex.infrastructure.R.string.account_settings_default_signature_foreground_empty;
        public static final int default_signature_foreground_name = com.garrobex.infrastructure.R.string.account_settings_default_signature_foreground_name;
        public static final int default_signature_name = com.garrobex.infrastructure.R.string.account_settings_default_signature_name;
        public static final int empty_signature = com.garrobex.infrastructure.R.string.resources2_lower_w6;
        public static final int menu_item_remove_account = com.garrobex.infrastructure.R.string.dav_delete_account_title;
        public static final int notification_channel_id = com.garrobex.infrastructure.R.string.account_settings_notification_channel_id;
        public static final int notification_channel_id_v2 = com.garrobex.infrastructure.R.string.account_settings_notification_channel_id_v2;
        public static final int read_receipts_summary_both = com.garrobex.infrastructure.R.string.account_settings_receipts_both;
        public static final int read_receipts_summary_delivery = com.garrobex.infrastructure.R.string.account_settings_receipts_delivery;
        public static final int read_receipts_summary_none = com.garrobex.infrastructure.R.string.account_settings_receipts_none;
        public static final int read_receipts_summary_read = com.garrobex.infrastructure.R.string.account_settings_receipts_read;
        public static final int resync_account_message = com.garrobex.infrastructure.R.string.account_settings_resync_message;
        public static final int resync_account_title = com.garrobex.infrastructure.R.string.account_settings_resync_title;
        public static final int secure_email_title_summary = com.garrobex.infrastructure.R.string.account_settings_secure_email_summary;
        public static final int silent_ringtone = com.garrobex.infrastructure.R.string.email_options_silent;
        public static final int sync_window_change = com.garrobex.infrastructure.R.string.account_settings_sync_window_title;
        public static final int sync_window_change_warning = com.garrobex.infrastructure.R.string.account_settings_sync_window_warning;
        public static final int delete_account_message = com.garrobex.infrastructure.R.string.account_settings_delete_message;
        public static final int remove = com.garrobex.infrastructure.R.string.dav_delete;
    }

    public static final class color {
        public static final int led_default_color = com.garrobex.infrastructure.R.color.email_options_default_pulse_color;
        public static final int led_no_color = com.garrobex.infrastructure.R.color.email_options_no_color;
    }

    public static final class drawable {
        public static final int ic_delete_white_24dp = com.garrobex.infrastructure.R.drawable.email_menu_ic_delete;
        public static final int ic_dialog_alert = android.R.drawable.ic_dialog_alert;
    }

    public static final class xml {
        public static final int account_settings_preferences = com.garrobex.infrastructure.R.xml.email_account_settings;
    }

    private R() {
    }
}
