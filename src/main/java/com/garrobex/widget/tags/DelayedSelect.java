package com.garrobex.widget.tags;

/**
 * Runnable that notifies the listener of a selection.
 */
class DelayedSelect implements Runnable {

    /**
     * Specifies the parent listener to handle color updates.
     */
    private TagColorListener listener;

    /**
     * Position in the associated list to notify.
     */
    private int position;

    /**
     * True when the left side was opened, false for the right side.
     */
    private boolean immediate;

    /**
     * Sets up a delayed selection.
     * @param listener Listener to work with.
     * @param position Selection position.
     * @param immediate True when the left side was opened, false for the right side.
     */
    public DelayedSelect(final TagColorListener listener, final int position, final boolean immediate) {
        // Listener and position are captured at creation, so rebinding the layout later does not
        // redirect a pending selection.
        this.listener = listener;
        this.position = position;
        this.immediate = immediate;
    }

    @Override
    public void run() {
        // Can't handle notifications without a listener.
        if (listener == null) {
            return;
        }

        // True, the left side, calls onIconColor. False calls onPrimaryColor.
        if (immediate) {
            listener.onIconColor(position);
        } else {
            listener.onPrimaryColor(position);
        }
    }
}
