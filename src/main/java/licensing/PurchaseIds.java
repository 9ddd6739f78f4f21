package licensing;

import com.garrobex.infrastructure.R;

/**
 * View ids of the purchase screen.
 */
public final class PurchaseIds {
    public static final int status_text = R.id.purchase_status_text;
    public static final int trial_message = R.id.purchase_trial_message;
    public static final int next_action_button = R.id.purchase_next_action_button;
    public static final int details_view = R.id.purchase_details_view;
    public static final int subtitle_text = R.id.purchase_subtitle_text;
    public static final int title_text = R.id.purchase_title_text;
}
