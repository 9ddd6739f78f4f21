package picker;

import com.garrobex.common.reminderpicker.R;

/**
 * Themes of the reminder picker screen and of the dialogs it opens.
 */
public final class StyleResources {
    public static final int darkTheme = R.style.ReminderPicker_Dark;
    public static final int dialogThemeDark = R.style.PickerDialog_Dark;
    public static final int dialogThemeLight = R.style.PickerDialog_Light;
    public static final int lightTheme = R.style.ReminderPicker_Light;

    private StyleResources() {
    }
}
