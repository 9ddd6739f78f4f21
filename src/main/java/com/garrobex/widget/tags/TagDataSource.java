package com.garrobex.widget.tags;

import java.util.List;

/**
 * Source of the items shown as tags.
 */
interface TagDataSource {
    /**
     * Get the set of items backed by this source.
     *
     */
    List<Object> getItems();

    /**
     * Gets called when the underlying data set has changed.
     */
    void onDataChanged();
}
