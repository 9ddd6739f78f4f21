package sytelin;

public final class FlagBits {
    // Default flags plus bits 39, 26, 28, 0, 1 and 15.
    public static long combinedFlags() {
        // Each step goes through setFlag, so the order of the bits does not change the result.
        long flags = 0;
        flags = addDefaultFlag(flags);
        flags = setFlag(flags, 1L << 39, true);
        flags = setFlag(flags, 1L << 26, true);
        flags = setFlag(flags, 1L << 28, true);
        // The literal 1 is bit 0; bits 31 and up need 1L, since an int shift by 39 would only
        // shift by 7.
        flags = setFlag(flags, 1, true);
        flags = setFlag(flags, 1L << 1, true);
        flags = setFlag(flags, 1L << 15, true);
        return flags;
    }

    /**
     * Default flags plus bit 39.
     */
    public static long baseFlags() {
        long flags = 0;
        flags = addDefaultFlag(flags);
        flags = setFlag(flags, 1L << 39, true);
        return flags;
    }

    /**
     * Sets the default bits 2 and 27 on the given flags.
     */
    protected static long addDefaultFlag(long flags) {
        flags = setFlag(flags, 1L << 2, true);
        // 0x08000000L equals 1L << 27; with bit 39 and bit 2, baseFlags returns 0x8008000004.
        flags = setFlag(flags, 0x08000000L, true);
        return flags;
    }

    // Sets or clears the given bits.
    protected static long setFlag(long flags, long bit, boolean enable) {
        long updated;
        if (enable) {
            updated = flags | bit;
        } else {
            // The complement clears only the bits set in bit and leaves all other bits as they
            // were.
            updated = flags & ~bit;
        }
        return updated;
    }
}
