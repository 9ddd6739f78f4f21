package exchange.ews;

/**
 * Specifies the retention hold status.
 */
public enum HoldStatus
{
    /**
     * Not on a retention hold.
     */
    NOT_ON_HOLD,
    /**
     * Retention hold pending.
     */
    PENDING,
    /**
     * On retention hold.
     */
    ON_HOLD,
    /**
     * Partial retention hold.
     */
    PARTIAL_HOLD,
    /**
     * Hold operation failed.
     */
    FAILED
}
