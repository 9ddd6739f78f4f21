package app.account.setup;

import android.content.Context;
import android.content.res.Resources;

import androidx.preference.ListPreference;

import app.resources2.ArrayResources;

import java.util.Arrays;

/**
 * Utility that helps populate a ListPreference with entries and entry values. If entries are
 * limited, the selected value is capped to the limit. If the count is not positive, all entries
 * will be used.
 */
public class ListPrefPopulator {

    /**
     * count <= 0 keeps all entries and the selected value. Otherwise the entries are cut to
     * limitForSize(count), and the value is capped at count rather than at the limit.
     */
    public static void populateCountEntries(final Context context, final ListPreference listPref,
                                            final int count, final int selected, final boolean isDelegateFolderSetting) {

        CharSequence[] entries;
        CharSequence[] entryValues;

        final Resources res = context.getResources();

        if (isDelegateFolderSetting) {
            entries = res.getTextArray(ArrayResources.countDelegateEntries);
            entryValues = res.getTextArray(ArrayResources.countDelegateEntryValues);
        }
        else {
            entries = res.getTextArray(ArrayResources.countEntries);
            entryValues = res.getTextArray(ArrayResources.countEntryValues);
        }

        int value = selected;

        if (count > 0) {
            // limit entries to the size provided so options don't exceed threshold
            final int limit = limitForSize(count);
            // If limit exceeds the array length, Arrays.copyOf pads with nulls.
            entries = Arrays.copyOf(entries, limit);
            entryValues = Arrays.copyOf(entryValues, limit);

            // If current value is greater than what is allowed... set it to the largest legal
            // value.
            if (value > count) {
                value = count;
            }
        }

        listPref.setEntries(entries);
        listPref.setEntryValues(entryValues);
        listPref.setValue(String.valueOf(value));
        listPref.setSummary(listPref.getEntry());
    }

    /**
     * The full arrays are used and no selected value is set.
     */
    public static void populateSimpleEntries(final Context context, final ListPreference listPref) {

        final CharSequence[] entries;
        final CharSequence[] entryValues;

        final Resources res = context.getResources();

        entries = res.getTextArray(ArrayResources.simpleEntries);
        entryValues = res.getTextArray(ArrayResources.simpleEntryValues);

        listPref.setEntries(entries);
        listPref.setEntryValues(entryValues);
        listPref.setSummary(listPref.getEntry());
    }

    /**
     * Same as populateCountEntries, but the entry count comes from normalizeIndex(count).
     */
    public static void populateIntervalEntries(final Context context,
                                               final ListPreference listPref,
                                               final int count,
                                               final int selected,
                                               final boolean isDelegateFolderSetting) {

        CharSequence[] entries;
        CharSequence[] entryValues;

        final Resources res = context.getResources();

        if (isDelegateFolderSetting) {
            entries = res.getTextArray(ArrayResources.intervalDelegateEntries);
            entryValues = res.getTextArray(ArrayResources.intervalDelegateEntryValues);
        }
        else {
            entries = res.getTextArray(ArrayResources.intervalEntries);
            entryValues = res.getTextArray(ArrayResources.intervalEntryValues);
        }

        int value = selected;

        if (count > 0) {
            // limit entries to the size provided so options don't exceed threshold
            final int limit = normalizeIndex(count);
            entries = Arrays.copyOf(entries, limit);
            entryValues = Arrays.copyOf(entryValues, limit);

            // If current value is greater than what is allowed... set it to the largest legal
            // value.
            if (value > count) {
                value = count;
            }
        }

        listPref.setEntries(entries);
        listPref.setEntryValues(entryValues);
        listPref.setValue(String.valueOf(value));
        listPref.setSummary(listPref.getEntry());
    }

    /**
     * The mail sync windows (the Exchange list when extended). A positive policy maximum cuts them
     * to limitForSize(maxLookback) entries; the selected value is shown.
     */
    public static void populateEmailLookback(final Context context, final ListPreference listPref,
                                             final int maxLookback, final int selected, final boolean extended) {
        populateWindow(listPref, AccountSetupUtils.getSyncWindowEntries(context, extended),
                AccountSetupUtils.getSyncWindowValues(context, extended),
                maxLookback > 0 ? limitForSize(maxLookback) : 0, selected);
    }

    /** Same for the calendar windows, cut to normalizeIndex(maxLookback) entries. */
    public static void populateCalendarLookback(final Context context, final ListPreference listPref,
                                                final int maxLookback, final int selected, final boolean exchange) {
        populateWindow(listPref, AccountSetupUtils.getCalendarWindowEntries(context, exchange),
                AccountSetupUtils.getCalendarWindowValues(context, exchange),
                maxLookback > 0 ? normalizeIndex(maxLookback) : 0, selected);
    }

    /** The message counts; the value already set is kept and shown. */
    public static void populateSyncCount(final Context context, final ListPreference listPref) {
        final Resources res = context.getResources();
        listPref.setEntries(res.getTextArray(ArrayResources.countEntries));
        listPref.setEntryValues(res.getTextArray(ArrayResources.countEntryValues));
        listPref.setSummary(listPref.getEntry());
    }

    private static void populateWindow(final ListPreference listPref, CharSequence[] entries,
                                       CharSequence[] entryValues, final int limit, final int selected) {
        if (limit > 0 && limit < entries.length) {
            entries = Arrays.copyOf(entries, limit);
            entryValues = Arrays.copyOf(entryValues, limit);
        }
        listPref.setEntries(entries);
        listPref.setEntryValues(entryValues);
        listPref.setValue(String.valueOf(selected));
        listPref.setSummary(listPref.getEntry());
    }

    /**
     * Counts 1..3, 8 and above, and 0 or below give 5. Counts 4..7 give 1..4; for example, 6 gives
     * 3 entries.
     */
    public static int limitForSize(final int count) {
        switch (count) {
            case 1:
            case 2:
            case 3:
                return 5;
            case 4:
                return 1;
            case 5:
                return 2;
            case 6:
                return 3;
            case 7:
                return 4;
            default:
                return 5;
        }
    }

    /**
     * 1..5 map to themselves; every other value, including 0 and negatives, gives 6.
     */
    public static int normalizeIndex(final int index) {
        switch (index) {
            case 1:
                return 1;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            default:
                return 6;

        }
    }
}
