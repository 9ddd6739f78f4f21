/*
 * Generic callback notified when an item of type T is added, removed or updated.
 */
package com.garrobex.widget.tags;

public interface TypedCallback<T> {
    void onAdded(T pojo);

    void onRemoved(T pojo);

    void onUpdated(T pojo);
}
