/*
 * Toolbar that locks its background tint to the color given to setToolbarTintColor and ignores
 * later tint changes to any other color.
 */
package com.garrobex.pim.appbar;

import toolbar.ExpiringCache;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import com.garrobex.ui.appbar.BaseToolbar;

public class PIMToolbar extends BaseToolbar {

    /**
     * Locked tint color; zero means nothing is locked, so every tint passes through.
     */
    private int tintColor;

    public PIMToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ExpiringCache createExpiringCache(AttributeSet attrs, int defStyle, int i) {
        return new ExpiringCache(this, attrs, defStyle, i);
    }

    @Override
    public void setBackgroundTintList(ColorStateList tint) {
        /*
        * Prevent any call to setBackgroundTintList from changing our tintList.
        * */
        if(null == tint || 0 == tintColor || tint.getDefaultColor() == tintColor) {
            super.setBackgroundTintList(tint);
        }
    }

    public void setToolbarTintColor(int color) {
        // Stored before the call below so the guard accepts the new color instead of rejecting it
        // against the previous one.
        tintColor = color;
        setBackgroundTintList(ColorStateList.valueOf(color));
    }
}
