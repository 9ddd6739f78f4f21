package exchange.ews;

/**
 * Who gets meeting requests of a mailbox with delegates; NONE leaves the element out.
 */
public enum MeetingRequestDelivery {
    NONE,
    DELEGATES_ONLY,
    DELEGATES_AND_ME,
    DELEGATES_AND_SEND_INFORMATION_TO_ME,
    NO_FORWARD
}
