/*
 * Holds three string resource ids as compile-time int constants.
 */
package app.ids3;

/**
 * Resource ids.
 */
public final class StringIds {
    public static final int promptTextId = 2131887861;
    public static final int errorTextId = 2131887864;
    public static final int helpTextId = 2131887865;
}
