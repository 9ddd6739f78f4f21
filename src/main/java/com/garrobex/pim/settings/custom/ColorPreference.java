/*
 * Shows a color as a small swatch on a framework preference row, or a separate no-color indicator
 * when the stored color is fully transparent. setColor stores the int and calls notifyChanged so
 * the row is bound again, and onBindView then picks which of the two views to show and tints the
 * swatch background.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import preferences.ViewIds;
import app.preferences.PreferenceIds;

@SuppressWarnings("unused")
public class ColorPreference extends Preference {

    /**
     * Packed ARGB value that starts at 0, which equals Color.TRANSPARENT, so a new preference
     * shows the no-color indicator until setColor is called.
     */
    private int color;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(PreferenceIds.colorWidgetLayout);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;

        notifyChanged();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View colorSwatch = view.findViewById(ViewIds.colorSwatch);
        View noColorIndicator = view.findViewById(ViewIds.noColorIndicator);
        if (color == Color.TRANSPARENT) {
            colorSwatch.setVisibility(View.GONE);
            noColorIndicator.setVisibility(View.VISIBLE);
        } else {
            colorSwatch.setVisibility(View.VISIBLE);
            // White leaves the swatch background unfiltered
            PorterDuff.Mode filterMode = (color == Color.WHITE) ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_ATOP;
            Drawable d = colorSwatch.getBackground();
            // SRC_ATOP paints the color only where the background drawable is opaque, so the
            // swatch keeps its shape.
            d.setColorFilter(color, filterMode);
            noColorIndicator.setVisibility(View.GONE);
        }
    }
}
