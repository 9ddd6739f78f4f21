/*
 * Stand-in for the time picker fragment of the AOSP datetimepicker library (com.android.datetimepicker,
 * not served by Maven Central): a DialogFragment over the framework time picker dialog that
 * reports the chosen time to its listener. Called members only; own code.
 */
package com.android.datetimepicker.time;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    private OnTimeSetListener listener;
    private int hourOfDay;
    private int minute;
    private boolean is24HourMode;
    private boolean darkTheme;

    public void initialize(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        this.listener = listener;
        this.hourOfDay = hourOfDay;
        this.minute = minute;
        this.is24HourMode = is24HourMode;
    }

    public void setOnTimeSetListener(OnTimeSetListener listener) {
        this.listener = listener;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int theme = darkTheme ? android.R.style.Theme_Material_Dialog
                : android.R.style.Theme_Material_Light_Dialog;
        return new android.app.TimePickerDialog(getActivity(), theme, (view, hour, min) -> {
            if (listener != null) {
                listener.onTimeSet(null, hour, min);
            }
        }, hourOfDay, minute, is24HourMode);
    }
}
