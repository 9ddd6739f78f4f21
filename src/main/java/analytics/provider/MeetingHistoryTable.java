package analytics.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Records of user actions on meeting requests. Use the constants rather than literal names,
 * because some values differ from their field names: RECURRING_ID maps to the column
 * "reccurence_id", and UID is upper case. The projection omits _ID. TIME_STAMP and ACTION_TYPE are
 * integers.
 */
public final class MeetingHistoryTable implements BaseColumns {

    /**
     * The content URI for this table
     */
    public static final Uri contentUri = Uri.parse("content://com.garrobex.analytics/meetinghistory");

    /**
     * The URL to notify about changes
     */
    public static final Uri notifierUri = Uri.parse("content://com.garrobex.analytics.notifier/meetinghistory");

    /**
     * The event UID of the meeting.
     */
    public static final String UID = "UID";

    /**
     * The reccurenceId linked to the UID.
     * <P>Type: String</P>
     */
    public static final String RECURRING_ID = "reccurence_id";

    /**
     * The timestamp of when the user took action on the meeting
     * <P>Type: Integer</P>
     */
    public static final String TIME_STAMP = "timestamp";

    /**
     * The ID of the Account that the meeting request is received on
     * <P>Type: Integer</P>
     */
    public static final String ACCOUNT_ID = "account_id";

    /**
     * The name of the Account that the meeting request is received on
     * <P>Type: Text</P>
     */
    public static final String ACCOUNT_NAME = "account_name";

    /**
     * The type of the Account that the meeting request is received on
     * <P>Type: Text</P>
     */
    public static final String ACCOUNT_TYPE = "account_type";

    /**
     * The content URI for the meeting message
     * <P>Type: Text</P>
     */
    public static final String URI = "uri";

    /**
     * The response that the user took on the meeting
     * <P>Type: Integer</P>
     */
    public static final String ACTION_TYPE = "action_type";

    /**
     * The columns that we are interested in from the table
     */
    public static final String[] projection = new String[] {
        UID,
        RECURRING_ID,
        TIME_STAMP,
        ACCOUNT_ID,
        ACCOUNT_NAME,
        ACCOUNT_TYPE,
        URI,
        ACTION_TYPE
    };
}
