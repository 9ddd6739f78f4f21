package billing;

import app.profile.LicenseState;

/**
 * Receives connection and subscription events. BillingManager forwards each call it gets from
 * BillingHelper to its own listener.
 */
public interface BillingStateListener {
    /**
     * The subscribed product is supported.
     */
    void onSubscriptionSupported();

    /**
     * The subscribed product not supported.
     */
    void onSubscriptionUnsupported();

    /**
     * We've disconnected from Google Play.
     */
    void onDisconnected();

    /**
     * The subscription status has changed
     */
    void onPaidStatusChanged(LicenseState paidStatus);
}
