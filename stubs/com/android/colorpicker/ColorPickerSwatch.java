/*
 * Stand-in for the colour palette of the AOSP colorpicker library (com.android.colorpicker, not
 * served by Maven Central), under its real name: only its listener type, which
 * the picker dialog (ColorPickerDialog) calls. Own code.
 */
package com.android.colorpicker;

public final class ColorPickerSwatch {

    /** Told the colour the user taps; 0 is the "no colour" swatch. */
    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private ColorPickerSwatch() {
    }
}
