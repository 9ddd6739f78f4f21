package app.accountsetup;

import android.content.res.TypedArray;
import android.widget.Spinner;

/**
 * Class that can be used by a {@link Spinner} as value and label. The spinner
 * by default uses it's java.lang.Object#toString method as the label.
 * 
 */
public class SpinnerItem {
    /** The value stored in a given item. */
    public final Object value;

    /** The label of the value displayed inside the spinner. */
    public final String label;

    /**
     * @param value the value.
     * @param label the label used to describe the value.
     */
    public SpinnerItem(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Assumes typed-array order matches spinner order; fallbackValue is returned when the entry
     * has no value.
     */
    public static int getSelectedArrayValue(Spinner spinner,
            TypedArray typedArray, int fallbackValue) {
        final int position = spinner.getSelectedItemPosition();
        return typedArray.getInt(position, fallbackValue);
    }

    /**
     * Selects an item in a {@link Spinner} that matches a provided value.
     * 
     * @param spinner the {@link Spinner} to search in.
     * @param value the target value.
     */
    public static void selectItemByValue(Spinner spinner, Object value) {
        final int spinnerCount = spinner.getCount();
        for (int i = 0; i < spinnerCount; ++i) {
            // Throws ClassCastException if the adapter holds anything other than SpinnerItem, and
            // NullPointerException for an item whose value is null.
            SpinnerItem spinnerItem = (SpinnerItem) spinner.getItemAtPosition(i);
            if (spinnerItem.value.equals(value)) {
                // The first match wins; with no match the selection is unchanged.
                spinner.setSelection(i, true);
                return;
            }
        }
    }

    /**
     * Selects an item in a {@link Spinner} that matches a provided value. The
     * spinner does not automatically contain {@link SpinnerItem} items.
     * 
     * @param spinner the {@link Spinner} to search in.
     * @param value the target value.
     */
    public static void selectItemByArrayValue(Spinner spinner, TypedArray items,
            int value) {
        final int count = spinner.getCount();
        for (int i = 0; i < count; i++) {
            // Position i is assumed to match array index i. A missing entry reads as -1, so a
            // target value of -1 can match it.
            final int spinnerValue = items.getInt(i, -1);
            if (spinnerValue == value) {
                spinner.setSelection(i, true);
                return;
            }
        }
    }

    /**
     * Returns the label of the object.
     * 
     */
    @Override
    public String toString() {
        // The spinner displays this label.
        return this.label;
    }
}
