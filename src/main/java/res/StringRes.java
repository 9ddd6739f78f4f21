package res;

import com.garrobex.infrastructure.R;

/**
 * Call durations and call labels of the call log entries.
 */
public final class StringRes {
    public static final int ONE_SECOND = R.string.pimproviders_calllog_one_second;
    public static final int SECONDS = R.string.pimproviders_calllog_seconds;
    public static final int ONE_MINUTE_ONE_SECOND = R.string.pimproviders_calllog_one_minute_one_second;
    public static final int ONE_MINUTE_SECONDS = R.string.pimproviders_calllog_one_minute_seconds;
    public static final int MINUTES_ONE_SECOND = R.string.pimproviders_calllog_minutes_one_second;
    public static final int MINUTES_SECONDS = R.string.pimproviders_calllog_minutes_seconds;
    public static final int OUTGOING_CALL = R.string.pimproviders_calllog_outgoing_call;
    public static final int MISSED_CALL = R.string.pimproviders_calllog_missed_call;
    public static final int UNKNOWN_CALL = R.string.pimproviders_calllog_unknown_call;

    private StringRes() {
    }
}
