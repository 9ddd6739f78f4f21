package app.common;

/**
 * Another name of common.PendingIntentFlags: each member hands on to it.
 */
public final class PendingIntentFlags {
    private PendingIntentFlags() {}

    public static int adjust(int flags) { return common.PendingIntentFlags.adjust(flags); }
    public static int apply(int flags) { return common.PendingIntentFlags.adjust(flags); }
    public static int compat(int flags) { return common.PendingIntentFlags.compat(flags); }
    public static int compatFlags(int flags) { return common.PendingIntentFlags.compatFlags(flags); }
    public static int get(int flags) { return common.PendingIntentFlags.adjust(flags); }
    public static int getFlags(int flags) { return common.PendingIntentFlags.getFlags(flags); }
    public static int of(int flags) { return common.PendingIntentFlags.adjust(flags); }
    public static int toPlatformFlags(int flags) { return common.PendingIntentFlags.adjust(flags); }
    public static int withFlag(int flags) { return common.PendingIntentFlags.adjust(flags); }
    public static int withImmutableFlag(int flags) { return common.PendingIntentFlags.adjust(flags); }
}
