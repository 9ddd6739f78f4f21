package common;

/**
 * Constants shared by the PIM providers.
 */
public final class PimConstants {
    /**
     * The log tag of the PIM providers.
     */
    public static final String LOG_TAG = "PimProviders";

    private PimConstants() {
    }
}
