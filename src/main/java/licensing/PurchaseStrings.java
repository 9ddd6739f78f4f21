package licensing;

import com.garrobex.infrastructure.R;

/**
 * String ids of the purchase screen.
 */
public final class PurchaseStrings {
    public static final int subtitleSubscribe = R.string.bbci_purchase_subtitle_subscribe;
    public static final int subscribeButton = R.string.bbci_purchase_subscribe_button;
    public static final int titleOwned = R.string.bbci_purchase_title_owned;
    public static final int subtitleOwned = R.string.bbci_purchase_subtitle_owned;
    public static final int statusActive = R.string.bbci_purchase_status_active;
    public static final int statusActiveWithAds = R.string.bbci_purchase_status_active_with_ads;
    public static final int trialNotice = R.string.bbci_purchase_trial_notice;
    public static final int continueButton = R.string.bbci_purchase_continue_button;
    public static final int titleContinue = R.string.bbci_purchase_title_continue;
}
