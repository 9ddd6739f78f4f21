package licensing;

import com.garrobex.infrastructure.R;

/**
 * Plurals ids of the purchase screen.
 */
public final class PurchaseQuantityStrings {
    public static final int trialDaysWithAds = R.plurals.bbci_purchase_trial_days_with_ads;
    public static final int trialDaysNoAds = R.plurals.bbci_purchase_trial_days_no_ads;
}
