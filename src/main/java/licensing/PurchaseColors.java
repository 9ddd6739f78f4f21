package licensing;

import com.garrobex.infrastructure.R;

/**
 * Colour ids of the purchase screen.
 */
public final class PurchaseColors {
    public static final int statusBarColor = R.color.bbci_purchase_status_bar;
    public static final int trialNoticeColor = R.color.bbci_purchase_trial_notice;
}
