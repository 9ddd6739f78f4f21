package com.garrobex.widget.tags;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.view.animation.DecelerateInterpolator;

/**
 * Animator for a tagged edge.
 */
public class TagSwipeController {

    /**
     * Listener to handle the final animation.
     */
    private class SettleListener extends AnimatorListenerAdapter {

        /**
         * Cancelling still reports the selection, at once instead of after the settle delay.
         * clearAnimator nulls the field, so the onAnimationEnd that follows a cancel fails the
         * identity check below and posts no second selection.
         */
        @Override
        public void onAnimationCancel(final Animator animator) {
            handler.post(new DelayedSelect(getListener(), getPosition(), offset > 0));
            clearAnimator();
        }

        @Override
        public void onAnimationEnd(final Animator animator) {
            // A replaced or cleared animator can still deliver its end callback; only the current
            // one may post the selection.
            if (TagSwipeController.this.animator != animator) {
                return;
            }

            // A positive offset means the left side is open. The selection is posted only after
            // the settle delay, once the fraction animation has fully played.
            handler.postDelayed(new DelayedSelect(getListener(), getPosition(), offset > 0),
                    resources.getInteger(R.integer.tag_settle_delay));

            clearAnimator();
        }
    }

    /**
     * Listener to handle the fraction updates.
     */
    private class FractionUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // Runs from 0.25 to 1; drawTag scales and fades the growing image by it.
            fraction = (Float) animation.getAnimatedValue();
            view.invalidate();
        }
    }

    /**
     * Listener to handle the offset releases.
     */
    private class ReleaseListener extends AnimatorListenerAdapter {

        /**
         * Nulling the field here makes the onAnimationEnd that follows the cancel return early, so
         * a cancelled release starts no fraction animation.
         */
        @Override
        public void onAnimationCancel(final Animator animator) {
            // Notify the selection when a side was being opened, and clear the animator.
            if (releaseTarget != 0) {
                handler.post(new DelayedSelect(getListener(), getPosition(), offset > 0));
            }
            TagSwipeController.this.animator = null;
        }

        @Override
        public void onAnimationEnd(final Animator animator) {
            if (TagSwipeController.this.animator != animator) {
                return;
            }

            // Check if we actually need to change the offset
            if (TagSwipeController.this.offset == 0) {
                // Just clear the animation.
                TagSwipeController.this.animator = null;
                return;
            }

            // The offset reached a side. The field stays non-null with the new animator, so
            // onScroll and onFling keep ignoring gestures until it clears.
            startFraction();
        }
    }

    /**
     * Listener to handle the offset updates.
     */
    private class OffsetUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        @Override
        public void onAnimationUpdate(final ValueAnimator animation) {
            // requestLayout because TagLayout.onLayout places the children at this offset.
            offset = (Integer) animation.getAnimatedValue();
            view.requestLayout();
        }
    }


    /** Color animator for the left edge background. */
    private ColorAnimator leftEdge;

    /** Color animator for the right edge background. */
    private ColorAnimator rightEdge;

    /** Color animator for the remaining center area. */
    private ColorAnimator centerEdge;

    /**
     * The overall animator to use.
     */
    private ValueAnimator animator;

    /** Handler for handling the delays of registering events as selections. */
    private Handler handler;

    /** Fraction used for alpha. */
    private float fraction;

    /** Device density. */
    private float density;

    /** Base color of the edges. */
    private int baseColor;

    /** Highlighted color for the left side. */
    private int leftTint;

    /** Highlighted color for the right side. */
    private int rightTint;

    /** Resting color of the center area. */
    private int edgeColor;

    /** Color of the center area once a side passes the threshold. */
    private int activeColor;

    /** Current offset. */
    private int offset;

    /** Target offset of the latest offset animation. */
    private int releaseTarget;

    /** Display resources. */
    private Resources resources;

    /** Local view for callbacks. */
    private TagLayout view;

    /** Bound bitmap of the left image. */
    private Bitmap leftBitmap;

    /** Bound bitmap of the right image. */
    private Bitmap rightBitmap;

    /**
     * Creates a new controller for the specified view.
     * @param view View.
     */
    public TagSwipeController(final TagLayout view) {
        resources = view.getResources();
        this.view = view;
        this.density = resources.getDisplayMetrics().density;

        baseColor = resources.getColor(R.color.tag_base);
        leftTint = resources.getColor(R.color.tag_base);
        rightTint = resources.getColor(R.color.tag_base);
        edgeColor = resources.getColor(R.color.tag_edge);
        activeColor = resources.getColor(R.color.tag_active);

        // Both edges start at the base color; leftTint and rightTint are used only once a side
        // crosses the threshold.
        leftEdge = new ColorAnimator(baseColor, view);
        rightEdge = new ColorAnimator(baseColor, view);
        centerEdge = new ColorAnimator(edgeColor, view);

        // The no-argument Handler posts to the constructing thread's looper, where the delayed
        // selections run.
        this.handler = new Handler();
    }

    /**
     * Sets the color of an edge immediately.
     * @param animator Animator to check.
     * @param color Color to set.
     */
    private void setEdgeColor(final ColorAnimator animator, final int color) {
        if (animator.isRunning()) {
            animator.cancel();
        }

        animator.setColor(color);
    }

    /**
     * Clears the settling animator.
     */
    private void clearAnimator() {
        fraction = 0f;
        animator = null;
        view.settle(true);
    }

    /**
     * Animate a color change on a tag.
     * @param animator Animator to reset.
     * @param endColor Ending color.
     * @param duration Duration of the animation.
     */
    private void animateEdge(final ColorAnimator animator, final int endColor, final int duration) {
        // Starting from getColor() lets a cancelled color change carry on from where it stopped.
        if (animator.isRunning()) {
            animator.cancel();
        }

        // Reset start color, and set the end color
        animator.setColors(animator.getColor(), endColor);
        animator.setDuration(duration);
        animator.start();
    }

    /**
     * Starts the fraction animator.
     */
    private void startFraction() {
        // Kick off the animator for the growing image.
        animator = ValueAnimator.ofFloat(0.25f, 1f);
        animator.setStartDelay(resources.getInteger(R.integer.tag_fraction_start_delay));
        animator.setDuration(resources.getInteger(R.integer.tag_fraction_duration));
        animator.addUpdateListener(new FractionUpdateListener());
        animator.addListener(new SettleListener());
        animator.start();
    }

    /**
     * Animates the current offset to the provided value.
     * @param endOffset Ending value.
     */
    private void animateOffset(final int endOffset, final float fling, final int duration) {
        // Cancel the current offset.
        if (animator != null && animator.isStarted()) {
            // Cancelling runs the old animator's cancel listener, which posts a selection for the
            // side the current offset is on, unless that animator was returning home.
            animator.cancel();
        }

        // Notify the listener of the side being opened
        if (endOffset != 0 && getListener() != null) {
            // A positive end offset opens the left side. Settling to 0 notifies nothing.
            if (endOffset > 0) {
                getListener().onTextColor(getPosition());
            } else {
                getListener().onSecondaryColor(getPosition());
            }
        }

        // This must run before the offset animates. It compares the current offset with the target
        // to decide which edge crosses the threshold.
        updateEdgeColors(endOffset);

        // Move the bitmap over
        releaseTarget = endOffset;
        animator = ValueAnimator.ofInt(offset, endOffset);

        // Determine the duration.
        if (Math.abs(fling) > 0) {
            // Calculate the total distance and speed, convert to milliseconds, and use a
            // DecelerateInterpolator
            float distance = Math.abs(endOffset - offset);
            // Covers twice the distance at the fling speed, in ms. For example, 600 px at 4000
            // px/s gives 1000 * 1200 / 4000 = 300 ms.
            animator.setDuration((int) (1000 * (distance * 2 / Math.abs(fling))));
            animator.setInterpolator(new DecelerateInterpolator());
        } else {
            animator.setDuration(duration);
        }

        animator.addUpdateListener(new OffsetUpdateListener());
        animator.addListener(new ReleaseListener());
        animator.start();
    }

    /**
     * Draws the tag into the drawing area provided.
     * @param canvas Canvas to draw into.
     * @param bitmap Bitmap to draw from.
     * @param left Left coordinate of the area.
     * @param top Top coordinate of the area.
     * @param right Right coordinate of the area.
     * @param bottom Bottom coordinate of the area.
     */
    private void drawTag(final Canvas canvas, final Bitmap bitmap, final int left, final int top, final int right, final int bottom) {
        // 16dp. At density 2 this is 32 px on each side.
        final float padding = 16f * density;

        // Keep the clip from affecting later drawing.
        canvas.save();

        // Constrain drawing to bitmap that we are dealing with
        canvas.clipRect(left, top, right, bottom);

        // Calculate sides to fit within left and right bounds.
        int width = right - left;
        int height = bottom - top;

        // Center vertically in the area
        int windowY = top + (height - bitmap.getHeight()) / 2;

        // The bitmap plus padding on both sides does not fit. A 60 px bitmap with 32 px padding
        // needs 124 px.
        if (width < padding * 2 + bitmap.getWidth()) {
            // Too narrow, so we need to adjust and just show what we can.
            float windowX = offset > 0 ? left + padding : right - padding - bitmap.getWidth();
            canvas.drawBitmap(bitmap, windowX, windowY, null);
        } else {
            // Center into the section
            float windowX = left + (width - bitmap.getWidth()) / 2;
            canvas.drawBitmap(bitmap, windowX, windowY, null);

            // This is non-zero only while the fraction animation runs; clearAnimator resets it to
            // 0.
            if (fraction > 0f) {
                // At fraction 0.5 a 48 px bitmap is drawn 96 px wide.
                int tempWidth = (int) (4 * bitmap.getWidth() * fraction);
                int tempHeight = (int) (4 * bitmap.getHeight() * fraction);

                // Draw the growing image on the activated side, aligned to middle of tag
                int centerX = width / 2;
                int centerY = height / 2;
                canvas.drawBitmap(bitmap,
                        null, new Rect(centerX - tempWidth / 2, centerY - tempHeight / 2, centerX + tempWidth / 2, centerY + tempHeight / 2),
                        makeAlphaPaint(fraction));
            }
        }

        canvas.restore();
    }

    /**
     * Builds a semi-transparent painter.
     * @param fraction Fraction to display.
     * @return Paint.
     */
    private Paint makeAlphaPaint(final float fraction) {
        final Paint p = new Paint();
        // Fraction 0.25 gives alpha 191 and fraction 1 gives 0, so the image fades as it grows.
        int alpha = (int) ((1f - fraction) * 0xFF);
        p.setAlpha(alpha);
        return p;
    }

    /**
     * Retrieves the view's listener.
     * @return Listener, or null if not defined.
     */
    private TagColorListener getListener() {
        return view.getListener();
    }

    /**
     * Gets the view's height.
     * @return Height.
     */
    private int getHeight() {
        return view.getMeasuredHeight();
    }

    /**
     * Gets the view's width.
     * @return Width.
     */
    private int getWidth() {
        return view.getMeasuredWidth();
    }

    /**
     * Retrieves the view's position.
     * @return Position.
     */
    private int getPosition() {
        return view.getPosition();
    }

    /**
     * Gets the current offset animator.
     * @return Animator.
     */
    public ValueAnimator getAnimator() {
        return animator;
    }

    /**
     * Retrieves the display offset.
     * @return Offset, in pixels.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Animates this controller back to a resting placement.
     * @param smooth True for a smooth animation, false to instantly reset.
     * @param velocity Fling velocity, or 0 to use the default duration.
     */
    public void settle(final boolean smooth, final float velocity) {
        // Clear existing animation.
        if (animator != null) {
            if (animator.isStarted()) {
                animator.cancel();
            }
            animator = null;
        }

        // For an instant reset or an already closed tag, the colors snap back with no animation
        // and no listener call.
        if (!smooth || getOffset() == 0) {
            offset = 0;
            setEdgeColor(leftEdge, baseColor);
            setEdgeColor(rightEdge, baseColor);
            setEdgeColor(centerEdge, edgeColor);
            return;
        }

        // Trigger a smooth swipe home
        animateOffset(0, velocity, resources.getInteger(R.integer.tag_settle_duration));
    }

    /**
     * Sets the tint for the left edge image.
     * @param tint Color to display when the left edge is active.
     */
    public void setLeftTint(final int tint) {
        leftTint = tint;
    }

    /**
     * Sets a color swatch for the left edge image.
     * @param bitmap Bitmap to display.
     */
    public void setLeftBitmap(final Bitmap bitmap) {
        this.leftBitmap = bitmap;
    }

    /**
     * Sets the tint for the right edge image.
     * @param tint Color to display when the right edge is active.
     */
    public void setRightTint(final int tint) {
        rightTint = tint;
    }

    /**
     * Sets a color swatch for the right edge image.
     * @param color Bitmap to display.
     */
    public void setRightBitmap(final Bitmap color) {
        this.rightBitmap = color;
    }

    /**
     * Sets the display offset.
     * @param offset Offset, in pixels.
     */
    public void setOffset(final int offset) {
        this.offset = offset;
    }

    /**
     * Checks if we need to update edge colors after moving into a new offset.
     * @param newOffset Target offset.
     */
    public void updateEdgeColors(final int newOffset) {
        // Change the color once we swipe past a quarter of the field
        final int threshold = getThreshold();
        final int duration = resources.getInteger(R.integer.tag_color_duration);

        // The tests use the offset before the move, so each edge animates once per threshold
        // crossing, not on every scroll step. With width 800 the threshold is 200, and moving from
        // -150 to -250 colors the right edge.
        if (offset >= -threshold && newOffset < -threshold) {
            // Color the right side in, show the center
            animateEdge(rightEdge, rightTint, duration);
            animateEdge(centerEdge, activeColor, duration);
        } else if (offset <= -threshold && newOffset > -threshold) {
            // Clear the right edge, clear the center, show the base
            animateEdge(rightEdge, baseColor, duration);
            animateEdge(centerEdge, edgeColor, duration);
        } else if (offset <= threshold && newOffset > threshold) {
            // Color the left side in, show the center
            animateEdge(leftEdge, leftTint, duration);
            animateEdge(centerEdge, activeColor, duration);
        } else if (offset >= threshold && newOffset < threshold) {
            // Clear the left edge, clear the center, show the base
            animateEdge(leftEdge, baseColor, duration);
            animateEdge(centerEdge, edgeColor, duration);
        }
    }

    /**
     * Opens the specified tag side.
     * @param fling Fling velocity.
     * @param left True to open left side, false to open the right side.
     */
    public void open(final float fling, final boolean left) {
        // Opens by one whole width. left gives a positive offset, matching the sign used for the
        // left side everywhere else.
        int endOffset = left ? getWidth() : -getWidth();
        animateOffset(endOffset, fling, resources.getInteger(R.integer.tag_open_duration));
    }

    /**
     * Draws the currently selected tag page.
     * @param canvas Canvas to draw into.
     */
    public void draw(final Canvas canvas) {
        // Nothing is revealed at offset 0. A side without a bitmap draws nothing.
        if (offset == 0) {
            return;
        }

        if (offset > 0 && leftBitmap == null) {
            return;
        }

        if (offset < 0 && rightBitmap == null) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        // We need to clear the area under the tagged region first.
        if (offset > 0) {
            // Left icon+bg on left side.  Draw background, draw icon
            canvas.drawRect(0, 0, offset, height, leftEdge.getPaint());

            drawTag(canvas, leftBitmap, 0, 0, offset, height);
            // The center is painted only while it is active or fading back; at rest the children
            // show through.
            if (centerEdge.getColor() != edgeColor) {
                canvas.drawRect(offset, 0, width, height, centerEdge.getPaint());
            }
        } else {
            // The offset is negative here. Width 800 and offset -200 reveal the strip from 600 to
            // 800.
            int start = width + offset;

            // icon+bg on right side.  Draw background, draw icon
            canvas.drawRect(start, 0, width, height, rightEdge.getPaint());
            drawTag(canvas, rightBitmap, width + offset, 0, width, height);
            if (centerEdge.getColor() != edgeColor) {
                canvas.drawRect(0, 0, width + offset, height, centerEdge.getPaint());
            }
        }
    }

    /**
     * Gets the left bitmap. Used to verify if this layout will accept a tag swipe right.
     * @return Left icon, or null if none is specified.
     */
    public Bitmap getLeftBitmap() {
        return leftBitmap;
    }

    /**
     * Minimum size required to open the tag.
     * @return Min width.
     */
    public int getThreshold() {
        // With width 800 the threshold is 200 px. Before the view is measured it is 0.
        return getWidth() / 4;
    }

    /**
     * Gets the right bitmap. Used to verify if this layout will accept a tag swipe left.
     * @return Right icon, or null if none is specified.
     */
    public Bitmap getRightBitmap() {
        return rightBitmap;
    }
}
