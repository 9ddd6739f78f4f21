package app.theme;

import com.android.colorpicker.ColorPickerDialog;

/**
 * Builds the colour picker dialog that ColorPickerActivity shows.
 */
final class SetupBaseActivity {

    private SetupBaseActivity() {
    }

    /**
     * @param size 1 for large swatches, any other value for small ones
     * @param preSelected colours marked as already taken, or null
     */
    static ColorPickerDialog createColorPicker(int titleResId, int[] colors, int selectedColor, int columns, int size,
            boolean supportNoColor, int[] preSelected) {
        final ColorPickerDialog picker = new ColorPickerDialog();
        picker.initialize(titleResId, colors, selectedColor, columns, size, supportNoColor, preSelected);
        return picker;
    }
}
