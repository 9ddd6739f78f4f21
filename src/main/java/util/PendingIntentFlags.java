package util;

/**
 * Another name of common.PendingIntentFlags: each member hands on to it.
 */
public final class PendingIntentFlags {
    private PendingIntentFlags() {}

    public static int flags(int flags) { return common.PendingIntentFlags.flags(flags); }
}
