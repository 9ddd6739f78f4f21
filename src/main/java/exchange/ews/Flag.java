package exchange.ews;

/**
 * An item's follow-up flag (Flag element, Exchange 2013 and later).
 */
public class Flag {
    private final FlagStatus status;

    public Flag(FlagStatus status) {
        this.status = status;
    }

    public FlagStatus getStatus() {
        return status;
    }

    /**
     * The MAPI flag status (PidTagFlagStatus) older servers take: 0 none, 1 complete, 2 flagged.
     */
    static int mapiValue(FlagStatus status) {
        return status == FlagStatus.COMPLETE ? 1 : status == FlagStatus.MARKED ? 2 : 0;
    }

    @Override
    public String toString() {
        String value = status == FlagStatus.COMPLETE ? "Complete" : status == FlagStatus.MARKED ? "Flagged" : "NotFlagged";
        return "<t:FlagStatus>" + value + "</t:FlagStatus>";
    }
}
