package infrastructure.receivers;

/**
 * Told when the SIM subscriptions of the device have been loaded again.
 */
public interface SimSubscriptionCallback {
    void onSubscriptionsLoaded();
}
