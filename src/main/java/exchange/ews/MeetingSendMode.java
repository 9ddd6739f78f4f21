package exchange.ews;

/**
 * Whether meeting invitations or cancellations go out: SendMeetingInvitations on the wire.
 */
public enum MeetingSendMode {
    SEND_TO_NONE,
    SEND_ONLY_TO_ALL,
    SEND_ONLY_TO_CHANGED,
    SEND_TO_ALL_AND_SAVE_COPY,
    SEND_TO_CHANGED_AND_SAVE_COPY
}
