/*
 * Stand-in for the clock face view of the AOSP datetimepicker library (com.android.datetimepicker,
 * not served by Maven Central); the time picker stand-in hands none to its listener (null).
 * Own code.
 */
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.FrameLayout;

public class RadialPickerLayout extends FrameLayout {

    public RadialPickerLayout(Context context) {
        super(context);
    }
}
