package scoring;

/**
 * Columns of the EmailSenderScoring table.
 */
public final class SenderColumns {
    public static final String[] PROJECTION_FULL = {
            "account_id", "address", "last_msg_timestamp", "num_count", "percent_discard", "percent_flagged",
            "percent_high_importance", "percent_low_importance", "percent_read", "avg_readtime",
            "percent_replied", "percent_received", "msg_count_zscore", "msg_discard_zscore",
            "msg_flagged_count_zscore", "msg_high_importance_zscore", "msg_low_importance_zscore",
            "msg_read_zscore", "msg_readtime_zscore", "msg_replied_zscore", "msg_received_zscore",
            "is_auto_priority"};

    private SenderColumns() {
    }
}
