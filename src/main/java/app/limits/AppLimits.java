package app.limits;

import base.BaseLimits;

public class AppLimits extends BaseLimits {
    /**
     * Starts true; isEnabled returns the current value, which any class may reassign.
     */
    public static boolean enabled = true;

    public static int maxItems = 10000;

    /**
     * @return the value of {@link #enabled}.
     */
    public static boolean isEnabled() {
        return enabled;
    }
}
