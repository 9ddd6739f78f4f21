/*
 * EditText that reports every selection change, caret moves included, to its registered
 * SelectionChangedListeners in registration order, before the superclass handles it.
 */
package com.garrobex.common.settings.ui.appcompat;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

public class SelectableEditText extends AppCompatEditText {
    /**
     * Holds every registered listener; a listener added twice is called twice per change.
     */
    private List<SelectionChangedListener> listeners = new ArrayList<>();

    public SelectableEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public interface SelectionChangedListener {
        void onSelectionChanged(final int selectionStart, final int selectionEnd);
    }

    public void addSelectionChangedListener(SelectionChangedListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onSelectionChanged(final int selStart, final int selEnd) {
        // May be called during superclass construction, before the list is initialized
        if (listeners != null) {
            // Listeners run before super.onSelectionChanged, so they see the new bounds first.
            for (SelectionChangedListener listener : listeners) {
                listener.onSelectionChanged(selStart, selEnd);
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }
}
