package picker;

import com.garrobex.common.reminderpicker.R;

/**
 * View ids of the reminder picker's dialog layout and of its time reminder fragment.
 */
public final class DialogResources {
    public static final int bottomSheetContentContainer = R.id.reminder_content_container;
    public static final int cancelButtonContainer = R.id.reminder_cancel_container;
    public static final int cancelButtonLabel = R.id.reminder_cancel_label;
    public static final int coloredPanel = R.id.reminder_colored_panel;
    public static final int dialogSubtitle = R.id.reminder_dialog_subtitle;
    public static final int dialogTitle = R.id.reminder_dialog_title;
    public static final int fragmentHeaderIcon = R.id.reminder_fragment_header_icon;
    public static final int fragmentHeaderPanel = R.id.reminder_fragment_header_panel;
    public static final int headerIcon = R.id.reminder_header_icon;
    public static final int mainFragmentId = R.id.reminder_time_fragment;
    public static final int reminderType24Hours = R.id.reminder_type_24_hours;
    public static final int reminderTypeButton = R.id.reminder_type_button;
    public static final int reminderTypeComplete = R.id.reminder_type_complete;
    public static final int reminderTypeCreate = R.id.reminder_type_create;
    public static final int reminderTypeSoon = R.id.reminder_type_soon;
    public static final int reminderTypeTomorrow = R.id.reminder_type_tomorrow;

    private DialogResources() {
    }
}
