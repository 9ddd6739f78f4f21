package com.garrobex.widget.tags;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.ViewConfiguration;

/**
 * Gesture listener
 */
public class TagGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * View to work with.
     */
    private TagLayout view;

    /**
     * Controller to provide animation.
     */
    private TagSwipeController controller;

    /**
     * Current velocity.
     */
    private float flingVelocity;

    /**
     * Whether we're scrolling (vs. flinging).
     */
    private boolean scrolling;

    /**
     * Set to true when we're swiping right, false when left.
     */
    private boolean swipeRight;

    /** Touch slop to change into a scroll event. */
    private int touchSlop;

    /**
     * Creates a new gesture listener for the view.
     * @param controller Gesture controller.
     * @param view View to work with.
     */
    public TagGestureListener(final TagSwipeController controller, final TagLayout view) {
        this.controller = controller;
        this.view = view;
        // Already scaled to the display density by ViewConfiguration.
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

        resetScroll();
    }

    /**
     * Triggers the responsive opening of this tag.
     */
    private void flingOpen() {
        controller.open(flingVelocity, swipeRight);
        view.requestLayout();

        resetScroll();
    }

    /**
     * Triggers settling back to the home placement.
     */
    private void snapBack() {
        controller.settle(true, flingVelocity);
        view.requestLayout();

        resetScroll();
    }

    /**
     * Resets scroll position.
     */
    private void resetScroll() {
        flingVelocity = 0f;
        scrolling = false;
    }

    /**
     * Handles resets.
     * @param e Touch release.
     */
    public void handleRelease(final MotionEvent e) {
        final int action = e.getActionMasked();

        switch (action) {
        // Only a release ends a drag; other actions leave the state as it is.
        case MotionEvent.ACTION_UP:
            // Taps, and drags that never passed the touch slop, leave the tag untouched.
            if (!scrolling) {
                return;
            }

            // If we're fling, check if we're closing or opening
            if ((int) flingVelocity != 0) {
                // A fling against the locked direction closes the tag. A fling along it opens the
                // tag even below the threshold.
                boolean fling = flingVelocity > 0;
                if (swipeRight != fling) {
                    snapBack();
                } else {
                    flingOpen();
                }

                return;
            }

            // If the offset isn't past the threshold, snap back to base.
            if (Math.abs(controller.getOffset()) < controller.getThreshold()) {
                snapBack();
                return;
            }

            // Open the target.
            flingOpen();

            break;
        }
    }

    /**
     * Only records the velocity; handleRelease acts on it at ACTION_UP.
     */
    @Override
    public boolean onFling(final MotionEvent down, final MotionEvent up, final float dx, final float dy) {
        if (!scrolling) {
            return false;
        }

        // Can't process flings if we don't have a listener to notify
        if (view.getListener() == null) {
            return false;
        }

        // Check if we're already animating
        if (controller.getAnimator() != null) {
            return false;
        }

        // Ignore if we're oriented vertically
        if (Math.abs(dy) > Math.abs(dx)) {
            return false;
        }

        // Check if we can process this fling
        if (Math.abs(dx) < 4000) {
            // Below 4000 px/s no velocity is stored, and the release falls back to the threshold
            // test.
            return false;
        }

        // Check direction
        boolean swipeRight = dx > 0;

        if (swipeRight && controller.getLeftBitmap() == null) {
            return false;
        }

        if (!swipeRight && controller.getRightBitmap() == null) {
            return false;
        }

        flingVelocity = dx;
        return true;
    }

    /**
     * Offsets use raw positions relative to the down event, not the incremental dx. A drag of 150
     * px to the right gives offset 150.
     */
    @Override
    public boolean onScroll(final MotionEvent down, final MotionEvent scroll, final float dx, final float dy) {
        // Check if we're at the scrolling starting point
        if (!scrolling && Math.abs(scroll.getRawX() - down.getRawX()) < touchSlop) {
            return false;
        }

        // Need to verify the we can handle scroll events.
        if (view.getListener() == null) {
            return false;
        }

        // Check if we're already animating.
        if (controller.getAnimator() != null) {
            return false;
        }

        // Check direction
        int offset = (int) (scroll.getRawX() - down.getRawX());
        boolean swipeRight = offset > 0;

        // If we haven't started scrolling before, lock in the direction
        if (!scrolling) {
            // Ensure we don't let the parent take this over
            scrolling = true;
            // Keeps the parent, such as a scrolling list, from taking over the rest of the
            // gesture.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            // The direction stays fixed for the rest of the gesture.
            this.swipeRight = swipeRight;
        }

        // Check if we can process this
        if (swipeRight) {
            // If we're swiping away, we need to be able to show it
            if (controller.getLeftBitmap() == null || !this.swipeRight) {
                // Dragging back past the start, or toward a side without a bitmap, holds the
                // offset at 0.
                offset = 0;
            }
        } else {
            // If we're swiping away, we need to be able to show it
            if (controller.getRightBitmap() == null || this.swipeRight) {
                offset = 0;
            }
        }

        // Update offset and move
        controller.updateEdgeColors(offset);
        controller.setOffset(offset);
        view.requestLayout();

        return true;
    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        if (scrolling) {
            return false;
        }

        // Can't handle this if there's no view notification
        if (view.getListener() == null) {
            return false;
        }

        // Play the click sound and notify the listener
        view.playSoundEffect(SoundEffectConstants.CLICK);
        view.getListener().onBackgroundColor(view.getPosition());

        return true;
    }
}
