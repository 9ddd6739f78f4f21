/*
 * Preference row that shows a colour swatch in its widget area, tinted with the colour given to
 * setColor, or a "none" view when that colour is 0.
 */
package com.garrobex.common.settings.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

public class ColorPreference extends Preference {

    private int mColor;

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setWidgetLayoutResource(R.layout.libsettingsui_color_indicator);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        final View root = view.findViewById(R.id.color_indicator);
        final View noneText = view.findViewById(R.id.none_text);

        // A value of 0 counts as no colour, so fully transparent black is shown as none. Each
        // branch sets both views' visibility, so a view bound earlier is fully reset.
        if (mColor == 0) {
            root.setVisibility(View.GONE);
            noneText.setVisibility(View.VISIBLE);
        } else {
            root.setVisibility(View.VISIBLE);
            // SRC_ATOP tints only the background's drawn pixels, keeping its shape and alpha.
            root.getBackground().setColorFilter(mColor, PorterDuff.Mode.SRC_ATOP);
            noneText.setVisibility(View.GONE);
        }
    }

    public void setColor(int color) {
        // notifyChanged makes the row rebind, so onBindView redraws with the new colour.
        mColor = color;
        notifyChanged();
    }

    public int getColor() {
        return mColor;
    }
}
