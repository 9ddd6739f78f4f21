/*
 * Support-library preference row showing a tinted colour swatch, or a "none" view when the colour
 * is Color.TRANSPARENT; it is redrawn whenever setColor changes the value.
 */
package com.garrobex.common.settings.ui.appcompat;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;

import com.garrobex.common.settings.ui.R;

public class ColorPreferenceCompat extends Preference {

    private int mColor;

    public ColorPreferenceCompat(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.libsettingsui_color_indicator);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        // Views are looked up on every bind because the holder's itemView may be reused for
        // another row.
        final View root = holder.itemView.findViewById(R.id.color_indicator);
        final View noneText = holder.itemView.findViewById(R.id.none_text);

        // Color.TRANSPARENT is 0, so the unset default of mColor shows as none. Each branch sets
        // both visibilities because a recycled row keeps the state of its previous bind.
        if (mColor == Color.TRANSPARENT) {
            root.setVisibility(View.GONE);
            noneText.setVisibility(View.VISIBLE);
        } else {
            root.setVisibility(View.VISIBLE);
            root.getBackground().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            noneText.setVisibility(View.GONE);
        }
    }

    public void setColor(int color) {
        mColor = color;
        // notifyChanged makes the list rebind this row, which calls onBindViewHolder with the new
        // value.
        notifyChanged();
    }

    public int getColor() {
        return mColor;
    }
}
