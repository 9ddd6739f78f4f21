package exchange.ews;

/**
 * Which outside senders get the external reply: ExternalAudience on the wire.
 */
public enum OofState {
    NONE,
    KNOWN,
    ALL
}
