package profile;

import com.garrobex.infrastructure.R;

/**
 * Title ids of the permission groups that BBCI asks for.
 */
public final class ItemSchema {
    public static final int CALENDAR_TITLE = R.string.permission_group_calendar;
    public static final int CONTACTS_TITLE = R.string.permission_group_contacts;
    public static final int PHONE_TITLE = R.string.permission_group_phone;
    public static final int SMS_TITLE = R.string.permission_group_sms;
    public static final int STORAGE_TITLE = R.string.permission_group_storage;
}
