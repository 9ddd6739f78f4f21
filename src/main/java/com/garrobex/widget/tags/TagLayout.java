package com.garrobex.widget.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Controls a fixed side-scrollable layout for handling coloring tagged items.
 */
public class TagLayout extends LinearLayout {

    /** Controller for performing slider animations. */
    private TagSwipeController swipeController;

    /** Gesture listener instance. */
    private TagGestureListener gestureListener;

    /** Detects gesture actions. */
    private GestureDetector gestureDetector;

    /** Listener handling color updates. */
    private TagColorListener listener;

    /** Position in the associated list to notify. */
    private int position;

    /**
     * Constructor for the tag layout.
     * @param context Context.
     * @param attributes XML attributes.
     */
    public TagLayout(final Context context, final AttributeSet attributes) {
        super(context, attributes);

        swipeController = new TagSwipeController(this);
        gestureListener = new TagGestureListener(swipeController, this);
        gestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * Returns the view to its settled placement.
     * @param smoothly True to animate back home, false to snap and readjust items.
     */
    public void settle(final boolean smoothly) {
        // Can't handle changes without notification
        if (listener == null) {
            return;
        }

        // Velocity 0 selects the default settle duration.
        swipeController.settle(smoothly, 0);
        requestLayout();
    }

    /**
     * Determines the layout size value, returning the data as a combined size and state for layout.
     * @param size Base size value.
     * @param measureSpec Measurement specification value.
     * @return Resolved size.
     */
    public int resolveMeasuredSize(final int size, final int measureSpec) {
        // Child state bits are passed as 0.
        return View.resolveSizeAndState(size, measureSpec, 0);
    }

    /**
     * Sets both bitmaps associated with tagging.
     * @param left Left image.
     * @param right Right image.
     */
    public void setBitmaps(final Bitmap left, final Bitmap right) {
        swipeController.setLeftBitmap(left);
        swipeController.setRightBitmap(right);
    }

    /**
     * Specifies the parent listener to handle color updates, and the position in the list.
     * @param listener Listener for color updates.
     * @param position Position of this item in the list.
     */
    public void setItem(final TagColorListener listener, final int position) {
        // Acts only on a real change of listener or position.
        if (listener != this.listener || position != this.position) {
            // Settle the animation immediately, if we're active and being replaced.
            if (swipeController.getAnimator() != null) {
                // This must run before the fields change: settle returns early without a listener,
                // and the instant reset applies to the old binding.
                settle(false);
            }

            this.listener = listener;
            this.position = position;
        }
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // The tag is drawn after the children. It covers the strip they were shifted away from
        // and, while active, the children themselves.
        super.dispatchDraw(canvas);

        // Can't handle draw events without being able to notify
        if (listener == null) {
            return;
        }

        swipeController.draw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        // Don't handle touches that don't have a listener to notify
        if (listener == null) {
            return super.onInterceptTouchEvent(ev);
        }

        // Intercept just the ones involved with scrolling.
        return gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onLayout(final boolean isChanged, final int left, final int top, final int right, final int bottom) {
        // Short-circuit super-layouts for default implementation.
        if (listener == null) {
            super.onLayout(isChanged, left, top, right, bottom);
            return;
        }

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            // Position the children according to the swipe controller.
            final int offset = swipeController.getOffset();
            // Every visible child is shifted by the same offset and placed at top 0 with its
            // measured size, ignoring padding and orientation.
            child.layout(offset, 0, offset + child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    @Override
    protected void onMeasure(final int widthSpec, final int heightSpec) {
        // Short-circuit default implementation.
        if (listener == null) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }

        final int count = getChildCount();
        int maxWidth = 0;
        int maxHeight = 0;

        measureChildren(widthSpec, heightSpec);

        for (int i = 0; i < count; ++i) {
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE) {
                continue;
            }

            // Sized to the largest visible child, and at least the suggested minimum.
            maxWidth = Math.max(maxWidth, child.getMeasuredWidth());
            maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
        }

        // Check against our minimum height and width
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());
        maxWidth = Math.max(maxWidth, getSuggestedMinimumWidth());

        setMeasuredDimension(resolveMeasuredSize(maxWidth, widthSpec), resolveMeasuredSize(maxHeight, heightSpec));
    }

    @Override
    public boolean onTouchEvent(final MotionEvent e) {
        // Short-circuit performance if we're not handling notifications
        if (listener == null) {
            return super.onTouchEvent(e);
        }

        // The detector goes first, so onFling has stored the velocity before handleRelease
        // processes ACTION_UP.
        gestureDetector.onTouchEvent(e);
        gestureListener.handleRelease(e);

        // Consumes every event while a listener is set, so the rest of the gesture keeps arriving
        // here.
        return true;
    }

    /**
     * Specifies the tag colors for this view.
     * @param leftBitmap Bitmap to use for a left-tag swipe.
     * @param rightBitmap Bitmap to use for a right tag swipe.
     * @param leftTint Tint to color the left background.
     * @param rightTint Tint to color the right background.
     */
    public void setStyle(final Bitmap leftBitmap, final Bitmap rightBitmap, final int leftTint, final int rightTint) {
        setBitmaps(leftBitmap, rightBitmap);
        swipeController.setLeftTint(leftTint);
        swipeController.setRightTint(rightTint);
    }

    /**
     * Retrieves the current associated color listener.
     * @return Color listener. Returns null if unspecified.
     */
    public TagColorListener getListener() {
        return listener;
    }

    /**
     * Retrieves the current position in the list.
     * @return Position.
     */
    public int getPosition() {
        return position;
    }
}
