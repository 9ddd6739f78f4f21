package exchange.ews;

/**
 * How the mailbox owner answered a meeting (MyResponseType).
 */
public enum ResponseKind {
    UNKNOWN,
    ORGANIZER,
    TENTATIVE,
    ACCEPT,
    DECLINE,
    NO_RESPONSE_RECEIVED,
    NONE
}
