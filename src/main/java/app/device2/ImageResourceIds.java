/*
 * Exposes the utility library's primary logo drawable id as a constant.
 */
package app.device2;

public final class ImageResourceIds {

    public static final int ICON_RES_ID = com.garrobex.utility.R.drawable.logo_primary;
}
