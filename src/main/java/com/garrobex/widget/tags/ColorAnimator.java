/*
 * Drives a Paint's color through an animation and redraws a TagLayout on each frame. Callers set
 * the colors and duration, then start it; the current color is always read from the paint, so
 * getColor and getPaint reflect the latest animated frame.
 */
package com.garrobex.widget.tags;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Paint;

public class ColorAnimator {

    private TagLayout tagView;
    private Paint paint;
    private ValueAnimator animator;


    /**
     * The animator starts with both end values 0, so setColors is needed before start. Otherwise
     * each frame would write 0 into the paint.
     */
    public ColorAnimator(int startColor, TagLayout tagView) {
        this.tagView = tagView;
        this.paint = new Paint();
        paint.setColor(startColor);
        animator = ValueAnimator.ofObject(new ArgbEvaluator(), 0, 0);
        animator.addUpdateListener(new ColorUpdateListener());
    }

    public void cancel() {
        animator.cancel();
    }

    public int getColor() {
        return paint.getColor();
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * isStarted is also true during a start delay, before the first frame runs.
     */
    public boolean isRunning() {
        return animator.isStarted();
    }

    public void setColor(int color) {
        paint.setColor(color);
    }

    /**
     * Returns the underlying animator, so callers can chain further animator calls on it.
     */
    public ValueAnimator setDuration(long duration) {
        return animator.setDuration(duration);
    }

    public void setColors(int... colors) {
        animator.setIntValues(colors);
    }

    public void start() {
        animator.start();
    }

    private class ColorUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // The animated value is boxed, so it is cast to Integer before being stored as the
            // paint color.
            Integer newColor = (Integer) animation.getAnimatedValue();
            paint.setColor(newColor);
            // The tag view reads this paint when it draws, so invalidating it makes the new color
            // show up.
            tagView.invalidate();
        }
    }
}
