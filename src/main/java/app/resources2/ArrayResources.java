package app.resources2;

import com.garrobex.infrastructure.R;

/**
 * Array resources of the account colours.
 */
public final class ArrayResources {
    /**
     * The colours an account's calendar can take; the seventh is the default colour.
     */
    public static final int color_choices = R.array.pim_calendar_color_choices;

    /** The colour pickers' palettes; an account's colour comes from its calendar's choices. */
    public static final int accountColors = R.array.pim_calendar_color_choices;
    public static final int textColors = R.array.core_text_colors;
    public static final int pulseColors = R.array.core_pulse_colors;
    public static final int pulseColorsBbc100 = R.array.core_pulse_colors_bbc100;

    public static final int countEntries = R.array.email_count_entries;
    public static final int countEntryValues = R.array.email_count_entry_values;
    public static final int countDelegateEntries = R.array.email_count_delegate_entries;
    public static final int countDelegateEntryValues = R.array.email_count_delegate_entry_values;
    public static final int simpleEntries = R.array.email_simple_entries;
    public static final int simpleEntryValues = R.array.email_simple_entry_values;
    public static final int intervalEntries = R.array.email_interval_entries;
    public static final int intervalEntryValues = R.array.email_interval_entry_values;
    public static final int intervalDelegateEntries = R.array.email_interval_delegate_entries;
    public static final int intervalDelegateEntryValues = R.array.email_interval_delegate_entry_values;

    private ArrayResources() {
    }
}
