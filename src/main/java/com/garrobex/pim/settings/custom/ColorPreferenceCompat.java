/*
 * Shows a color swatch on an AndroidX preference row, with the same display rules as the framework
 * version. The color lives in a plain int field, and setColor calls notifyChanged so the row is
 * bound again. onBindViewHolder then looks up the swatch and the no-color indicator in the
 * holder's item view and shows one of them.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import preferences.ViewIds;
import app.preferences.PreferenceIds;

@SuppressWarnings("unused")
public class ColorPreferenceCompat extends Preference {

    /**
     * Starts at 0, which equals Color.TRANSPARENT, so the no-color indicator shows until setColor
     * is called.
     */
    private int color;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(PreferenceIds.colorWidgetLayout);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        View view = holder.itemView;
        View colorSwatch = view.findViewById(ViewIds.colorSwatch);
        View noColorIndicator = view.findViewById(ViewIds.noColorIndicator);
        // Only an exact 0 counts as no color: 0x00FF0000 also has zero alpha but is not equal to
        // 0, so it still shows the swatch.
        if (color == Color.TRANSPARENT) {
            colorSwatch.setVisibility(View.GONE);
            noColorIndicator.setVisibility(View.VISIBLE);
        } else {
            colorSwatch.setVisibility(View.VISIBLE);
            // White leaves the swatch background unfiltered
            PorterDuff.Mode filterMode = (color == Color.WHITE) ? PorterDuff.Mode.DST : PorterDuff.Mode.SRC_ATOP;
            Drawable d = colorSwatch.getBackground();
            // SRC_ATOP paints the color only over the opaque pixels of the swatch background.
            d.setColorFilter(color, filterMode);
            noColorIndicator.setVisibility(View.GONE);
        }
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        notifyChanged();
    }
}
