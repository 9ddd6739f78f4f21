/*
 * Names the states a send can be recorded in, covering unknown, success, retry kinds and a
 * permanent failure.
 */
package app.meetings;

public enum SendStatus {
    UNKNOWN,
    NOT_SENT,
    SENT,
    RETRY,
    RETRY_WITHOUT_SMART_COMMAND,
    UNSENDABLE
}
