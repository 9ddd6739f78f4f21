package licensing;

/**
 * Build switches of the licensing code.
 */
public final class StringDecoder {

    /**
     * Whether this build hides the subscription and the available-apps sections of the main screen.
     */
    private static final boolean SUBSCRIPTION_HIDDEN = false;

    private StringDecoder() {
    }

    public static boolean isSubscriptionHidden() {
        return SUBSCRIPTION_HIDDEN;
    }
}
