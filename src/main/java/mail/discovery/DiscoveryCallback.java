package mail.discovery;

/**
 * Receives the outcome of a server discovery for an e-mail address.
 */
public interface DiscoveryCallback {
    void onDiscoveryComplete(DiscoveryResponse response);
}
