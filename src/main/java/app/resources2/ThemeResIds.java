package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Dialog themes of the colour picker, light and dark.
 */
public final class ThemeResIds {
    public static final int darkRes = R.style.PickerDialog_Dark;
    public static final int lightRes = R.style.PickerDialog_Light;

    private ThemeResIds() {
    }
}
