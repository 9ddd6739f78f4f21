/*
 * Callback that receives a TagSelection wrapping an item. Each selection starts out selected, and
 * isSelected is its only accessor.
 */
package com.garrobex.widget.tags;

public interface TagSelectionListener {
    class TagSelection {
        private boolean selected = true;
        private Object item;

        public TagSelection(final Object item) {
            this.item = item;
        }

        public boolean isSelected() {
            return selected;
        }
    }

    void onSelected(TagSelection selection);
}
