/*
 * Stand-in for the Twitter kit's base library (Fabric, not served): only its logger, which the
 * older login screen calls.
 */
package io.fabric.sdk.android;

public final class Fabric {
    private static final Logger LOGGER = new Logger();

    private Fabric() {
    }

    public static Logger getLogger() {
        return LOGGER;
    }
}
