package com.garrobex.widget.tags;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

/**
 * Handles passing out elements as dynamic drawables.
 */
class TagSpan extends DynamicDrawableSpan {

    /** Tag information to render with. */
    private BaseTag tag;

    /** Drawable to work with. */
    private Drawable drawable;

    /**
     * Creates a new tag span.
     * @param tag Tag to interact with.
     */
    public TagSpan(final BaseTag tag) {
        this.tag = tag;

        loadDrawable();
    }

    /**
     * Gets the tag.
     * @return Current tag.
     */
    public BaseTag getTag() {
        return tag;
    }

    /**
     * Updates the internal tag and rebuilds the drawable if it changed.
     * @param width New width.
     * @return True if the drawable was rebuilt.
     */
    public boolean refreshIfChanged(final int width) {
        // The drawable is rebuilt only when updateWidth reports a change.
        if (tag.updateWidth(width)) {
            this.drawable = tag.buildDrawable();
            return true;
        }
        return false;
    }

    /**
     * Loads a drawable for this tag.
     */
    public void loadDrawable() {
        drawable = tag.buildDrawable();
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end,
            final float x, final int top, final int y, final int bottom, final Paint paint) {
        Drawable b = getDrawable();
        canvas.save();
        // Puts the drawable's bottom on the line's bottom. A line bottom of 100 with bounds bottom
        // 40 translates by 60.
        int transY = bottom - b.getBounds().bottom;

        // Baseline alignment raises it by the font descent so it sits on the baseline.
        if (mVerticalAlignment == ALIGN_BASELINE) {
            transY -= paint.getFontMetricsInt().descent;
        }

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public Drawable getDrawable() {
        return drawable;
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
        // Relies on the drawable built in the constructor; draw reads the same bounds.
        final Rect rect = getDrawable().getBounds();

        if (fm != null) {
            // The whole drawable sits above the baseline. Bounds bottom 40 gives ascent -40 and
            // descent 0, so the line is tall enough.
            fm.ascent = -rect.bottom;
            fm.descent = 0;

            fm.top = fm.ascent;
            fm.bottom = 0;
        }

        // The width is bounds.right, so a left inset in the bounds adds to it.
        return rect.right;
    }
}
