/*
 * A dismiss listener, plus a composite set that passes onDismiss on to each registered listener.
 * The set is itself a listener, so sets can be nested.
 */
package com.garrobex.widget.tags;

import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.List;

public interface TagDismissListener extends PopupWindow.OnDismissListener {
    class DismissListenerSet implements TagDismissListener {
        List<TagDismissListener> listeners = new ArrayList<>();

        public void addListener(final TagDismissListener menuListener) {
            // Duplicates are checked with equals, so the same listener is called at most once per
            // dismiss.
            if (!listeners.contains(menuListener))
                listeners.add(menuListener);
        }

        public void removeListener(final TagDismissListener menuListener) {
            listeners.remove(menuListener);
        }

        @Override
        public void onDismiss() {
            // Iterates a copy, so listeners may add or remove themselves during dispatch without a
            // ConcurrentModificationException.
            List<TagDismissListener> listeners = new ArrayList<>(this.listeners);
            for (TagDismissListener menuListener : listeners)
                menuListener.onDismiss();
        }
    }
}
