package licensing;

import com.garrobex.infrastructure.R;

/**
 * Layout id of the purchase screen.
 */
public final class PurchaseLayout {
    public static final int purchase_screen = R.layout.bbci_license_purchase_activity;
}
