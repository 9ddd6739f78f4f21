/*
 * Pairs a value with a display label for Spinner entries; toString returns the label, which is the
 * text an ArrayAdapter displays. selectItem selects the first position whose item value equals the
 * given one.
 */
package email.settings;

import android.widget.Spinner;

public class SpinnerItem {
    public final Object value;
    public final String label;

    public SpinnerItem(Object value, String label) {
        this.value = value;
        this.label = label;
    }

    /**
     * Every adapter item must be a SpinnerItem with a non-null value; if nothing matches, the
     * selection is left unchanged.
     */
    public static void selectItem(Spinner s, Object value) {
        int count = s.getCount();
        for (int i = 0; i < count; i++) {
            SpinnerItem item = (SpinnerItem) s.getItemAtPosition(i);
            if (item.value.equals(value)) {
                s.setSelection(i, true);
                return;
            }
        }
    }

    @Override
    public String toString() {
        return label;
    }
}
