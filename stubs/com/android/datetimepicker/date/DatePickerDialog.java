/*
 * Stand-in for the date picker fragment of the AOSP datetimepicker library (com.android.datetimepicker,
 * not served by Maven Central): a DialogFragment over the framework date picker dialog that
 * reports the chosen date to its listener. Called members only; own code.
 */
package com.android.datetimepicker.date;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {

    public interface OnDateSetListener {
        /** monthOfYear counts from 0, as in {@link Calendar}. */
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    private OnDateSetListener listener;
    private boolean darkTheme;

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.listener = listener;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar today = Calendar.getInstance();
        final int theme = darkTheme ? android.R.style.Theme_Material_Dialog
                : android.R.style.Theme_Material_Light_Dialog;
        return new android.app.DatePickerDialog(getActivity(), theme, (view, year, month, day) -> {
            if (listener != null) {
                listener.onDateSet(this, year, month, day);
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }
}
