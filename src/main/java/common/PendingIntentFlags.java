package common;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Flags for creating a PendingIntent. From Android 12 (S) on a PendingIntent must say whether it
 * is mutable: unless the flags already name it, FLAG_IMMUTABLE is added.
 */
public final class PendingIntentFlags {
    private static final int MUTABILITY = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE;

    private PendingIntentFlags() {}

    public static int adjust(int flags) {
        return (flags & MUTABILITY) != 0 ? flags : flags | PendingIntent.FLAG_IMMUTABLE;
    }

    public static int adjustFlags(int flags) { return adjust(flags); }
    public static int compat(int flags) { return adjust(flags); }
    public static int compatFlags(int flags) { return adjust(flags); }
    public static int flags(int flags) { return adjust(flags); }
    public static int flagsFor(int flags) { return adjust(flags); }
    public static int getFlags(int flags) { return adjust(flags); }
    public static int resolve(int flags) { return adjust(flags); }
    public static int withFlags(int flags) { return adjust(flags); }

    /** FLAG_IMMUTABLE wins when both mutability flags are set, as PendingIntent refuses both. */
    public static int normalize(int flags) {
        if ((flags & MUTABILITY) == MUTABILITY) {
            flags &= ~PendingIntent.FLAG_MUTABLE;
        }
        return adjust(flags);
    }

    /**
     * For a PendingIntent that the system fills in when it fires (network callbacks add the
     * network to the intent): FLAG_MUTABLE from Android 12 on, unless the flags name the mutability.
     */
    public static int withMutabilityFlag(int flags) {
        if ((flags & MUTABILITY) != 0 || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return flags;
        }
        return flags | PendingIntent.FLAG_MUTABLE;
    }
}
