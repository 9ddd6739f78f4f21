/*
 * Round button that draws the base ripple and centers the icon on it, with no close state, so
 * Enter-key clicks notify nothing beyond the click itself. Its outline is a circle of the current
 * radius centered in the view, and setIconAlpha fades the icon through the shared icon paint.
 */
package com.garrobex.widget.fab;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * A Floating Action Button which is rendered on a parent view.
 *
 * @see {@link BaseFloatingButton}
 */
public class FloatingButton extends BaseFloatingButton {

    /**
     * Fraction scaled by 255 onto the icon paint; for example, 0.5 gives alpha 127.
     */
    private float iconAlpha;

    public FloatingButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 0);
    }

    public FloatingButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // Clipping to this circular outline makes the full-canvas ripple round.
        setOutlineProvider(new FloatingOutlineProvider());
        setClipToOutline(true);
    }

    @Override
    protected void notifyKeyListener() {
        // No-op
    }

    public float getIconAlpha() {
        return iconAlpha;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Bitmap iconBitmap = getIconBitmap();
        if (iconBitmap != null) {
            canvas.drawBitmap(iconBitmap, canvas.getWidth() * 0.5f - iconBitmap.getWidth() * 0.5f,
                    canvas.getHeight() * 0.5f - iconBitmap.getHeight() * 0.5f,
                    getIconPaint());
        }
    }

    /**
     * The icon paint is shared with setIconColor, and Paint.setColor also sets alpha, so a later
     * setIconColor replaces the alpha set here.
     */
    public void setIconAlpha(float iconAlpha) {
        this.iconAlpha = iconAlpha;
        getIconPaint().setAlpha((int) (this.iconAlpha * 0xFF));
        invalidate();
    }

    private class FloatingOutlineProvider extends ViewOutlineProvider {
        @Override
        public void getOutline(View view, Outline outline) {
            float radius = getButtonRadius();
            float diameter = radius * 2f;

            // Centers the outline; for example, a 60 px view with radius 20 gives l = t = 10 and a
            // 40 px square with 20 px corners, which is a circle.
            int l = Math.max(0, (int)((view.getWidth() - diameter) * 0.5f));
            int t = Math.max(0, (int)((view.getHeight() - diameter) * 0.5f));
            outline.setRoundRect(l, t,
                    (int)(l + diameter), (int)(t + diameter),
                    radius);
        }
    }

}
