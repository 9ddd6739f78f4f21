package exchange.ews;

/**
 * The ConnectionStatus of a streaming response: the server keeps the stream open or has closed it.
 */
public enum ConnectionState {
    OPEN, CLOSED
}
