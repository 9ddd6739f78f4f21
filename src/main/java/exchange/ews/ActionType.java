/*
 * Enumerates twelve action kinds, with NONE as a separate value declared last.
 */
package exchange.ews;

public enum ActionType {
    ANY,
    CALL,
    DO_NOT_FORWARD,
    FOLLOW_UP,
    FYI,
    FORWARD,
    NO_RESPONSE_NECESSARY,
    READ,
    REPLY,
    REPLY_TO_ALL,
    REVIEW,
    NONE
}
