package resources;

import com.garrobex.infrastructure.R;

/**
 * Themes of the attachment picker's sheet.
 */
public final class StyleIds {
    public static final int styleLight = R.style.EmailBottomSheet_Light;
    public static final int styleDark = R.style.EmailBottomSheet_Dark;

    private StyleIds() {
    }
}
