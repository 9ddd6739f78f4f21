package imap;

/**
 * Fixed items of IMAP commands.
 */
public final class ImapConstants {
    /** The first part of a message, for a body preview that is safe to load. */
    public static final String BODY_SANE_ITEM = "BODY.PEEK[]<0.25600>";

    private ImapConstants() {
    }
}
