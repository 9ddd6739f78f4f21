package exchange.ews;

/**
 * Enumerates response type.
 */
public enum ResponseType2
{
    /**
     * None.
     */
    NONE,
    /**
     * Organizer.
     */
    ORGANIZED,
    /**
     * Tentative.
     */
    TENTATIVE,
    /**
     * Accepted.
     */
    ACCEPTED,
    /**
     * Declined.
     */
    DECLINED,
    /**
     * Not responded.
     */
    NOT_RESPONDED
}
