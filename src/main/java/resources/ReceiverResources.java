package resources;

import com.garrobex.infrastructure.R;

/**
 * Icons of the BBMe entries of the PIM menus and lists.
 */
public final class ReceiverResources {
    public static final int bbmeIcon = R.drawable.pimproviders_ic_bbme;
    public static final int bbmeIconWhite = R.drawable.pimproviders_ic_bbme_white;
    public static final int bbmeIconGrey = R.drawable.pimproviders_ic_bbme_grey;
    public static final int viewItemIcon = R.drawable.pimproviders_ic_viewed;

    private ReceiverResources() {
    }
}
