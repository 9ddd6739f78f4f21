package com.garrobex.email.account.activity.setup;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link android.widget.EditText} that maintains a list of {@link SelectionListener}s that are
 * triggered on selection changed events.
 */
public class SelectableEditText extends AppCompatEditText {
    /**
     * Listeners are only ever added, never removed, and are called in the order added.
     */
    private List<SelectionListener> mListeners = new ArrayList<SelectionListener>();

    /**
     * Callers implement this class in order to receive events when the selection of the text in
     * the edit text is changed.
     *
     */
    public interface SelectionListener {
        /**
         * Receive a callback when the selection within the text of the edit text has changed.
         * @param start a new index of the selection start
         * @param end a new index of the selection end
         */
        void onSelectionChanged(int start, int end);
    }

    public SelectableEditText(Context context) {
        super(context);
    }

    public SelectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Add a callback for selection change listening.
     * @param listener {@link SelectionListener} that will receive selection changes
     */
    public void addSelectionListener(SelectionListener listener) {
        mListeners.add(listener);
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        // The null check is needed: the superclass constructor can report a selection change
        // before this field's initializer runs.
        if (mListeners != null) {
            for (SelectionListener listener : mListeners) {
                // Listeners run before the superclass handles the change.
                listener.onSelectionChanged(start, end);
            }
        }
        super.onSelectionChanged(start, end);
    }
}
