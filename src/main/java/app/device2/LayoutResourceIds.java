/*
 * Exposes the utility library's attachment image layout id as a constant.
 */
package app.device2;

public final class LayoutResourceIds {

    public static final int LAYOUT_RES_ID = com.garrobex.utility.R.layout.attachment_image_layout;
}
