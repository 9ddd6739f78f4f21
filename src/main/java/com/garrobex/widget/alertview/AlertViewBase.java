/*
 * Holds the text part of an alert's state for its subclasses: one TextContent that subclasses fill
 * in and compare by value.
 */
package com.garrobex.widget.alertview;

import app.ui.BaseFragmentState;

abstract class AlertViewBase extends BaseFragmentState {
    /**
     * Compared field by field in equals. A null text equals only another null text.
     */
    static class TextContent {
        CharSequence text;
        int textColor = 0;
        boolean bold;

        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }

            if (o == this) {
                return true;
            }

            if (!(o instanceof TextContent)) {
                return false;
            }

            TextContent tc = (TextContent) o;

            boolean isEqual = true;

            if (text != null) {
                isEqual = text.equals(tc.text);
            } else {
                isEqual = tc.text == null;
            }

            return isEqual && this.textColor == tc.textColor && this.bold == tc.bold;
        }
    }
    /**
     * Final, so each alert keeps this one TextContent instance and subclasses change its fields
     * rather than replace it.
     */
    final TextContent textContent = new TextContent();
}
