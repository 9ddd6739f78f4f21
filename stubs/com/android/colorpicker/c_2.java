/*
 * Stand-in for the colour palette of the AOSP colorpicker library (com.android.colorpicker, not
 * served by Maven Central), under the name the first commit gives it: only its listener type, which
 * the picker dialog (a_2) calls. Own code.
 */
package com.android.colorpicker;

public final class c_2 {

    /** Told the colour the user taps; 0 is the "no colour" swatch. */
    public interface a_2 {
        void onColorSelected(int color);
    }

    private c_2() {
    }
}
