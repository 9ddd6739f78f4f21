package app.sync;

import com.garrobex.infrastructure.R;

/**
 * Layouts of the subscribed-calendar setup: the activity, its pages and their button rows.
 */
public final class LayoutIds {
    public static final int activityAccountSetup = R.layout.belnono_activity_account_setup;
    public static final int setupButtonsUrl = R.layout.belnono_setup_buttons_url;
    public static final int setupButtonsPrevNext = R.layout.belnono_setup_buttons_prev_next;
    public static final int setupButtonsFinish = R.layout.belnono_setup_buttons_finish;
    public static final int server_url_page = R.layout.belnono_server_url_page;
    public static final int credentials_page = R.layout.belnono_credentials_page;
    public static final int server_settings_page = R.layout.belnono_server_settings_page;
    public static final int sync_interval_page = R.layout.belnono_sync_interval_page;
    public static final int account_name_page = R.layout.belnono_account_name_page;
    public static final int accountServerLayout = R.layout.belnono_account_server;

    private LayoutIds() {
    }
}
