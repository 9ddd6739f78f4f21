/*
 * Stand-in for the colour picker dialog of the AOSP colorpicker library (com.android.colorpicker,
 * not served by Maven Central), under its real name: a DialogFragment with the
 * palette as rows of round swatches (the selected one ringed, taken ones dimmed, an optional
 * "no colour" swatch); a tap tells the listener and closes the dialog. Called members only; own
 * code.
 */
package com.android.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.GridLayout;

public class ColorPickerDialog extends DialogFragment {

    private static final String TITLE = "title";
    private static final String COLORS = "colors";
    private static final String SELECTED = "selected";
    private static final String COLUMNS = "columns";
    private static final String SIZE = "size";
    private static final String NO_COLOR = "no_color";
    private static final String TAKEN = "taken";

    private ColorPickerSwatch.OnColorSelectedListener listener;
    private int theme;

    /** Kept in the arguments, so a dialog restored after recreation shows the same palette. */
    public void initialize(int titleResId, int[] colors, int selectedColor, int columns, int size,
            boolean supportNoColor, int[] taken) {
        final Bundle args = new Bundle();
        args.putInt(TITLE, titleResId);
        args.putIntArray(COLORS, colors);
        args.putInt(SELECTED, selectedColor);
        args.putInt(COLUMNS, columns);
        args.putInt(SIZE, size);
        args.putBoolean(NO_COLOR, supportNoColor);
        args.putIntArray(TAKEN, taken);
        setArguments(args);
    }

    /** Sets the listener; a restored dialog without one tells its activity if that listens. */
    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        this.listener = listener;
    }

    /** Sets the dialog theme. */
    public void setTheme(int themeResId) {
        theme = themeResId;
    }

    /** Sets the colour shown as selected. */
    public void setSelectedColor(int color) {
        getArguments().putInt(SELECTED, color);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final Context context = theme != 0 ? new ContextThemeWrapper(getActivity(), theme) : getActivity();
        final GridLayout grid = new GridLayout(context);
        grid.setColumnCount(Math.max(1, args.getInt(COLUMNS)));
        final int[] colors = args.getIntArray(COLORS);
        final int[] taken = args.getIntArray(TAKEN);
        final int selected = args.getInt(SELECTED);
        final float density = context.getResources().getDisplayMetrics().density;
        final int side = (int) ((args.getInt(SIZE) == 1 ? 64 : 48) * density);
        final int margin = (int) (6 * density);
        if (colors != null) {
            for (int color : colors) {
                grid.addView(swatch(context, color, color == selected, contains(taken, color), side, margin));
            }
        }
        if (args.getBoolean(NO_COLOR)) {
            grid.addView(swatch(context, 0, selected == 0, false, side, margin));
        }
        return new AlertDialog.Builder(context, theme).setTitle(args.getInt(TITLE)).setView(grid).create();
    }

    private View swatch(Context context, int color, boolean selected, boolean taken, int side, int margin) {
        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(color);
        final float density = context.getResources().getDisplayMetrics().density;
        if (selected) {
            shape.setStroke((int) (4 * density), Color.DKGRAY);
        } else if (color == 0) {
            shape.setStroke((int) (2 * density), Color.GRAY, 6 * density, 4 * density);
        }
        final View view = new View(context);
        view.setBackground(shape);
        view.setAlpha(taken && !selected ? 0.4f : 1f);
        view.setSelected(selected);
        view.setContentDescription(color == 0 ? "no colour" : String.format("#%08X", color));
        final GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        params.width = side;
        params.height = side;
        params.setMargins(margin, margin, margin, margin);
        view.setLayoutParams(params);
        view.setOnClickListener(v -> {
            final ColorPickerSwatch.OnColorSelectedListener target = listener != null ? listener
                    : getActivity() instanceof ColorPickerSwatch.OnColorSelectedListener ? (ColorPickerSwatch.OnColorSelectedListener) getActivity() : null;
            if (target != null) {
                target.onColorSelected(color);
            }
            dismiss();
        });
        return view;
    }

    private static boolean contains(int[] colors, int color) {
        if (colors != null) {
            for (int c : colors) {
                if (c == color) {
                    return true;
                }
            }
        }
        return false;
    }
}
