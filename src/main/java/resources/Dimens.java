package resources;

import com.garrobex.infrastructure.R;

/**
 * Dimensions of the email settings screens.
 */
public final class Dimens {
    public static final int folderPaddingLeft = R.dimen.email_folder_padding_left;
    public static final int folderPaddingTop = R.dimen.email_folder_padding_top;
    public static final int folderPaddingRight = R.dimen.email_folder_padding_right;
    public static final int folderPaddingBottom = R.dimen.email_folder_padding_bottom;

    private Dimens() {
    }
}
