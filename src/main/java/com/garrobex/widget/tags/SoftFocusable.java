package com.garrobex.widget.tags;

/**
 * Implemented by views that can be drawn in a focused state without having focus.
 */
public interface SoftFocusable {
    /**
     * True gives the focused look while real focus stays elsewhere. False removes it.
     */
    void setSoftFocus(boolean hasFocus);
}
