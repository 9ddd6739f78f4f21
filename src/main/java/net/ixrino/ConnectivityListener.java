package net.ixrino;

/**
 * Callback interface for connectivity transitions
 */
public interface ConnectivityListener
{
    /**
     * Called whenever a network for any transport type changes connectivity.
     */
    void onNetworkChanged();
    /**
     * Called when the last transport type loses connection.
     * @param transport The {@link NetworkUtils} transport type name that lost connectivity
     */
    void onConnectivityLost(final String transport);
    /**
     * Called when a transport type gains connectivity after all were lost
     * @param transport The {@link NetworkUtils} transport type name that gained connectivity
     */
    void onConnectivityRestored(final String transport);
}
