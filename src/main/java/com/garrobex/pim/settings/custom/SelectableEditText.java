/*
 * EditText that passes each selection change to its registered listeners before the normal
 * handling runs. The hyperlink dialog uses this to relabel its link button as the caret or
 * selection moves.
 */
package com.garrobex.pim.settings.custom;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class SelectableEditText extends AppCompatEditText {

    /**
     * Listeners run in the order they were added; adding the same one twice calls it twice.
     */
    private List<SelectionChangeListener> listeners = new ArrayList<>();

    public SelectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSelectionListener(SelectionChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // May be called from the super constructor before the list exists
        if (listeners != null) {
            for (SelectionChangeListener listener : listeners) {
                listener.onSelectionChange(selStart, selEnd);
            }
        }
        super.onSelectionChanged(selStart, selEnd);
    }

    public interface SelectionChangeListener {
        void onSelectionChange(int selectionStart, int selectionEnd);
    }
}
