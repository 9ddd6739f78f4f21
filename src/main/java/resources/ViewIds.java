package resources;

import com.garrobex.infrastructure.R;

/**
 * Views and menu items of the email settings screens.
 */
public final class ViewIds {
    public static final int menuSave = R.id.email_menu_save;
    public static final int editDelegateFragment = R.id.email_edit_delegate_fragment;
    public static final int folderSyncFragment = R.id.email_folder_sync_fragment;
    public static final int automaticRepliesFragment = R.id.email_automatic_replies_fragment;
    public static final int saveMenuItem = R.id.email_menu_save;
    public static final int contentLayout = R.id.email_ooo_content_layout;
    public static final int customPeriodLayout = R.id.email_ooo_custom_period_layout;
    public static final int dateLayout = R.id.email_ooo_date_layout;
    public static final int detailsLayout = R.id.email_ooo_details_layout;
    public static final int endDate = R.id.email_ooo_end_date;
    public static final int endTime = R.id.email_ooo_end_time;
    public static final int externalKnownBody = R.id.email_ooo_external_known_body;
    public static final int externalKnownLayout = R.id.email_ooo_external_known_layout;
    public static final int externalSwitch = R.id.email_ooo_external_switch;
    public static final int externalUnknownCheckBox = R.id.email_ooo_external_unknown_check_box;
    public static final int internalBody = R.id.email_ooo_internal_body;
    public static final int intervalLayout = R.id.email_ooo_interval_layout;
    public static final int scheduleLayout = R.id.email_ooo_schedule_layout;
    public static final int sharedMessageLayout = R.id.email_ooo_shared_message_layout;
    public static final int startDate = R.id.email_ooo_start_date;
    public static final int startTime = R.id.email_ooo_start_time;
    public static final int stateSpinner = R.id.email_ooo_state_spinner;
    public static final int unknownSenderLayout = R.id.email_ooo_unknown_sender_layout;

    private ViewIds() {
    }
}
