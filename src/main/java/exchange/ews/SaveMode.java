package exchange.ews;

/**
 * What happens to a created or updated message: MessageDisposition on the wire.
 */
public enum SaveMode {
    SAVE_ONLY,
    SEND_ONLY,
    SEND_AND_SAVE_COPY
}
