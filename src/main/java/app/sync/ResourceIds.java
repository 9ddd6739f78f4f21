/*
 * Re-exports view ids from the generated R class of the infrastructure package as named static int
 * constants, so screen code can find its views without referring to that R class directly.
 */
package app.sync;

import com.garrobex.infrastructure.R;

/**
 * View ids of the subscribed-calendar screens.
 */
public final class ResourceIds {
    /**
     * Each constant holds the same int as the R.id field it is assigned from and adds no mapping
     * or checks of its own.
     */
    public static final int contentFragmentContainer = R.id.belnono_content_fragment;
    public static final int buttonsFragmentContainer = R.id.belnono_buttons_fragment;
    public static final int focusHolder = R.id.belnono_focus_holder;
    public static final int previousButton = R.id.belnono_previous;
    public static final int nextButton = R.id.belnono_next;
    public static final int url = R.id.belnono_url;
    public static final int username = R.id.belnono_username;
    public static final int password = R.id.belnono_password;
    public static final int credentials_options = R.id.belnono_credentials_options;
    public static final int credentials_checkbox = R.id.belnono_credentials_checkbox;
    public static final int interval_spinner = R.id.belnono_interval_spinner;
    public static final int sync_checkbox = R.id.belnono_sync_checkbox;
    public static final int account_name = R.id.belnono_account_name;
    /** The content container of the toolbar activities' base layout. */
    public static final int fragmentContainer = R.id.toolbar_content;
    public static final int contentContainer = R.id.belnono_server_content;
    public static final int scrollView = R.id.belnono_scroll_view;

    /**
     * The private constructor keeps this constants-only holder from being instantiated outside the
     * class.
     */
    private ResourceIds() {
    }
}
