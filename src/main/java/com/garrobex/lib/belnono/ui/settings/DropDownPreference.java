/*
 * A preference that shows its choice as the summary and opens a drop-down list when clicked.
 * Entries are added as title and value pairs: titles go into the adapter and values into a list at
 * the same index, so a position means the same entry in both. A hidden, zero-width Spinner is
 * inserted into the bound preference view and opened on click; its item selection, like
 * selectValue, goes through selectIndex, which applies the optional SelectionValidator and then
 * the change listener before committing.
 */
package com.garrobex.lib.belnono.ui.settings;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class DropDownPreference extends Preference {

    /**
     * Optional veto, asked before the change listener; a false result leaves the current selection
     * in place.
     */
    public interface SelectionValidator {
        boolean isSelectionAllowed(int position, Object value);
    }

    private final ArrayAdapter<String> adapter;
    private final Spinner spinner;
    private final Context context;
    private final ArrayList<Object> values = new ArrayList<>();
    private SelectionValidator selectionValidator;

    public DropDownPreference(Context context) {
        this(context, null);
    }

    /**
     * The order of calls fixes each entry's position in both the adapter and the value list.
     */
    public void addEntry(String title, Object value) {
        adapter.add(title);
        values.add(value);
    }

    /**
     * Any rejection leaves the spinner, summary and dependents unchanged. On success, dependents
     * are told to disable only when the chosen value is null.
     */
    public void selectIndex(int position) {
        // Throws for a position outside the added entries.
        final Object value = values.get(position);

        if (selectionValidator != null) {
            boolean isAllowed = selectionValidator.isSelectionAllowed(position, value);
            if (!isAllowed)
                return;
        }

        if (!callChangeListener(value))
            return;

        spinner.setSelection(position);
        setSummary(adapter.getItem(position));

        notifyDependencyChange(value == null);
    }

    public void selectValue(Object value) {
        // indexOf compares with equals, so a boxed Integer 86400 matches an entry added with
        // 86400; a value not among the entries changes nothing.
        int position = values.indexOf(value);
        if(position > -1)
            selectIndex(position);
    }

    /**
     * Attaches the hidden, zero-width spinner to the preference's view so that
     * its drop-down can be opened when the preference is clicked.
     */
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // Already inside this view, so nothing to move.
        if(view.equals(spinner.getParent()))
            return;

        // A View can have only one parent and addView throws otherwise, so the spinner is taken
        // out of a previously bound view first.
        if(spinner.getParent() != null)
            ((ViewGroup) spinner.getParent()).removeView(spinner);

        ((ViewGroup) view).addView(spinner, 0);

        // Zero width keeps the invisible spinner from taking space in the preference row.
        final ViewGroup.LayoutParams params = spinner.getLayoutParams();
        params.width = 0;
        spinner.setLayoutParams(params);
    }

    public DropDownPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

        adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinner = new Spinner(context);
        spinner.setVisibility(View.INVISIBLE);
        spinner.setAdapter(adapter);
        // User picks from the list are routed through selectIndex, so the validator and the change
        // listener apply to them too.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                selectIndex(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // The selected value is held only in memory; the owner sets it with selectValue.
        setPersistent(false);

        setOnPreferenceClickListener(new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Opens the spinner's drop-down list, since the spinner itself is invisible.
                spinner.performClick();
                return true;
            }
        });
    }
}
