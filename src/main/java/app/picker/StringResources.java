/*
 * String resource ids for the reminder picker, in two groups. The static block assigns four button
 * labels: three take fixed integers and okLabel takes the platform's android.R.string.ok. The rest
 * are read from the reminder picker's R.string during class initialization.
 */
package app.picker;

import com.garrobex.common.reminderpicker.R;

public final class StringResources
{
    /**
     * Blank finals: the static block must assign each exactly once, or the class does not compile.
     */
    public static final int cancelLabel;
    public static final int doneLabel;
    public static final int nextLabel;
    public static final int okLabel;

    /** Added for the reminder picker; these have no pinned ids. */
    public static final int exactAlarmMessage = R.string.reminder_exact_alarm_message;
    public static final int exactAlarmSettingsLabel = R.string.reminder_exact_alarm_settings;
    public static final int exactAlarmTitle = R.string.reminder_exact_alarm_title;
    public static final int invalidDateTimeMessage = R.string.reminder_invalid_date_time_message;
    public static final int invalidDateTimeTitle = R.string.reminder_invalid_date_time_title;
    public static final int reminder24HoursTitle = R.string.reminder_24_hours;
    public static final int reminderCreateTitle = R.string.reminder_create;
    public static final int reminderCustomTimeTitle = R.string.reminder_custom_time;
    public static final int reminderSoonTitle = R.string.reminder_soon;
    public static final int reminderTomorrowTitle = R.string.reminder_tomorrow;
    public static final int themeFlavourName = R.string.applied_theme_flavour_tag;
    
    static {
        cancelLabel = 2131952268;
        doneLabel = 2131952269;
        nextLabel = 2131952270;
        // 2131952271 (0x7f13028f): strings are type 0x12 in this build, so no string can take it.
        okLabel = android.R.string.ok;
    }
}
